package com.brivora.shoto;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.brivora.shoto.adapters.FullScreenImageAdapter;
import com.brivora.shoto.feature.bottomShare.BottomShareView;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FaceTagEditedCallback;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.SingleImageActivityArgs;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.ProfilePhotoDialogPresenter;
import com.brivora.shoto.presenter.SingleImageActivityPresenter;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.DownloadTask;
import com.brivora.shoto.threads.tasks.UntagFacesTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.FaceDetectorWorker;
import com.brivora.shoto.threads.workers.ImageFilterWorker;
import com.brivora.shoto.views.BaseViewPager;
import com.brivora.shoto.views.FaceTagView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.AssetCommentsDialog;
import com.brivora.shoto.views.dialogs.AssetLikesDialog;
import com.brivora.shoto.views.dialogs.AssetSocialDialog;
import com.brivora.shoto.views.dialogs.contextual.TagAndShareOverlayDialog;
import com.brivora.shoto.views.dialogs.sharing.EventShareDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.relex.photodraweeview.OnPhotoTapListener;

import org.json.JSONArray;

/**
 * Full-screen viewer: swipes through the photos and videos it is given and acts on the one shown
 * (share, favourite, tag faces, edit, download, set as cover, hide, delete). The assets come
 * through GlobalCache when the caller put them there, otherwise as photoIds and videoIds read
 * from the database; it opens at currentPhotoId. Videos play in ExoPlayerActivity.
 */
public class SingleImageActivity extends AbstractAppCompatActivity implements ImageLoadedCallback, OnPhotoTapListener,
        FileHandlingCallback, FaceTagEditedCallback, BottomShareView.IBottomShare {

    /**
     * Request code of the photo editor. Other codes of the base activity (101-103) belong to the
     * profile pickers.
     */
    private static final int REQUEST_EDIT = 105;

    BaseViewPager viewPager;
    FullScreenImageAdapter adapter;
    BaseToolbar toolbar;
    FrameLayout faceTags;
    BaseTextView reviewText;
    BottomShareView bottomShareView;
    final List<AssetInterface> assets = new ArrayList<>();
    final List<FaceTagView> faceTagViews = new ArrayList<>();
    final SingleImageActivityPresenter presenter = new SingleImageActivityPresenter();
    Photo editedPhoto;

    String[] photoIds, videoIds, friendIds, faceIds;
    String currentPhotoId, envelopeId;
    int startPosition;
    boolean reverse, encrypted, disableActions, showTagView, showEditView, showComments, showLikes;
    boolean forceHideDownload, forceHideSetAsCoverPhoto, changeAvatarIfPhotoEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);
        readExtras();

        viewPager = findViewById(R.id.viewPager);
        faceTags = findViewById(R.id.faceTags);
        reviewText = findViewById(R.id.reviewText);
        bottomShareView = findViewById(R.id.bottomShareView);
        bottomShareView.setIBottomShare(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        adapter = new FullScreenImageAdapter(this, this);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onAssetShown();
            }
        });
        loadAssets();
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        photoIds = extras.getStringArray(States.extras.photoIds.value());
        videoIds = extras.getStringArray(States.extras.videoIds.value());
        currentPhotoId = extras.getString(States.extras.currentPhotoId.value());
        startPosition = extras.getInt(States.extras.currentPosition.value(), 0);
        reverse = extras.getBoolean(States.extras.reverse.value(), false);
        encrypted = extras.getBoolean(States.extras.encrypted.value(), false);
        envelopeId = extras.getString(States.extras.envelopeId.value());
        disableActions = extras.getBoolean(States.extras.disableSingleImageActions.value(), false);
        showTagView = extras.getBoolean(States.extras.showTagView.value(), false);
        showEditView = extras.getBoolean(States.extras.showEditView.value(), false);
        showComments = extras.getBoolean(States.extras.showComments.value(), false);
        showLikes = extras.getBoolean(States.extras.showLikes.value(), false);
        friendIds = extras.getStringArray(States.extras.friendIds.value());
        faceIds = extras.getStringArray(States.extras.faceIds.value());
        forceHideDownload = extras.getBoolean("forceHideDownload", false);
        forceHideSetAsCoverPhoto = extras.getBoolean("forceHideSetAsCoverPhoto", false);
        changeAvatarIfPhotoEdited = extras.getBoolean("changeAvatarIfPhotoEdited", false);
    }

    /**
     * A list the caller left in GlobalCache with the asset to open is taken (and cleared, so a
     * later opening does not see it); a list left there by another screen (SectionFullViewActivity
     * reads the same slot and leaves it) is not. Otherwise the ids are read from the database off
     * the UI thread.
     */
    private void loadAssets() {
        List<AssetInterface> cached = GlobalCache.getInstance().getSingleImageViewAssets();
        if (cached != null && cached.stream().anyMatch(asset -> asset.getAssetId().equals(currentPhotoId))) {
            GlobalCache.getInstance().setSingleImageViewAssets(null);
            showAssets(cached);
            return;
        }
        new VoidTask() {
            final List<AssetInterface> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                loaded.addAll(readAssets(photoIds, videoIds, reverse));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showAssets(loaded);
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Photos and videos come in two lists but are shown in one, ordered by date: newest first
     * when reverse is set, as the grids show them.
     */
    static List<AssetInterface> readAssets(String[] photoIds, String[] videoIds, boolean reverse) {
        List<AssetInterface> list = new ArrayList<>();
        if (photoIds != null && photoIds.length > 0) {
            list.addAll(ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(Arrays.asList(photoIds))));
        }
        if (videoIds != null && videoIds.length > 0) {
            list.addAll(ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(Arrays.asList(videoIds))));
        }
        Collections.sort(list, (a, b) -> {
            String dateA = a.getStartedAt() == null ? "" : a.getStartedAt();
            String dateB = b.getStartedAt() == null ? "" : b.getStartedAt();
            return reverse ? dateB.compareTo(dateA) : dateA.compareTo(dateB);
        });
        return list;
    }

    private void showAssets(List<AssetInterface> list) {
        assets.clear();
        assets.addAll(list);
        if (assets.isEmpty()) {
            finish();
            return;
        }
        int position = startPosition;
        for (int i = 0; i < assets.size(); i++) {
            if (assets.get(i).getAssetId().equals(currentPhotoId)) {
                position = i;
                break;
            }
        }
        bindAdapter(Math.max(0, Math.min(position, assets.size() - 1)));
        if (showEditView) {
            showEditView = false;
            editPhoto();
        }
        if (showComments || showLikes) {
            // A comment or like notification opens the photo with its comments or likes over it.
            AssetSocialDialog social = showComments ? new AssetCommentsDialog(this) : new AssetLikesDialog(this);
            showComments = showLikes = false;
            social.show();
            social.setAsset(getCurrentAsset());
        }
    }

    /**
     * Setting the adapter again is how a removed page leaves the pager.
     */
    private void bindAdapter(int position) {
        viewPager.setAdapter(adapter);
        if (encrypted) {
            adapter.setData(this, assets, GlobalCache.getInstance().getEncryptedPaths());
        } else {
            adapter.setData(assets);
        }
        viewPager.setCurrentItem(position, false);
        onAssetShown();
    }

    public AssetInterface getCurrentAsset() {
        int position = viewPager.getCurrentItem();
        return position < assets.size() ? assets.get(position) : null;
    }

    private void onAssetShown() {
        reviewText.setVisibility(View.GONE);
        invalidateOptionsMenu();
        viewPager.post(this::showFaceTags);
        setupBottomShare();
    }

    // ---------- actions ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!disableActions) {
            getMenuInflater().inflate(R.menu.menu_single_image, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AssetInterface asset = getCurrentAsset();
        if (asset == null || menu.size() == 0) {
            return super.onPrepareOptionsMenu(menu);
        }
        boolean mine = Boolean.TRUE.equals(asset.isUsers());
        boolean photo = asset instanceof Photo;
        menu.findItem(R.id.share).setVisible(!encrypted);
        menu.findItem(R.id.favourite).setVisible(!encrypted);
        menu.findItem(R.id.menu_editTag).setVisible(photo && !encrypted);
        menu.findItem(R.id.edit).setVisible(photo && mine && !encrypted && Boolean.TRUE.equals(asset.existsOnStorage()));
        menu.findItem(R.id.download).setVisible(!mine && !encrypted && !forceHideDownload && Boolean.TRUE.equals(asset.isDownloadable()));
        menu.findItem(R.id.coverPhoto).setVisible(photo && !encrypted && !forceHideSetAsCoverPhoto && asset.getAlbum() != null);
        menu.findItem(R.id.hide).setVisible(!encrypted);
        menu.findItem(R.id.delete).setVisible(mine);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AssetInterface asset = getCurrentAsset();
        if (asset == null) {
            return super.onOptionsItemSelected(item);
        }
        Set<AssetInterface> selected = new HashSet<>(Collections.singletonList(asset));
        int id = item.getItemId();
        if (id == R.id.share) {
            share(asset);
        } else if (id == R.id.favourite) {
            asset.setFavourite(!asset.isFavourite(), true);
        } else if (id == R.id.menu_editTag) {
            showTagView = !showTagView;
            onAssetShown();
        } else if (id == R.id.edit) {
            editPhoto();
        } else if (id == R.id.download) {
            new DownloadTask(asset.getAlbum(), Collections.singletonList(asset)).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        } else if (id == R.id.coverPhoto) {
            setAsCover((Photo) asset);
        } else if (id == R.id.hide) {
            HideUtil.hideFiles(this, selected, this, true);
        } else if (id == R.id.delete) {
            SupportUtil.deleteFiles(this, selected, this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Event photos share the event. Photos of others can be shared only from albums open to
     * friends of friends.
     */
    private void share(AssetInterface asset) {
        if (!TextUtils.isEmpty(envelopeId)) {
            Envelope envelope = Envelope.searchById(envelopeId);
            if (envelope != null) {
                new EventShareDialog(this, envelope, null).slideUp();
            }
            return;
        }
        Album album = asset.getAlbum();
        if (!Boolean.TRUE.equals(asset.isUsers()) && (album == null || !Boolean.TRUE.equals(album.privacy(States.privacy.friendsOf)))) {
            ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_photo_video));
            return;
        }
        new PhotosShareDialog(this, (Album) null, new String[]{asset.getAssetId()}, 2, true).slideUp();
    }

    private void setAsCover(Photo photo) {
        Album album = photo.getAlbum();
        Trip trip = Util.getTrip(album);
        if (trip != null) {
            trip.setCoverPhoto(photo);
        } else {
            album.setCoverPhoto2(photo);
        }
    }

    private void editPhoto() {
        AssetInterface asset = getCurrentAsset();
        if (!(asset instanceof Photo) || !Boolean.TRUE.equals(asset.existsOnStorage())) {
            return;
        }
        editedPhoto = (Photo) asset;
        Intent intent = new AdobeImageIntent.Builder(this).setData(Uri.parse("file://" + asset.getName())).build();
        startActivityForResult(intent, REQUEST_EDIT);
        AnalyticsLib.aviaryStarted(asset.getAssetId());
    }

    /**
     * A changed picture becomes a new photo of the same album; opened from the profile, it also
     * becomes the avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_EDIT || resultCode != RESULT_OK || data == null || editedPhoto == null
                || !data.getBooleanExtra("bitmap-changed", false)) {
            return;
        }
        final Photo original = editedPhoto;
        final Uri output = data.getParcelableExtra("extra-output-uri");
        AnalyticsLib.changedPhoto(original.photoId);
        new VoidTask() {
            Photo newPhoto;

            @Override
            protected Void doInBackground(Void... voids) {
                ImageFilterWorker worker = new ImageFilterWorker(original, output);
                worker.run();
                newPhoto = worker.getNewPhoto();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (newPhoto != null && changeAvatarIfPhotoEdited) {
                    new ProfilePhotoDialogPresenter().upload(newPhoto);
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    public void onFilesHide() {
        runOnUiThread(this::removeCurrentAsset);
    }

    @Override
    public void onFilesUnhide() {
    }

    @Override
    public void onFilesDeleted() {
        runOnUiThread(this::removeCurrentAsset);
    }

    private void removeCurrentAsset() {
        int position = viewPager.getCurrentItem();
        if (position < assets.size()) {
            assets.remove(position);
        }
        if (assets.isEmpty()) {
            finish();
        } else {
            bindAdapter(Math.min(position, assets.size() - 1));
        }
    }

    // ---------- face tags ----------

    /**
     * Puts a tag circle on each face of the shown photo, where the photo is drawn (fit to the
     * screen). Face coordinates are [x, y, w, h] in pixels of the photo's medium size.
     */
    private void showFaceTags() {
        for (FaceTagView tagView : faceTagViews) {
            tagView.remove();
        }
        faceTagViews.clear();
        faceTags.removeAllViews();
        AssetInterface asset = getCurrentAsset();
        if (!showTagView || encrypted || !(asset instanceof Photo) || !Boolean.TRUE.equals(asset.existsOnStorage())
                || viewPager.getWidth() == 0) {
            return;
        }
        List<Face> faces = Face.searchByPhotoId(asset.getAssetId());
        if (faces == null || faces.isEmpty()) {
            return;
        }
        Pair<Integer, Integer> medium = FaceDetectorWorker.getMediumSize(asset.getName());
        float scale = Math.min(viewPager.getWidth() / (float) medium.first, viewPager.getHeight() / (float) medium.second);
        float left = (viewPager.getWidth() - medium.first * scale) / 2;
        float top = (viewPager.getHeight() - medium.second * scale) / 2;
        List<String> wantedFaces = faceIds != null ? Arrays.asList(faceIds) : null;
        boolean first = true;
        for (Face face : faces) {
            JSONArray coordinates = JsonUtil.safeJsonArray(face.coordinates);
            if (!Boolean.TRUE.equals(face.status(States.status.active)) || coordinates == null || coordinates.length() < 4
                    || (wantedFaces != null && !wantedFaces.contains(face.faceId))) {
                continue;
            }
            FaceTagView tagView = new FaceTagView(this);
            tagView.setWeakActivity(new WeakReference<>(this));
            tagView.setWeakView(new WeakReference<>(bottomShareView));
            tagView.setFaceEditedCallback(this);
            tagView.setBmViewState(bottomShareView.getViewState());
            tagView.setBmViewStateDirection(bottomShareView.getViewStateDirection());
            faceTags.addView(tagView);
            int width = (int) (coordinates.optInt(2) * scale);
            int height = (int) (coordinates.optInt(3) * scale);
            tagView.setFace(face, width, height, Boolean.TRUE.equals(face.isTagged()) ? face.name : "", first);
            // The circle sits 95dp by 80dp inside the tag view.
            tagView.setX(left + coordinates.optInt(0) * scale - Util.convertDpToPixel(95, this));
            tagView.setY(top + coordinates.optInt(1) * scale - Util.convertDpToPixel(80, this));
            faceTagViews.add(tagView);
            first = false;
        }
    }

    /**
     * Tags this face only; when more untagged photos of its group are left, offers to review
     * them in the face's profile.
     */
    @Override
    public void onEditFace(Face face, int x, int y, float scale) {
        final String oldGroupId = face.groupId;
        final TagAndShareOverlayDialog dialog = new TagAndShareOverlayDialog(this);
        dialog.setAnalyticsFromScreenArgs("FULL_PHOTO");
        dialog.setFace(face);
        dialog.setFaceId(face.faceId);
        dialog.setFaces(new ArrayList<>(Collections.singletonList(face)));
        dialog.setShouldTagGroup(false);
        dialog.setOnTagUntagCallback((success, taggedFace, faceCount, isDelete) -> {
            if (success) {
                onAssetShown();
                if (!isDelete && taggedFace != null) {
                    showReviewPrompt(taggedFace, oldGroupId, dialog.getTaggedName(taggedFace.otherId, taggedFace.contactId));
                }
            }
        });
        dialog.slideUp();
    }

    private void showReviewPrompt(Face taggedFace, String oldGroupId, String name) {
        if (TextUtils.isEmpty(oldGroupId)) {
            return;
        }
        SpannableStringBuilder text = presenter.buildReviewAndTagText(name, oldGroupId, taggedFace.photoId);
        if (text.length() == 0) {
            return;
        }
        reviewText.setText(text);
        reviewText.setVisibility(View.VISIBLE);
        reviewText.setOnClickListener(v -> {
            Intent intent = new Intent(this, FaceDetailViewActivity.class);
            intent.putExtra(States.extras.faceId.value(), taggedFace.faceId);
            intent.putExtra(SingleImageActivityArgs.IS_FROM_SINGLE_IMAGE, true);
            intent.putExtra(SingleImageActivityArgs.SELECTED_FACE_ID_FROM_SINGLE_IMAGE, taggedFace.faceId);
            intent.putExtra(SingleImageActivityArgs.OTHER_ID_TO_TAG, taggedFace.otherId);
            intent.putExtra(SingleImageActivityArgs.CONTACT_ID_TO_TAG, taggedFace.contactId);
            intent.putExtra(SingleImageActivityArgs.NAME_OF_FRIEND, name);
            intent.putExtra(SingleImageActivityArgs.OLD_GROUP_ID, oldGroupId);
            startActivity(intent);
            reviewText.setVisibility(View.GONE);
        });
    }

    @Override
    public void onFaceTagRemoved(Face face) {
        final ArrayList<String> ids = new ArrayList<>(Collections.singletonList(face.faceId));
        new VoidTask() {
            final UntagFacesTask task = new UntagFacesTask();
            boolean success;

            @Override
            protected Void doInBackground(Void... voids) {
                success = task.performUntagSync(ids);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    task.updateUiAfterUntag(ids, Collections.singleton(face.groupId), "");
                    onAssetShown();
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    // ---------- tag and share ----------

    /**
     * With the tag view on, the sheet offers to share the shown photo with the people tagged in
     * it (or the friends the caller named).
     */
    private void setupBottomShare() {
        AssetInterface asset = getCurrentAsset();
        List<TaggableModel> tagged = new ArrayList<>();
        if (showTagView && asset instanceof Photo && !encrypted) {
            if (friendIds != null) {
                for (String friendId : friendIds) {
                    Friend friend = Friend.searchById(friendId);
                    if (friend != null) tagged.add(friend);
                }
            } else {
                List<Face> faces = Face.searchByPhotoId(asset.getAssetId());
                for (Face face : faces == null ? Collections.<Face>emptyList() : faces) {
                    Friend friend = Friend.searchByOtherId(face.otherId);
                    if (friend != null && !tagged.contains(friend)) tagged.add(friend);
                }
            }
        }
        if (tagged.isEmpty()) {
            bottomShareView.setVisibility(View.GONE);
            return;
        }
        bottomShareView.init(asset.getAlbum(), Collections.singletonList(asset));
        bottomShareView.setTaggedList(tagged);
        bottomShareView.setVisibility(View.VISIBLE);
        bottomShareView.post(() -> {
            // Collapsed, only the handle (32dp) shows above the bottom edge.
            float peek = ((View) bottomShareView.getParent()).getHeight() - Util.dpToPx(32);
            bottomShareView.setPeekPoint(peek);
            bottomShareView.setY(peek);
            bottomShareView.setViewState(BottomShareView.STATE_COLLAPSED);
            ObjectAnimator jump = ObjectAnimator.ofFloat(bottomShareView, "Y", peek, peek - Util.dpToPx(12), peek);
            jump.setDuration(600);
            bottomShareView.setJumpingAnimation(jump);
            jump.start();
        });
    }

    public boolean isBottomShareViewExpanded() {
        return bottomShareView != null && bottomShareView.getViewState() == BottomShareView.STATE_EXPANDED;
    }

    /**
     * Face names hide while the sheet covers the photo.
     */
    @Override
    public void viewState(int state, int direction) {
        for (FaceTagView tagView : faceTagViews) {
            tagView.setBmViewState(state);
            tagView.setBmViewStateDirection(direction);
            if (direction == BottomShareView.STATE_EXPANDED) {
                tagView.hideTip();
            } else if (state == BottomShareView.STATE_COLLAPSED) {
                tagView.showTip();
            }
        }
    }

    // ---------- page callbacks ----------

    /**
     * A tap on the photo shows or hides the bars and the face tags.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        int visibility = toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        toolbar.setVisibility(visibility);
        faceTags.setVisibility(visibility);
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFullyLoaded() {
    }

    @Override
    public void onCleared() {
    }
}

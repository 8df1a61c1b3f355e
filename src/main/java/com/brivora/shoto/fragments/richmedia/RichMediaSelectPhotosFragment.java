/*
 * Lets the user pick photos or videos from a trip, an album, or a friend's cached assets, and
 * turns the selection into a collage, GIF, video or boomerang. getData loads the candidates on a
 * background executor and sorts them newest first, then hands them to a numbered selection grid
 * whose minimum and maximum counts depend on richMediaType. The Next button either opens the
 * collage editor or runs FFmpeg on a background task. A successful output file goes through the
 * media scanner and then to ManualRichMediaPresenter. The presenter's callback stream, subscribed
 * once in setCallbacks, shows the result dialog or an error toast and then finishes the activity.
 */
package com.brivora.shoto.fragments.richmedia;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.ManualRichMediaActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.NumberedPhotoSelectionAdapter;
import com.brivora.shoto.apiRepositories.RichMediaRepository;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.collage.data.Collage;
import com.brivora.shoto.lib.collage.utils.collagegenerators.CollageFactory;
import com.brivora.shoto.lib.collage.utils.collagegenerators.SimpleCollageGenerator;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaCreationErrorEvent;
import com.brivora.shoto.lib.ffmpeg.ExecuteBinaryResponseHandler;
import com.brivora.shoto.lib.ffmpeg.FFmpeg;
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.fragments.ManualRichMediaPresenter;
import com.brivora.shoto.presenter.workers.ImageResizeWorkerPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaCreatedDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleNumberedPhotoView;
import com.brivora.shoto.views.images.ToggleNumberedVideoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;

/**
 * Fragment whose views and type-dependent selection limits are all set up in setupViews, which
 * onCreateView calls directly after inflating the layout.
 */
public class RichMediaSelectPhotosFragment extends AbstractFragment {
    /**
     * One stateless generator shared by every instance; onNext asks it for a collage template
     * indexed by selection count.
     */
    private static final CollageFactory COLLAGE_FACTORY = new SimpleCollageGenerator();
    ManualRichMediaPresenter manualRichMediaPresenter;
    /**
     * Holds the single subscription to the presenter callback; closeActivity disposes it after the
     * first result or error.
     */
    Disposable disposable;

    /**
     * Set by getData for trip or album sources and passed on to the presenter when the media is
     * finished; it stays null for the friend source.
     */
    private AlbumInterface albumInterface;
    /**
     * Set by getData only when a userId is given and no trip or album id is present; a non-null
     * value switches loading to the global asset cache.
     */
    private Friend friend;

    /**
     * Starting thumbnail sizes; setupViews replaces both with a square size derived from the
     * screen before the adapter uses them.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    protected ViewGroup rootView;

    protected View imageClose;

    protected BaseTextView title;

    protected BaseTextView warning;

    protected RecyclerView recyclerView;

    protected SpinnerButton nextBtn;

    protected CenteredLoadingScreen loadingScreen;

    protected VoidTask getDataTask;

    /**
     * Filled on the background thread in getData and given to the adapter only in onPostExecute,
     * after the count is known.
     */
    protected List<AssetInterface> assetsData = new ArrayList<>();

    protected NumberedPhotoSelectionAdapter adapter;

    protected LinearLayout bottomBar;

    /**
     * Assigned by loadFFMpegBinary; while it is null, each create method returns null and
     * processRequest reports an error.
     */
    private FFmpeg ffmpeg = null;
    String albumId = null;
    String tripId = null;
    String userId = null;
    /**
     * Mode code read from the arguments: 0 collage, 1 video, 2 GIF, 3 boomerang (videos only); -1
     * means it was absent and matches none of the branches.
     */
    int richMediaType = -1;
    /**
     * Label for the chosen mode, set alongside the limits in setupViews and passed to the
     * presenter and the result dialog.
     */
    private String richMediaTypeText = "collage";

    protected DragTouchListener_1 dtl;
    /**
     * Ensures handleDrag registers its touch listener only once, even if enableDrag is called
     * again.
     */
    protected boolean handleDragFlag = false;

    /**
     * The argument keys written here must match the ones onCreateView reads; richMediaType picks
     * the mode as mapped in setupViews.
     */
    public static Fragment getInstance(String albumId, String tripId, String userId, int richMediaType) {
        Fragment fragment = new RichMediaSelectPhotosFragment();
        Bundle args = new Bundle();
        args.putString("albumId", albumId);
        args.putString("tripId", tripId);
        args.putString("userId", userId);
        args.putInt("richMediaType", richMediaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            albumId = args.getString("albumId");
            tripId = args.getString("tripId");
            userId = args.getString("userId");
            // Falls back to -1 when no type was supplied, which leaves the default limits and the
            // "collage" label in place.
            richMediaType = args.getInt("richMediaType", -1);
        }
        // The layout comes from getLayout, so a subclass can swap it while keeping the same view
        // ids.
        rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        imageClose = rootView.findViewById(R.id.image_close);
        title = rootView.findViewById(R.id.tv_title);
        warning = rootView.findViewById(R.id.warning);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        nextBtn = rootView.findViewById(R.id.nextBtn);
        bottomBar = rootView.findViewById(R.id.bottomBar);
        loadingScreen = rootView.findViewById(R.id.loadingScreen);

        nextBtn.setWhiteSpinner();
        nextBtn.setTextSize(15);
        nextBtn.setBackgroundResource(R.drawable.button_blue_gradient);
        nextBtn.stopLoading();
        nextBtn.activate();

        // Only boomerang mode selects videos; every other mode selects photos.
        if (richMediaType == 3) {
            title.setText(Util.getString(R.string.select_videos));
        } else {
            title.setText(Util.getString(R.string.select_photos));
        }

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), Util.getNumberOfGridColumns());
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, selection changes rebind cells without change animations.
        recyclerView.setItemAnimator(null);

        int padding = Util.dpToPx(15);
        int paddingBottom = Util.dpToPx(100);
        recyclerView.setPadding(padding, padding, padding, paddingBottom);
        // With clipping off, the last rows can scroll through the 100dp bottom padding instead of
        // being cut off at the padding edge.
        recyclerView.setClipToPadding(false);

        adapter = new NumberedPhotoSelectionAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        // Cells are square: the width is a thumbnail width computed with a 20dp allowance, and the
        // height simply copies it.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;
        adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);

        // The presenter must exist before setCallbacks subscribes to its callback stream.
        manualRichMediaPresenter = new ManualRichMediaPresenter();
        setCallbacks();
        String warningString = Util.getString(R.string.max_selection_create_manual_rich_media);
        DynamicLabel.Context labelContext = new DynamicLabel.Context();
        // Selection limits per mode: collage 2 to 6, GIF 3 to 10, video 10 to 20, boomerang
        // exactly 1; the same maximum fills the warning's count placeholder.
        if (richMediaType == 0) {
            adapter.setMaxSelection(6);
            adapter.setMIN_SELECTION(2);
            labelContext.put("count", "6");
            nextBtn.setText(Util.getString(R.string.next));
            richMediaTypeText = "collage";
        } else if (richMediaType == 2) {
            adapter.setMaxSelection(10);
            adapter.setMIN_SELECTION(3);
            labelContext.put("count", "10");
            nextBtn.setText(Util.getString(R.string.create));
            richMediaTypeText = "gif";
        } else if (richMediaType == 1) {
            adapter.setMaxSelection(20);
            adapter.setMIN_SELECTION(10);
            labelContext.put("count", "20");
            nextBtn.setText(Util.getString(R.string.create));
            richMediaTypeText = "video";
        } else if (richMediaType == 3) {
            adapter.setMaxSelection(1);
            adapter.setMIN_SELECTION(1);
            labelContext.put("count", "1");
            nextBtn.setText(Util.getString(R.string.create));
            richMediaTypeText = "boomerang";
        }
        // The warning text gets its count and noun from labelContext, using the long form of the
        // prefix, for example "photos".
        labelContext.put("photos", getTitlePrefix(false));
        DynamicLabel warningLabel = new DynamicLabel("", warningString, labelContext);
        warning.setText(warningLabel.getBody());

        // Adapter changes can arrive off the main thread, so the title and button update is posted
        // to the UI thread.
        adapter.setOnDataChangedListener(() -> ThreadUtil.postToUiThread(() -> {
            onAssetsSelected(adapter.getSelectedList());
        }));

        imageClose.setOnClickListener(v -> getActivity().finish());

        // The button is disabled and spinning until onNext restores it for a collage, or the error
        // path in processRequest restores it.
        nextBtn.setOnClickListener(v -> {
            nextBtn.setEnabled(false);
            nextBtn.startLoading();
            onNext();
        });

        // Drag selection is wired before loading starts, so the grid reacts to touches as soon as
        // the data arrives.
        enableDrag();

        getData();
    }

    /**
     * Handles the presenter's single result on the main thread: non-null data shows the
     * created-media dialog, null data or an error shows the failure toast, and both paths finish
     * the activity and dispose the subscription.
     */
    private void setCallbacks(){
        disposable = manualRichMediaPresenter.getCallback()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultData -> {
                    if(resultData.getData() != null){
                        showRichMediaCreated(resultData.getData());
                    }else{
                        showErrorToast();
                    }

                    closeActivity();
                }, throwable -> {
                    closeActivity();
                    showErrorToast();
                });
    }

    /**
     * closes the activity and disposes the callback subscription
     */
    private void closeActivity(){
        // The fragment may already be detached when the result arrives, so getActivity can return
        // null here.
        if(getActivity() != null){
            getActivity().finish();
        }
        // After disposal, later emissions from the presenter are ignored, so only the first result
        // is handled.
        disposable.dispose();
    }

    /**
     * Produces one resized file per selected asset, in selection order, and returns null if
     * nothing is selected or any resized file is missing on disk.
     */
    private List<File> provideFiles() {
        List<File> files = new ArrayList<>();
        for (AssetInterface assetInterface : adapter.getSelectedList()) {
            ImageResizeWorkerPresenter imageResizeWorkerPresenter = new ImageResizeWorkerPresenter();
            File file = imageResizeWorkerPresenter.handleRichMediaResize(assetInterface);
            files.add(file);
        }

        boolean allExist = true;
        for (File file : files) {
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }

        if (!allExist || files.size() == 0) {
            return null;
        }

        return files;
    }

    /**
     * A collage needs no background work: the template index is the count minus one (for example,
     * 4 photos use index 3), and the button is restored at once. Every other mode goes through
     * processRequest.
     */
    private void onNext() {
        ArrayList<AssetInterface> assetInterfaces = adapter.getSelectedList();
        if (richMediaType == 0) {
            Collage collage = COLLAGE_FACTORY.getCollage(assetInterfaces.size() - 1);
            ((ManualRichMediaActivity)getActivity()).openFragment(RichMediaEditCollageFragment.getInstance(collage, albumId,tripId, userId, assetInterfaces));
            nextBtn.stopLoading();
            nextBtn.setEnabled(true);
        } else {
            processRequest();
        }
    }

    /**
     * Builds the media on RichMediaExecutor. onPostExecute treats a missing path, a missing file,
     * or an empty file as a failure; a good file goes to the media scanner, which continues the
     * flow asynchronously.
     */
    protected void processRequest() {
        new VoidTask() {
            String outputPath = null;
            boolean error = false;

            @Override
            protected Void doInBackground(Void... voids) {

                try {

                    // Files are resized before FFmpeg is loaded; boomerang mode ignores them and
                    // reads the video path straight from the selection.
                    List<File> files = provideFiles();
                    // Records a load failure; an exception thrown in this block is reported and
                    // leaves outputPath null, which onPostExecute also treats as an error.
                    error  = !loadFFMpegBinary();


                    if (richMediaType == 2) {
                        outputPath = createGIF(files);
                    } else if (richMediaType == 1) {
                        outputPath = createVideo(files);
                    } else if (richMediaType == 3) {
                        outputPath = createBoomerang();
                    }

                } catch (Exception ex) {
                    ExceptionHandler.sendException(ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (!TextUtils.isEmpty(outputPath)) {
                    File file = new File(outputPath);
                    if (file.exists() && file.length() > 0) {
                        // On success nothing else happens here; the scanner callback leads to
                        // doAfterOnFinish, and the presenter result finishes the activity.
                        runMediaScanner(outputPath);
                    } else {
                        error = true;
                    }
                } else {
                    error = true;
                }

                // Failure shows the toast, stops the spinner and finishes the activity; the button
                // is also re-enabled in case the fragment stays visible.
                if(error){
                    showErrorToast();
                    nextBtn.stopLoading();
                    if(getActivity() != null){
                        getActivity().finish();
                    }
                    nextBtn.setEnabled(true);
                }
            }
        }.executeOnExecutor(RichMediaExecutor.getExecutor());
    }

    /**
     * Runs GIF creation synchronously on the calling worker thread, then rebuilds the output path
     * from the same timestamp, for example Pictures/<ALBUM_NAME>/GIF_20240101_120000.gif, without
     * checking the result; processRequest checks whether the file exists.
     */
    private String createGIF(List<File> files) throws Exception {

        if (ffmpeg == null || files == null || files.isEmpty()) {
            return null;
        }

        List<String> filesPaths = new ArrayList<>();
        for (File file : files) {
            filesPaths.add(file.getAbsolutePath());
        }
        // One timestamp, to the second, names both the output file and the temporary list file, so
        // cleanup can find them again.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ffmpeg.createGifSync(filesPaths, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                delete_GIF_TempFiles(timeStamp);
            }
        }, timeStamp, "");

        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File outputDir = new File(sdDir, Constants.ALBUM_NAME);
        String outputPath = outputDir.getAbsolutePath() + "/GIF_" + timeStamp + ".gif";

        // The temporary list file is removed after the call as well as in onFailure; deleting it
        // twice is harmless because the method checks that it exists.
        delete_GIF_TempFiles(timeStamp);

        return outputPath;
    }

    /**
     * Like createGIF, except the output path comes back from createVideoSync instead of being
     * rebuilt here.
     */
    private String createVideo(List<File> files) throws Exception {

        if (ffmpeg == null || files == null || files.isEmpty()) {
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String outputPath = ffmpeg.createVideoSync(files, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                delete_Video_TempFiles(timeStamp);
            }
        }, timeStamp);

        delete_Video_TempFiles(timeStamp);
        return outputPath;
    }

    /**
     * Uses only the first selected asset's media path; the ISO time string tags the intermediate
     * files so delete_Boomerang_TempFiles can find them by name.
     */
    private String createBoomerang() throws Exception {

        if (ffmpeg == null || adapter.getSelectedList() == null || adapter.getSelectedList().isEmpty()) {
            return null;
        }

        String videoPath = adapter.getSelectedList().get(0).getRichMediaPath();
        final String time = TimeUtil.getISODate();
        String outputPath = ffmpeg.createBoomerang(time, new File(videoPath), new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                delete_Boomerang_TempFiles(time, videoPath);
            }
        }, true);

        // Cleanup removes the cut, fast and reverse intermediates and the list file, and also
        // deletes the source file at videoPath.
        delete_Boomerang_TempFiles(time, videoPath);
        return outputPath;
    }

    /**
     * Registers the output with the media store; the completion callback is posted back to the UI
     * thread before handing off to the presenter.
     */
    private void runMediaScanner(String outputPath) {
        MediaScannerConnection.scanFile(CustomApplication.getContext(), new String[]{outputPath}, null, (path, uri) -> {
            ThreadUtil.postToUiThread(() -> {
                doAfterOnFinish(path, uri);
            });
        });
    }

    /**
     * An empty selection list is used if the adapter is gone. The presenter then emits through the
     * callback stream that setCallbacks handles.
     */
    private void doAfterOnFinish(String outputPath, Uri uri){
        ArrayList<AssetInterface> selectedAssets = adapter != null ? adapter.getSelectedList() : new ArrayList<>();
        manualRichMediaPresenter.doAfterOnFinishAsync(outputPath, uri, albumInterface, selectedAssets, friend, richMediaTypeText, new WeakReference<>(getActivity()));
    }

    /**
     * Sends the selected asset ids as a JSON array, with the album, friend and type label, to the
     * repository's compose call and returns its pair of strings.
     */
    private Pair<String, String> callMediaComposeAPI(){
        RichMediaRepository richMediaRepository = new RichMediaRepository();
        JSONArray assetsJSONArray = new JSONArray();

        ArrayList<AssetInterface> selectedAssets = adapter != null ? adapter.getSelectedList() : new ArrayList<>();
        for (AssetInterface assetInterface : selectedAssets) {
            assetsJSONArray.put(assetInterface.getAssetId());
        }

        return richMediaRepository.mediaComposeApi(assetsJSONArray, albumInterface, friend, richMediaTypeText, new WeakReference<>(getActivity()));
    }

    /**
     * Waits 1500 ms and then uses the app's current activity reference rather than this
     * fragment's, since this activity is finished right after the result.
     */
    private void showRichMediaCreated(AssetInterface assetInterface){
        ThreadUtil.postToUiThreadDelayed(() -> {

            WeakReference<Activity> activityRef = Util.getActivityRef();
            if(activityRef != null && activityRef.get() != null){
                RichMediaCreatedDialog richMediaCreatedDialog = new RichMediaCreatedDialog(
                        Util.getActivityRef().get(),
                        assetInterface,
                        richMediaTypeText
                );
                richMediaCreatedDialog.show();
            }

        }, 1500L);
    }

    /**
     * The GIF list file is named gif_<timestamp>.txt inside Pictures/<ALBUM_NAME>, matching the
     * timestamp given to createGifSync.
     */
    private void delete_GIF_TempFiles(String timeStamp) {
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.ALBUM_NAME);
        String gifTxtTempFile = imageStorageDir.getAbsolutePath() + "/gif_" + timeStamp + ".txt";

        File txtFile = new File(gifTxtTempFile);
        if(txtFile.exists()){
            txtFile.delete();
        }
    }

    /**
     * The video list file follows the same scheme: video_<timestamp>.txt in the same folder.
     */
    private void delete_Video_TempFiles(String timeStamp) {
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.ALBUM_NAME);
        String gifTxtTempFile = imageStorageDir.getAbsolutePath() + "/video_" + timeStamp + ".txt";

        File txtFile = new File(gifTxtTempFile);
        if(txtFile.exists()){
            txtFile.delete();
        }
    }

    /**
     * Names are built beside the source: for a clip.mp4 with time T these are cut_T_clip.mp4,
     * fast_T_clip.mp4, reverse_T_clip.mp4 and boomerang_T_clip.mp4.txt. Each delete is attempted
     * whether or not the file exists.
     */
    private void delete_Boomerang_TempFiles(String timeStamp, String VideoPath) {
        File videoFile = new File(VideoPath);
        String parentDir = videoFile.getParentFile().getAbsolutePath();

        String cutFile = parentDir + "/cut_" + timeStamp + "_" + videoFile.getName();
        File cutFileObj = new File(cutFile);
        cutFileObj.delete();

        String fastFile = parentDir + "/fast_" + timeStamp + "_" + videoFile.getName();
        File fastFileObj = new File(fastFile);
        fastFileObj.delete();

        String reverseFile = parentDir + "/reverse_" + timeStamp + "_" + videoFile.getName();
        File reverseFileObj = new File(reverseFile);
        reverseFileObj.delete();

        String gifTxtTempFile = parentDir + "/boomerang_" + timeStamp + "_" + videoFile.getName() + ".txt";
        File txtFile = new File(gifTxtTempFile);
        txtFile.delete();

        videoFile.delete();
    }

    /**
     * Returns true only when an instance was obtained and loadFFmpeg reports success; any
     * exception is reported and yields false. The field is set as a side effect, which the create
     * methods depend on.
     */
    boolean loadFFMpegBinary() {
        try {
            ffmpeg = FFmpeg.getInstance(getContext());
            if (ffmpeg == null) {
                return false;
            } else {
                return ffmpeg.loadFFmpeg();
            }

        } catch (FFmpegNotSupportedException e) {
            ExceptionHandler.sendException(e);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return false;
    }

    /**
     * Safe to call from background threads because both the error event and the toast are posted
     * to the UI thread.
     */
    private void showErrorToast(){
        ThreadUtil.postToUiThread(() -> {
            EventBus.getDefault().post(new RichMediaCreationErrorEvent(""));
            Toast.makeText(
                    Util.getAnyContext(),
                    Util.getString(R.string.failed_to_create_rich_media_message),
                    Toast.LENGTH_SHORT
            ).show();
        });
    }

    /**
     * Refreshes the count title and gates Next on the mode's range; in GIF mode (3 to 10), 2
     * selected deactivates the button and 3 activates it. The bottom bar shows only while at least
     * one item is selected.
     */
    protected void onAssetsSelected(List<AssetInterface> assetInterfaces) {
        String selectedCount = assetInterfaces.size() + " ";
        if (richMediaType == 3) {
            title.setText(selectedCount + Util.getString(R.string.videos_selected_c));
        } else {
            title.setText(selectedCount + Util.getString(R.string.photos_selected_c));
        }

        boolean validSelection = (assetInterfaces.size() <= adapter.getMAX_SELECTION() &&  assetInterfaces.size() >= adapter.getMIN_SELECTION());
        if (!validSelection) {
            nextBtn.deactivate();
        } else {
            nextBtn.activate();
        }

        if (assetInterfaces.size() > 0) {
            bottomBar.setVisibility(View.VISIBLE);
        }else{
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the source with precedence trip, then album, then user. A friend source filters the
     * global cache by asset kind; otherwise the database is queried for the current user's active
     * assets, narrowed to the album or the trip's albums. An empty result shows a toast and
     * finishes the activity.
     */
    protected void getData() {
        getDataTask = new VoidTask() {
            int totalPhotoCount = 0;


            @Override
            protected Void doInBackground(Void... voids) {
                // Cleared first so a repeated load does not add duplicates to the shared list.
                assetsData.clear();
                if (!TextUtils.isEmpty(tripId)) {
                    Trip trip = Trip.searchById(tripId);
                    albumInterface = new TripGroupDecorator(trip);

                } else if (!TextUtils.isEmpty(albumId)) {
                    Album album = Album.searchByAlbumId(albumId);
                    albumInterface = album;

                } else if (!TextUtils.isEmpty(userId)) {
                    friend = Friend.searchByOtherId(userId);
                }

                List<Photo> photos = new ArrayList<Photo>();
                List<Video> videos = new ArrayList<Video>();
                // Only boomerang mode lists videos; all other modes list photos alone.
                boolean videoSupport = (richMediaType == 3);
                if (friend != null) {
                    for (AssetInterface assetInterface : GlobalCache.getInstance().getAllAssets()) {
                        if (!videoSupport && assetInterface instanceof Photo) {
                            photos.add((Photo) assetInterface);
                        }else if (videoSupport && assetInterface instanceof Video) {
                            videos.add((Video) assetInterface);
                        }
                    }

                    if(videoSupport){
                        assetsData.addAll(videos);
                    }else{
                        assetsData.addAll(photos);
                    }

                } else {

                    // The base filter always includes the current user and active status; an album
                    // adds one AlbumId match, and a trip adds an IN list of its album ids.
                    String query = "UserId = '" + Constants.user_id() + "' AND Status = 'active'";
                    if (albumInterface != null) {
                        if (albumInterface instanceof Album) {
                            query += " AND AlbumId = '" + albumInterface.getFirstAlbumId() + "'";
                        } else if (albumInterface instanceof TripGroupDecorator) {
                            query += " AND AlbumId IN(" + ModelUtil.makeQuery(((TripGroupDecorator) albumInterface).getAlbumIds().toArray(new String[0])) + ")";
                        }
                    }

                    // In photo modes, photos of the gif and collage media types are excluded; in
                    // video mode the empty local list is reused so no photo query runs.
                    List<Photo> remotePhotos = videoSupport ? photos :
                            new Select().from(Photo.class)
                             .where(query + " AND MediaType != 'gif' AND MediaType != 'collage'")
                             .orderBy("StartedAt DESC")
                             .execute();

                    // In video mode, videos whose media type is boomerang or video are excluded;
                    // in photo modes the empty list is reused and no video query runs.
                    List<Video> remoteVideos = videoSupport ?
                            new Select().from(Video.class)
                            .where(query + " AND MediaType != 'boomerang' AND MediaType != 'video'")
                            .orderBy("StartedAt DESC")
                            .execute()
                            : videos;

                    assetsData.addAll(remotePhotos);
                    assetsData.addAll(remoteVideos);
                }

                // newest first
                Collections.sort(assetsData, (assetInterface1, t1) -> t1.getStartedAt().compareTo(assetInterface1.getStartedAt()));

                // The count is captured on the worker thread so onPostExecute can decide between
                // showing the grid and closing the screen.
                totalPhotoCount = assetsData.size();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                loadingScreen.stopLoading();

                if (totalPhotoCount > 0) {
                    adapter.setData(assetsData);
                    adapter.setEditable(true);
                } else {

                    String message = richMediaType == 3 ? Util.getString(R.string.failed_to_create_rich_media_no_videos)
                            : Util.getString(R.string.failed_to_create_rich_media_no_photos);
                    ToastUtil.makeLongToast(message);
                    if(getActivity() != null){
                        getActivity().finish();
                    }

                }
            }
        };
        // Loading shares FullViewLoaderExecutor's queue with other work; the log line that follows
        // reports how many tasks are waiting.
        getDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());

        LogUtil.controlledLog("ZEUS", "FullViewLoaderExecutor size : " + FullViewLoaderExecutor.getExecutor().getQueue().size());

    }

    /**
     * Idempotent entry point for handleDrag, guarded by handleDragFlag.
     */
    protected void enableDrag() {
        if (!handleDragFlag) {
            handleDrag();
            handleDragFlag = true;
        }
    }

    /**
     * A long press toggles the pressed cell and starts a drag at its position; the touch listener
     * then reports the start and end positions, and the adapter selects or clears that range
     * according to checkFlag. A plain tap does nothing.
     */
    public void handleDrag() {
        // dragging across the grid selects a range of items
        dtl = new DragTouchListener_1().withSelectListener((startPosition, endPosition, checkFlag) -> adapter.selectRange(startPosition, endPosition, checkFlag));
        recyclerView.addOnItemTouchListener(dtl);

        adapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
                adapter.setEditable(true);
                if (viewHolder != null) {
                    NumberedPhotoSelectionAdapter.ViewHolder vh = (NumberedPhotoSelectionAdapter.ViewHolder) viewHolder;

                    ToggleNumberedPhotoView photoView = vh.getImage();
                    ToggleNumberedVideoView videoView = vh.getVideo();

                    if (photoView != null || videoView != null) {
                        // A cell whose asset is null cannot be toggled; a toast explains this, but
                        // the drag still starts from that position.
                        AssetInterface assetInterface = adapter.getAssets().get(position);

                        if (assetInterface != null) {
                            if (photoView != null) {
                                photoView.toggle();
                            } else {
                                videoView.toggle();
                            }
                        } else {
                            ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                        }
                    }

                    dtl.startDragSelection(position);
                }
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });
    }

    /**
     * shortForm picks the "_c" string variants; the warning label in setupViews uses the long
     * form.
     */
    public String getTitlePrefix(boolean shortForm) {
        if (richMediaType == 3) {
            return shortForm ? Util.getString(R.string.videos_c) : Util.getString(R.string.videos);
        } else {
            return shortForm ? Util.getString(R.string.photos_c) : Util.getString(R.string.photos);
        }
    }

    /**
     * Override point for subclasses; the layout must contain every view id that setupViews looks
     * up.
     */
    protected int getLayout() {
        return R.layout.fragment_rich_media_select_photos;
    }
}

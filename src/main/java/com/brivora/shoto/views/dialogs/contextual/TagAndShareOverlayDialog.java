/*
 * A bottom-anchored dialog that lets the user pick a person (themselves, a friend or a contact) to
 * tag a face or a batch of faces with, or to remove an existing tag. On show it loads the face and
 * the candidate list in the background, placing the currently tagged person first and marking them
 * selected. Typing in the search field swaps in filtered results from a separate background task.
 * A tap on a person starts one tagging task, which runs group tagging, individual tagging or
 * untagging, reloads the face, rewrites the group ids of matching faces-found notifications, and
 * then notifies the listeners and dismisses the dialog.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.faces.TagAndShareOverlayAdapter;
import com.brivora.shoto.analyticsArgs.FromScreenArgs;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.presenter.dialog.TagToastPresenter;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.GroupTagTask;
import com.brivora.shoto.threads.tasks.IndividualTagTask;
import com.brivora.shoto.threads.tasks.MergeTask;
import com.brivora.shoto.threads.tasks.UntagFacesTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.empty.NoResultsFoundView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The loaders and the tagging task read the fields set through the setters, so callers set face,
 * faceId, faces, albumId and group mode before calling show().
 */
public class TagAndShareOverlayDialog extends AbstractAppCompatDialog {

    TagAndShareOverlayAdapter adapter;
    FrameLayout fmContainer;
    LinearLayout llContainer;
    RippleBackground ripple;
    AvatarIconView avatar;
    BaseRecyclerView rv;
    BaseEditText etSearch;
    BaseAppCompatImageView imageClear;
    NoResultsFoundView emptyView;
    BaseTextView tvHeader;

    /**
     * Latest search run; it is cancelled each time the query changes, before a new run starts.
     */
    VoidTask searchTask;
    /**
     * Full unfiltered candidate list, filled by loadFriendsAndContacts and shown again whenever
     * the query becomes empty.
     */
    List<TaggableModel> models = new ArrayList<>();
    /**
     * Optional batch of faces that a tag applies to; when null, only the single face is affected,
     * and the callback reports a size of -1.
     */
    List<Face> faces;
    String searchText = "";
    String albumId;
    String faceId;
    /**
     * Reloaded from the database by the loader and after each successful tag or untag, so the
     * values passed to the callback reflect the stored face.
     */
    Face face;
    String analyticsFromScreenArgs;
    /**
     * Selects the GroupTagTask path; it is reset to false when the adapter reports an empty
     * selection list.
     */
    boolean shouldTagGroup;
    /**
     * Set in the tagging task's onPreExecute and cleared in performAfterTagging; while it is true,
     * further taps are ignored.
     */
    AtomicBoolean alreadyTagging;
    IListener itemTapListener;
    /**
     * Entry for the user themselves, built from the "you" string, the stored avatar URL and the
     * current user id.
     */
    LoggedInModel loggedInModel;
    OnTagUntagCallback onTagUntagCallback;

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public void setFace(Face face) {
        this.face = face;
    }

    /**
     * Listeners are attached here rather than in the constructor, so each show() call attaches
     * them again and reruns the loader.
     */
    @Override
    public void show() {
        super.show();
        start();
    }

    public TagAndShareOverlayDialog(Context context) {
        // Layout and views are ready once the constructor returns, so the setters can be used
        // before show().
        super(context, 0);
        setupDefault(getLayout());
        setupViews();
    }

    /**
     * The delayed check reloads the list if models is still empty after 700 ms. That happens when
     * the first load has not reached onPostExecute yet, or when it found no face and loaded
     * nothing.
     */
    private void start() {
        loadFriendsAndContacts();
        rv.postDelayed(() -> {
            if (models.size() == 0) {
                loadFriendsAndContacts();
            }
        }, 700);
        setupListeners();
    }


    private void setupViews() {
        ripple = findViewById(R.id.ripple);
        avatar = findViewById(R.id.avatar);
        rv = findViewById(R.id.rv);
        etSearch = findViewById(R.id.et_search);
        tvHeader = findViewById(R.id.tv_header);
        imageClear = findViewById(R.id.image_clear);
        llContainer = findViewById(R.id.ll_container);
        fmContainer = findViewById(R.id.fm_container);
        emptyView = findViewById(R.id.emptyView);
        // Stays hidden until a search or an empty list calls handleEmptyResult.
        emptyView.setVisibility(View.GONE);

        adapter = new TagAndShareOverlayAdapter();
        loggedInModel = new LoggedInModel(Util.getString(R.string.you), PreferencesUtil.getAvatarUrl(), Constants.user_id());

        rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(adapter);
        alreadyTagging = new AtomicBoolean(false);
        shouldTagGroup = false;
    }

    private void setupListeners() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                performSearch(editable.toString());
            }
        });
        // The adapter reports the tapped model and its current selection; an empty selection turns
        // group mode off before the tagging task reads it.
        adapter.setTagAndShareIListener((model, tagAndShareList) -> {
            if (tagAndShareList.isEmpty()) shouldTagGroup = false;
            setTagAsync(model);
        });
        // Setting the text to "" fires afterTextChanged, so performSearch("") restores the full
        // list.
        imageClear.setOnClickListener(view -> etSearch.setText(""));
        // Swallow taps on the content so they don't reach the dismissing container
        llContainer.setOnClickListener(view -> {

        });
        // Taps on the outer container close the dialog; taps inside llContainer are consumed above
        // and never reach it.
        fmContainer.setOnClickListener(v -> dismiss());
    }

    @SuppressLint("StaticFieldLeak")
    private void setTagAsync(final TaggableModel model) {
        // Ignores the tap while an earlier tagging task has not yet finished in
        // performAfterTagging.
        if (alreadyTagging.get()) return;
        new VoidTask() {

            ProgressDialog progressDialog;
            boolean isDelete = false;
            boolean success = false;
            // The same instance untags in the background and then refreshes the UI on the main
            // thread, using the ids gathered in faceIdList and groupIdSet.
            UntagFacesTask task = new UntagFacesTask();
            ArrayList<String> faceIdList = new ArrayList<>();
            HashSet<String> groupIdSet = new HashSet<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                alreadyTagging.set(true);
                progressDialog = SupportUtil.createProgressDialog(getContext(), Util.getString(R.string.tagging));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // With no face, success stays false, so onPostExecute shows the error toast and
                // still runs performAfterTagging.
                if (face == null)
                    return null;
                if (shouldTagGroup) {
                    String contactId = "";
                    String otherId = "";
                    boolean isTag;

                    // A friend and the user themselves are both sent as otherId; a contact is sent
                    // as contactId.
                    if (model instanceof Friend) {
                        otherId = ((Friend) model).otherId;
                    } else if (model instanceof Contact) {
                        contactId = ((Contact) model).contactId;
                    } else if (model instanceof LoggedInModel) {
                        otherId = Constants.user_id();
                    }
                    // Tapping the person the face is already tagged with deletes the tag.
                    // Otherwise isTag is true only for an untagged face, so a face tagged with
                    // someone else is sent with isTag and isDelete both false.
                    if (face.isTagged() && isSameModel(face, model)) {
                        isDelete = true;
                        isTag = false;
                    } else {
                        isTag = !face.isTagged();
                    }

                    // The old group id is captured before the reload because the reloaded face may
                    // carry a different group id, and notifications must map the old id to the new
                    // one.
                    String groupID = face.groupId;
                    GroupTagTask groupTagTask = new GroupTagTask(face.faceId, groupID, contactId, otherId, isTag, isDelete);
                    groupTagTask.executeBackground();
                    AnalyticsLib.sendTaggedCount(groupID, FromScreenArgs.INSTANCE.getSourceNameFromScreenArgs(analyticsFromScreenArgs), isDelete);
                    success = groupTagTask.isSuccess();
                    if (success) {
                        face = new Select().from(Face.class).where("faceId = ?", face.faceId).executeSingle();
                        if (albumId != null) {
                            // Only faces_found notifications whose target is this album are
                            // rewritten, and only when replaceGroupId returns a non-null string.
                            for (Notification notification : new Select()
                                    .from(Notification.class)
                                    .where("Kind = ? AND TargetId = ?", States.notificationType.faces_found.value(), albumId)
                                    .<Notification>execute()) {
                                if (notification.itemsId != null) {
                                    // The entry equal to the old group id is replaced by the
                                    // reloaded face's group id; other ids are kept.
                                    String itemsId = MergeTask.replaceGroupId(notification.itemsId, groupID, face.groupId);
                                    if (itemsId != null) {
                                        notification.itemsId = itemsId;
                                        notification.save();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    String contactId = "";
                    String otherId = "";
                    boolean isTag = false;

                    if (model instanceof Friend) {
                        otherId = ((Friend) model).otherId;
                    } else if (model instanceof Contact) {
                        contactId = ((Contact) model).contactId;
                    } else if (model instanceof LoggedInModel) {
                        otherId = Constants.user_id();
                    }
                    // On delete the person ids are cleared, and this branch skips
                    // IndividualTagTask and untags through UntagFacesTask instead.
                    if (face.isTagged() && isSameModel(face, model)) {
                        isDelete = true;
                        contactId = "";
                        otherId = "";
                    } else {
                        isTag = !face.isTagged();
                    }
                    if (!isDelete) {
                        String groupId = face.groupId;
                        IndividualTagTask tagTask = new IndividualTagTask(faces, faceId, groupId, contactId, otherId, isTag, isDelete);
                        tagTask.executeBackground();
                        // Counts distinct face ids for analytics; for example, faces with ids a
                        // and b plus faceId a give a count of 2.
                        Set<String> faceSet = new HashSet<>();
                        if (faces != null) {
                            for (Face currFace : faces) {
                                faceSet.add(currFace.faceId);
                            }
                        }
                        if (!TextUtils.isEmpty(faceId)) faceSet.add(faceId);
                        AnalyticsLib.sendTaggedCount(faceSet.size(), FromScreenArgs.INSTANCE.getSourceNameFromScreenArgs(analyticsFromScreenArgs), isDelete);
                        success = tagTask.isSuccess();
                        if (success) {
                            face = new Select().from(Face.class).where("faceId = ?", face.faceId).executeSingle();
                            TagToastPresenter presenter = new TagToastPresenter();
                            // The name comes from the reloaded face's ids; isDelete is always
                            // false in this branch.
                            presenter.showTaggedNameToast(getTaggedName(face.otherId, face.contactId), isDelete, isTag);
                            if (albumId != null) {
                                for (Notification notification : new Select()
                                        .from(Notification.class)
                                        .where("Kind = ? AND TargetId = ?", States.notificationType.faces_found.value(), albumId)
                                        .<Notification>execute()) {
                                    if (notification.itemsId != null) {
                                        String itemsId = MergeTask.replaceGroupId(notification.itemsId, groupId, face.groupId);
                                        if (itemsId != null) {
                                            notification.itemsId = itemsId;
                                            notification.save();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Untags every face in the batch and collects each non-empty group id, or
                        // untags only the current face when there is no batch.
                        if (faces != null) {
                            for (Face currFace : faces) {
                                faceIdList.add(currFace.faceId);
                                if (!TextUtils.isEmpty(currFace.groupId)) groupIdSet.add(currFace.groupId);

                            }
                        } else {
                            faceIdList.add(face.faceId);
                        }
                        AnalyticsLib.sendTaggedCount(faceIdList.size(), FromScreenArgs.INSTANCE.getSourceNameFromScreenArgs(analyticsFromScreenArgs), true);
                        success = task.performUntagSync(faceIdList);
                        if (success) {
                            face = new Select().from(Face.class).where("faceId = ?", face.faceId).executeSingle();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A failure toast appears for every unsuccessful run, including a run that had no
                // face.
                if (!success) {
                    ToastUtil.makeShortToast(Util.getString(R.string.something_went_wrong));
                }
                // The UI refresh after untagging runs only when the untag succeeded, using the ids
                // gathered in doInBackground.
                if (isDelete && success)
                    task.updateUiAfterUntag(faceIdList, groupIdSet, "");
                performAfterTagging(progressDialog, model, success, face, isDelete);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Runs after every tagging attempt, whether it succeeded or failed. It closes the progress
     * dialog, notifies both listeners, clears the tagging flag and then dismisses this dialog.
     */
    private void performAfterTagging(ProgressDialog progressDialog, TaggableModel model, boolean isSuccess, Face face, boolean isDelete) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (itemTapListener != null)
            itemTapListener.onItemCLick(model, adapter.getSelectedList());
        if (onTagUntagCallback != null) {
            int faceSize = -1;
            // A size of -1 tells the callback that no batch of faces was set.
            if (faces != null) faceSize = faces.size();
            onTagUntagCallback.onItemTagUntag(isSuccess, face, faceSize, isDelete);
        }
        alreadyTagging.set(false);
        dismiss();
    }

    public void setItemTapListenerListener(IListener iListener) {
        itemTapListener = iListener;
    }

    /**
     * Compares the person a face is tagged with against a model. The face side uses otherId, or
     * contactId when otherId is empty; an untagged face gives "". For example, a face with otherId
     * "" and contactId "c1" matches a Contact with contactId "c1".
     */
    private boolean isSameModel(Face face, Object object) {
        if (face == null || object == null) return false;
        String faceId = "";
        if (face.isTagged())
            faceId = TextUtils.isEmpty(face.otherId) ? face.contactId : face.otherId;
        if (faceId == null)
            faceId = "";
        String modelId = "";
        if (object instanceof Friend) {
            modelId = ((Friend) object).otherId;
        } else if (object instanceof Contact) {
            modelId = ((Contact) object).contactId;
        } else if (object instanceof LoggedInModel) {
            modelId = ((LoggedInModel) object).getUserId();
        }
        return faceId.equals(modelId);
    }

    /**
     * An empty query restores the full list at once, without a background task; any other query
     * starts a new search task.
     */
    private void performSearch(String query) {
        searchText = query;
        if (query.isEmpty()) {
            if (searchTask != null) searchTask.cancel(true);
            adapter.setData(models);
            adapter.setInSearchMode(false);
            if (models.isEmpty()) handleEmptyResult();
            else handleFilledResult();

        } else {
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            searchTask = new VoidTask() {
                List<TaggableModel> list = new ArrayList<>();
                // This local copy shadows the field of the same name; doInBackground replaces it
                // with the cleaned text, which is then passed to the adapter.
                String searchText = query;

                @Override
                protected Void doInBackground(Void... voids) {
                    searchText = query.trim();
                    // Removes colons, carets and apostrophes before the name searches.
                    searchText = searchText.replaceAll("[:^']", "");
                    List<Friend> friends = Friend.searchFriendsWithName(searchText);
                    list.addAll(friends);
                    List<String> idList = new ArrayList<>();
                    // The contact ids of the matched friends are passed along to the contact
                    // search.
                    for (Friend f : friends) idList.add(f.contactId);
                    List<Contact> contacts = Contact.searchUniqueContactsWithName(searchText, idList);
                    list.addAll(contacts);

                    // The self entry is matched with the raw, untrimmed query as a case-sensitive
                    // prefix.
                    if (loggedInModel.getName().startsWith(query)) list.add(loggedInModel);
                    // Earlier matches of the search text come first
                    Collections.sort(list, (o1, o2) -> {
                        String name1 = o1 instanceof Friend ? ((Friend) o1).name : o1 instanceof Contact ? ((Contact) o1).name : ((LoggedInModel) o1).getName();
                        String name2 = o2 instanceof Friend ? ((Friend) o2).name : o2 instanceof Contact ? ((Contact) o2).name : ((LoggedInModel) o2).getName();
                        int idx1 = name1.toLowerCase().indexOf(searchText.toLowerCase());
                        int idx2 = name2.toLowerCase().indexOf(searchText.toLowerCase());
                        return Integer.compare(idx1, idx2);
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    adapter.setSearchText(searchText);
                    adapter.setData(list);
                    adapter.setInSearchMode(true);
                    if (list.isEmpty()) handleEmptyResult();
                    else handleFilledResult();
                }
            };
            searchTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
        }
    }

    private void handleEmptyResult() {
        emptyView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the header's space, so the layout does not shift when results come back.
        tvHeader.setVisibility(View.INVISIBLE);
    }

    private void handleFilledResult() {
        emptyView.setVisibility(View.GONE);
        tvHeader.setVisibility(View.VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadFriendsAndContacts() {
        new VoidTask() {


            TaggableModel selectedModel;
            List<TaggableModel> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Refreshes the face from the database, and falls back to a lookup by faceId when
                // no face is held or the refresh returns null.
                if (face != null) {
                    face = Face.searchById(face.faceId);
                }
                if (face == null && !TextUtils.isEmpty(faceId))
                    face = Face.searchById(faceId);

                if (face == null) return null;

                // The tagged person is the user themselves when otherId equals the current user
                // id, otherwise the friend with that otherId. The contact with the face's
                // contactId is used when no friend is found.
                if (face.isTagged()) {
                    if (!face.isOtherIdEmpty()) {
                        if (face.otherId.equals(loggedInModel.getUserId())) {
                            selectedModel = loggedInModel;
                        } else {
                            selectedModel = new Select().from(Friend.class).where("OtherId = ?", face.otherId).executeSingle();
                        }
                    }
                    if (selectedModel == null && !face.isContactIdEmpty())
                        selectedModel = new Select().from(Contact.class).where("ContactId = ?", face.contactId).executeSingle();
                }

                List<Friend> friends = Friend.getAllActiveAndSuggestedFriendModels();
                List<Contact> contacts = ContactsInviteUtil.getContactsForTagging();
                Friend.sort(friends);
                // List order is self, then the sorted friends, then the contacts.
                loaded.add(loggedInModel);
                loaded.addAll(friends);
                loaded.addAll(contacts);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                avatar.setFace(face);
                if (ripple != null)
                    ripple.post(() -> ripple.startRippleAnimation());
                // Models is replaced only when something was loaded, so a run that found no face
                // leaves the earlier list in place.
                if (!loaded.isEmpty()) {
                    models.clear();
                    models.addAll(loaded);
                }
                if (selectedModel != null) {
                    List<TaggableModel> selected = new ArrayList<>();
                    selected.add(selectedModel);
                    adapter.setSelectedList(selected);
                    // Moves the selected person to the front; if it is not in the list, it is
                    // inserted there.
                    models.remove(selectedModel);
                    models.add(0, selectedModel);
                }
                adapter.setData(models);
                // The count includes the self entry; for example, 3 friends and 2 contacts give "
                // (6)".
                String count = " (" + models.size() + ")";
                tvHeader.setText(Util.getString(R.string.shoto_contacts) + count);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    protected int getLayout() {
        return R.layout.dialog_tag_share_overlay;
    }

    @Override
    protected void setupDefault(int layout) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        setContentView(getLayout());
        setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = Util.deviceDimensions().x;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Uses the friend's name found by otherId, falls back to the contact's name found by
     * contactId, and returns "" when neither is found. Because it queries the database, it is
     * called from the tagging task's background step.
     */
    public String getTaggedName(String otherId, String contactId) {
        String displayName = "";
        if (!TextUtils.isEmpty(otherId)) {
            Friend friend = new Select().from(Friend.class).where("OtherId = ?", otherId).executeSingle();
            if (friend != null) displayName = friend.name;
        }
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(contactId)) {
            Contact contact = new Select().from(Contact.class).where("ContactId = ?", contactId).executeSingle();
            if (contact != null) displayName = contact.name;
        }
        return displayName;
    }

    /**
     * Read when a tag is tapped and when the callback reports the batch size.
     */
    public void setFaces(List<Face> faces) {
        this.faces = faces;
    }

    public void setShouldTagGroup(boolean shouldTagGroup) {
        this.shouldTagGroup = shouldTagGroup;
    }

    public void setAnalyticsFromScreenArgs(String analyticsFromScreenArgs) {
        this.analyticsFromScreenArgs = analyticsFromScreenArgs;
    }


    public void setOnTagUntagCallback(OnTagUntagCallback onTagUntagCallback) {
        this.onTagUntagCallback = onTagUntagCallback;
    }

    /**
     * Called after each tagging attempt with the tapped model and the adapter's selection at that
     * moment.
     */
    public interface IListener {
        void onItemCLick(TaggableModel model, List<TaggableModel> selectedList);
    }

    public interface OnTagUntagCallback {
        /**
         * The face is the one reloaded after the attempt and may be null; currFaceSize is -1 when
         * no batch of faces was set.
         */
        void onItemTagUntag(boolean isSuccess, Face face, int currFaceSize, boolean isDelete);
    }

}

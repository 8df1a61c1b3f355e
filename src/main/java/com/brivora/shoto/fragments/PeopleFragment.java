/*
 * Shows the People tab: a four-column grid of face groups, with one representative face per group,
 * split into tagged and untagged sections. It also keeps a tray where groups picked by drag or
 * long press are collected for merging or retagging. Reloads go through two relays, one debounced
 * and one immediate, which both post the same runnable. That runnable queries faces and their
 * friends or contacts on ListAdapterExecutor, then refills in place the collections the two
 * adapters share. onResume picks the info view, the first-run list loader or a plain load, based
 * on storage permission and stored preferences. While the merge confirmation dialog is open the
 * tray is kept, because the merge task reads it when the user confirms.
 */
package com.brivora.shoto.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.fenchtose.tooltip.Tooltip;
import com.jakewharton.rxrelay2.PublishRelay;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.FacePhotosAdapter;
import com.brivora.shoto.adapters.lists.faces.MergeFacesAdapter;
import com.brivora.shoto.callback.OnMargeFaceGroups;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.FaceTagUserAddedCallback;
import com.brivora.shoto.interfaces.ProfileHideCallback;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceAddedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoProcessingCompleteEvent;
import com.brivora.shoto.lib.eventbus.events.RestoreBackupCompleteEvent;
import com.brivora.shoto.lib.eventbus.events.ScrollGalleryScreenEvent;
import com.brivora.shoto.lib.eventbus.events.StopListLoadingEvent;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.pojo.MergeFaceAdapterData;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.GroupTagTask;
import com.brivora.shoto.threads.tasks.MergeTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseLinearLayout;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.BounceLoadingView;
import com.brivora.shoto.views.BouncingLogoView;
import com.brivora.shoto.views.CustomSnackBar;
import com.brivora.shoto.views.FacePhotosView;
import com.brivora.shoto.views.ListLoadingView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.contextual.TagAndMergeOverlayDialog;
import com.brivora.shoto.views.images.ToggleAvatarIconViewOverlay;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.ToolTipSmallView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PeopleFragment extends AbstractFragment implements ProfileHideCallback , OnMargeFaceGroups, FaceTagUserAddedCallback{

    protected int getLayout() {
        return R.layout.fragment_face_gallery;
    }
    /**
     * Set to true only when a merge is confirmed in this tab, and reset by the
     * FaceGroupChangedEvent handler, so only the first group change after a merge here reloads and
     * clears the tray.
     */
    public static boolean FROM_PEOPLE_TAB=false;
    List<Face> untaggedFaces;
    List<Face> taggedFaces;
    ViewGroup rootView;
    RelativeLayout listLoadingWrap;
    BounceLoadingView loadingView;
    PtrFrameLayout swipeRefreshLayout;
    BouncingLogoView refreshHeader;
    ImageView emptyIcon;
    BaseTextView emptyTitle;
    BaseTextView emptySubtitle;
    AlphaBaseText emptyActionBtn;
    View emptyView;
    BaseRecyclerView recyclerView;
    BaseGridlayoutManager manager;
    FacePhotosAdapter facePhotosAdapter;
    /**
     * Maps a face's otherId, or its contactId when otherId is empty, to its Friend or Contact row.
     * The same instance is given to MergeFacesAdapter and to FacePhotosAdapter.setData, so it is
     * refilled in place.
     */
    HashMap<String,TaggableModel> otherIdToFriendMap;
    /**
     * Holds at most two keys, "tagged" and "untagged", each present only when its list is
     * non-empty after sortAndAddFaces.
     */
    HashArrayList<String,Face> faces;
    /**
     * Receives one groupId/photoId put for each visible face of the last load, hidden faces
     * excluded. AssetsDeletedEvent searches its values to decide whether a deleted photo matters
     * here.
     */
    HashList<String,String> photosCountMap;
    /**
     * Group ids already given a representative during the current load. Because faces arrive
     * oldest first, the earliest face of each group represents it.
     */
    Set<String> groupIds;
    /**
     * True when the friends-loading demo had not been shown. The first non-empty load then plays
     * the success sound and clears it.
     */
    boolean fromDemo = false;
    /**
     * While true, a finished load updates the lists but does not push them into the adapter or
     * touch the views.
     */
    boolean showingAllowDemo = false;
    /**
     * Non-null only while the first-run loader is on screen. Loads pass listLoadingView==null to
     * setData, and leave the empty view alone while it is set.
     */
    ListLoadingView listLoadingView = null;
    boolean permissionsGranted = false;
    boolean hasGroupFacesSetting = false;
    /**
     * Built once by setupForLoadFaces and posted by both relay subscriptions, so both load paths
     * run the same query and UI update.
     */
    Runnable runnableForLoadFaces;
    private Handler handlerForLoadFaces = new Handler();
    boolean shouldShowToolTip = true;
    Tooltip tooltip;
    private boolean hasAddedMenu=false;
    private BaseLinearLayout linSelectedFaceGroup;
    /**
     * Tray contents. getFacesList holds up to three groups; further groups overflow into
     * getCountFacesList. The tray size is the sum of both lists.
     */
    MergeFaceAdapterData mergeFaceAdapterData;
    BaseRecyclerView rvMergeFaces;
    private DraggableTouchListener draggableTouchListener;
    private MyDragListener myDragListener;
    /**
     * Grid span count. Full-row view types take all four spans and every other item takes one, so
     * four faces fit in a row.
     */
    private static final int MAX_COLUMNS_TO_SHOW = 4;
    LinearLayout friendChooserWrapper;
    BaseEditText searchView;
    MergeFacesAdapter mergeFacesAdapter;
    private CustomSnackBar snackBar;
    boolean showingFriendChooser=false;
    /**
     * The drag listeners are created once per fragment instance and reattached to the tray each
     * time setupViews runs.
     */
    public PeopleFragment(){
        draggableTouchListener=new DraggableTouchListener();
        myDragListener=new MyDragListener();
    }
    @Override
    public void onFacesHide() {
        int peopleListSize=mergeFaceAdapterData.getCountFacesList().size()+mergeFaceAdapterData.getFacesList().size();
        if (isEditable()||peopleListSize>0) {
            onBackPressed();
            loadFaces();
        }

    }

    /**
     * Same sum as getMergeSelectedFacesCount: visible tray groups plus overflow groups.
     */
    public int getFaceGroupSize() {
        return mergeFaceAdapterData.getCountFacesList().size()+mergeFaceAdapterData.getFacesList().size();
    }

    /**
     * Attached to the tray. On ACTION_DOWN it starts a system drag that carries the touched view
     * as local state, with a plain-text ClipData whose label and item are empty. Returning true
     * consumes every touch event on the tray.
     */
    public class DraggableTouchListener implements View.OnTouchListener {

        @SuppressLint("NewApi")
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN) {
                ClipData.Item item = new ClipData.Item("");
                ClipData data = new ClipData("", new String[] {
                        ClipDescription.MIMETYPE_TEXT_PLAIN }, item);

                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                        v);
                v.startDrag(data, shadowBuilder, v, 0);
            }
            return true;
        }
    }

    /**
     * Drop handling for the tray. It reacts only to drags whose local-state view is tagged
     * "COMBINE_FACE_GROUPS". For any other drag it returns false, which on ACTION_DRAG_STARTED
     * tells Android the tray does not accept that drag.
     */
    public class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean isvalid=false;
            View view=(View)event.getLocalState();
            if (view!=null){
                if (view.getTag()!=null && view.getTag().equals("COMBINE_FACE_GROUPS")) {
                    isvalid=true;
                }
            }
            if (!isvalid){
                return false;
            }
            int action = event.getAction();
            switch (action) {

                // Makes the tray visible at full opacity as soon as a valid drag begins, so it can
                // act as a drop target.
                case DragEvent.ACTION_DRAG_STARTED:
                    linSelectedFaceGroup.setAlpha(1f);
                    linSelectedFaceGroup.setVisibility(View.VISIBLE);
                    ((TimelineActivity)getActivity()).toggleBottomTabView(true);
                    break;
                // After the drag, the tray stays visible only if it already has child views.
                // Otherwise it is hidden again and toggleBottomTabView gets false.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (linSelectedFaceGroup.getChildCount()>0) {
                        linSelectedFaceGroup.setAlpha(1f);
                        linSelectedFaceGroup.setVisibility(View.VISIBLE);
                        linSelectedFaceGroup.setTag("DRAG_VIEW");
                        ((TimelineActivity)getActivity()).toggleBottomTabView(true);
                    }else{
                        linSelectedFaceGroup.setAlpha(0f);
                        linSelectedFaceGroup.setVisibility(View.GONE);
                        ((TimelineActivity)getActivity()).toggleBottomTabView(false);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // The dropped face is read from the adapter's draggedViewHolderFace, not from
                    // the drag event. It is cleared after the drop, so another drop without a new
                    // drag adds nothing.
                    Face face=facePhotosAdapter.draggedViewHolderFace;
                    if (face!=null){
                        View draggedView = (View) event.getLocalState();
                        LinearLayout container = (LinearLayout) v;
                        dropItemIntoBottomView(draggedView, container,face);
                        facePhotosAdapter.draggedViewHolderFace=null;
                        AnalyticsLib.track("PeopleTab_TrayDropped", new EventProperties("Result", "Success"));
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean isEditable() {
        return facePhotosAdapter!=null && facePhotosAdapter.isEditable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(getLayout(), container, false);
        // setupViews must run before setupCallbacks, because setupCallbacks uses the
        // facePhotosAdapter that setupViews creates.
        setupViews(rootView);
        // Paired with unregister in onDetach. From here on, every onEvent handler below can
        // trigger a reload.
        EventBus.getDefault().register(this);
        setupForLoadFaces();
        setupCallbacks();
        return rootView;
    }

    /**
     * Both relay subscriptions are kept here, replaced when the view is created again, and
     * disposed in onDestroy.
     */
    ArrayList<Disposable> disposables = new ArrayList<>();
    /**
     * Normal reload path. With the 500 ms debounce, a burst of events gives one reload; for
     * example, five FaceChangedEvents within 300 ms produce a single load 500 ms after the last
     * one.
     */
    PublishRelay<Boolean> publishLoadFaces  = PublishRelay.create();
    /**
     * Immediate reload path with no debounce, used after a retag so the grid updates at once.
     */
    PublishRelay<Boolean> publishLoadFacesHighPriority = PublishRelay.create();

    private void setupCallbacks() {
        for(Disposable disposable:disposables){
            disposable.dispose();
        }
        disposables.clear();
        // Both subscriptions deliver on the main thread and post runnableForLoadFaces through the
        // handler. Errors are swallowed by the empty handlers.
        Disposable loadFaceDisposable = publishLoadFaces.subscribeOn(Schedulers.from(ListAdapterExecutor.getExecutor()))
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> {
                    handlerForLoadFaces.post(runnableForLoadFaces);
                }, error -> {
                });
        Disposable loadFaceHighPriorityDisposable = publishLoadFacesHighPriority.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> {
                    handlerForLoadFaces.post(runnableForLoadFaces);
                }, error -> {
                });

        disposables.add(loadFaceDisposable);
        disposables.add(loadFaceHighPriorityDisposable);
        // Before another screen opens, selection mode is left and the tray cleared, so the tab
        // does not come back stuck in edit mode.
        facePhotosAdapter.setOnStartNewActivityCallback(()->{
            if(facePhotosAdapter.isEditable()){
                facePhotosAdapter.setEditable(false);
                resetDraggableViews();
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    private void setupForLoadFaces() {
        // Builds the runnable only once, so a recreated view reuses it instead of getting a second
        // one.
        if(runnableForLoadFaces!=null) return;
        runnableForLoadFaces = new Runnable() {
            @Override
            public void run() {
                // Results are collected into task-local lists in doInBackground and copied into
                // the shared fields only in onPostExecute.
                new VoidTask(){
                    final List<Face> loadedTagged = new ArrayList<>();
                    final List<Face> loadedUntagged = new ArrayList<>();
                    final List<Face> loadedCounted = new ArrayList<>();
                    final HashMap<String,TaggableModel> loadedFriendMap = new HashMap<>();
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Selects active faces whose photo row exists and is active, oldest first,
                        // so the first face met for a group is its earliest.
                        String query = "Face.Status = '"+ States.status.active.value() +"' AND " +
                                "(EXISTS (SELECT Id FROM Photo WHERE Photo.PhotoId = Face.PhotoId AND Photo.Status = 'active'))";
                        List<Face> query_result = new Select().from(Face.class).where(query).orderBy("CreatedAt ASC").execute();
                        Set<String> friendUserIds = new HashSet<>();
                        Set<String> contactUserIds = new HashSet<>();
                        // All known friend otherIds and contact ids. A face counts as tagged only
                        // when its id is one of these or the current user's id.
                        List<String> friendIds = ModelUtil.search(Friend.class,"OtherId","1=1");
                        List<String> contactIds = ModelUtil.search(Contact.class,"ContactId","1=1");
                        // The shared collections are cleared and refilled in place on the UI
                        // thread, never replaced. MergeFacesAdapter and FacePhotosAdapter hold
                        // the same instances.
                        groupIds.clear();
                        LogUtil.controlledLog("Faces size : " + query_result.size());
                        for(Face face: query_result){
                            // Hidden faces are skipped completely: they are neither counted in
                            // photosCountMap nor chosen to represent a group.
                            if(!face.viewStatus(States.status.hidden)){
                                loadedCounted.add(face);
                                // Set.add returns false for a group already seen. For example,
                                // faces A(g1), B(g1), C(g2) are all counted, but only A and C
                                // become representatives.
                                if(!groupIds.add(face.groupId)) continue;
                                String id = face.otherId;
                                boolean isForContact = false;
                                // Falls back to contactId when otherId is empty, and remembers
                                // this so the id is looked up among contacts.
                                if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(face.contactId)){
                                    id=face.contactId;
                                    isForContact = true;
                                }
                                // An empty id, or one that matches neither the user nor a known
                                // friend or contact, puts the face in the untagged section.
                                if(!TextUtils.isEmpty(id) && (id.equals(Constants.user_id())|| friendIds.contains(id) || contactIds.contains(id))){
                                    if (isForContact){
                                        contactUserIds.add(id);
                                    }else{
                                        friendUserIds.add(id);
                                    }
                                    loadedTagged.add(face);
                                }else{
                                    loadedUntagged.add(face);
                                }
                            }
                        }

                        // Fetches friend and contact rows in one query each. They are keyed by
                        // otherId or contactId, the same key sortAndAddFaces derives for each
                        // face.
                        List<Friend> friendList = ModelUtil.searchIn(Friend.class,"OtherId",new ModelUtil.ParamsList(friendUserIds));
                        for(Friend friend: friendList){
                            loadedFriendMap.put(friend.otherId,friend);
                        }

                        List<Contact> fetchedContacts = ModelUtil.searchIn(Contact.class,"ContactId",new ModelUtil.ParamsList(contactUserIds));
                        for(Contact contact : fetchedContacts){
                            loadedFriendMap.put(contact.contactId,contact);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        taggedFaces.clear();
                        taggedFaces.addAll(loadedTagged);
                        untaggedFaces.clear();
                        untaggedFaces.addAll(loadedUntagged);
                        photosCountMap.clear();
                        for(Face face: loadedCounted){
                            photosCountMap.put(face.groupId,face.photoId);
                        }
                        otherIdToFriendMap.clear();
                        otherIdToFriendMap.putAll(loadedFriendMap);
                        // Must run after otherIdToFriendMap is refilled, because the tagged-face
                        // comparator reads names from it.
                        sortAndAddFaces();
                        // Without storage permission, or while the allow demo is shown, the lists
                        // are updated but the adapter and views are not.
                        if(!permissionsGranted || showingAllowDemo) return;
                        facePhotosAdapter.setData(faces,photosCountMap,otherIdToFriendMap,listLoadingView==null);
                        if(fromDemo) AnalyticsLib.track("Photos friends loading end");
                        // An empty result switches the empty view to its start-tagging content.
                        // Whether that view is shown is decided below.
                        if(faces.isEmpty()) {
                            setupForEmptyView();
                        }else if(fromDemo){
                            SoundHelper.getInstance().playSuccess();
                            fromDemo=false;
                        }
                        // While the first-run loader is up, stopListLoader handles visibility
                        // instead.
                        if(listLoadingView==null) showEmptyView(faces.isEmpty());
                        // Closes pull to refresh and both spinners, whichever of them started this
                        // load.
                        onItemsLoadComplete();

                    }
                }.executeOnExecutor(ListAdapterExecutor.getExecutor());
            }
        };
    }
    /**
     * Requires this fragment to sit in a PhotosFragment that is itself a child of a
     * LibraryFragment.
     */
    public LibraryFragment getLibraryFragment(){
        PhotosFragment photoFragment=(PhotosFragment)getParentFragment();
        return (LibraryFragment)photoFragment.getParentFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isVisible()){
            if (facePhotosAdapter.getItemCount() > 0 && recyclerView.getChildCount() > 0) {
                showHiddenToolTip();
            }
            LibraryFragment libraryFragment = getLibraryFragment();
            if(libraryFragment!=null){
                libraryFragment.setOnHideClickListener(view->{
                    Set<Face> facesList=facePhotosAdapter.getSelectedList();
                    if(facesList!=null && !facesList.isEmpty()){
                        hideFaces(facesList);
                    }else {
                        ToastUtil.makeLongToast(Util.getString(R.string.no_faces_selected_for_the_action));
                    }
                });
            }
            onResume();
        }else{
            resetDraggableViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hasGroupFacesSetting = PreferencesUtil.getGroupFacesSetting();
        if (!PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
            permissionsGranted = false;
            showingAllowDemo = true;
        } else {
            permissionsGranted = true;
        }
        if (PreferencesUtil.getShownPhotosOfFriendsLoadingDemo() && permissionsGranted) {
            if (!hasGroupFacesSetting) {
                setupForInfoView();
                showEmptyView(true);
            } else {
                // Prepares the empty-view content in case the load finds no faces, then shows the
                // first-run loader or starts a load.
                setupForEmptyView();
                showListLoading();
            }
        } else {
            if (!PreferencesUtil.getShownPhotosOfFriendsLoadingDemo()) {
                fromDemo = true;
                showingAllowDemo = true;
            }
            setupForInfoView();
            showEmptyView(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        BaseToolbar toolbar = ((PhotosFragment) getParentFragment()).getToolbar();
        LibraryFragment libraryFragment=getLibraryFragment();
        libraryFragment.showSearch();
        libraryFragment.showCreate();
        libraryFragment.showTabView();
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            if (hasAddedMenu){
                toolbar.getMenu().removeGroup(0);
                hasAddedMenu=false;
            }
        }
        libraryFragment.setTitle("");
        libraryFragment.hideHideBtn();
        int peopleListSize=mergeFaceAdapterData.getCountFacesList().size()+mergeFaceAdapterData.getFacesList().size();
        if (facePhotosAdapter.isEditable() || peopleListSize > 0) {
            facePhotosAdapter.setEditable(false);
            resetDraggableViews();
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the merge confirmation dialog is open, because the OK button builds the
     * MergeTask from the tray contents.
     */
    private void resetDraggableViews(){
        if(facePhotosAdapter==null){
            formatDragView();
        }else if(!facePhotosAdapter.isConformDialogOpen()){
            formatDragView();
        }

    }

    /**
     * Null checks allow this to run before setupViews, since setUserVisibleHint can be called
     * before the view exists.
     */
    private void formatDragView() {
        if(mergeFaceAdapterData!=null) {
            mergeFaceAdapterData.getFacesList().clear();
            mergeFaceAdapterData.getCountFacesList().clear();
        }
        if(mergeFacesAdapter!=null) mergeFacesAdapter.notifyDataSetChanged();
        if(facePhotosAdapter!=null) facePhotosAdapter.setEditable(false);
        hideTopBarViewDrag();
        hideFriendsList();
        if(linSelectedFaceGroup!=null) {
            linSelectedFaceGroup.setAlpha(0f);
            linSelectedFaceGroup.setVisibility(View.GONE);
            ((TimelineActivity)getActivity()).toggleBottomTabView(false);
        }
    }

    /**
     * Null-safe version of the toolbar restore in onBackPressed, used when there may be no parent
     * or library fragment.
     */
    private void hideTopBarViewDrag() {
        PhotosFragment parentFragment= (PhotosFragment) getParentFragment();
        if (parentFragment!=null){
            BaseToolbar toolbar = parentFragment.getToolbar();
            LibraryFragment libraryFragment=getLibraryFragment();
            if(libraryFragment!=null) {
                libraryFragment.showSearch();
                libraryFragment.showCreate();
                libraryFragment.showTabView();
                if (toolbar != null) {
                    toolbar.setNavigationIcon(null);
                    if (hasAddedMenu) {
                        toolbar.getMenu().removeGroup(0);
                        hasAddedMenu = false;
                    }
                }
                libraryFragment.setTitle("");
                libraryFragment.hideHideBtn();
                getActivity().invalidateOptionsMenu();
            }
        }

    }

    /**
     * Inflates the merge menu into the parent's toolbar menu rather than the given menu. It first
     * removes group 0 when it was already added, so repeated invalidations do not stack duplicate
     * items.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        PhotosFragment parentFragment= (PhotosFragment) getParentFragment();
        BaseToolbar toolbar = parentFragment.getToolbar();
        LibraryFragment libraryFragment=getLibraryFragment();
        int peopleListSize=getMergeSelectedFacesCount();
        if (facePhotosAdapter.isEditable() || peopleListSize > 0) {
            libraryFragment.hideSearch();
            libraryFragment.hideCreate();
            libraryFragment.showHideBtn();
            libraryFragment.hideTabView();
            if (toolbar != null) {
                if (hasAddedMenu)
                    toolbar.getMenu().removeGroup(0);
                inflater.inflate(R.menu.menu_merge_face_group, toolbar.getMenu());
                setupMenuOptionForDrag(toolbar.getMenu());
                hasAddedMenu=true;
                toolbar.setNavigationIcon(R.drawable.shoto_icon_cross_blue);
                toolbar.setNavigationOnClickListener(v -> {
                    onBackPressed();
                });
            }
        }else{
            libraryFragment.showSearch();
            libraryFragment.showCreate();
            libraryFragment.showTabView();
            if (toolbar != null) {
                toolbar.setNavigationIcon(null);
            }
            libraryFragment.setTitle("");
            libraryFragment.hideHideBtn();
        }
        // Don't pull to refresh if select mode.
        swipeRefreshLayout.setPullToRefresh(!facePhotosAdapter.isEditable());
        swipeRefreshLayout.setEnabled(!facePhotosAdapter.isEditable());
        // Passes the toolbar menu on, so the superclass works on the same menu as the merge items.
        super.onCreateOptionsMenu(toolbar.getMenu(), inflater);
    }

    /**
     * With exactly one group in the tray, only edit tag is shown; with any other count, only
     * merge. For example, one group shows edit tag and three groups show merge.
     */
    private void setupMenuOptionForDrag(Menu menu){
        if (getMergeSelectedFacesCount()==1){
            if (menu.findItem(R.id.menu_merge)!=null)
                menu.findItem(R.id.menu_merge).setVisible(false);
            if (menu.findItem(R.id.menu_editTag)!=null)
                menu.findItem(R.id.menu_editTag).setVisible(true);
        }else{
            if (menu.findItem(R.id.menu_merge)!=null)
                menu.findItem(R.id.menu_merge).setVisible(true);
            if (menu.findItem(R.id.menu_editTag)!=null)
                menu.findItem(R.id.menu_editTag).setVisible(false);
        }
    }


    /**
     * Merge and edit tag each need at least one group in the tray; with an empty tray they only
     * show a toast.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Set<Face> selectedFaceSet = facePhotosAdapter.getSelectedList();
        switch (item.getItemId()) {
            case R.id.deleteBtn:
                if (selectedFaceSet==null || selectedFaceSet.isEmpty()) {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_faces_selected_for_the_action));
                }
                return true;
            case R.id.menu_merge:
                if (getMergeSelectedFacesCount() > 0) {
                    mergeFaceGroups();
                }else {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_faces_selected_for_the_action), Toast.LENGTH_SHORT).show();
                }
                AnalyticsLib.track("PeopleTab_3Dots_MergeTapped");
               return true;
            case R.id.menu_editTag:
                if (getMergeSelectedFacesCount() > 0) {
                  tagUntagFace();
                }else {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_faces_selected_for_the_action), Toast.LENGTH_SHORT).show();
                }
                AnalyticsLib.track("PeopleTab_3Dots_EditTagTapped");
               return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Opens the overlay in mode 1 with the tagged faces and the tray groups. Picking a person
     * looks up its name and asks for confirmation. The overlay is passed along so cancel can
     * restore its selection and OK can dismiss it.
     */
    private void mergeFaceGroups() {
        ArrayList<Face> selectedFaceInFaceGroups=getMergeSelectedFaces();
        TagAndMergeOverlayDialog overlay = new TagAndMergeOverlayDialog(getContext(), faces.safeGet("tagged"),1,selectedFaceInFaceGroups);
        overlay.setFace(null);
        overlay.setShouldTagGroup(true);
        overlay.setItemTapListenerListener((model, representedFaces) -> {
            String name = "";
            String contactId = "";
            String otherId = "";
            if(model instanceof Friend){
                otherId=((Friend)model).otherId;
                contactId="";
            }
            if(model instanceof Contact){
                contactId=((Contact)model).contactId;
                otherId="";
            }
            if (contactId!=null && !TextUtils.isEmpty(contactId))
                name = Contact.searchById(contactId).name;
            else if (otherId!=null && !TextUtils.isEmpty(otherId)){
                name = Friend.searchByOtherId(otherId).name;
            }

            openConfirmationDialog(contactId,otherId,name,overlay,model);
        });
        overlay.slideUp();
    }
    /**
     * Opens the overlay in mode 2 for the first tray face. The menu shows edit tag only when the
     * tray holds one group, so that face is the only one. Picking a person reloads at once and
     * clears the tray.
     */
    private void tagUntagFace() {
        ArrayList<Face> selectedFaceGroups=getMergeSelectedFaces();
        TagAndMergeOverlayDialog overlay = new TagAndMergeOverlayDialog(getContext(), faces.safeGet("tagged"),2,selectedFaceGroups);
        overlay.setFace(selectedFaceGroups.get(0));
        overlay.setShouldTagGroup(true);
        overlay.setItemTapListenerListener((model, representedFaces) -> {
            loadFacesHighPriority();
            resetDraggableViews();
        });
        overlay.slideUp();

    }
    /**
     * Skips the 500 ms debounce of loadFaces.
     */
    private void loadFacesHighPriority() {
        publishLoadFacesHighPriority.accept(true);
    }
    /**
     * Clears and hides the search field only when the chooser is showing, so repeated calls do
     * nothing.
     */
    private void hideFriendsList(){
        if(showingFriendChooser){
            showingFriendChooser=false;
            friendChooserWrapper.setVisibility(View.GONE);
            searchView.requestFocus();
            searchView.setText("");
            searchView.hideKeyboard(getContext());
        }
    }
    /**
     * Ignored unless a merge was just confirmed here. The flag is reset first, so later group
     * changes from elsewhere do not clear the tray.
     */
    public void onEvent(FaceGroupChangedEvent event) {
        if (FROM_PEOPLE_TAB){
            FROM_PEOPLE_TAB=false;
            loadFacesOnUiThread();
            resetDraggableViews();
        }
    }
    private void hideFaces(Set<Face> faces) {
        AnalyticsLib.track("hidepeople");
        HideUtil.hideFaces(getActivity(), faces, this,true);
    }
    /**
     * Expects listLoadingView to be set. Nulling it lets later loads manage the empty view
     * themselves. The list is shown even when empty, and the loadFaces that ListLoadingEndCallback
     * runs next corrects this through showEmptyView(faces.isEmpty()).
     */
    final void stopListLoader(){
        listLoadingView.setVisibility(View.GONE);
        listLoadingWrap.setVisibility(View.GONE);
        AnalyticsLib.track("peopleloadere");
        listLoadingView = null;
        showEmptyView(false);
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        setupSwipeToRefresh();
        LibraryFragment libraryFragment=getLibraryFragment();
        libraryFragment.setOnHideClickListener(view->{
            if(this.getUserVisibleHint() && isVisible()) {
                Set<Face> facesList = facePhotosAdapter.getSelectedList();
                if (facesList != null && !facesList.isEmpty()) {
                    hideFaces(facesList);
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_faces_selected_for_the_action));
                }
            }
        });
        listLoadingWrap = (RelativeLayout)rootView.findViewById(R.id.listLoadingWrap);
        listLoadingWrap.setVisibility(View.GONE);
        loadingView = (BounceLoadingView)rootView.findViewById(R.id.loadingView);
        loadingView.setBackgroundColor(Util.getColor(R.color.white));
        loadingView.setText(Util.getString(R.string.list_loading_view_people_message));
        loadingView.stopLoading();
        emptyView = rootView.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        emptyIcon = (ImageView)rootView.findViewById(R.id.emptyIcon);
        emptyTitle = (BaseTextView)rootView.findViewById(R.id.emptyTitle);
        emptySubtitle = (BaseTextView)rootView.findViewById(R.id.emptySubtitle);
        emptyActionBtn = (AlphaBaseText)rootView.findViewById(R.id.emptyActionBtn);
        recyclerView = (BaseRecyclerView)rootView.findViewById(R.id.recyclerView);
        rvMergeFaces=(BaseRecyclerView)rootView.findViewById(R.id.rvMergeFaces);
        manager = new BaseGridlayoutManager(getContext(), MAX_COLUMNS_TO_SHOW);
        manager.setAutoMeasureEnabled(true);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every other view type takes one of the four spans.
                int columns = 1;
                switch (facePhotosAdapter.getItemViewType(position)){
                    // these view types span the full row
                    case 1:
                    case 100:
                        columns = MAX_COLUMNS_TO_SHOW;
                        break;
                }
                return columns;
            }
        });
        recyclerView.setLayoutManager(manager);
        facePhotosAdapter = new FacePhotosAdapter(getActivity(),getContext(),this);
        recyclerView.setAdapter(facePhotosAdapter);
         // The tray starts hidden and transparent; it intercepts touches so drags start from the
         // tray itself.
         linSelectedFaceGroup = (BaseLinearLayout) rootView.findViewById(R.id.linSelectedFaceGroup);
        linSelectedFaceGroup.setInterceptTouchEvent(true);
        linSelectedFaceGroup.setAlpha(0f);
        linSelectedFaceGroup.setVisibility(View.GONE);
        linSelectedFaceGroup.setOnTouchListener(draggableTouchListener);
        linSelectedFaceGroup.setOnDragListener(myDragListener);
        snackBar=(CustomSnackBar)rootView.findViewById(R.id.snackBar);
        // A long press with isEnable true adds the face to the tray. There is no drag view, so
        // nothing is deselected in the grid. With false it removes the group and refreshes the
        // menu.
        facePhotosAdapter.setOnMergeLongClickListener((isEnable,face) -> {
            if (isEnable){
                dropItemIntoBottomView(null,linSelectedFaceGroup,face);
            }else{
                removeFaceGroupFromTray(face);
                if (getActivity()!=null){
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
        // Posted to the UI thread before touching the title. While editing, the title shows the
        // adapter's selection count, for example "3 Selected".
        facePhotosAdapter.setOnDataChangedListener(() -> {
            ThreadUtil.postToUiThread(()->{
                 Set<Face> selectedItems = facePhotosAdapter.getSelectedList();
                 LibraryFragment libraryFragment1=getLibraryFragment();
                if(selectedItems!=null && facePhotosAdapter.isEditable()){
                    libraryFragment1.setTitle(selectedItems.size() + " " + Util.getString(R.string.selected));
                }
            });
        });
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());
        // These collections are created once per view and then only cleared and refilled, so the
        // adapters built below keep valid references.
        faces = new HashArrayList<>();
        groupIds = new HashSet<>();
        photosCountMap = new HashList<>();
        otherIdToFriendMap = new HashMap<>();
        taggedFaces = new ArrayList<>();
        untaggedFaces = new ArrayList<>();
        mergeFaceAdapterData=new MergeFaceAdapterData();
        mergeFacesAdapter=new MergeFacesAdapter(mergeFaceAdapterData,otherIdToFriendMap);
        rvMergeFaces.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvMergeFaces.setAdapter(mergeFacesAdapter);
    }

    @Override
    public void onMergeFaceGroups() {
        mergeFaceAdapterData.getFacesList().clear();
        mergeFaceAdapterData.getCountFacesList().clear();
        mergeFacesAdapter.notifyDataSetChanged();
        ((TimelineActivity)getActivity()).toggleBottomTabView(false);
    }

    @Override
    public void onLongClickEventActivate() {
        // Clear all selection
        resetDraggableViews();
    }

    @Override
    public void showSnackBar(String message) {
        if(snackBar!=null) {
            snackBar.refreshView(1, message, getContext().getResources().getColor(R.color.app_blue));
        }
    }

    @Override
    public void hideTopMergeView() {
        onBackPressed();
    }

    @Override
    public void onFriendsHide() {
    }

    @Override
    public void onFriendsUnhide() {

    }

    @Override
    public void onFacesUnhide() {

    }

    @Override
    public void onFriendsDelete() {

    }

    @Override
    public void onFacesDelete() {

    }

    @Override
    public void onModelSelected(int action, TaggableModel model, int groupId, boolean tagForAll) {
        if (action==0){
            Face selectedFace=mergeFaceAdapterData.getFacesList().get(0);
            String contactId = "";
            String otherId = "";
            boolean isFriend=false;
            if(model instanceof Friend){
                isFriend=true;
                otherId=((Friend)model).otherId;
                contactId="";
            }
            if(model instanceof Contact){
                contactId=((Contact)model).contactId;
                otherId="";
            }
            if ( (isFriend || model instanceof Contact) && selectedFace!=null){
                boolean canUntag = false;
                // canUntag is true when the chosen person exists locally as a friend or as a
                // contact.
                if(Friend.searchByOtherId(otherId)!=null || Contact.searchById(contactId)!=null) canUntag = true;
                new GroupTagTask(selectedFace.faceId,selectedFace.groupId,contactId,otherId,canUntag,false).executeOnExecutor(FullViewLoaderExecutor.getExecutor());

                AnalyticsLib.sendTaggedCount(selectedFace.groupId,"PEOPLE_TAB",false);
                AnalyticsLib.track("FaceCircle_ManualTagDone");
                AnalyticsLib.track("tagselect");
                // A failure from the app-events logger is caught so it cannot interrupt tagging;
                // it is reported to Crashlytics only when that flag is on.
                try {
                    AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                    logger.logEvent("Tagged a face");
                } catch(Exception e) {
                    if(Constants.ACTIVATE_CRASHLYTICS) Crashlytics.logException(e);
                }
            }


        }else if(action==1){//  for merge
                String contactId = "";
                String otherId = "";
                if(model instanceof Friend){
                    otherId=((Friend)model).otherId;
                    contactId="";
                }
                if(model instanceof Contact){
                    contactId=((Contact)model).contactId;
                    otherId="";
                }
                String name="";
                if (contactId!=null && !TextUtils.isEmpty(contactId))
                    name = Contact.searchById(contactId).name;
                else if (otherId!=null && !TextUtils.isEmpty(otherId)){
                    name = Friend.searchByOtherId(otherId).name;
                }

            // With no overlay or model, cancel has nothing to restore, and the analytics record
            // the "MergedFrom3Dots" type.
            openConfirmationDialog(contactId,otherId,name,null,null);
        }
    }

    /**
     * Marks the dialog as open so resetDraggableViews keeps the tray. The dialog cannot be
     * cancelled by back or outside taps, so only its two buttons clear the flag. Requires
     * getContext() to be an Activity.
     */
    public void openConfirmationDialog(String contactId, String otherId, String name, TagAndMergeOverlayDialog overlay, Model model){
        if(facePhotosAdapter !=null) facePhotosAdapter.setConformDialogOpen(true);
        final Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //set content
        dialog.setContentView(R.layout.merge_confirmation_dialog);
        Window window = dialog.getWindow();
        // Width is 80% of the screen: on a 1080 px wide display, (int)(1080*.8) = 864 px.
        window.setLayout((int)(getScreenWidth((Activity) this.getContext())*.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView)dialog.findViewById(R.id.txtMergeDialogLabel)).setText("Are you sure you want to merge as \n"+name+"?");
        ((TextView)dialog.findViewById(R.id.btnCancelMergeDialog)).setOnClickListener(v->{

            if (facePhotosAdapter!=null)
                facePhotosAdapter.setConformDialogOpen(false);
            if (overlay!=null && model!=null){
                overlay.changeSelectedListData(model);
            }
            dialog.dismiss();
            sendMergeDialogAnalytics(overlay);
        });

        ((TextView)dialog.findViewById(R.id.btnOkMergeDialog)).setOnClickListener(v->{
            if (facePhotosAdapter!=null)
                facePhotosAdapter.setConformDialogOpen(false);
            if (overlay!=null) {
                overlay.dismiss();
            }
            dialog.dismiss();
            sendMergeDialogAnalytics(overlay);
            // Set before the task runs, so the FaceGroupChangedEvent that follows reloads and
            // clears the tray. MergeTask gets a new list of the tray faces as they are at the
            // moment of the tap.
            FROM_PEOPLE_TAB=true;
            MergeTask task=new MergeTask(getMergeSelectedFaces(),contactId,otherId);
            task.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
            showSnackBar("Merged as "+name);
        });
        dialog.show();
    }
    /**
     * A null overlay means the merge came from the menu path, and a non-null one means it came
     * from the tray drop path.
     */
    private void sendMergeDialogAnalytics(TagAndMergeOverlayDialog overlay){
        if (overlay==null)
            AnalyticsLib.track("PeopleTab_FaceGroupsMerged",new EventProperties("Type", "MergedFrom3Dots"));
        else
            AnalyticsLib.track("PeopleTab_FaceGroupsMerged",new EventProperties("Type", "TrayDroppedOnFaceGroup"));
    }

    /**
     * Width in pixels of the activity's default display, read through Display.getSize.
     */
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return  size.x;
    }

    /**
     * Ignores a face that is already in either tray list, using equals. A dragged view is either a
     * FacePhotosView or a ToggleAvatarIconViewOverlay; the second cast is tried when the first
     * throws. A null view comes from the long-press path and skips deselection.
     */
    private void dropItemIntoBottomView(View draggedView, LinearLayout bottomContainer, Face face) {
        boolean isAlreadyDroped=false;
        if (mergeFaceAdapterData.getCountFacesList().contains(face) || mergeFaceAdapterData.getFacesList().contains(face)){
            isAlreadyDroped=true;
        }
        if (!isAlreadyDroped){
            if (draggedView != null) {
                try {
                    FacePhotosView facePhotosView = (FacePhotosView) draggedView;
                    if (facePhotosView != null) {
                        facePhotosAdapter.removeSelectedFace(facePhotosView,face);
                    }
                } catch (ClassCastException e) {
                    ToggleAvatarIconViewOverlay avatarOverlay = (ToggleAvatarIconViewOverlay) draggedView;
                    if (avatarOverlay != null) {
                        facePhotosAdapter.removeSelectedFace(avatarOverlay,face);
                    }
                }
            }

            addDraggedView(bottomContainer,face);
        }

    }
    /**
     * Removing a visible group moves the first overflow group into view. For example, visible
     * [A,B,C] with overflow [D,E]: removing B gives visible [A,C,D] and overflow [E]. A face not
     * in the visible list is removed from the overflow. The tray hides once both lists are empty.
     */
    public void removeFaceGroupFromTray(Face face){
        boolean isDelete=mergeFaceAdapterData.getFacesList().remove(face);
        if (isDelete){
            if (mergeFaceAdapterData.getCountFacesList().size()>0){
                mergeFaceAdapterData.getFacesList().add(mergeFaceAdapterData.getCountFacesList().get(0));
                mergeFaceAdapterData.getCountFacesList().remove(0);
            }
        }else{
            isDelete=mergeFaceAdapterData.getCountFacesList().remove(face);
        }
        if (isDelete){
            mergeFacesAdapter.notifyDataSetChanged();
        }
        int droppedItemCount=getMergeSelectedFacesCount();
        if (droppedItemCount==0){
            linSelectedFaceGroup.setAlpha(0f);
            linSelectedFaceGroup.setVisibility(View.GONE);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The visible list is capped at three, and later groups go to the overflow. Adding five groups
     * gives three visible, two in overflow, and the title "5 Selected". Invalidating the menu
     * recomputes merge or edit-tag visibility.
     */
    private void addDraggedView(LinearLayout bottomContainer,Face face){
        bottomContainer.setVisibility(View.VISIBLE);
        if (mergeFaceAdapterData.getFacesList().size()==3){
            mergeFaceAdapterData.getCountFacesList().add(face);
        }else{
            mergeFaceAdapterData.getFacesList().add(face);
        }
        mergeFacesAdapter.notifyDataSetChanged();
        int droppedItemCount=getMergeSelectedFacesCount();
        if (droppedItemCount>0){
            linSelectedFaceGroup.setAlpha(1f);
            linSelectedFaceGroup.setVisibility(View.VISIBLE);
            linSelectedFaceGroup.setTag("DRAG_VIEW");
            ((TimelineActivity)getActivity()).toggleBottomTabView(true);
        }else{
            linSelectedFaceGroup.setAlpha(0f);
            linSelectedFaceGroup.setVisibility(View.GONE);
        }
        getActivity().invalidateOptionsMenu();
        updateSelectedFaceGroup();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        PhotosFragment parentFragment= (PhotosFragment) getParentFragment();
        BaseToolbar toolbar = parentFragment!=null?parentFragment.getToolbar():null;
        int droppedItemCount=getMergeSelectedFacesCount();
        if (droppedItemCount >0) {
            setupMenuOptionForDrag(toolbar.getMenu());
        }
        super.onPrepareOptionsMenu(toolbar.getMenu());
    }

    /**
     * The count covers both tray lists. It is set only when the visible list is non-empty, which
     * addDraggedView ensures before calling this.
     */
    private void updateSelectedFaceGroup(){
        ThreadUtil.postToUiThread(()->{
            LibraryFragment libraryFragment=getLibraryFragment();
            if (mergeFaceAdapterData.getFacesList().size()>0){
                libraryFragment.setTitle(mergeFaceAdapterData.getFacesList().size()+mergeFaceAdapterData.getCountFacesList().size()+" "+Util.getString(R.string.selected));
            }
        });
    }



    /**
     * A pull calls loadFaces after 1 s, and that load then waits out the 500 ms debounce.
     * onItemsLoadComplete ends the refresh, so the header closes about 1.5 s after the pull, plus
     * the query time. The layout starts disabled, and showEmptyView(false) enables it.
     */
    protected void setupSwipeToRefresh() {
        swipeRefreshLayout = (PtrFrameLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        // header
        refreshHeader = new BouncingLogoView(getContext());
        LinearLayout logoWrapper = new LinearLayout(getContext());
        logoWrapper.setOrientation(LinearLayout.HORIZONTAL);
        logoWrapper.setGravity(Gravity.CENTER);
        logoWrapper.setMinimumWidth(Util.deviceDimensions().x);
        logoWrapper.setPadding(0, Util.dpToPx(10), 0, Util.dpToPx(6));
        logoWrapper.addView(refreshHeader);
        logoWrapper.setClipChildren(false);
        LinearLayout.LayoutParams headerLoaderParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLoaderParams.height = Util.dpToPx(60);
        refreshHeader.setLayoutParams(headerLoaderParams);
        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setDurationToCloseHeader(800);
        swipeRefreshLayout.setHeaderView(logoWrapper);
        swipeRefreshLayout.setResistance(1.7f);
        // A ratio of 1.0 starts a refresh once the pull distance reaches the full header height of
        // 60 dp plus padding.
        swipeRefreshLayout.setRatioOfHeaderHeightToRefresh(1.0f);
        swipeRefreshLayout.setPullToRefresh(true);
        swipeRefreshLayout.disableWhenHorizontalMove(true);
        swipeRefreshLayout.setEnabledNextPtrAtOnce(true);
        swipeRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshHeader.startLoading();
                ThreadUtil.postToUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFaces();
                    }
                }, 1000);
            }
        });
        disableSwipe(true);
    }

    /**
     * Posted to the UI thread because it stops views; calling it when nothing is loading is
     * harmless.
     */
    protected void onItemsLoadComplete() {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.refreshComplete();
                    refreshHeader.stopLoading();
                    loadingView.stopLoading();
                }
            });

    }

    /**
     * The first-run loader is used only if it has never been shown and none is already up. When
     * its progress animation ends, it loads if active faces exist. Otherwise a spinner appears if
     * the grid is empty, and a normal load starts.
     */
    protected void showListLoading(){
        if(!PreferencesUtil.getFacesListLoadingShown() && listLoadingView==null) {
            AnalyticsLib.track("peopleloaders");
            listLoadingWrap.setVisibility(View.VISIBLE);
            listLoadingView = new ListLoadingView(getActivity());
            listLoadingView.setText(Util.getString(R.string.list_loading_view_people_message));
            listLoadingWrap.addView(listLoadingView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            listLoadingView.setLayoutParams(params);
            listLoadingView.startProgressAnimation(new AnimationCallbacks() {
                public void onAnimationEnd(Animator animator) {
                    checkIfHasData();

                }
            });
        }else{
            if(facePhotosAdapter.getItemCount()==0){
                loadingView.startLoading();
            }
            loadFaces();
        }
    }
    /**
     * Requests a load only when at least one active face row exists; otherwise the loader stays.
     */
    protected void checkIfHasData(){
        boolean hasFaces = new Select().from(Face.class).where("Status = 'active'").exists();
        if(hasFaces){
            loadFaces();
        }
    }

    /**
     * The allow button asks for storage permission if it is missing, or shows loading if it is
     * granted. In both cases it turns on group faces and name suggestions, marks the demo as shown
     * and starts the photo service. The next onResume then takes the list path.
     */
    private void setupForInfoView() {
        emptyIcon.setImageResource(R.drawable.shoto_icon_face_gallery_info);
        emptyTitle.setText(Util.getString(R.string.face_gallery_info_title));
        emptySubtitle.setText(Util.getString(R.string.face_gallery_info_subtitle));
        emptyActionBtn.setText(Util.getString(R.string.allow));
        emptyActionBtn.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        emptyActionBtn.setTextColor(Util.getColor(R.color.white));
        emptyActionBtn.setEnabled(true);
        emptyActionBtn.setOnClickListener(view -> {
            if(!PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())){
                PermissionUtil.requestStoragePermissions(getActivity(),PermissionUtil.REQUEST_STORAGE);
            }else {
                showLoadingState();
            }
            AnalyticsLib.track("Photos friends allowed", new EventProperties("Type", "People Screen"));
            showingAllowDemo = false;
            PreferencesUtil.setGroupFacesSetting(true);
            PreferencesUtil.setSuggestNamesSetting(true);
            PreferencesUtil.setShownPhotosOfFriendsLoadingDemo(true);
            Util.startPhotoService(0, true);
        });
    }

    private void showLoadingState() {
        AnalyticsLib.track("Photos friends allowed");
        showListLoading();
    }

    /**
     * When storage permission is granted, the button posts TimelineViewsOpenEvent(1); otherwise it
     * requests the permission.
     */
    private void setupForEmptyView() {
        emptyIcon.setImageResource(R.drawable.shoto_icon_face_gallery_empty);
        emptyTitle.setText(Util.getString(R.string.face_gallery_empty_title));
        emptySubtitle.setText(Util.getString(R.string.face_gallery_empty_subtitle));
        emptyActionBtn.setText(Util.getString(R.string.start_tagging));
        emptyActionBtn.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        emptyActionBtn.setTextColor(Util.getColor(R.color.white));
        emptyActionBtn.setEnabled(true);
        emptyActionBtn.setOnClickListener(view -> {
            if(!PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())){
                PermissionUtil.requestStoragePermissions(getActivity(),PermissionUtil.REQUEST_STORAGE);
            }else{
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
            }
        });
    }

    /**
     * Pull to refresh is enabled only while the list is visible, and disabled whenever the empty
     * view is shown.
     */
    private void showEmptyView(boolean has){
        if(has){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            disableSwipe(true);
        }else{
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            disableSwipe(false);
        }
    }

    private void disableSwipe(boolean disable){
        if(disable){
            swipeRefreshLayout.setEnabled(false);
        }else{
            swipeRefreshLayout.setEnabled(true);
        }

    }
    /**
     * Debounced path. Every reload except the one after a retag goes through here.
     */
    protected void loadFaces(){
        publishLoadFaces.accept(true);
    }

    /**
     * Tagged faces are sorted by first name, ignoring case. Untagged faces are sorted newest first
     * by createdAt. The map is rebuilt so that tagged comes before untagged, and an empty section
     * gets no key.
     */
    private void sortAndAddFaces(){
        Collections.sort(taggedFaces, (face, face2) -> {
            String id1 = TextUtils.isEmpty(face.otherId)?face.contactId:face.otherId;
            String id2 = TextUtils.isEmpty(face2.otherId)?face2.contactId:face2.otherId;
            TaggableModel taggedFields1 = otherIdToFriendMap.get(id1);
            TaggableModel taggedFields2 = otherIdToFriendMap.get(id2);
            // A face without a map record goes first if it is the current user's, otherwise after
            // face2. For example, the user's own face compared with a friend named "Ann" returns
            // -1 and comes first.
            if(taggedFields1==null) return Constants.user_id().equals(face.otherId)?-1:1;
            if(taggedFields2==null) return Constants.user_id().equals(face2.otherId)?1:-1;
            // Friend and Contact rows give their first names; any other model compares as an empty
            // string.
            String a=taggedFields1 instanceof Friend?((Friend) taggedFields1).getFirstName():taggedFields1 instanceof Contact?((Contact) taggedFields1).getFirstName():"", b=
                    taggedFields2 instanceof Friend?((Friend) taggedFields2).getFirstName():taggedFields2 instanceof Contact?((Contact) taggedFields2).getFirstName():"";
            return a.compareToIgnoreCase(b);
        });
        Collections.sort(untaggedFaces, (face,face2)->{
            return (face2.createdAt).compareTo(face.createdAt);
        });
        faces.clear();
        if(!taggedFaces.isEmpty()) faces.put("tagged",taggedFaces);
        if(!untaggedFaces.isEmpty()) faces.put("untagged",untaggedFaces);
    }

    /**
     * Calls the relay directly, because the subscription already delivers on the main thread.
     */
    private void loadFacesOnUiThread(){
        loadFaces();
    }
    public void onEvent(FaceChangedEvent event){
        loadFacesOnUiThread();
    }
    public void onEvent(FaceAddedEvent event){
        loadFacesOnUiThread();
    }
    public void onEvent(UserFaceChangedEvent event) {
        loadFacesOnUiThread();
    }
    public void onEvent(PhotoProcessingCompleteEvent event){
        if(event.getType()==1) loadFacesOnUiThread();
    }

    /**
     * The conditions are checked again on the UI thread, since the loader may be gone by then.
     * Marking the loader as shown stops it from appearing again. The animation runs to 100, then
     * ListLoadingEndCallback hides the loader and reloads.
     */
    public void onEvent(StopListLoadingEvent event) {
        if(!"people".equals(event.getView())) return;
        if(!PreferencesUtil.getFacesListLoadingShown() && listLoadingView!=null && listLoadingView.isMinWaitComplete()){
            ThreadUtil.postToUiThread(()->{
                if(!PreferencesUtil.getFacesListLoadingShown() && listLoadingView!=null && listLoadingView.isMinWaitComplete()){
                    facePhotosAdapter.setListShowing();
                    PreferencesUtil.setFacesListLoadingShown(true);
                    listLoadingView.setProgressAnimationWithCallback(100, new ListLoadingEndCallback(this));
                }
            });

        }
    }

    /**
     * Reloads only when the deleted photo id appears among photosCountMap's values, meaning a
     * visible face came from that photo.
     */
    public void onEvent(AssetsDeletedEvent event){
        if(event.getAsset() instanceof Photo){
            boolean hasPhoto = photosCountMap.containsValue(event.getAssetId());
            if(hasPhoto) loadFacesOnUiThread();
        }
    }
    public void onEvent(FacesHiddenEvent event){
        loadFacesOnUiThread();
    }
    public void onEvent(FacesUnhiddenEvent event){
        loadFacesOnUiThread();
    }
    public void onEvent(RestoreBackupCompleteEvent event){
        loadFacesOnUiThread();
    }

    /**
     * Anchors the tip on the first grid child's avatar, and only when that child is a
     * FacePhotosView. The preference is saved right away, so the tip is shown at most once.
     */
    public void showHiddenToolTip(){
        if(!PreferencesUtil.getFacesHideTipShown() && (shouldShowToolTip  || tooltip==null || permissionsGranted)){
            View child = recyclerView.getChildAt(0);
            if(child!=null && child instanceof FacePhotosView){
                tooltip = getTipBuilder(((FacePhotosView)child).getAvatar(),getTooltipView(),rootView,R.color.tool_tip).withListener(()->{
                    stopToolTip();
                }).show();
                PreferencesUtil.setFacesHideTipShown(true);
            }
        }

    }
    /**
     * Saves the shown flag, stops further attempts and dismisses any open tooltip.
     */
    private void stopToolTip(){
        PreferencesUtil.setFacesHideTipShown(true);
        shouldShowToolTip = false;
        if(tooltip!=null){
            tooltip.dismiss();
            tooltip = null;
        }
    }
    /**
     * The tip's button dismisses the tooltip if one is set.
     */
    protected View getTooltipView(){
        ToolTipSmallView view = new ToolTipSmallView(getActivity());
        view.setTitle(Util.getString(R.string.hide_photos_faces_tip));
        view.setButtonClickListener((view1 -> {
            if(tooltip!=null) tooltip.dismiss();
        }));
        return  view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paired with register in onCreateView, so event-bus reloads stop once the fragment is
        // detached.
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(ScrollGalleryScreenEvent event){
        scrollToTop();
    }
    public void scrollToTop(){
        recyclerView.scrollToPosition(0);
    }
    /**
     * Tray size across the visible and overflow lists; zero means the tray is empty.
     */
    public int getMergeSelectedFacesCount(){
        return mergeFaceAdapterData.getCountFacesList().size()+mergeFaceAdapterData.getFacesList().size();
    }

    /**
     * Returns a new list, overflow first and then the visible groups. For example, visible [A,B,C]
     * with overflow [D] gives [D,A,B,C]. Later tray changes do not alter the returned list.
     */
    public  ArrayList<Face> getMergeSelectedFaces(){
        ArrayList<Face>  selectedFaceGroups=new ArrayList<>(mergeFaceAdapterData.getCountFacesList());
        selectedFaceGroups.addAll(mergeFaceAdapterData.getFacesList());
        return selectedFaceGroups;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The disposables list itself is not cleared here.
        for(Disposable disposable:disposables){
            disposable.dispose();
        }
    }
}

/*
 * Presents a picker for choosing who to share with. It inflates a layout and binds a contacts list
 * and a horizontal strip of chosen items to the same live lists: bigViewPositionList for candidate
 * rows and localSelectedList for chosen items. Candidates load off the UI thread, and the
 * presenter filters them as the user types. Tag chips mirror the smartSettings map. The share
 * button sends the chosen Model items either to an invite or to a share-to-people call, depending
 * on smartShareDialogType. Setters for the dialog type, lists, adapter and excluded items take
 * effect only when called before init(), which reads them all once.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.SelectedListCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.addContact.RefreshAddToContactViewEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.AddMemberToolbar;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.empty.AddToContactView;
import com.brivora.shoto.views.empty.NoResultsFoundView;
import com.brivora.shoto.views.tag.TagModel;
import com.brivora.shoto.views.tag.TagView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseSmartShareBigView extends BaseShareView implements SelectedListCallback {

    protected Context context;
    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar type reported by AddMemberToolbar.onBack; only the value 1 leads to
     * onBackPress().
     */
    int toolbarType = 1;
    protected BaseRecyclerView rvContacts, rvSelectedContacts;
    protected SmallContactsBottomAdapter selectedContactsAdapter;
    protected View rootView;
    protected BaseEditText etSearch;
    protected BaseTextView btnShare;
    protected AppCompatImageView imageBack;
    protected AddMemberToolbar addMemberToolbar;

    /**
     * Read only in init(), where it is copied into the presenter, so changing it later has no
     * effect.
     */
    public boolean shouldFetchActiveFriendsOnly = false;
    protected boolean disableAlbumSmartShare = false;

    protected FrameLayout fmClose;
    protected FrameLayout fmEmpty;
    protected LinearLayout container;
    protected RelativeLayout rlContainer;
    protected SmartShareAllContactsAdapter allContactsAdapter;
    protected TagView<SmartShareType> tagView;
    protected int[] headerType;
    /**
     * Rows of the all-contacts list, shared by reference with the adapter and with presenter
     * searches; if it is non-empty when getAllData() runs, loading is skipped.
     */
    protected List<Object> bigViewPositionList = new ArrayList<>();
    protected SmartSharePresenter presenter;

    protected SharingOptions sharingOptions = new SharingOptions();

    /**
     * Chosen items, newest first, because onItemAddInSelectedList inserts at index 0; shared by
     * reference with both adapters.
     */
    protected List<Object> localSelectedList = new ArrayList<>();
    /**
     * Items removed from every loaded candidate list, using equals() matching via removeAll.
     */
    protected List<Model> excludedItems = new ArrayList<>();
    protected IListener iListener;

    protected boolean photosSetOnly = false;

    protected boolean useGenericQuery = false;
    /**
     * Label for the share button; init() replaces it with the invite text for both invite dialog
     * types.
     */
    String actionButtonText = Util.getString(R.string.done);

    List<AssetInterface> assetInterfaces;
    List<AlbumInterface> albumInterfaces;
    RefreshAddToContactViewEvent refreshAddToContactViewEvent;

    /**
     * Maps each setting to whether it is on; it is handed to the share call and to the listener,
     * and every entry set to true checks its type's tag.
     */
    protected HashMap<SmartShareSettings, Boolean> smartSettings = SmartShareSettings.getDefault();
    private Util.Consumer1<SmartShareType> tagListener;
    /**
     * Once set, updateShareButton() no longer shows the tag view again when the selection becomes
     * non-empty.
     */
    private boolean tagViewHidden = false;

    /**
     * Builds the full view immediately, using the dialog type inherited at this point.
     */
    public BaseSmartShareBigView(Context context, boolean disableAlbumSmartShare) {
        super(context);
        this.context = context;
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        init();
    }

    /**
     * Does not call init(); the caller must call it after configuring. The given adapter and
     * layout manager are then reused instead of new ones being created.
     */
    public BaseSmartShareBigView(
            Context context,
            SmartShareAllContactsAdapter smartShareAllContactsAdapter,
            boolean shouldFetchActiveFriendsOnly,
            LinearLayoutManager layoutManager,
            boolean disableAlbumSmartShare) {
        super(context);
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.context = context;
        allContactsAdapter = smartShareAllContactsAdapter;
        this.shouldFetchActiveFriendsOnly = shouldFetchActiveFriendsOnly;
        this.layoutManager = layoutManager;
    }

    /**
     * With doInit false, init() is deferred so that the dialog type, lists and flags can be set
     * first; forceDisableAdvShare is a field of the inherited base view.
     */
    public BaseSmartShareBigView(Context context, boolean doInit, boolean disableAlbumSmartShare, boolean forceDisableAdvShare) {
        super(context);
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.forceDisableAdvShare = forceDisableAdvShare;
        this.context = context;
        if (doInit) {
            init();
        }
    }

    public BaseSmartShareBigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public BaseSmartShareBigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Has no effect until setupTagView() has found a tag view; otherwise it checks the tag and
     * recomputes the settings through the inherited updateData.
     */
    @Override
    public void setTagItem(SmartShareType tagType, boolean checked) {
        if (tagView != null) {
            tagView.setChecked(tagType);
            updateData(tagView, smartSettings, checked);
        }
    }

    /**
     * Order matters here. The tag view is set up first so that updateTags() can check chips.
     * Adapters receive the shared lists before data loads, so onPostExecute notifies an attached
     * adapter. The presenter is built from the current dialog type, so setDialogType must come
     * earlier.
     */
    public void init() {
        rootView = LayoutInflater.from(context).inflate(getLayout(), this);
        setupTagView();

        rvContacts = rootView.findViewById(R.id.rv_all);
        rvSelectedContacts = rootView.findViewById(R.id.rv_selected);
        fmClose = rootView.findViewById(R.id.fm_close);
        fmEmpty = rootView.findViewById(R.id.fm_empty);
        rlContainer = rootView.findViewById(R.id.rl_container);
        container = rootView.findViewById(R.id.container);

        // Keeps a layout manager injected through the constructor; otherwise it creates a vertical
        // one.
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(context);
        }
        rvContacts.setLayoutManager(layoutManager);
        rvSelectedContacts.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        etSearch = rootView.findViewById(R.id.et_search);
        btnShare = rootView.findViewById(R.id.btn_share);
        imageBack = rootView.findViewById(R.id.image_back);
        addMemberToolbar = rootView.findViewById(R.id.add_member_toolbar);

        if (allContactsAdapter == null) {
            allContactsAdapter = new SmartShareAllContactsAdapter();
        }
        allContactsAdapter.setPositionList(bigViewPositionList);
        allContactsAdapter.setSelectedList(localSelectedList);
        selectedContactsAdapter = new SmallContactsBottomAdapter();
        rvContacts.setAdapter(allContactsAdapter);
        rvSelectedContacts.setAdapter(selectedContactsAdapter);
        selectedContactsAdapter.setData(localSelectedList);
        // The presenter captures smartShareDialogType now; later calls to setDialogType do not
        // reach it.
        presenter = new SmartSharePresenter(smartShareDialogType);
        presenter.setExcludedItems(excludedItems);
        if (shouldFetchActiveFriendsOnly) presenter.fetchOnlyActiveFriends = true;
        // The presenter holds this view only through a weak reference.
        presenter.setWeakView(new WeakReference<>(this));

        if (smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE || smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS)
            actionButtonText = Util.getString(R.string.invite);

        btnShare.setText(actionButtonText);
        updateShareButton();
        getAllData();
        setListeners();
        rvContacts.toggleAnimation(false);
        // Until this event exists, refreshSelectedList() posts nothing on the event bus.
        refreshAddToContactViewEvent = new RefreshAddToContactViewEvent();
    }

    /**
     * Redraws both lists after their shared backing lists were changed from outside.
     */
    public void updateAdapters(){
        selectedContactsAdapter.notifyDataSetChanged();
        allContactsAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the tags for add-member, event-invite and done dialogs. Otherwise it builds one chip
     * per SmartShareType: none for NONE, none for PUBLIC_OPTIONS when album smart share is
     * disabled, and SMART_OPTIONS is built with a false flag where every other type gets true.
     */
    protected void setupTagView() {
        tagView =  findViewById(R.id.tagView);
        if (tagView == null) return;
        if (smartShareDialogType == PhotosShareDialog.TYPE_ADD_MEMBER || smartShareDialogType == PhotosShareDialog.TYPE_ADD_MEMBER_OLD
                || smartShareDialogType == PhotosShareDialog.TYPE_SMART_EVENT_INVITE || smartShareDialogType == PhotosShareDialog.TYPE_DONE) {
            tagViewHidden = true;
            tagView.setVisibility(GONE);
            return;
        }
        tagView.setData(Util.map(SmartShareType.values(), shareType -> {
            switch (shareType) {

                case NONE:
                    return null;
                case PUBLIC_OPTIONS:
                    if (disableAlbumSmartShare) return null;
                    return new TagModel<>(shareType, true, shareType.getRes());
                case SMART_OPTIONS:
                    return new TagModel<>(shareType, false, shareType.getRes());
                default:
                    return new TagModel<>(shareType, true, shareType.getRes());

            }
        }));
        // A tap passes the tag to tagListener and then recomputes smartSettings with
        // checked=false. onNonClicked hands the current settings to iListener. onDeselected passes
        // null to tagListener.
        tagView.setListener(new TagView.TagListener<SmartShareType>() {
            @Override
            public void onTagClicked(SmartShareType tag, int pos) {
                if(tagListener != null) tagListener.apply(tag);
                updateData(tagView, smartSettings, false);
            }

            @Override
            public void onNonClicked(SmartShareType tag) {
                if (iListener != null)
                    iListener.onSmartShareSettingsCalled(smartSettings);
            }

            @Override
            public void onDeselected() {
                if (tagListener != null) tagListener.apply(null);
            }
        });

        // Checks chips for settings that are already on, such as those from a setSmartSettings
        // call made before init.
        updateTags();
    }

    /**
     * The keyboard is hidden only when a listener is set, because both steps sit inside the same
     * null check.
     */
    public void onBackPress() {
        if (iListener != null) {
            iListener.onBackPressed();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    /**
     * The empty click listeners make these views clickable, so taps on them are consumed instead
     * of reaching views underneath.
     */
    protected void setListeners() {
        container.setOnClickListener(v -> {
        });

        imageBack.setOnClickListener(v -> onBackPress());

        etSearch.setOnClickListener(v -> {
        });

        rlContainer.setOnClickListener(v -> {
        });

        // An empty selection only shows a toast. Otherwise only Model entries go to performShare,
        // while the listener receives the full selection including non-Model entries. Analytics
        // are skipped only for the plain smart-invite type.
        btnShare.setOnClickListener(v -> {
            if (localSelectedList.isEmpty()) {
                ToastUtil.makeShortToast("Please select at least one");
                return;
            }
            List<Model> list = Util.filter(localSelectedList, Model.class);
            etSearch.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            performShare(list);

            if (iListener != null)
                iListener.onShareStarted(localSelectedList, smartSettings);

            if (smartShareDialogType != PhotosShareDialog.TYPE_SMART_INVITE)
                AnalyticsLib.track("s_share");
        });

        // Every text change runs a new search, including the clear done by fmClose, which searches
        // with an empty string.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                performFilter(s.toString());
            }
        });
        handleAdapterClickListener();

        // Clearing the text fires the watcher, so the list is filtered again with an empty query.
        fmClose.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(etSearch.getText())) etSearch.setText("");
        });

        addMemberToolbar.setCallback(new AddMemberToolbar.AddMemberCallback() {
            @Override
            public void onBack(int toolbarType) {
                BaseSmartShareBigView.this.toolbarType = toolbarType;
                // Other toolbar types only record their value and keep the picker open.
                if (toolbarType == 1) {
                    onBackPress();
                }
            }

            @Override
            public void onSearchText(String searchedText) {
                performFilter(searchedText);
            }
        });

    }

    /**
     * A tap in the main list redraws the whole list only when its select flag is true. A removal
     * from the bottom strip always redraws it, and it also unchecks the item in an add-to-contact
     * panel if one is showing.
     */
    protected void handleAdapterClickListener() {
        allContactsAdapter.setISmallContactsAdapter((item, select) -> refreshSelectedList(select));
        selectedContactsAdapter.setISmallContactsBottomAdapter((list, item) -> {
            refreshSelectedList(true);
            if (fmEmpty != null && fmEmpty.getChildCount() > 0 && fmEmpty.getChildAt(0) instanceof AddToContactView) {
                ((AddToContactView) fmEmpty.getChildAt(0)).unCheckView(item);
            }
        });

    }

    /**
     * The presenter refills bigViewPositionList for the query; any no-results or add-contact panel
     * from an earlier query is hidden first.
     */
    protected void performFilter(String searchedText) {
        presenter.performSearch(searchedText, allContactsAdapter, bigViewPositionList);
        fmEmpty.setVisibility(GONE);
        AnalyticsLib.track("sharesearch");
    }

    /**
     * Invite types send invites. Add-member and done types share nothing here and rely on the
     * listener's onShareStarted. Every other type shares the set assets and albums with the chosen
     * people, using the current settings.
     */
    protected void performShare(List<Model> list) {
        if (smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE || smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS) {
            presenter.sendInvite(list);

        }
        else if(smartShareDialogType != PhotosShareDialog.TYPE_ADD_MEMBER &&
                smartShareDialogType != PhotosShareDialog.TYPE_ADD_MEMBER_OLD &&
                smartShareDialogType != PhotosShareDialog.TYPE_DONE){
            Util.shareAssetsToPeople(context, assetInterfaces, albumInterfaces, list,
                    photosSetOnly,  smartShareDialogType,  smartSettings);
        }
    }

    /**
     * Returns a fresh default map where every setting whose type equals shareType is switched on;
     * settings of other types keep their defaults.
     */
    private HashMap<SmartShareSettings, Boolean> setSettingSelected(SmartShareType shareType) {
        HashMap<SmartShareSettings, Boolean> shareSettings = SmartShareSettings.getDefault();
        for (Map.Entry<SmartShareSettings, Boolean> entry : shareSettings.entrySet()) {
            if (entry.getKey().getType() == shareType) entry.setValue(true);
        }
        return shareSettings;
    }

    /**
     * Returns at once if rows already exist, such as a list passed through setBigViewPositionList
     * or reused from an earlier load.
     */
    protected void getAllData() {
        if (bigViewPositionList.size() > 0) return;
        // The contacts are loaded on the dialog loader executor. The list is filled and the
        // adapter notified afterwards, on onPostExecute.
        new VoidTask() {
            // Results are collected here and only appended to the shared list in onPostExecute, so
            // the adapter's list is not changed off the UI thread.
            private final List<Object> loadedList = new ArrayList<>();
            @Override
            protected Void doInBackground(Void... voids) {
                // Only Model entries of the excluded list are passed to the presenter for its
                // queries.
                if (excludedItems.size() > 0) {
                    List<Model> filteredList = Util.filter(excludedItems, Model.class);
                    presenter.setExcludedItems(filteredList);
                }

                // The generic query needs header types. Otherwise smart invite and add-member load
                // all contacts for invite, and every other type loads frequent contacts.
                if (useGenericQuery && bigViewPositionList.size() == 0 && headerType != null) {
                    loadedList.addAll(presenter.prepareList(headerType));
                } else if (smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE)
                    loadedList.addAll(presenter.getAllContactsForInvite());
                else if (smartShareDialogType == PhotosShareDialog.TYPE_ADD_MEMBER)
                    loadedList.addAll(presenter.getAllContactsForInvite());
                else loadedList.addAll(presenter.getFrequentContacts());
                loadedList.removeAll(excludedItems);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Appends rather than replaces, so rows already present stay in front of the
                // loaded ones.
                bigViewPositionList.addAll(loadedList);
                allContactsAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * The selection refresh is posted to the UI thread because it touches adapters and views.
     */
    @Override
    void refreshData() {
        super.refreshData();
        ThreadUtil.postToUiThread(() -> {
            refreshSelectedList(true);
        });
    }

    /**
     * Rebinds the bottom strip, optionally redraws the full list, updates button and tag
     * visibility, and posts the same reused event instance each time.
     */
    protected void refreshSelectedList(boolean refreshAll) {
        selectedContactsAdapter.setData(localSelectedList);
        if (refreshAll) allContactsAdapter.notifyDataSetChanged();
        updateShareButton();
        if (refreshAddToContactViewEvent != null)
            EventBus.getDefault().post(refreshAddToContactViewEvent);
    }

    List<Model> getShares() {
        return Share.getAllModel();
    }

    List<Friend> getFriends() {
        return Friend.getAllActiveFriendsWithShare();
    }

    List<Model> getContacts() {
        return Contact.getAllContacts();
    }

    /**
     * Replaces anything in the empty-state panel with a full-width no-results view.
     */
    @Override
    public void showNoResultsFound(String searchedText) {
        fmEmpty.setVisibility(View.VISIBLE);
        fmEmpty.removeAllViews();
        NoResultsFoundView view = new NoResultsFoundView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        fmEmpty.addView(view);
        updateShareButton();
    }

    @Override
    public void handleFilledResult(String setString) {
        refreshSelectedList(true);
    }

    /**
     * Every type gets the same search hint. Only invite, add-member and done types change the
     * button text; other types keep the current actionButtonText.
     */
    public void updateViewOnce() {
        if (smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE) {
            etSearch.setHint(Util.getString(R.string.search_friends_to_tag));
            actionButtonText = Util.getString(R.string.invite);
        } else if (smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS) {
            etSearch.setHint(Util.getString(R.string.search_friends_to_tag));
            actionButtonText = Util.getString(R.string.invite);
        } else if (smartShareDialogType == PhotosShareDialog.TYPE_ADD_MEMBER || smartShareDialogType == PhotosShareDialog.TYPE_ADD_MEMBER_OLD) {
            etSearch.setHint(Util.getString(R.string.search_friends_to_tag));
            actionButtonText = Util.getString(R.string.add_members);
        } else if (smartShareDialogType == PhotosShareDialog.TYPE_DONE) {
            etSearch.setHint(Util.getString(R.string.search_friends_to_tag));
            actionButtonText = Util.getString(R.string.done);
        } else etSearch.setHint(Util.getString(R.string.search_friends_to_tag));
        btnShare.setText(actionButtonText);
    }

    @Override
    public void onItemAddInSelectedList(Object model) {
        localSelectedList.add(0, model);
    }

    @Override
    public void onItemUpdatedInSelectedList(Object model) {
        //no use
    }

    @Override
    public void onItemRemoveInSelectedList(Object model) {

    }

    @Override
    public void onRefreshInSelectedList() {

    }

    /**
     * Returns the live list, not a copy, so callers that modify it change the picker's selection.
     */
    @Override
    public List<Object> getSelectedList() {
        return localSelectedList;
    }

    @Override
    public List<Object> getFriendsList() {
        return bigViewPositionList;
    }

    /**
     * Shows a panel prefilled with the searched text as a number. Items it adds reach
     * localSelectedList through this view's SelectedListCallback, and its listener refreshes the
     * whole selection.
     */
    @Override
    public void showAddToContact(String searchedText) {
        fmEmpty.setVisibility(View.VISIBLE);
        fmEmpty.removeAllViews();
        AddToContactView addToContactView = new AddToContactView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addToContactView.setLayoutParams(params);
        addToContactView.setNumber(searchedText);
        addToContactView.setListener(() -> refreshSelectedList(true));
        addToContactView.setSelectedListCallback(this);
        fmEmpty.addView(addToContactView);
        updateShareButton();
    }

    /**
     * Both the button and the tags appear only when at least one item is chosen; the tags stay
     * hidden once tagViewHidden is set.
     */
    private void updateShareButton() {
        btnShare.setVisibility(localSelectedList.size() > 0 ? View.VISIBLE : View.GONE);
        if (tagView != null && !tagViewHidden)
            tagView.setVisibility(localSelectedList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    public interface IListener {
        void onShareStarted(List<Object> selectedList, HashMap<SmartShareSettings, Boolean> smartSettings);

        void onBackPressed();

        void onSmartShareSettingsCalled(HashMap<SmartShareSettings, Boolean> smartSettings);

        void onAppShareSettingsCalled(HashMap<AppShareSettings, Boolean> appShareSettings);
    }

    /**
     * The consumer receives the tapped tag, or null when a tag is deselected.
     */
    public void setTagListener(Util.Consumer1<SmartShareType> tagListener) {
        this.tagListener = tagListener;
    }

    /**
     * Replaces the map by reference. Tags are only checked for entries set to true; entries set to
     * false do not uncheck anything.
     */
    public void setSmartSettings(HashMap<SmartShareSettings, Boolean> smartSettings) {
        this.smartSettings = smartSettings;
        updateTags();
    }

    /**
     * Calls setTagItem once per enabled entry, so several enabled settings of one type check the
     * same tag repeatedly.
     */
    private void updateTags() {
        for (Map.Entry<SmartShareSettings, Boolean> entry : smartSettings.entrySet()) {
            if (entry.getValue()) {
                setTagItem(entry.getKey().getType(), true);
            }
        }
    }

    public BaseEditText getEtSearch() {
        return etSearch;
    }

    public void setIListener(IListener iListener) {
        this.iListener = iListener;
    }

    public SmartShareAllContactsAdapter getAllContactsAdapter() {
        return allContactsAdapter;
    }

    /**
     * Only an adapter set before init() is reused; after init the list keeps the adapter it
     * already has.
     */
    public void setAllContactsAdapter(SmartShareAllContactsAdapter allContactsAdapter) {
        this.allContactsAdapter = allContactsAdapter;
    }

    public void setAssetInterfaces(List<AssetInterface> assetInterfaces) {
        this.assetInterfaces = assetInterfaces;
    }

    public void setAlbumInterfaces(List<AlbumInterface> albumInterfaces) {
        this.albumInterfaces = albumInterfaces;
        updateSettingsForInvitedAlbum(albumInterfaces);
    }

    /**
     * Must be called before init() so that both adapters share this list; afterwards they keep the
     * old one.
     */
    public void setLocalSelectedList(List<Object> filteredSelectedList) {
        this.localSelectedList = filteredSelectedList;
    }

    public void setDialogType(int dialogType) {
        this.smartShareDialogType = dialogType;
    }

    public void setUseGenericQuery(boolean useGenericQuery) {
        this.useGenericQuery = useGenericQuery;
    }

    public void setHeaderType(int[] headerType) {
        this.headerType = headerType;
    }

    public void setActionButtonText(String actionButtonText) {
        this.actionButtonText = actionButtonText;
    }

    public void setShouldFetchActiveFriendsOnly(boolean shouldFetchActiveFriendsOnly) {
        this.shouldFetchActiveFriendsOnly = shouldFetchActiveFriendsOnly;
    }

    /**
     * A non-empty list passed before init() makes getAllData() skip loading entirely.
     */
    public void setBigViewPositionList(List<Object> bigViewPositionList) {
        this.bigViewPositionList = bigViewPositionList;
    }

    public int getToolbarType() {
        return toolbarType;
    }

    /**
     * Read by init() and by the background load, so it must be set before init() to affect the
     * loaded rows.
     */
    public void setExcludedItems(List<Model> excludedItems) {
        this.excludedItems = excludedItems;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void hideTagView() {
        tagViewHidden = true;
        if (tagView != null) tagView.setVisibility(GONE);
    }

    public void setDisableAlbumSmartShare(boolean disableAlbumSmartShare) {
        this.disableAlbumSmartShare = disableAlbumSmartShare;
    }

    /**
     * When a tag view exists, removes the story chip and switches off every story-type setting, so
     * no story option is sent with a share.
     */
    @Override
    public void setDisableDisappearingShare(boolean disableDisappearingShare) {
        super.setDisableDisappearingShare(disableDisappearingShare);
        if (tagView != null) {
            tagView.removeTagItem(SmartShareType.STORY_OPTIONS);
            for (Map.Entry<SmartShareSettings, Boolean> entry : smartSettings.entrySet()) {
                if (entry.getKey().getType() == SmartShareType.STORY_OPTIONS)
                    entry.setValue(false);
            }
        }
    }

    /**
     * When any album in the list is an invited Album, every setting is switched off and those of
     * PUBLIC_OPTIONS type are switched on. For example, {A(SMART)=true, B(PUBLIC)=false} becomes
     * {A=false, B=true}. It stops after the first invited album it finds.
     */
    @Override
    public void updateSettingsForInvitedAlbum(List<AlbumInterface> albumInterfaces) {
        if (albumInterfaces == null) return;
        for (AlbumInterface albumInterface : albumInterfaces) {
            if (!(albumInterface instanceof Album) || !((Album) albumInterface).invited()) continue;
            if (smartSettings == null) continue;
            for (Map.Entry<SmartShareSettings, Boolean> entry : smartSettings.entrySet()) {
                entry.setValue(false);
                if (entry.getKey().getType() == SmartShareType.PUBLIC_OPTIONS) {
                    entry.setValue(true);
                }
            }
            break;
        }
    }

    /**
     * Subclasses can return another layout, which must still contain every view id looked up in
     * init().
     */
    protected int getLayout() {
        return R.layout.smart_share_big_view_base;
    }
}

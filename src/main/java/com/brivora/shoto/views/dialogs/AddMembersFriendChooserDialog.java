/*
 * Lets the user pick Shoto friends and device contacts to add as album members, then starts
 * sharing the album with them. getData loads friends and non-friend contacts in the background
 * into friendsList, which the list adapter shows under two headers. Each keystroke in the search
 * field re-filters that cached list on another background task. The selectedFriends set is shared
 * with the list adapter and calls back dataChanged, which refreshes the avatar strip and the
 * action button. The button passes the chosen Friend and Contact models to a sharing task. The
 * dialog closes when an AlbumViewersChangedEvent arrives on the EventBus it registers with in
 * onCreate.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsSelectableListAdapter;
import com.brivora.shoto.adapters.lists.friends.SelectableAvatarListAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.SharingTask;
import com.brivora.shoto.threads.tasks.TripSharingTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddMembersFriendChooserDialog extends AbstractAppCompatDialog implements ListDataChangedInterface {

    /**
     * Keys of the two groups in friendsList. queryFriendsList reads the groups back by these exact
     * strings, so a change here affects both the stored and the searched group.
     */
    public static final String HEADER_SHOTO_FRIENDS = "SHOTO FRIENDS";
    public static final String HEADER_CONTACTS = "ALL CONTACTS";

    RelativeLayout container, selectedFriendsWrap;
    BaseEditText searchView;
    BaseRecyclerView recyclerView, selectedFriendsList;
    CenteredLoadingScreen centeredLoadingScreen;

    ImageView clearImageView;

    /**
     * Full, unfiltered result of getData, grouped by header. It is null until that background load
     * finishes, and every search filters this list instead of querying the database again.
     */
    HashArrayList<String, Model> friendsList;

    FriendsSelectableListAdapter adapter;

    /**
     * Selection shared with the list adapter. It is created in the constructor before setupViews,
     * which hands it to the adapter and registers this dialog as its change callback.
     */
    SetNotifier<Model> selectedFriends = null;

    SelectableAvatarListAdapter selectedFriendsAdapter;

    /**
     * Row position of each item the user ticked in the main list, kept by the adapter listener;
     * unticking removes the entry.
     */
    HashMap<Model, Integer> hashMap = new HashMap<>();
    
    AlbumInterface album;

    SpinnerButton actionButton;

    /**
     * Order matters here. selectedFriends must exist before setupViews passes it on, and
     * setupDefault must set the content view first so the findViewById calls in setupViews find
     * their views.
     */
    public AddMembersFriendChooserDialog(Context context, AlbumInterface album) {
        super(context, 0);
        
        selectedFriends = new SetNotifier<>();

        this.album = album;
        setupDefault(getLayout());

        setupViews();
    }

    protected int getLayout() {
        return R.layout.dialog_add_members_friend_chooser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering makes onEvent receive AlbumViewersChangedEvent, which ends the loading state
        // and closes the dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void setupDefault(int layoutId) {
        // Any failure while styling the window is reported to ExceptionHandler instead of being
        // thrown, so construction continues.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.white)));
            setContentView(layoutId);
            setCancelable(true);
            makeFullScreen();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    private void setupViews() {
        container = (RelativeLayout) findViewById(R.id.container);
        centeredLoadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);

        // The spinner stays until setFriendListData runs after the background load.
        centeredLoadingScreen.startLoading();

        selectedFriendsWrap = (RelativeLayout) findViewById(R.id.selectedFriendsWrap);
        selectedFriendsWrap.setVisibility(View.GONE);

        searchView = (BaseEditText) findViewById(R.id.searchView);
        searchView.setFocusHandlersSingleLine(getContext(), null);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering runs on every text change, including deletions; an empty string
                // restores the full list.
                filterFriends(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear icon only while the field holds text. Tapping the icon sets
                // empty text, which passes through here and hides the icon again.
                if (editable != null && editable.toString() != null && editable.toString().length() > 0) {
                    clearImageView.setVisibility(View.VISIBLE);
                } else {
                    clearImageView.setVisibility(View.GONE);
                }

            }
        });

        recyclerView = (BaseRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // From here on, a change to selectedFriends calls dataChanged.
        selectedFriends.setCallback(this);

        adapter = new FriendsSelectableListAdapter(selectedFriends);

        recyclerView.setAdapter(adapter);
        recyclerView.toggleAnimation(false);

        selectedFriendsList = (BaseRecyclerView) findViewById(R.id.selectedFriendsList);
        selectedFriendsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        selectedFriendsAdapter = new SelectableAvatarListAdapter(AvatarIconView.size.large);
        selectedFriendsList.setAdapter(selectedFriendsAdapter);

        selectedFriendsList.setClipChildren(false);
        selectedFriendsWrap.setClipChildren(false);


        View backImageView = findViewById(R.id.backImageView);

        if (backImageView != null) {
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        clearImageView = (ImageView) findViewById(R.id.clearImageView);

        if (clearImageView != null) {
            clearImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setText("");
                }
            });
        }

        actionButton = (SpinnerButton) findViewById(R.id.actionButton);
        actionButton.setText(Util.getString(R.string.add_members).toUpperCase());
        actionButton.setTextSize(16);
        actionButton.setTextColor(Util.getColor(R.color.white));
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient);
        actionButton.stopLoading();
        actionButton.setCustomSpinner(R.drawable.spinner_white);
        // The button stays disabled until dataChanged sees at least one selection.
        actionButton.deactivate();
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner keeps running until onEvent stops it when the album viewers change.
                actionButton.startLoading();
                SoundHelper.getInstance().playTap();

                Set<Model> results = new HashSet<>();

                // Only Friend and Contact entries are kept; any other object in the selection is
                // dropped, and the HashSet collapses duplicates.
                for (Object selectedObj : selectedFriends) {
                    if (selectedObj instanceof Friend || selectedObj instanceof Contact) {
                        results.add((Model) selectedObj);
                    }
                }

                swapAlbum(results);

            }
        });

        // The load starts only after the adapter and views exist, because onPostExecute hands its
        // result to them.
        getData();

        selectedFriendsAdapter.setListener(new SelectableAvatarListAdapter.SelectableAvatarListAdapterListener() {
            @Override
            public void onClick(Model item) {
                // Tapping an avatar in the top strip deselects that person. The item is removed
                // from the adapter's selected set, and its row in the main list is redrawn so its
                // tick clears.
                int index = adapter.getPositionList().indexOf(item);
                adapter.getSelectedFriends().remove(item);
                adapter.notifyItemChanged(index);
            }
        });

        adapter.setListener(new FriendsSelectableListAdapter.FriendsSelectableListAdapterListener() {
            @Override
            public void onItemCLick(Model item, int position, boolean selected) {
                if (selected) {
                    hashMap.put(item, position);
                } else {
                    hashMap.remove(item);
                }
            }
        });
    }

    /**
     * Returns the wrapped trip only when the album is a TripGroupDecorator; any other album, or
     * null, gives null.
     */
    protected Trip getTrip(AlbumInterface albumInterface) {
        if (albumInterface != null && albumInterface instanceof TripGroupDecorator) {
            return ((TripGroupDecorator) albumInterface).getTrip();
        }
        return null;
    }

    /**
     * Does nothing if no album was given. Otherwise the people go into a ShareController that
     * shares every asset of the album as a direct share, neither a request nor a single photo.
     * Trip albums go through TripSharingTask and other albums through SharingTask, both queued on
     * the share-and-request executor. The analytics count is the number of people picked, for
     * example 3 for two friends and one contact.
     */
    private void swapAlbum(Set<Model> results) {
        if (album == null) return;

        Set<Model> selectedPeople = new HashSet<>();

        selectedPeople.addAll(results);

        ShareController shareController = new ShareController(album);
        shareController.setSelectedPeople(selectedPeople);
        shareController.setSelectAllAssets(true);
        shareController.setFromRequest(false);
        shareController.setSinglePhotoSharing(false);

        if(album instanceof TripGroupDecorator) {
            new TripSharingTask(getContext(), shareController).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
        } else {
            new SharingTask(getContext(), shareController).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
        }

        AnalyticsLib.track("Shared album member added", new EventProperties("count", results.size()));
    }

    /**
     * Runs on each selection change. It enables the action button only for a non-empty selection,
     * then rebuilds the avatar strip.
     */
    @Override
    public void dataChanged() {
        if (selectedFriends != null && !selectedFriends.isEmpty()) {
            actionButton.activate();
        } else {
            actionButton.deactivate();
        }
        List<Model> selectedFriendsList = new ArrayList<>(selectedFriends);
        // Sorts by the Friend or Contact name with String.compareTo, which is case-sensitive, so
        // "Zoe" sorts before "amy". Any other model type gets an empty name and sorts first.
        Collections.sort(selectedFriendsList, new Comparator<Model>() {
            @Override
            public int compare(Model o1, Model o2) {

                String name1 = "";
                String name2 = "";

                if (o1 instanceof Friend) {
                    name1 = ((Friend) o1).name;
                } else if (o1 instanceof Contact) {
                    name1 = ((Contact) o1).name;
                }

                if (o2 instanceof Friend) {
                    name2 = ((Friend) o2).name;
                } else if (o2 instanceof Contact) {
                    name2 = ((Contact) o2).name;
                }

                return name1.compareTo(name2);
            }
        });
        selectedFriendsAdapter.setData(selectedFriendsList, selectedFriends);

        // The strip's wrapper stays hidden while nothing is selected, matching the GONE state it
        // gets in setupViews.
        if (!selectedFriendsList.isEmpty()) {
            selectedFriendsWrap.setVisibility(View.VISIBLE);
        } else {
            selectedFriendsWrap.setVisibility(View.GONE);
        }
    }

    protected void filterFriends(final String filter) {
        // The filter is posted to the UI thread and from there starts its own background task, so
        // the list update arrives in onPostExecute.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                queryFriendsList(filter);
            }
        });
    }

    private void setFriendListData(HashArrayList<String, Model> result) {

        centeredLoadingScreen.stopLoading();
        // An empty result hides the list instead of showing it empty; the adapter still receives
        // the empty data.
        if (!result.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        adapter.setData(result);

    }

    protected void queryFriendsList(final String friendFilter) {

        new VoidTask() {

            HashArrayList<String, Model> data;

            @Override
            protected Void doInBackground(Void... params) {

                // Before getData has finished, friendsList is null, data stays null, and
                // onPostExecute leaves the list unchanged.
                if (friendsList == null) return null;

                // Matching is a case-insensitive substring test on the name: the filter "an" keeps
                // "Dana" and "ANNE" but not "Bob". Friends and contacts are scanned separately so
                // each match stays under its own header.
                if (TextUtils.isEmpty(friendFilter)) {
                    data = friendsList;
                } else {
                    // Either group may be missing, because getData adds a header only when its
                    // group is non-empty.
                    List<Model> friends = friendsList.safeGet(HEADER_SHOTO_FRIENDS);
                    List<Model> contacts = friendsList.safeGet(HEADER_CONTACTS);
                    data = new HashArrayList<>();
                    for (Model item : friends) {
                        Friend friend = (Friend) item;
                        if (friend.name.toLowerCase().contains(friendFilter.toLowerCase())) {
                            data.put(HEADER_SHOTO_FRIENDS, item);
                        }
                    }

                    for (Model model : contacts) {
                        Contact contact = (Contact) model;
                        if (contact.name.toLowerCase().contains(friendFilter.toLowerCase())) {
                            data.put(HEADER_CONTACTS, model);
                        }
                    }

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (data != null) {
                    setFriendListData(data);
                }

            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    protected void getData() {
        new VoidTask() {
            HashArrayList<String, Model> data;

            @Override
            protected Void doInBackground(Void... params) {

                // Cancellation is checked between the database steps, so a cancelled load stops
                // early and never sets friendsList.
                if (isCancelled()) return null;

                List<Friend> shotoFriends = new ArrayList<>();

                for (Friend friend : Friend.getAllForDisplay()) {
                    if (!friend.invalidName()) {
                        shotoFriends.add(friend);
                    }
                }

                if (isCancelled()) return null;

                // ContactIds of Friend rows whose status is active or hidden. Contacts with these
                // ids are left out below, so a person already listed as a friend does not appear
                // again under contacts.
                List<String> contacts = ModelUtil.search(Friend.class, "DISTINCT ContactId",
                        "Status = ? OR Status = ?",
                        new String[]{States.status.active.value(), States.status.hidden.value()});

                if (isCancelled()) return null;

                List<Contact> contactList = new Select()
                        .from(Contact.class)
                        .where("ContactId NOT IN (" + ModelUtil.makeSafeQuery(contacts.toArray(new String[contacts.size()])) + ")")
                        .orderBy("Name ASC")
                        .execute();

                // Friends with invalid names were already filtered out above. Contacts, ordered by
                // name in the query, are sorted again with Contact.sort.
                Friend.sort(shotoFriends);
                Contact.sort(contactList);

                data = new HashArrayList<>();

                // An empty group gets no header at all, so an empty address book shows only the
                // friends section.
                if(!shotoFriends.isEmpty()){
                    data.put(HEADER_SHOTO_FRIENDS, shotoFriends);
                }

                if(!contactList.isEmpty()){
                    data.put(HEADER_CONTACTS, contactList);
                }

                // Cached here for later searches. It is written on the background thread and read
                // by the filter's background task.
                friendsList = data;


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // A cancelled load leaves the loading screen and the list untouched.
                if (isCancelled()) return;

                super.onPostExecute(aVoid);

                setFriendListData(data);

            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Ends the share started by the action button: when the album viewers change, this stops the
     * spinner and closes the dialog.
     */
    public void onEvent(AlbumViewersChangedEvent viewersChangedEvent) {
        if(actionButton != null){
            actionButton.stopLoading();
        }
        dismiss();
    }

}

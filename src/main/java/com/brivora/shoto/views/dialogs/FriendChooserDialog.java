/*
 * Shows a full-screen dialog that lists the user's friends and the address-book contacts not
 * already linked to a friend, with a search field and a count of selected entries. onCreate builds
 * the views and then getData, which loads friends, the selected set and the remaining contacts on
 * DialogLoaderExecutor. When that finishes, filterFriends("") posts getFriends to the UI thread.
 * getFriends builds header-keyed sections in the background and hands them to
 * SelectFriendsAdapter, while currentlyFetching and refreshPending fold overlapping calls into one
 * trailing refresh. EventBus, registered in onCreate, keeps the count label current through
 * onEvent.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.SelectFriendsAdapter;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SwapDialogFriendSelectedEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.listElements.SpacesItemDecoration;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class FriendChooserDialog extends AbstractDialog {
    CenteredLoadingScreen centeredLoadingScreen;

    SelectFriendsAdapter friendsAdapter;

    BaseRecyclerView friendRecyclerView;

    BaseEditText searchView;

    BaseTextView friendCount;

    /**
     * Taken from GlobalCache in getData, or a new SetNotifier if none is cached. The adapter
     * receives this same set, and its members are left out of the friends section and the contact
     * letter groups.
     */
    Set<Model> selectedFriends;

    /**
     * Rebuilt on each getData with Friend rows whose names pass invalidName, in Friend.sort order.
     * It stays empty when hideFriends is true.
     */
    List<Model> friends;

    /**
     * Contacts whose ContactId matches no active or hidden Friend and whose name passes
     * Contact.validName, sorted by name in getData.
     */
    List<Contact> contacts;

    /**
     * When true, getData skips loading Friend rows so only contacts are listed.
     */
    boolean hideFriends = false;

    /**
     * Chooses the title text and whether the done button tracks "wdone".
     */
    boolean anyOtherFriend = false;

    int PADDING = Util.getCellPadding();

    /**
     * Latest search text, read by the getFriends background task when it runs. An empty value
     * disables filtering.
     */
    String friendFilter = "";

    /**
     * Guards getFriends so only one refresh task runs at a time. A call made while one is running
     * is remembered and run once that task finishes.
     */
    AtomicBoolean currentlyFetching = new AtomicBoolean(false);

    /**
     * Set when getFriends is called while a task is running. After that task finishes, exactly one
     * more refresh runs with the current friendFilter, however many calls arrived meanwhile.
     */
    boolean refreshPending = false;

    public FriendChooserDialog(Context paramContext, boolean paramBoolean) {
        super(paramContext);
        anyOtherFriend = paramBoolean;
        hideFriends = false;
    }

    public int getLayout() {
        return R.layout.friend_chooser_diaog_view;
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setupDefault(getLayout());
        setupViews();
        EventBus.getDefault().register(this);
    }

    protected void setupDefault(int paramInt) {
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        getWindow().clearFlags(2);
        setContentView(paramInt);
        setCancelable(true);
        makeFullScreen();
    }

    /**
     * The loading screen and recycler are set up before getData because its completion path
     * reaches getFriends, which uses friendsAdapter and centeredLoadingScreen.
     */
    private void setupViews() {
        if (anyOtherFriend) {
            ((BaseTextView) this.findViewById(R.id.giveTitle))
                    .setText(Util.getString(R.string.album_match_faces_header_title));
        } else {
            ((BaseTextView) this.findViewById(R.id.giveTitle))
                    .setText(Util.getString(R.string.invite_app_add_friends_title));
        }

        setupLoadingScreen();
        setupPhotoRecyclerView();

        friendCount = this.findViewById(R.id.friendCount);

        searchView = this.findViewById(R.id.searchView);
        searchView.setFocusHandlersSingleLine(getContext(), new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // While the search field is focused, the first touch on the list hides the
                    // keyboard and removes this listener. Returning true consumes that touch so it
                    // does not act on a row, and later touches reach the list normally.
                    friendRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            searchView.hideKeyboard(v.getContext());
                            friendRecyclerView.setOnTouchListener(null);
                            return true;
                        }
                    });
                }
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; bursts of typing collapse through refreshPending rather
                // than queuing one task per character.
                filterFriends(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((AlphaImageButton) this.findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((AlphaBaseButton) this.findViewById(R.id.doneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anyOtherFriend) {
                    AnalyticsLib.track("wdone");
                }
                dismiss();
            }
        });

        getData();
    }

    private void setupPhotoRecyclerView() {
        friendRecyclerView = this.findViewById(R.id.friendRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(friendRecyclerView.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        friendRecyclerView.setLayoutManager(llm);
        friendRecyclerView.setHasFixedSize(true);
        friendRecyclerView.addItemDecoration(new SpacesItemDecoration(this.PADDING));
        friendsAdapter = new SelectFriendsAdapter();
        friendRecyclerView.setAdapter(friendsAdapter);
    }

    /**
     * False while a getFriends task is in flight, which makes getFriends defer instead of starting
     * a second task.
     */
    protected Boolean shouldRefresh() {
        return !this.getCurrentlyFetching();
    }

    protected synchronized Boolean getCurrentlyFetching() {
        return this.currentlyFetching.get();
    }

    protected synchronized void setCurrentlyFetching(Boolean isFetching) {
        this.currentlyFetching.set(isFetching);
    }

    protected void getData() {
        VoidTask voidTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... paramVarArgs) {
                if (this.isCancelled()) {
                    return null;
                }

                // The isCancelled checks between database steps let a cancelled load stop early
                // and skip touching the views in onPostExecute.
                LogUtil.controlledLog("NOX", "getData called");

                friends = new ArrayList<Model>();
                if (!hideFriends) {
                    List<Friend> friendList = Friend.getAllForDisplay();
                    Friend.sort(friendList);
                    for (Friend friend : friendList) {
                        if (friend.invalidName() == false) {
                            friends.add(friend);
                        }
                    }
                }

                // Reusing the cached set means selections made elsewhere show here as already
                // selected.
                selectedFriends = GlobalCache.getInstance().getSelectedFriends();
                if (selectedFriends == null) {
                    selectedFriends = new SetNotifier<>();
                }

                if (this.isCancelled()) {
                    return null;
                }

                // ContactIds of friends with active or hidden status; the next query excludes
                // these so a person appears as either a friend or a contact, not both.
                List<String> commonFriendContactIds = ModelUtil.search(
                        Friend.class,
                        "DISTINCT ContactId", "Status = ? OR Status = ?",
                        new String[]{States.status.active.value(), States.status.hidden.value()});
                if (this.isCancelled()) {
                    return null;
                }

                List<Contact> uniqueContactsList = new Select().from(Contact.class).where(
                        "ContactId NOT IN ("
                                + ModelUtil.makeSafeQuery(
                                commonFriendContactIds.toArray(new String[commonFriendContactIds.size()]))
                                + ")")
                        .orderBy("Name ASC").execute();

                // Re-sorted in Java with case-sensitive String.compareTo, so for example "Zoe"
                // comes before "bob" because uppercase letters sort first.
                Collections.sort(uniqueContactsList, new Comparator<Contact>() {
                    public int compare(Contact o1, Contact o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });


                contacts = new ArrayList<Contact>();
                HashMap<String, Contact> uncachedContacts = new HashMap<String, Contact>();
                for (Contact contact : uniqueContactsList) {
                    if (Contact.validName(contact.getName())) {
                        uncachedContacts.put(contact.contactId, contact);
                        contacts.add(contact);
                    }
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                if (this.isCancelled()) {
                    return;
                }

                super.onPostExecute(result);
                // Initial count; later changes arrive through onEvent.
                friendCount.setText(selectedFriends.size() +"");
                // Triggers the first render with no filter, which also stops the loading spinner
                // when getFriends completes.
                filterFriends("");
            }
        };
        voidTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Reached on the UI thread, either through filterFriends or from the previous task's
     * onPostExecute, so refreshPending is only read and written there.
     */
    protected void getFriends() {
        if (!shouldRefresh()) {
            refreshPending = true;
            return;
        }

        setCurrentlyFetching(true);
        VoidTask voidTask = new VoidTask() {
            // Sections keyed by header: the friends title, the selected title, or a contact's
            // first letter.
            HashArrayList<String, Model> data = new HashArrayList<>();

            String friendsHeaderTitle = Util.getString(R.string.shoto_friends_caps);
            String selectedFriendsHeaderTitle = Util.getString(R.string.selected).toUpperCase();
            Set<String> contactKeys = new HashSet<String>();

            @Override
            protected Void doInBackground(Void... voids) {
                LogUtil.controlledLog("NOX", "getFriends called");
                //check for canceled here
                if (this.isCancelled()) {
                    return null;
                }

                // A copy, so filtering and removing selected entries never alter the friends
                // field.
                List<Model> filteredFriendsList = new ArrayList<Model>(FriendChooserDialog.this.friends);
                if (!TextUtils.isEmpty(friendFilter)) {
                    for (Model model : FriendChooserDialog.this.friends) {
                        String name = "";

                        if (model instanceof Friend) {
                            Friend friend = (Friend) model;
                            name = friend.name;
                        } else if (model instanceof Contact) {
                            Contact contact = (Contact) model;
                            name = contact.getName();
                        }

                        // Friends with empty names are always kept. Otherwise the match is a
                        // case-insensitive substring, so filter "an" keeps both "Dana" and "ANNA".
                        if (TextUtils.isEmpty(name) ||
                                (!TextUtils.isEmpty(name)) &&
                                        name.toLowerCase().contains(friendFilter.toLowerCase())) {

                        } else {
                            filteredFriendsList.remove(model);
                        }
                    }
                }

                if (!filteredFriendsList.isEmpty()) {
                    // Selected models are removed here so they appear only under the selected
                    // header.
                    filteredFriendsList.removeAll(FriendChooserDialog.this.selectedFriends);
                    data.put(friendsHeaderTitle, filteredFriendsList);
                }

                // The selected section ignores the search text, so every selected entry stays
                // visible while filtering.
                if (!FriendChooserDialog.this.selectedFriends.isEmpty()) {
                    data.put(selectedFriendsHeaderTitle, new ArrayList<Model>(FriendChooserDialog.this.selectedFriends));
                }

                if (this.isCancelled()) {
                    return null;
                }

                // group unselected matching contacts under their first letter
                for (Contact contact : FriendChooserDialog.this.contacts) {
                    // Contacts use the same case-insensitive substring rule as friends.
                    boolean nameMatchesFilter = TextUtils.isEmpty(friendFilter) ||
                            contact.getName().toLowerCase().contains(friendFilter.toLowerCase());

                    if (nameMatchesFilter && FriendChooserDialog.this.selectedFriends.contains(contact) == false) {
                        // The group key is the upper-cased first letter, so "maria" goes under
                        // "M".
                        String key = ((Character) contact.getName().toUpperCase().charAt(0)).toString();
                        data.put(key, contact);
                        contactKeys.add(key);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (this.isCancelled()) {
                    return;
                }

                super.onPostExecute(aVoid);

                // Letter keys are sorted first, then the friends header and the selected header
                // are each inserted at index 0. This gives the order SELECTED, FRIENDS, A, B, and
                // so on.
                List<String> orderedKeys = new ArrayList<>(contactKeys);
                Collections.sort(orderedKeys);

                if (data.containsKey(friendsHeaderTitle)) {
                    orderedKeys.add(0, friendsHeaderTitle);
                }
                if (data.containsKey(selectedFriendsHeaderTitle)) {
                    orderedKeys.add(0, selectedFriendsHeaderTitle);
                }

                friendsAdapter.setData(data, orderedKeys, FriendChooserDialog.this.selectedFriends);

                // The flag is cleared before checking refreshPending so the trailing getFriends
                // passes shouldRefresh and actually runs.
                setCurrentlyFetching(false);
                centeredLoadingScreen.stopLoading();
                if (refreshPending) {
                    refreshPending = false;
                    getFriends();
                }
            }
        };

        voidTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * The field is set right away, but getFriends reads it only when its background work runs, so
     * a deferred refresh uses the newest text.
     */
    protected void filterFriends(String filter) {
        this.friendFilter = filter;

        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getFriends();
            }
        });
    }

    private void setupLoadingScreen() {
        centeredLoadingScreen = this.findViewById(R.id.loadingScreen);
        centeredLoadingScreen.setBackgroundResource(R.drawable.rounded_lt_gray_background);
        centeredLoadingScreen.startLoading();
    }

    /**
     * Receives selection changes from EventBus and posts the label update to the UI thread, since
     * the text view must be changed there.
     */
    public void onEvent(SwapDialogFriendSelectedEvent event) {

        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                friendCount.setText(event.getSelectedFriendsCount() + "");
            }
        });
    }
}

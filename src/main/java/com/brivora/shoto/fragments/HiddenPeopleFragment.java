/*
 * Lists the people the user has hidden, both face groups from photos and friend records, in a
 * four-column grid where items can be selected to unhide or delete them. setupViews builds the
 * grid and its listeners, creates the shared collections and calls loadData. loadData queries
 * hidden friends and faces on a background executor, fills those collections and hands the merged
 * list to HiddenPeopleAdapter on the UI thread. Unhide and delete requests go through HideUtil
 * with this fragment as the ProfileHideCallback. The callbacks then remove the selected items from
 * the adapter and leave edit mode.
 */
package com.brivora.shoto.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.HiddenPeopleAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ProfileHideCallback;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiddenPeopleFragment extends HiddenAbstractFragment implements ProfileHideCallback {
    View emptyView;
    AlphaBaseText addPeopleButton;
    BaseRecyclerView recyclerView;
    HiddenPeopleAdapter hiddenAdapter;

    /**
     * Filled by HideUtil.getHiddenAssets during loadData and passed to every HideUtil unhide and
     * delete call made here.
     */
    Map<String, AssetInterface> assetIdToInfo;
    /**
     * faces holds the tagged faces and then the untagged ones, with at most one face per groupId;
     * the two sub-lists are rebuilt on every load.
     */
    List<Face> faces, taggedFaces, untaggedFaces;
    /**
     * Group ids already seen during a load, so only the first face of each group becomes a list
     * item.
     */
    Set<String> groupIds;
    HashList<String, String> photosCountMap;
    /**
     * Keyed by otherId for Friend entries and by contactId for Contact entries, so tagged faces of
     * either kind resolve through a single lookup.
     */
    HashMap<String, Model> otherIdToFriendMap;
    private View rootView;

    @Override
    public boolean isEditable() {
        // Reports false until setupViews has created the adapter.
        return hiddenAdapter != null && hiddenAdapter.isEditable();
    }

    @Override
    public void setEditable(boolean editable) {
        if (hiddenAdapter != null)
            hiddenAdapter.setEditable(editable);
    }

    @Override
    public void unhide() {
        // Unhiding needs a non-empty selection; otherwise the user gets a toast and nothing is
        // changed.
        Set<Model> selected = hiddenAdapter.getSelectedList();
        if (selected != null && !selected.isEmpty()) {
            unhidePeople(selected);
        } else {
            ToastUtil.makeLongToast(Util.getString(R.string.no_friends_selected_for_the_action));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the toolbar can switch between normal and edit
        // mode.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hidden_people, container, false);
        EventBus.getDefault().register(this);
        setupViews((ViewGroup) rootView);
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    protected void setupViews(ViewGroup container) {
        super.setupViews(container);
        // The loading screen stays up until loadData's onPostExecute stops it.
        centeredLoadingScreen.startLoading();
        emptyView = container.findViewById(R.id.emptyView);

        addPeopleButton = (AlphaBaseText) container.findViewById(R.id.addPeopleButton);
        addPeopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the friends list as edited, opens the timeline view through the event bus
                // and closes this screen.
                GlobalCache.getInstance().setIsFriendsEdited(true);
                EventBus.getDefault().post(new TimelineViewsOpenEvent(3, true));
                getActivity().finish();
            }
        });

        recyclerView = (BaseRecyclerView) container.findViewById(R.id.recyclerView);
        // Four columns; auto-measure together with a non-fixed size lets the grid height follow
        // the item count.
        BaseGridlayoutManager mLayout = new BaseGridlayoutManager(getContext(), 4);
        mLayout.setAutoMeasureEnabled(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(mLayout);
        // With no item animator, removals after unhide or delete show at once.
        recyclerView.setItemAnimator(null);

        hiddenAdapter = new HiddenPeopleAdapter();
        recyclerView.setAdapter(hiddenAdapter);

        hiddenAdapter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Rebuilds the toolbar so onCreateOptionsMenu reads isEditable() again. Returning
                // false leaves the long click unconsumed.
                getActivity().invalidateOptionsMenu();
                return false;
            }
        });

        hiddenAdapter.setOnDataChangedListener(new ListDataChangedInterface() {
            @Override
            public void dataChanged() {
                // Posted to the UI thread so the title can be updated from any thread. In edit
                // mode, 3 selected items give a title of "3" followed by the selected string.
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Set<Model> selected = hiddenAdapter.getSelectedList();
                        if (selected != null && isEditable()) {
                            String fmt = selected.size() + " " + Util.getString(R.string.selected);
                            setTitle(fmt);
                        }
                    }
                });
            }
        });

        // Same flow as the empty-state add button, plus an analytics event.
        hiddenAdapter.setAddMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLib.track("h_addpeople");
                GlobalCache.getInstance().setIsFriendsEdited(true);
                EventBus.getDefault().post(new TimelineViewsOpenEvent(3, true));
                getActivity().finish();
            }
        });

        int size = AvatarIconView.size.large.value();
        hiddenAdapter.setDimensions(size, size);

        // The list is shown as not empty while loading. The real state is set once the data
        // arrives.
        showEmptyView(false);
        assetIdToInfo = new HashMap<>();

        // Created here before loadData runs, since the background task clears and refills them
        // rather than creating them.
        faces = new ArrayList<>();
        groupIds = new HashSet<>();
        photosCountMap = new HashList<>();
        otherIdToFriendMap = new HashMap<>();
        taggedFaces = new ArrayList<>();
        untaggedFaces = new ArrayList<>();

        loadData();
    }

    @Override
    public boolean onBackPressed() {
        // While editing, back only leaves edit mode and is consumed. Otherwise it is passed on to
        // the caller.
        if (isEditable()) {
            hiddenAdapter.setEditable(false);
            getActivity().invalidateOptionsMenu();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        final ActionBar actionBar = getActionBar();
        // Edit mode shows the delete menu and a cross icon whose navigation click exits edit mode
        // through onBackPressed; normal mode shows the hidden title and a back icon that closes
        // the activity.
        if (isEditable()) {
            inflater.inflate(R.menu.menu_hidden_people, menu);
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_cross_blue);
            }

            BaseToolbar toolbar = (BaseToolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            ((HiddenPhotosActivity) getActivity()).showOptionsButton(false);
        } else {
            setTitle(Util.getString(R.string.title_hidden));
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_back_blue_small);
            }

            final BaseToolbar toolbar = (BaseToolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            // removeGroup(0) clears the toolbar menu items in the default group, dropping those
            // inflated while in edit mode.
            Menu m = toolbar.getMenu();
            m.removeGroup(0);
            ((HiddenPhotosActivity) getActivity()).showOptionsButton(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete item acts on the current selection and needs at least one selected item;
        // other items go to the superclass.
        Set<Model> selected = hiddenAdapter.getSelectedList();
        switch (item.getItemId()) {
            case R.id.deletePplBtn:
                if (selected != null && !selected.isEmpty()) {
                    deletePeople(selected);
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_friends_selected_for_the_action));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFacesUnhide() {
        // Shared by all four result callbacks. On the UI thread it removes the current selection
        // from the adapter, switches to the empty view when nothing is left, and then leaves edit
        // mode and rebuilds the menu.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenAdapter != null) {
                    Set<Model> selected = hiddenAdapter.getSelectedList();
                    hiddenAdapter.removedItems(selected);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                }

                if (isEditable()) {
                    hiddenAdapter.setEditable(false);
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onFacesHide() {
        // Do nothing
    }

    @Override
    public void onFacesDelete() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenAdapter != null) {
                    Set<Model> selected = hiddenAdapter.getSelectedList();
                    hiddenAdapter.removedItems(selected);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                }
                if (isEditable()) {
                    hiddenAdapter.setEditable(false);
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onFriendsUnhide() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenAdapter != null) {
                    Set<Model> selected = hiddenAdapter.getSelectedList();
                    hiddenAdapter.removedItems(selected);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                }
                if (isEditable()) {
                    hiddenAdapter.setEditable(false);
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onFriendsHide() {
        // Do nothing
    }

    @Override
    public void onFriendsDelete() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenAdapter != null) {
                    Set<Model> selected = hiddenAdapter.getSelectedList();
                    hiddenAdapter.removedItems(selected);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                }
                if (isEditable()) {
                    hiddenAdapter.setEditable(false);
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Splits the selection by type. Face entries go to unhideFaces, Friend and Contact entries go
     * to unhideFriends, and any other Model is ignored. A mixed selection makes two HideUtil
     * calls, so both onFacesUnhide and onFriendsUnhide may fire.
     */
    protected void unhidePeople(Set<Model> selected) {
        AnalyticsLib.track("h_unhide");
        Set<Face> unhideFaces = new HashSet<>();
        Set<Model> unhideFriends = new HashSet<>();

        for (Model m : selected) {
            if (m instanceof Face) {
                unhideFaces.add((Face) m);
            } else if (m instanceof Friend || m instanceof Contact) {
                unhideFriends.add(m);
            }
        }
        if (unhideFaces.size() > 0) {
            HideUtil.unhideFaces(getActivity(), unhideFaces, this, assetIdToInfo, true);
        }

        if (unhideFriends.size() > 0) {
            HideUtil.unhideFriends(getActivity(), unhideFriends, this, assetIdToInfo, true);
        }
    }

    /**
     * Same split as unhidePeople, but routed to the HideUtil delete methods, which report back
     * through onFacesDelete and onFriendsDelete.
     */
    protected void deletePeople(Set<Model> selected) {
        Set<Face> deleteFaces = new HashSet<>();
        Set<Model> deleteFriends = new HashSet<>();

        for (Model m : selected) {
            if (m instanceof Face) {
                deleteFaces.add((Face) m);
            } else if (m instanceof Friend || m instanceof Contact) {
                deleteFriends.add(m);
            }
        }
        if (deleteFaces.size() > 0) {
            HideUtil.deleteFaces(getActivity(), deleteFaces, this, assetIdToInfo, true);
        }
        if (deleteFriends.size() > 0) {
            HideUtil.deleteFriends(getActivity(), deleteFriends, this, assetIdToInfo, true);
        }
    }

    /**
     * Shows exactly one of the empty view and the grid.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void sortAndAddFaces() {
        // Faces with no mapped friend or contact sort after mapped ones. Mapped faces are ordered
        // by first name, and a model that is neither Friend nor Contact compares with an empty
        // name. For example, "Ann" sorts before "Bob", and both come before an unmapped face.
        Collections.sort(taggedFaces, new Comparator<Face>() {
            @Override
            public int compare(Face f1, Face f2) {
                String name1 = "";
                String name2 = "";

                Model m1 = otherIdToFriendMap.get(f1.otherId);
                Model m2 = otherIdToFriendMap.get(f2.otherId);

                if (m1 == null && m2 == null) {
                    return 0;
                }
                if (m1 == null) {
                    return 1;
                }
                if (m2 == null) {
                    return -1;
                }

                boolean m1IsFriend = m1 instanceof Friend;
                boolean m1IsContact = m1 instanceof Contact;

                if (m1IsFriend)
                    name1 = ((Friend) m1).getFirstName();
                else if (m1IsContact)
                    name1 = ((Contact) m1).getFirstName();

                boolean m2IsFriend = m2 instanceof Friend;
                boolean m2IsContact = m2 instanceof Contact;

                if (m2IsFriend)
                    name2 = ((Friend) m2).getFirstName();
                else if (m2IsContact)
                    name2 = ((Contact) m2).getFirstName();

                return name1.compareTo(name2);
            }
        });

        Collections.sort(untaggedFaces, new Comparator<Face>() {
            @Override
            public int compare(Face f1, Face f2) {
                // Arguments are reversed, so untagged faces run newest first by createdAt.
                return f2.createdAt.compareTo(f1.createdAt);
            }
        });

        // Refilled in place so that faces always lists tagged faces before untagged ones.
        faces.clear();
        faces.addAll(taggedFaces);
        faces.addAll(untaggedFaces);
    }


    private void loadData() {
        // The queries run on the FullViewLoaderExecutor. onPostExecute then passes the result to
        // the adapter on the UI thread.
        new VoidTask() {
            List<Model> hiddenPeople;

            @Override
            protected Void doInBackground(Void... params) {
                hiddenPeople = new ArrayList<Model>();
                assetIdToInfo = new HashMap<>();
                HideUtil.getHiddenAssets(assetIdToInfo, false);

                List<Friend> friendSet = new Select().from(Friend.class).where("Status = ?", States.status.hidden.value()).execute();
                List<Face> faceCluster = new Select().from(Face.class).where("ViewStatus = ?", States.status.hidden.value()).execute();

                // Clears the shared collections first so that a repeated load does not stack old
                // results.
                taggedFaces.clear();
                untaggedFaces.clear();
                photosCountMap.clear();
                groupIds.clear();
                otherIdToFriendMap.clear();

                Set<String> ids = new HashSet<>();
                Set<String> contactIds = new HashSet<>();

                for (Face f : faceCluster) {
                    // This runs before the duplicate-group check, so the otherId of every hidden
                    // face is collected, including faces of groups already seen. Later, any friend
                    // with one of these ids is dropped from friendSet.
                    if (!f.isOtherIdEmpty())
                        ids.add(f.otherId);
                    // Records the photoId of every face under its groupId, including duplicates,
                    // before the group is deduplicated.
                    photosCountMap.put(f.groupId, f.photoId);
                    // Only the first face of each groupId is classified. Later faces of that group
                    // only add their otherId and photo.
                    if (!groupIds.add(f.groupId)) {
                        continue;
                    }
                    String id = f.otherId;
                    boolean fromContact = false;
                    // A face with no otherId falls back to its contactId and is then looked up
                    // among contacts rather than friends. A face with neither is untagged.
                    if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(f.contactId)) {
                        id = f.contactId;
                        fromContact = true;
                    }
                    if (!TextUtils.isEmpty(id)) {
                        if (fromContact)
                            contactIds.add(id);
                        else
                            ids.add(id);
                        taggedFaces.add(f);
                    } else {
                        untaggedFaces.add(f);
                    }
                }

                //map the tagged faces' ids to their friends and contacts.
                for (Friend f : ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(ids))) {
                    otherIdToFriendMap.put(f.otherId, f);
                }

                // Contacts are keyed by contactId, matching the fallback id used for
                // contact-tagged faces.
                for (Contact c : ModelUtil.searchIn(Contact.class, "ContactId", new ModelUtil.ParamsList(contactIds)))
                    otherIdToFriendMap.put(c.contactId, c);

                sortAndAddFaces();

                //remove tagged friends from friends set.
                Set<Friend> redundantFriendsFromFaceSearch = new HashSet<>();
                // A hidden friend who is already tagged on a hidden face is dropped, so the person
                // appears only once, as the face item.
                for (Friend i : friendSet) {
                    if (ids.contains(i.otherId)) {
                        redundantFriendsFromFaceSearch.add(i);
                    }
                }
                friendSet.removeAll(redundantFriendsFromFaceSearch);

                // The remaining friends are ordered by name and placed after all faces in
                // hiddenPeople.
                Collections.sort(friendSet, new Comparator<Friend>() {
                    @Override
                    public int compare(Friend el1, Friend el2) {
                        return el1.name.compareTo(el2.name);
                    }
                });

                hiddenPeople.addAll(faces);
                hiddenPeople.addAll(friendSet);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Any exception from updating the adapter is reported through ExceptionHandler
                // rather than crashing the fragment.
                try {
                    hiddenAdapter.setData(hiddenPeople, photosCountMap, otherIdToFriendMap);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                    centeredLoadingScreen.stopLoading();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }

        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

}

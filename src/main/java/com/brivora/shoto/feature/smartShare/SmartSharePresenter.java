/*
 * Drives the smart share dialog: it builds the friend and contact lists shown to the user, orders
 * the installed share apps, runs name searches, and carries out the chosen action (invite, add to
 * event, share a journal, change album or trip privacy). excludedItems filters every friend and
 * contact query that takes it, and selectedList collects auto-selected entries. sharingOptions is
 * filled by getShareAbleApps and read by prepareList through autoSelectSomeCategoriesNew, so
 * auto-selection only happens when the apps are loaded before the list is built. Results reach the
 * UI through the weakly held view and through IListener, and background work runs on
 * DialogLoaderExecutor or ShareAndRequestTaskExecutor.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.invite.InviteSentEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.HeaderModel;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.JournalSharingTask;
import com.brivora.shoto.threads.tasks.UpdateAlbumPrivacyTask;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

public class SmartSharePresenter {

    /**
     * showScreen receives the "screen" value from the sharing options, and onAddMembersInEvent
     * receives the boolean reported by InviteUtil.addMembersInEvent.
     */
    public interface IListener {
        void showScreen(String key);
        void onInviteSent();
        void onAddMembersInEvent(boolean isSuccess);
    }

    public IListener iListener;
    public List<Object> selectedList = new ArrayList<>();
    /**
     * While this list is empty, the unfiltered friend and contact queries are used instead of the
     * filtered ones.
     */
    private List<Model> excludedItems = new ArrayList<>();
    private WeakReference<BaseShareView> weakView;
    /**
     * Compared with the PhotosShareDialog types in performSearch to choose which friend statuses a
     * search covers.
     */
    private int dialogType = 2;
    /**
     * Starts empty, so an empty first query matches it and performSearch returns without touching
     * the adapter.
     */
    private String previousSearchText = "";
    public boolean fetchOnlyActiveFriends = false;
    /**
     * Null until getShareAbleApps runs; while null, autoSelectSomeCategoriesNew selects nothing.
     */
    SharingOptions sharingOptions;
    String TAG = getClass().getSimpleName();

    public SmartSharePresenter( int dialogType ) {
        this.dialogType = dialogType;
    }

    /**
     * Returns friends with sharesCount above zero first, then the other friends, then contacts
     * that are not in excludedItems. For example, sorted friends [A(3), B(0), C(1)] give [A, C, B,
     * contacts...]. The friend queries here do not take excludedItems.
     */
    public List< Model > getFrequentContacts() {
        List< Model > models = new ArrayList<>();
        List< Friend > friends;


        if( fetchOnlyActiveFriends ) {
            friends = Friend.getAllModelForDisplay();
        } else {
            friends = getFriendsWithShares();
        }

        List< Friend > sharedFriends = new ArrayList<>();

        if( friends != null ) {
            Friend.sort( friends );
        }

        // Splits the sorted friends without reordering, so each group keeps the order that
        // Friend.sort gave it.
        for( Model model : friends ) {
            Friend friend = ( Friend ) model;

            if( friend.sharesCount > 0 ) {
                sharedFriends.add( friend );
            }
        }

        // Takes the shared friends out of the source list so that they are not added a second time
        // below.
        friends.removeAll( sharedFriends );


        if( sharedFriends.size() > 0 ) {
            models.addAll( sharedFriends );
        }

        if( friends.size() > 0 ) {
            models.addAll( friends );
        }

        List< Contact > contacts = getContacts( excludedItems );

        if( contacts.size() > 0 ) {
            models.addAll( contacts );
        }

        return models;
    }

    // builds the categorized smart share dialog list
    // categories: 0 = shoto friends, 1 = all contacts, 2 = frequently shared, 3 = suggested friends
    public List< Object > prepareList( int[] arrayList ) {
        // Holds HeaderModel entries followed by their items. Categories 0, 1 and 2 remove entries
        // that an earlier category already placed, so the order of the passed array decides where
        // a friend appears.
        List< Object > listForCategories = new ArrayList<>();
        List< Friend > allFriends;
        if( fetchOnlyActiveFriends ) {
            allFriends = Friend.getAllActiveAndSuggestedFriendModels( excludedItems );
        } else {
            allFriends = getFriendsWithShares( excludedItems );
        }

        List< Friend > freqShares = new ArrayList<>();
        if( allFriends != null ) {
            Friend.sort( allFriends );
        }

        // Example: [2, 0] puts friends with shares under the frequently shared header, and
        // category 0 then lists only the remaining friends. Category 2 also removes them from
        // allFriends.
        for( int category : arrayList ) {
            if( category == 0 ) {
                List< Friend > friends = new ArrayList<>(  );
                friends.addAll( allFriends );
                friends.removeAll( listForCategories );
                if( friends.size() > 0 ) {
                    HeaderModel header = new HeaderModel( Util.getString( R.string.shoto_friends ), category );
                    header.setTotalCount( friends.size() );
                    listForCategories.add( header );
                    listForCategories.addAll( friends );
                    // Passes a copy so that later changes to allFriends or friends do not affect
                    // what is added to selectedList.
                    autoSelectSomeCategoriesNew( sharingOptions, 0, new ArrayList< Object >( friends ) );
                }
            } else if( category == 2 ) {

                // Collects from allFriends as it stands at this point, so friends removed by an
                // earlier category are not reconsidered.
                for( Model model1 : allFriends ) {
                    Friend model = (Friend) model1;
                    if( model.sharesCount > 0 ) {
                        freqShares.add( model );
                    }
                }

                freqShares.removeAll( listForCategories );
                if( freqShares.size() > 0 ) {
                    HeaderModel header = new HeaderModel( Util.getString( R.string.frequently_share ), category );
                    header.setTotalCount( freqShares.size() );

                    //must need to remove added list elements from allFriendsList as there may be common entry in frequent share and suggested friends
                    listForCategories.add( header );
                    listForCategories.addAll( freqShares );

                    // Category 0, when it comes later in the array, also starts from this reduced
                    // list.
                    allFriends.removeAll( freqShares );
                    List< Object > f = new ArrayList<>();
                    f.addAll( freqShares );
                    autoSelectSomeCategoriesNew( sharingOptions, 2, f);
                }
            } else if( category == 3 ) {
                List< Friend > models = new ArrayList<>();
                if( allFriends != null ) {
                    int size = allFriends.size();
                    // Skips the first friend in sorted order and takes at most nine. Size 20 gives
                    // indices 1 to 9, size 5 gives 4 friends, and size 1 gives subList(1, 1),
                    // which is empty, so no header is added. This category filters only by what
                    // category 2 removed from allFriends, not by listForCategories.
                    models = allFriends.subList( Math.min( 1, size ), Math.min( 10, size ) );
                    if( models.size() > 0 ) {
                        HeaderModel header = new HeaderModel( Util.getString( R.string.suggested_friends ), category );
                        header.setTotalCount( models.size() );
                        listForCategories.add( header );
                        listForCategories.addAll( models );
                    }
                }
            } else if( category == 1 ) {
                // Contacts outside excludedItems, minus any already placed under an earlier
                // category.
                List< Contact > contacts = getContacts( excludedItems );
                List< Contact > c = new ArrayList<>(  );
                c.addAll( contacts );
                c.removeAll( listForCategories );

                if( c.size() > 0) {
                    HeaderModel header = new HeaderModel( Util.getString( R.string.all_contacts ), category );
                    header.setTotalCount( c.size() );
                    listForCategories.add( header );
                    listForCategories.addAll( c );
                    List< Object > f = new ArrayList<>();
                    f.addAll( c );
                    // Type 1 is matched against selectAllContacts in autoSelectSomeCategoriesNew.
                    autoSelectSomeCategoriesNew( sharingOptions, 1, f);
                }
            }
        }

        return listForCategories;
    }


    /**
     * Contacts only, filtered by excludedItems. Friends are not included.
     */
    public List< Model > getAllContactsForInvite() {
        List< Model > models = new ArrayList<>();
        models.addAll( getContacts( excludedItems ) );
        return models;
    }

    public ArrayList< Apps > getShareAbleApps(Context c) {
        List< String > preferenceOrderList = new ArrayList<>();
        // Cached settings JSON; when it is empty, it is fetched once from the server and stored
        // below.
        String preferenceOrder = PreferencesUtil.getSharingSettings();

        try {
            if( preferenceOrder.isEmpty() ) {
                SyncAPI syncAPI = SyncAPI.getInstance();
                preferenceOrder = syncAPI.get( new Request( SyncAPI.getUserUrlV2( "/shares/sharing_settings" ) ) );
                // On a failed request it returns an empty list and caches nothing, so the next
                // call fetches again.
                if( !syncAPI.getSuccess() ) {
                   return new ArrayList<>();
                }
                PreferencesUtil.setSharingSettings( preferenceOrder );
            }
            JSONObject appsJsonObj = JsonUtil.safeJsonObject( preferenceOrder );
            JSONArray orderedAppArray = appsJsonObj.optJSONArray( "app_order" );

            for (int i = 0; i < orderedAppArray.length(); i++) {
                String appName = orderedAppArray.getString( i );
                preferenceOrderList.add( appName );
            }
            JSONObject jsonObject = appsJsonObj.optJSONObject( "sharing_opts" );
            // Missing keys fall back to an empty screen and to no auto-selection.
            String screen = jsonObject.optString( "screen", "" );
            boolean autoSelectRecent = jsonObject.optBoolean( "select_all_recent", false );
            boolean autoSelectFriend = jsonObject.optBoolean( "select_all_friends", false );
            boolean autoSelectContacts = jsonObject.optBoolean( "select_all_contacts", false );


            sharingOptions =  new SharingOptions( screen, autoSelectRecent, autoSelectFriend, autoSelectContacts );

            if( iListener != null ) {
                // The listener is told the screen again inside doAfterSharingOptions, so it
                // receives it twice per call.
                iListener.showScreen( screen );
            }
        } catch( JSONException e ) {
            // A parse error is only reported, and the method still goes on with whatever
            // sharingOptions currently holds.
            ExceptionHandler.sendException( e );
        }

        return doAfterSharingOptions( sharingOptions, c );
    }



    /**
     * Uses options supplied by the caller instead of the server's sharing_opts. The app order is
     * still read from the cached settings string.
     */
    public ArrayList< Apps > getShareAbleApps(Context c, SharingOptions options) {
        this.sharingOptions = options;
        return doAfterSharingOptions( sharingOptions, c );
    }

    /**
     * Lists every activity that accepts a plain-text ACTION_SEND, keeps one entry per label, and
     * places the apps named in app_order first, in that order, followed by the rest.
     */
    private ArrayList<Apps> doAfterSharingOptions( SharingOptions options, Context c ) {
        List< String > preferenceOrderList = new ArrayList<>();
        String preferenceOrder = PreferencesUtil.getSharingSettings();

        JSONObject appsJsonObj = JsonUtil.safeJsonObject( preferenceOrder );
        try {
            JSONArray orderedAppArray = appsJsonObj.optJSONArray( "app_order" );
            for (int i = 0; i < orderedAppArray.length(); i++) {
                String appName = orderedAppArray.getString( i );
                preferenceOrderList.add( appName );
            }
        } catch( JSONException e ) {
            ExceptionHandler.sendException( e );
        }
        if( iListener != null ) {
            iListener.showScreen( options.screen );
        }

        ArrayList< Apps > appArrayList = new ArrayList<>();

        PackageManager packageManager = c.getPackageManager();

        Intent share = new Intent( Intent.ACTION_SEND,null );
        share.setType("text/plain");
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities( share, 0 );
        for (ResolveInfo resolveInfo : resInfo) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
            Drawable icon = applicationInfo.loadIcon( packageManager );
            String name = applicationInfo.loadLabel( packageManager).toString();
            String packageName = applicationInfo.packageName;
            Apps apps = new Apps( name, icon );
            apps.setPackageName( packageName );
            appArrayList.add( apps );
        }

        // Keeps the first of any entries whose labels match ignoring case, since one app can
        // expose several share activities. j-- rechecks the index that the next element shifts
        // into after a removal. Example: [Mail, Chat, mail] becomes [Mail, Chat].
        for( int i = 0; i < appArrayList.size(); i++ ) {
            for( int j = i + 1; j < appArrayList.size(); j++ ) {
                Apps apps1 = appArrayList.get( i );
                Apps apps2 = appArrayList.get( j );

                if( apps1.getName().equalsIgnoreCase( apps2.getName() ) ) {
                    appArrayList.remove( j );
                    j--;
                }
            }
        }
        ArrayList< Apps > filteredApps = new ArrayList<>();

        // Example: app_order ["Chat", "Notes"] with apps [Mail, Chat] gives [Chat, Mail], and
        // "Notes" is ignored because it matches no app.
        for( int i = 0; i < preferenceOrderList.size(); i++ ) {
            for( int j = 0; j < appArrayList.size(); j++ ) {
                String appName = preferenceOrderList.get( i );
                Apps apps = appArrayList.get( j );
                if( appName.equalsIgnoreCase( apps.getName() ) ) {

                    //To avoid duplication
                    if( !filteredApps.contains( apps ) ) {
                        filteredApps.add( apps );
                    }
                }
            }
        }

        // Apps not named in app_order are appended in the order PackageManager returned them.
        for( Apps apps : appArrayList ) {
            if( !filteredApps.contains( apps ) ) {
                filteredApps.add( apps );
            }
        }

        return filteredApps;
    }

    public void performSearch( final String query, final SmartShareAllContactsAdapter mAdapter, List< Object > allList ) {
        // Compares trimmed text, so a change only in surrounding spaces does not start a new
        // search. The untrimmed query is what gets stored.
        if( previousSearchText.trim().equals( query.trim() ) ) {
            return;
        } else {
            previousSearchText = query;
        }

        // An empty query restores the full list and leaves search mode at once, without a
        // background task.
        if( query.isEmpty() ) {
            mAdapter.setPositionList( allList );
            mAdapter.notifyDataSetChanged();
            mAdapter.setInSearchMode( false );

            return;
        }

        new VoidTask() {
            List< Object > list = new ArrayList<>();
            // Starts as the raw query and is replaced by the cleaned text in doInBackground.
            // onPostExecute runs after doInBackground and sees the cleaned value.
            String qry = query;
            @Override
            protected Void doInBackground( Void... voids ) {
                qry = query.trim();
                // Removes colon, caret and apostrophe characters before the text reaches the name
                // queries.
                qry = qry.replaceAll(  "[:^\']" , "" );

                // The dialog type selects the friend statuses searched: system, active, or active
                // and moved. Any other type uses the search without a status.
                if( dialogType == PhotosShareDialog.TYPE_SMART_INVITE ) {
                    list.addAll( Friend.searchFriendsWithName( qry, States.status.system.value(), excludedItems ) );
                } else if( dialogType == PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS ) {
                    list.addAll( Friend.searchFriendsWithName( qry, States.status.active.value(), excludedItems ) );

                } else if( dialogType == PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS_WITH_MOVED ) {
                    String[] states = { States.status.active.value(), States.status.moved.value() };
                    list.addAll( Friend.searchFriendsWithName( qry, states, excludedItems ) );
                } else {
                    list.addAll( Friend.searchFriendsWithName( qry,  excludedItems ) );
                }

                List< String > ids = new ArrayList<>();
                // The cast holds because only friends have been added to list at this point.
                for( Friend f : ( List< Friend> )(List<?>) list ) {
                    ids.add( f.contactId );
                }

                // Passing the found friends' contact ids keeps a person who is already listed as a
                // friend from appearing again as a contact.
                List< Contact > contacts = Contact.searchUniqueContactsWithName( qry, ids );

                list.addAll( contacts );

                // Orders results by where the query first occurs in the name, so for "an", "Anna"
                // (index 0) comes before "Joan" (index 2). Collections.sort is stable, so ties
                // keep their order, and names without a match (-1) come first. Every item must be
                // a Friend or a Contact, or the cast fails.
                Collections.sort( list, new Comparator< Object >() {
                    @Override
                    public int compare( Object o1, Object o2 ) {
                        String q = qry;
                        int i1 = -1;
                        String n1 = o1 instanceof Friend ? ( ( Friend )o1 ).name : ( (Contact )o1 ).name;
                        String n2 = o2 instanceof Friend ? ( ( Friend )o2 ).name : ( (Contact )o2 ).name;

                        int i2 = -1;

                        i1 = n1.toLowerCase().indexOf( q.toLowerCase() );
                        i2 = n2.toLowerCase().indexOf( q.toLowerCase() );

                        if( i1 < i2 ) {
                            return -1;
                        } else if ( i1 > i2 ) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute( Void v ) {
                super.onPostExecute( v );
                // Runs on the main thread after the background search and swaps the adapter to the
                // result list.
                mAdapter.setSearchText( qry );
                mAdapter.setPositionList( list );
                mAdapter.notifyDataSetChanged();
                mAdapter.setInSearchMode( true );

                if( list.isEmpty() ) {
                    handleEmptyResult( qry );
                } else {
                    handleFilledResult( qry );
                }
            }
        }.executeOnExecutor( DialogLoaderExecutor.getExecutor() );
    }

    private void handleEmptyResult( String qry ) {
        // A numeric query of 1 to 10 characters offers to add it as a contact. "98765" shows the
        // add option, while an 11-digit number or any text shows no results.
        if( Util.isNumeric( qry ) && qry.length() > 0 && qry.length() < 11 ) {
            // The view is held weakly and may already be gone when the search finishes, so each
            // call checks it first.
            if( weakView != null && weakView.get() != null ) {
                weakView.get().showAddToContact( qry );
            }
        } else {
            if( weakView != null && weakView.get() != null ) {
                weakView.get().showNoResultsFound( qry );
            }
        }
    }

    private void handleFilledResult( String qry ) {

        if( weakView != null && weakView.get() != null ) {
            weakView.get().handleFilledResult( qry );
        }
    }

    void setWeakView( WeakReference< BaseShareView > weakView ) {
        this.weakView = weakView;
    }

    List< Friend > getFriendsWithShares() {
        return Friend.getAllActiveFriendsWithShare();
    }


    /**
     * With no exclusions, it falls back to the unfiltered query.
     */
    List< Friend > getFriendsWithShares( List< Model > excludedItems ) {

        if( excludedItems.size() == 0 ) {
            return getFriendsWithShares();
        }

        return Friend.getAllActiveFriendsWithShare( excludedItems );
    }


    private List< Contact > getContacts() {
        return ContactsInviteUtil.getContacts();
    }

    /**
     * Like getFriendsWithShares, an empty exclusion list uses the unfiltered contact list.
     */
    private List< Contact > getContacts( List< Model > excludedItems ) {
        if( excludedItems.size() == 0 ) {
            return getContacts();
        }

        return ContactsInviteUtil.getContacts( excludedItems );
    }

    /**
     * Type 0 uses selectAllFriends, type 1 selectAllContacts, and type 2 selectAllRecent. Matching
     * models are appended to selectedList without checking for entries already selected.
     */
    public void autoSelectSomeCategoriesNew( SharingOptions options, int type, List< Object > models ) {
        if( options == null ) {
            return;
        }
        switch( type ) {

            case 1 :
                if( options.selectAllContacts && models != null ) {
                    selectedList.addAll( models );
                }
                break;

            case 0 :
                if( options.selectAllFriends && models != null ) {
                    selectedList.addAll( models );
                }
                break;

            case 2 :
                if( options.selectAllRecent && models != null ) {
                    selectedList.addAll( models );
                }
                break;
        }

        // The view is refreshed whenever options is non-null, even when nothing was added.
        if( weakView != null && weakView.get() != null ) {
            weakView.get().refreshData();
        }
    }

    /**
     * Only Contact models become invitations, so friends in the list are skipped, and no request
     * is sent when there are no contacts.
     */
    public void sendInvite( List< Model > models ) {
        List< InvitedUser > invitedUsers = new ArrayList<>();
        for( Object object : models ) {
            if( object instanceof Contact ) {
                invitedUsers.add( InvitedUser.createFromContact( ( Contact ) object ) );
            }
        }

        if( invitedUsers.size() > 0 ) {
            SyncAPI.inviteUser( invitedUsers, null, false, new InviteUserCallback() {
                @Override
                public void gotResponse( JSONObject response ) {
                    // On success the user sees a toast and InviteSentEvent is posted on the event
                    // bus. A failure is silently ignored.
                    ToastUtil.makeLongToast( Util.getString( R.string.invite_sent ) );
                    EventBus.getDefault().post( new InviteSentEvent() );
                }

                @Override
                public void onFailure() {
                    //do nothing
                }
            } );
        }
    }

    public void addMemberInEvent( Envelope envelope, List< Object > selectedList ) {
        // Passes the boolean from InviteUtil straight to the listener, if one is set.
        InviteUtil.addMembersInEvent( envelope, selectedList, invited -> {
            if( iListener != null ) {
                iListener.onAddMembersInEvent( invited );
            }
        } );

    }

    public void shareJournal( Context context, List< AlbumInterface > albumList, List< AssetInterface > assetList,
                                HashArrayList< String, AssetInterface > ownStories, String storyTitle,
                                boolean makeStoryCopy, List< Model > modelList ) {
        JournalSharingTask task = new JournalSharingTask();
        // The assets are handed over in a new ArrayList, so the task holds its own list rather
        // than the caller's.
        task.setData(
                context, albumList, new ArrayList<>( assetList ), ownStories,
                storyTitle, makeStoryCopy, null
        );
        task.setModelList( modelList );
        task.executeOnExecutor( ShareAndRequestTaskExecutor.getExecutor() );
    }

    public void setExcludedItems( List< Model > excludedItems ) {
        this.excludedItems = excludedItems;
    }

    public void setiListener( IListener iListener ) {
        this.iListener = iListener;
    }

    /**
     * When album.invited() is true, the settings are ignored and false is sent. Otherwise the
     * PUBLIC_OPTIONS entry's value becomes isPrivate, and it stays false if no such entry exists.
     */
    public void updateAlbumPrivacy( Album album, HashMap< SmartShareSettings, Boolean > smartShareSettings ) {
        boolean isPrivate = false;
        if( !album.invited() ) {
            for( Map.Entry<SmartShareSettings, Boolean> entry : smartShareSettings.entrySet() ) {
                switch( entry.getKey().getType() ) {
                    case PUBLIC_OPTIONS:
                        isPrivate = entry.getValue();
                        break;
                }
            }
        }
        new UpdateAlbumPrivacyTask( album.albumId, isPrivate ).executeBackground();
    }

    public void updateTripPrivacy( Trip trip, HashMap< SmartShareSettings, Boolean > smartShareSettings ) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Finds at most one active album among the trip's album ids. That album alone
                // decides whether the settings apply.
                List< Album > tripAlbum = new Select().from( Album.class )
                        .where("Status = 'active' AND AlbumId IN ("
                                + ModelUtil.makeQuery(trip.getAlbumIds().toArray(new String[trip.getAlbumIds().size()])) + ")")
                        .limit( 1 ).execute();
                boolean isPrivate = false;
                // The settings are used when no active album is found or the found album is not
                // invited. Otherwise isPrivate stays false.
                if( tripAlbum == null || tripAlbum.isEmpty() || tripAlbum.get( 0 ) == null || !tripAlbum.get( 0 ).invited ) {
                    for( Map.Entry<SmartShareSettings, Boolean> entry : smartShareSettings.entrySet() ) {
                        switch( entry.getKey().getType() ) {
                            case PUBLIC_OPTIONS:
                                isPrivate = entry.getValue();
                                break;
                        }
                    }
                }
                // The same value is sent for every album id in the trip, including ids that
                // matched no active album.
                for( String albumId : trip.getAlbumIds() ) {
                    new UpdateAlbumPrivacyTask( albumId, isPrivate ).executeBackground();
                }

                return null;
            }
        }.executeOnExecutor( DialogLoaderExecutor.getExecutor() );
    }
}

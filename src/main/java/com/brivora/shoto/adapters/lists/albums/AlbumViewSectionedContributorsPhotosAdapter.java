/*
 * Builds one flat RecyclerView list for an album screen. For each contributor or album in the data
 * that has assets, it adds a header row, a capped grid of photo and video cells padded with empty
 * cells to fill the last row, and an optional expand or swap row. After these come a swapped
 * section, a matches section of recommended friends and, when isInvited is false, a matches header
 * if none was added plus an AnyOther row. setData stores the inputs and calls calculateItemCount,
 * which rebuilds positionList; getItemViewType classifies each entry by class or string prefix,
 * and onCreateViewHolder and onBindViewHolder turn that type into a view. Toggling an expand row
 * rewrites itemCountMap and expandedList and rebuilds the whole list, while photo and video taps
 * come back through onOpenAsset.
 */
package com.brivora.shoto.adapters.lists.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.OpenAssetHelper;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.AnyOtherFriendView;
import com.brivora.shoto.views.ExpandFilterView;
import com.brivora.shoto.views.FriendNotificationActivityView;
import com.brivora.shoto.views.ListHeaderView;
import com.brivora.shoto.views.ListItemElementFriend;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.CustomPhotoView;
import com.brivora.shoto.views.images.CustomVideoView;
import com.brivora.shoto.views.images.SharedPhotoView;
import com.brivora.shoto.views.images.SharedVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements OpenAssetInterface so each bound photo or video view can report taps back to this
 * adapter, which then opens the asset using the adapter's current list state.
 */
public class AlbumViewSectionedContributorsPhotosAdapter extends RecyclerView.Adapter<AlbumViewSectionedContributorsPhotosAdapter.ViewHolder> implements OpenAssetInterface
{
    /**
     * Type for notifications without photos. The other built-in types are the literals 0 empty
     * cell, 1 photo, 2 video, 3 header and 6 expand or swap row, and none of them collides with
     * this 9 or with the public constants 10 to 14.
     */
    private static final int ACTIVITY_NOTIFICATION_VIEW_TYPE = 9;

    //MODEL
    private HashArrayList<Object, AssetInterface> assetsHash;
    /**
     * Header objects in display order; copied into anyOtherFriendList at the start of every
     * rebuild.
     */
    private List<Object> data;
    /**
     * Shares by friend otherId, read when binding friend rows to total the recommended photo and
     * video counts.
     */
    private HashArrayList<String, Share> friendsShareHash;
    /**
     * Working copy rebuilt from allRecomendedFriends on each calculateItemCount, then trimmed of
     * friends who already own a section and of requested friends; its size is the matches header
     * count.
     */
    private List<Friend> recomendedFriends;
    /**
     * Untrimmed recommended list from the last setData, kept separate so each rebuild can start
     * again from the full set.
     */
    private List<Friend> allRecomendedFriends = new ArrayList<>();
    /**
     * Rows of the swapped section, sorted by name; its size is the swapped header count.
     */
    private List<Friend> requestedFriends;

    /**
     * Cell size used for the layout params and image dimensions of newly created rows, so
     * setDimensions only affects holders created after it.
     */
    private int ITEM_WIDTH;
    private int ITEM_HEIGHT;
    private boolean isInvited;  //true if album is invited

    /**
     * Flattened rows, one entry per adapter position: header objects, assets, null for empty grid
     * cells, marker strings for section headers, COLLAPSED_VIEW keys, and Friend objects for
     * friend rows.
     */
    private List<Object> positionList;
    /**
     * friendIds whose sections are currently expanded; created anew in setData, so every setData
     * collapses all sections.
     */
    private Set<Object> expandedList;
    /**
     * Per-key cap on how many assets a section shows; it starts at the grid column count and is
     * raised to the full asset count while expanded.
     */
    private Map<Object, Util.ExpandFilterWrapper> itemCountMap;

    /**
     * Resource text read once when the class loads; positionList holds this exact string as the
     * matches header marker, and getItemViewType matches it by prefix.
     */
    private static final String TEXT_MATCHES = Util.getString(R.string.matches);

    /**
     * Plain marker for the AnyOther row, not a display text.
     */
    private static final String TEXT_WHO_WAS_THERE = "AnyOther";

    /**
     * Marker for the swapped header, read once when the class loads and matched by prefix in
     * getItemViewType.
     */
    private static final String TEXT_SWAPPED = Util.getString(R.string.swapped);

    /**
     * Public view type codes that getItemViewType also returns, so they must stay distinct from 0,
     * 1, 2, 3, 6 and 9.
     */
    public static final int VIEW_TYPE_FRIEND = 10;
    public static final int VIEW_TYPE_REQUESTED_FRIEND = 14;
    public static final int VIEW_TYPE_SUGGESTED_FRIEND_HEADER = 11;
    public static final int VIEW_TYPE_ANY_OTHER_FRIEND = 12;
    public static final int VIEW_TYPE_REQUESTED_FRIEND_HEADER = 13;

    /**
     * Passed unchanged to OpenAssetHelper when an asset is opened; null unless setEnvelopeId was
     * called.
     */
    private String envelopeId = null;

    /**
     * Given to each friend and AnyOther view when it is created, so holders built earlier keep the
     * value that was set at that time.
     */
    private PhotosShareElementFriend.OnRequestListener requestListener;

    /**
     * Indexes of the swapped and matches headers, or -1 when that section is absent;
     * getItemViewType uses them to tell section friends from friends that head an asset grid.
     */
    private int requestedFriendsListStartPos = -1;
    private int friendsListStartPos = -1;

    /**
     * Share map whose keys are otherIds of friends who requested; recommended friends with a key
     * here move to the swapped section.
     */
    private Map<String, Share> requestedFriendsShareHash;

    private Album albumInterface;


    /**
     * Passed to OpenAssetHelper when an asset is opened; set through reversePhotoIds.
     */
    private boolean reversePhotoIds = false;

    /**
     * When false, sections of shared albums whose friend ids do not include the section key get a
     * swap row instead of a view row.
     */
    private Boolean showReceived = true;
    private ReceivedPhotoOnClickInterface onClickInterface;
    private List<String> albumsIdsInvited = new ArrayList<>();
    private HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();

    /**
     * friendId mapped to the received photo count (first) and video count (second), shown in the
     * swap row subtitle.
     */
    private Map<String, Pair<Integer, Integer>> receivedAssetsMap = new HashMap<>();
    /**
     * Data objects with no assets in assetsHash, minus recommended friends; its Friend entries
     * join the swapped section.
     */
    private List<Object> anyOtherFriendList = new ArrayList<>();


    /**
     * Stable ids are turned on here, before any observer is attached, because RecyclerView refuses
     * that change once one is registered. The cell size defaults to the small image size until
     * setDimensions is called.
     */
    public AlbumViewSectionedContributorsPhotosAdapter()
    {
        super.setHasStableIds(true);
        assetsHash = new HashArrayList<>();
        data = new ArrayList<>();
        positionList = new ArrayList<>();
        itemCountMap = new HashMap<>();
        recomendedFriends = new ArrayList<>();
        requestedFriends= new ArrayList<>();

        ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
        ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    }

    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public void setDimensions(int width, int height)
    {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    /**
     * Replaces the model and rebuilds all rows. The assets map and data list are kept by
     * reference, while recommended friends are copied into allRecomendedFriends, and a null data
     * list becomes empty. Every section is reset to one grid row and all expanded sections are
     * collapsed before calculateItemCount runs and the whole list is redrawn.
     */
    public void setData(HashArrayList<Object, AssetInterface> assetsHash,
                        List data,
                        List<Friend> recomendedFriends,
                        HashArrayList<String, Share> friendsShareHash,
                        boolean isInvited)
    {
        this.assetsHash = assetsHash;
        this.allRecomendedFriends.clear();
        if(recomendedFriends != null)
        {
            this.allRecomendedFriends.addAll(recomendedFriends);
        }
        this.data = data;
        this.friendsShareHash = friendsShareHash;
        this.isInvited = isInvited;

        if(this.data == null)
        {
            this.data = new ArrayList<>();
        }

        // One wrapper per data key, capped at the column count: with 3 columns a section of 7
        // assets shows 3 until it is expanded.
        itemCountMap.clear();
        for(Object obj : this.data)
        {
            String key = OpenAssetHelper.getKeyFromObject(obj);
            int limit = com.brivora.shoto.lib.Util.getNumberOfGridColumns();
            Util.ExpandFilterWrapper wrapper = new Util.ExpandFilterWrapper(limit, key);
            itemCountMap.put(key, wrapper);
        }
        // Must exist before any expand row is bound; until the first setData positionList is
        // empty, so no row can be bound earlier.
        expandedList = new HashSet<>();

        calculateItemCount();
        notifyDataSetChanged();
    }

    /**
     * Stores the swap, invite and received-count inputs before delegating, because the delegate's
     * calculateItemCount reads showReceived, sharedAlbumIdToFriendIdsHash and
     * requestedFriendsShareHash.
     */
    public void setData(HashArrayList<Object, AssetInterface> assetsHash,
                        List data,
                        List<Friend> recomendedFriends,
                        HashArrayList<String, Share> friendsShareHash,
                        Map<String, Share> requestedFriendsShareHash,
                        Boolean showReceived,
                        ReceivedPhotoOnClickInterface onClickInterface,
                        List<String> albumsIdsInvited,
                        HashArrayList<String, String> sharedAlbumIdToFriendIdsHash,
                        Map<String, Pair<Integer, Integer>> receivedAssetsMap,
                        boolean isInvited) {
        this.showReceived = showReceived;
        this.onClickInterface = onClickInterface;
        this.albumsIdsInvited = albumsIdsInvited;
        this.sharedAlbumIdToFriendIdsHash = sharedAlbumIdToFriendIdsHash;
        this.receivedAssetsMap = receivedAssetsMap;

        this.requestedFriendsShareHash = requestedFriendsShareHash;

        setData(assetsHash, data, recomendedFriends, friendsShareHash, isInvited);
    }

    /**
     * Only stores the flag for the next onOpenAsset call; the row order is not changed and no
     * redraw is triggered.
     */
    public void reversePhotoIds(boolean reverseInterface)
    {
        this.reversePhotoIds = reverseInterface;
    }

    /**
     * Rebuilds positionList from data, assetsHash and itemCountMap in four passes: asset sections,
     * removal of recommended friends who already own a section, the swapped section, then the
     * matches section and trailing rows. currentPosition tracks the index of the next entry so
     * section start positions can be recorded. It does not notify the adapter, so callers must
     * call notifyDataSetChanged afterwards.
     */
    protected void calculateItemCount()
    {
        Set<String> usersIdsWithPictures = new HashSet<>();
        Set<Friend> toRemove = new HashSet<Friend>();

        recomendedFriends.clear();
        recomendedFriends.addAll(allRecomendedFriends);

        positionList = new ArrayList<>();
        anyOtherFriendList.clear();
        // Starts with every data object; each one that has assets is removed below, leaving only
        // the objects without a section.
        anyOtherFriendList.addAll(data);

        int currentPosition = 0;
        for(Object obj : data)
        {
            String key = OpenAssetHelper.getKeyFromObject(obj);
            List<AssetInterface> assets = assetsHash.get(key);
            Util.ExpandFilterWrapper ef = itemCountMap.get(key);
            // Objects without assets add no rows in this pass.
            if(assets != null)
            {
                //remove same objects
                anyOtherFriendList.remove(obj);

                positionList.add(obj);
                currentPosition++;
                // With 3 columns, an unexpanded section of 5 assets shows min(5, 3) = 3 cells
                // after its header; when expanded the cap equals the asset count, so all 5 show.
                int limit = Math.min(assets.size(),ef.getPhotoCount());
                for(int i = 0; i < limit; i++)
                {
                    positionList.add(assets.get(i));
                    currentPosition++;
                }

                //add empty views to fill the last grid row
                int itemSize = assets.size();
                // itemSize ends up as the number of asset cells actually shown, the same value as
                // the loop limit above.
                if (ef != null)
                {
                    if (assets.size() > ef.getPhotoCount())
                    {
                        itemSize = ef.getPhotoCount();
                    }
                }
                int numberOfGridColumns = com.brivora.shoto.lib.Util.getNumberOfGridColumns();
                // Rounds the shown count up to whole rows: 5 shown cells in 3 columns give
                // rowCount 2 and 2*3-5 = 1 null filler, while 3 shown cells give 1 row and no
                // filler. Each null becomes an empty cell of type 0.
                int rowCount = itemSize / numberOfGridColumns;
                if ((itemSize % numberOfGridColumns) > 0)
                {
                    rowCount++;
                }


                int emptyCellCount = rowCount * numberOfGridColumns - itemSize;
                for(int i = 0; i < emptyCellCount; i++)
                {
                    positionList.add(null);
                    currentPosition++;
                }

                // The ids stay empty when the asset list is empty, which also keeps the owner out
                // of usersIdsWithPictures.
                String albumId = "";
                String friendId = "";
                boolean isShowReceived = true;

                if (!assets.isEmpty())
                {
                    // The first asset stands for the whole section when the album and owner ids
                    // are derived.
                    albumId = assets.get(0).getAlbumId();
                    friendId = assets.get(0).getUserId();

                    // A swap row replaces the view row when received items are hidden, the album
                    // has shared-friend ids, and the section key is empty or not among those ids.
                    if (!showReceived && sharedAlbumIdToFriendIdsHash.containsKey(albumId) &&
                            (TextUtils.isEmpty(key) || !sharedAlbumIdToFriendIdsHash.get(albumId).contains(key)))
                    {
                        isShowReceived = false;
                    }
                }

                if(!isShowReceived)
                {
                    // Key format COLLAPSED_VIEW_<kind>_<albumId>_<friendId>; bindExpandFilterView
                    // splits it on underscores to get the ids back, so the kind word must stay the
                    // third part.
                    positionList.add("COLLAPSED_VIEW_SWAP" + "_" + albumId + "_" + friendId);
                    currentPosition++;
                }
                else if (assets.size() > com.brivora.shoto.lib.Util.getNumberOfGridColumns())
                {
                    // A view row appears only when there are more assets than one row of columns,
                    // so expanding has something to add; with 3 columns a 3-asset section gets
                    // none.
                    positionList.add("COLLAPSED_VIEW_VIEW" + "_" + albumId + "_" + friendId);
                    currentPosition++;
                }

                if(!TextUtils.isEmpty(friendId))
                {
                    // Owners with a section are recorded so they are not also listed as
                    // recommended friends.
                    usersIdsWithPictures.add(friendId);
                }
            }
        }

        //find intersections between webRequest and local data
        if(!usersIdsWithPictures.isEmpty())
        {
            for(Friend friend : recomendedFriends)
            {
                // Recommended friends are matched by otherId against the owner of the first asset
                // of each section.
                if(usersIdsWithPictures.contains(friend.otherId))
                {
                    toRemove.add(friend);
                }
            }
            //Remove intersection friends
            recomendedFriends.removeAll(toRemove);
        }

        requestedFriends.clear();
        requestedFriendsListStartPos = -1;

        boolean requestedFriendAddedToList = false;
        // The swapped header is added once, just before the first matching friend, and its index
        // is stored; the matched friends are sorted below.
        if(this.requestedFriendsShareHash != null && !this.requestedFriendsShareHash.isEmpty())
        {
            Set<String> requestedFriends = requestedFriendsShareHash.keySet();
            for (Friend friend : recomendedFriends)
            {
                if (requestedFriends.contains(friend.otherId))
                {
                    if (!requestedFriendAddedToList)
                    {
                        requestedFriendsListStartPos = currentPosition;
                        positionList.add(TEXT_SWAPPED);
                        currentPosition++;
                        requestedFriendAddedToList = true;
                    }
                    this.requestedFriends.add(friend);
                }
            }
        }


        //friends from the data without assets join the requested list
        anyOtherFriendList.removeAll(recomendedFriends);
        if(!(anyOtherFriendList.isEmpty()))
        {
            // Adds the swapped header when no requested friend added it already; only Friend
            // entries of the leftover objects become rows, other types get none.
            if(!requestedFriendAddedToList)
            {
                requestedFriendsListStartPos = currentPosition;
                positionList.add(TEXT_SWAPPED);
                currentPosition++;
            }

            for(Object obj : anyOtherFriendList)
            {
                if(obj instanceof Friend)
                {
                    this.requestedFriends.add((Friend) obj);
                }
            }
        }

        if(requestedFriends != null && !this.requestedFriends.isEmpty())
        {
            // Sorted by name with String.compareTo, so the order is case-sensitive.
            Collections.sort(this.requestedFriends, new Comparator<Friend>()
            {
                @Override
                public int compare(Friend lhs, Friend rhs)
                {
                    return lhs.name.compareTo(rhs.name);
                }
            });
            for (Friend friend: this.requestedFriends)
            {
                positionList.add(friend);
                currentPosition++;
            }
        }

        boolean friendsListAdded = false;
        friendsListStartPos = -1;
        if(recomendedFriends != null)
        {
            // Friends already in the swapped section are removed so no one appears in both
            // sections.
            recomendedFriends.removeAll(requestedFriends);

            if(!recomendedFriends.isEmpty())
            {
                friendsListAdded = true;
                // currentPosition is not advanced for these rows; nothing after this point reads
                // it.
                friendsListStartPos = currentPosition;

                positionList.add(TEXT_MATCHES);
                for (Friend friend : recomendedFriends) {
                    positionList.add(friend);
                }
            }
        }


        // When not invited, a matches header is shown even with an empty list, followed by the
        // AnyOther row, so these two rows close the list in that case.
        if(!isInvited)
        {
            if(!friendsListAdded)
            {
                positionList.add(TEXT_MATCHES);
            }
            positionList.add(TEXT_WHO_WAS_THERE);
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, so an item that moves to another position gets a new id.
        return position;
    }

    @Override
    public int getItemCount()
    {
        return positionList.size();
    }
    @Override
    public int getItemViewType(int position)
    {
        // Checks run in order: section marker strings by prefix, Friend rows by section start,
        // header objects, assets, COLLAPSED_VIEW keys, then notifications. A null filler matches
        // none of them and stays 0, the empty cell.
        int viewType = 0;
        Object obj = positionList.get(position);
        if(obj instanceof String && ((String) obj).startsWith(TEXT_MATCHES))
        {
            viewType = VIEW_TYPE_SUGGESTED_FRIEND_HEADER;
        }
        else if (obj instanceof String && ((String) obj).startsWith(TEXT_SWAPPED))
        {
            viewType = VIEW_TYPE_REQUESTED_FRIEND_HEADER;

        }
        else if(obj instanceof String && ((String) obj).startsWith(TEXT_WHO_WAS_THERE))
        {
            viewType = VIEW_TYPE_ANY_OTHER_FRIEND;
        }
        else if(obj instanceof Friend && !recomendedFriends.isEmpty() &&
                position > friendsListStartPos - 1)
        {
            viewType = VIEW_TYPE_FRIEND;
        }
        else if(obj instanceof Friend && !requestedFriends.isEmpty() &&
                position > requestedFriendsListStartPos - 1)
        {
            viewType = VIEW_TYPE_REQUESTED_FRIEND;
        }
        else if(obj instanceof Friend)
        {
            viewType = 3;
        }
        else if(obj instanceof SocialUser)
        {
            viewType = 3;
        }
        else if(obj instanceof Album)
        {
            viewType = 3;
        }
        else if(obj instanceof EnvelopeAlbum)
        {
            viewType = 3;
        }
        else if(obj instanceof Photo)
        {
            viewType = 1;
        }
        else if(obj instanceof Video)
        {
            viewType = 2;
        }
        else if(obj instanceof String && ((String) obj).startsWith("COLLAPSED_VIEW"))
        {
            viewType = 6;
        }
        else if(obj instanceof Notification)
        {
            // Notifications with photos head a grid section; the others are drawn as a plain
            // activity row.
            if(((Notification) obj).hasPhotos())
            {
                viewType = 3;
            }
            else
            {
                viewType = ACTIVITY_NOTIFICATION_VIEW_TYPE;
            }
        }

        return viewType;
    }


    /**
     * Opens the album screen with the given id as the album id extra; OpenAlbumClickListener calls
     * this.
     */
    protected void openAlbumActivity(Context context, String albumId)
    {
        Intent intent = new Intent(context, AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), albumId);
        context.startActivity(intent);
    }


    /**
     * Hands the tapped asset together with the adapter's current rows, caps and swap state to
     * OpenAssetHelper, so it works on the same list the user sees.
     */
    @Override
    public void onOpenAsset(Context context, AssetInterface asset)
    {
        OpenAssetHelper.openAsset(context, asset,albumsIdsInvited,
                sharedAlbumIdToFriendIdsHash, showReceived, onClickInterface,
                positionList, itemCountMap, assetsHash, reversePhotoIds, envelopeId, null);
    }

    /**
     * Builds a new view for each type, and the view's class chooses the ViewHolder constructor,
     * which fills the matching field. Only the empty, photo and video types receive the
     * ITEM_HEIGHT layout params.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ViewHolder viewHolder = null;
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
        switch (viewType)
        {
            case 0: //empty view
            {
                View emptyView = new View(parent.getContext());
                emptyView.setLayoutParams(layoutParams);
                viewHolder = new ViewHolder(emptyView);
            }
            break;
            case 1: //photo view
            {
                SharedPhotoView photoView = new SharedPhotoView(parent.getContext());
                //noinspection WrongConstant
                photoView.setLayoutParams(layoutParams);
                photoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                viewHolder = new ViewHolder(photoView);
            }
            break;
            case 2: //video view
            {
                SharedVideoView videoView = new SharedVideoView(parent.getContext());
                //noinspection WrongConstant
                videoView.setLayoutParams(layoutParams);
                videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

                viewHolder = new ViewHolder(videoView);
            }
            break;
            case 3: //header
            {
                ListHeaderView headerView = new ListHeaderView(parent.getContext());
                viewHolder = new ViewHolder(headerView);
            }break;
            case 6: //expand view
            {
                ExpandFilterView expandFilterView = new ExpandFilterView(parent.getContext());
                viewHolder = new ViewHolder(expandFilterView);
            }
            break;
            case ACTIVITY_NOTIFICATION_VIEW_TYPE: //notification view
            {
                FriendNotificationActivityView activityView = new FriendNotificationActivityView(parent.getContext());
                viewHolder = new ViewHolder(activityView);
            }break;
            case VIEW_TYPE_SUGGESTED_FRIEND_HEADER: //"matches" view
            {
                ListHeaderView headerView = new ListHeaderView(parent.getContext());
                viewHolder = new ViewHolder(headerView);
                break;

            }
            case VIEW_TYPE_FRIEND:
            {
                // The requestListener value at creation is fixed for this holder.
                ListItemElementFriend elementFriend = new ListItemElementFriend(parent.getContext(), requestListener, 5);
                viewHolder = new ViewHolder(elementFriend);
                break;
            }
            case VIEW_TYPE_ANY_OTHER_FRIEND:
            {
                // AnyOther rows get their listener here and have no case in onBindViewHolder, so
                // nothing per position is set on them.
                AnyOtherFriendView anyOtherFriendView =
                        new AnyOtherFriendView(parent.getContext(), requestListener, 5);

                viewHolder = new ViewHolder(anyOtherFriendView);
                break;
            }
            case VIEW_TYPE_REQUESTED_FRIEND_HEADER:
            {
                ListHeaderView headerView = new ListHeaderView(parent.getContext());
                viewHolder = new ViewHolder(headerView);
                break;

            }
            case VIEW_TYPE_REQUESTED_FRIEND:
            {
                ListItemElementFriend elementFriend = new ListItemElementFriend(parent.getContext(), requestListener, 5);
                viewHolder = new ViewHolder(elementFriend);
                break;
            }


        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Recomputes the view type for the position so the switch reads the same holder field that
        // onCreateViewHolder filled.
        Object obj = positionList.get(position);
        int viewType = getItemViewType(position);
        switch (viewType)
        {
            case 0: //empty view
            {
                // The filler cell only receives a rounded background.
                holder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
            }
            break;
            case 1: //photo view
            {
                bindPhotoView(holder, position);
            }
            break;
            case 2: //video view
            {
                bindVideoView(holder, position);
            }
            break;
            case 3: //header
            {
                bindListHeaderView(holder, obj);
            }
            break;
            case ACTIVITY_NOTIFICATION_VIEW_TYPE: //notification view
            {
                holder.activityView.setNotification((Notification)obj);
                break;
            }
            case VIEW_TYPE_SUGGESTED_FRIEND_HEADER: //for "matches"
            {
                ListHeaderView headerView = holder.headerView;
                headerView.resetElement();
                headerView.setText(Util.getString(R.string.matches));
                // The count is the recommended list after friends with sections and requested
                // friends were removed.
                headerView.setCount(recomendedFriends.size());
                headerView.hideAvatar();
                break;
            }

            case VIEW_TYPE_FRIEND:
                bindFriendView(holder, (Friend)obj);
                break;

            case VIEW_TYPE_REQUESTED_FRIEND_HEADER: //for "swapped"
            {
                ListHeaderView headerView = holder.headerView;
                headerView.resetElement();
                headerView.setText(Util.getString(R.string.swapped));
                // The count is the full swapped list, including Friend objects from data without
                // assets.
                headerView.setCount(requestedFriends.size());
                headerView.hideAvatar();
                break;
            }

            case VIEW_TYPE_REQUESTED_FRIEND:
                bindRequestedFriendView(holder, (Friend)obj);
                break;

            case 6:
            {
                bindExpandFilterView(holder, position);
            }
            break;
        }

    }

    private void setPhoto(BaseImageView view, AssetInterface photo)
    {
        view.loadAsset(photo, BaseImageView.size.thumbnail);
    }

    /**
     * Fills a swapped-section row. A friend without shares shows only its data and an empty count.
     * Otherwise each otherId and albumId pair is counted once, an expired request switches the
     * button to remind mode ahead of the done state, and the text reports the recommended counts
     * or a waiting message.
     */
    private void bindRequestedFriendView(final ViewHolder holder, final Friend friend)
    {
        if(!friendsShareHash.containsKey(friend.otherId))
        {
            holder.elementFriend.bindData(friend);
            holder.elementFriend.setAssetsCountText("");
        }
        else
        {
            List<Share> shares = friendsShareHash.get(friend.otherId);
            SetNotifier<String> albumFriends = new SetNotifier<>();
            int photoCount = 0;
            int videoCount = 0;
            if(shares != null)
            {
                boolean isRequested = false;
                boolean isExpired = false;
                for(Share share : shares)
                {
                    //the test is for friends that have requested more than one album
                    if(albumFriends.add(share.otherId + share.albumId))
                    {
                        if(share.requested())
                        {
                            isRequested = true;
                        }

                        if(share.requestExpired())
                        {
                            isExpired = true;
                        }

                        photoCount += share.getRecommendedPhotosCount();
                        videoCount += share.getRecommendedVideosCount();
                    }
                }

                // Any single expired share puts the button into remind mode, whatever the other
                // shares say.
                if(isExpired)
                {
                    holder.elementFriend.getRequestedButton().setupRemind();
                }
                else
                {
                    holder.elementFriend.getRequestedButton().setDone(isRequested);
                }
            }
            holder.elementFriend.bindData(friend);

            if((photoCount + videoCount) > 0)
            {
                // Singular text is used only for a count of exactly 1. For example 3 photos and 0
                // videos give "3 photos", 0 photos and 2 videos give "2 videos", and 3 and 2 give
                // "3 photos", the and text, then "2 videos".
                String photoString = photoCount + " " + Util.getString(photoCount > 1 ? R.string.photos : R.string.photo);
                String videoString = videoCount + " " + Util.getString(videoCount > 1 ? R.string.videos : R.string.video);
                String resultCountString = "";

                if(photoCount > 0 && videoCount <= 0)
                {
                    resultCountString = photoString;
                }
                else if (photoCount <= 0 && videoCount >= 0)
                {
                    resultCountString = videoString;
                }
                else
                {
                    resultCountString = photoString + " " + Util.getString(R.string.and_sp_char) + " " + videoString;
                }
                holder.elementFriend.setAssetsCountText(Util.getString(R.string.friends_requested_assets_count, resultCountString));
            }
            else
            {
                holder.elementFriend.setAssetsCountText(Util.getString(R.string.friends_requested_assets_waiting_on_photos));
            }

            // Friends that came from data without assets always show the button as done,
            // overriding the share state set above; this runs only when the friend has shares.
            if(anyOtherFriendList.contains(friend))
            {
                holder.elementFriend.getRequestedButton().setDone(true);
            }
        }
        // A new listener replaces the old one on every bind, so a recycled row acts for the friend
        // bound to it last.
        holder.elementFriend.getRequestedButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                holder.elementFriend.onRequest(friend);
            }
        });

    }

    /**
     * Uses the same counting as the swapped rows, without the remind state. The mixed case also
     * prefixes the total: 3 photos and 2 videos give "5 - 3 photos", the and text, then "2
     * videos"; no counts at all show the give-photos text.
     */
    private void bindFriendView(final ViewHolder holder, final Friend friend)
    {
        if(!friendsShareHash.containsKey(friend.otherId))
        {
            holder.elementFriend.bindData(friend);
            holder.elementFriend.setAssetsCountText("");
        }
        else
        {
            List<Share> shares = friendsShareHash.get(friend.otherId);
            SetNotifier<String> albumFriends = new SetNotifier<>();
            int photoCount = 0;
            int videoCount = 0;
            if(shares != null)
            {
                boolean isRequested = false;
                for(Share share : shares)
                {
                    //the test is for friends that have requested more than one album
                    if(albumFriends.add(share.otherId + share.albumId))
                    {
                        if(share.requested())
                        {
                            isRequested = true;
                        }

                        photoCount += share.getRecommendedPhotosCount();
                        videoCount += share.getRecommendedVideosCount();
                    }
                }


                // Done reflects whether any counted share was requested.
                holder.elementFriend.getRequestedButton().setDone(isRequested);
            }
            holder.elementFriend.bindData(friend);

            if((photoCount + videoCount) > 0)
            {
                String photoString = photoCount + " " + Util.getString(photoCount > 1 ? R.string.photos : R.string.photo);
                String videoString = videoCount + " " + Util.getString(videoCount > 1 ? R.string.videos : R.string.video);
                String resultCountString = "";

                if(photoCount > 0 && videoCount <= 0)
                {
                    resultCountString = photoString;
                }
                else if (photoCount <= 0 && videoCount >= 0)
                {
                    resultCountString = videoString;
                }
                else
                {
                    resultCountString = (photoCount + videoCount) + " - " + photoString + " " + Util.getString(R.string.and_sp_char) + " " + videoString;
                }
                holder.elementFriend.setAssetsCountText(Util.getString(R.string.friends_recomended_assets_count, resultCountString));
            }
            else
            {
                holder.elementFriend.setAssetsCountText(Util.getString(R.string.give_photos_text));
            }

        }
        holder.elementFriend.getRequestedButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                holder.elementFriend.onRequest(friend);
            }
        });
    }






    /**
     * Builds the swap row subtitle and leaves out zero counts. For example 2 photos and 1 video
     * use the two-argument header format, 2 photos alone give "2 photos", and zero of both give an
     * empty string. The result fills the assets value of the expand filter subtitle label through
     * DynamicLabel.
     */
    protected String getExpandFilterSubtitleText(final int photoCount, final int videoCount)
    {
        String subtitlePhotoCount = null;
        String subtitleVideosCount = null;

        if (photoCount > 0)
        {
            subtitlePhotoCount = photoCount + " " + Util.getString(photoCount > 1 ? R.string.photos : R.string.photo);
        }

        if (videoCount > 0)
        {
            subtitleVideosCount = videoCount + " " + Util.getString(videoCount > 1 ? R.string.videos : R.string.video);
        }

        String combinedCountString = "";
        if(subtitlePhotoCount != null && subtitleVideosCount != null)
        {
            combinedCountString = Util.getString(R.string.album_match_header_title_two_friends, subtitlePhotoCount, subtitleVideosCount);
        }
        else if(subtitlePhotoCount == null)
        {
            combinedCountString = subtitleVideosCount != null ? subtitleVideosCount : "";
        }
        else
        {
            combinedCountString = subtitlePhotoCount;
        }

        return new DynamicLabel("label:album_match:swap_bar:subtitle:text",
                Util.getString(R.string.album_match_expand_filter_subtitle),
                new DynamicLabel.Context("assets", combinedCountString)).getBody();
    }

    /**
     * Reads albumId and friendId back from the COLLAPSED_VIEW key and binds one of two forms. The
     * swap form shows received counts and a swap callback; the view form toggles a section between
     * one row and all its assets.
     */
    private void bindExpandFilterView(final ViewHolder holder, int position)
    {
        final String key = (String)positionList.get(position);
        final ExpandFilterView expandFilterView = holder.expandFilterView;
        // "COLLAPSED_VIEW_VIEW_a1_f1" splits into COLLAPSED, VIEW, VIEW, a1, f1. String.split
        // drops trailing empty parts, so an empty friendId leaves only four parts, and the length
        // check then yields an empty string instead of an index error.
        final String[] keyParams = key.split("_");
        final String albumId = keyParams.length > 3 ? keyParams[3] : "";
        final String friendId = keyParams.length > 4 ? keyParams[4] : "";
        boolean isShowReceived = key.contains("SWAP");


        if(isShowReceived)
        {
            expandFilterView.showSwapButton(true);
            int photoReceivedCount = 0;
            int videoReceivedCount = 0;

            // A missing entry shows as zero photos and zero videos, which gives an empty count
            // text.
            Pair<Integer, Integer> receivedPair =  receivedAssetsMap.get(friendId);
            if(receivedPair != null)
            {
                photoReceivedCount = receivedPair.first;
                videoReceivedCount = receivedPair.second;
            }

            expandFilterView.setSubtitle(getExpandFilterSubtitleText(photoReceivedCount, videoReceivedCount));

            expandFilterView.setSwapButtonListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Swap rows only appear when the longer setData passed showReceived as false,
                    // and that same call set onClickInterface.
                    onClickInterface.handleSwapClick(albumId, friendId);
                }
            });
        }
        else
        {
            expandFilterView.showSwapButton(false);
            // The expanded state is kept per friendId, so it survives rebinding and recycling
            // until the next setData.
            if (expandedList.contains(friendId))
            {
                expandFilterView.expandView();
            }
            else
            {
                expandFilterView.collapseView();
            }

            expandFilterView.setViewButtonListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Collapsing resets the cap to the column count, and expanding raises it to
                    // the number of assets found under friendId, or 0 when there are none. Either
                    // way the whole list is rebuilt and redrawn, because the row count and every
                    // later position change.
                    if (expandFilterView.isExpanded())
                    {
                        final String expandKey = friendId;
                        expandedList.remove(expandKey);
                        int limit = com.brivora.shoto.lib.Util.getNumberOfGridColumns();
                        Util.ExpandFilterWrapper wrapper = new Util.ExpandFilterWrapper(limit, expandKey);
                        // calculateItemCount looks caps up by each data object's key, so the new
                        // cap takes effect only for a section whose key equals friendId.
                        itemCountMap.put(expandKey, wrapper);
                        calculateItemCount();
                        notifyDataSetChanged();
                    }
                    else
                    {
                        final String expandKey = friendId;
                        expandedList.add(expandKey);
                        List<AssetInterface> assets = assetsHash.get(expandKey);
                        int limit = 0;
                        if (assets != null)
                        {
                            limit = assets.size();
                        }
                        Util.ExpandFilterWrapper wrapper = new Util.ExpandFilterWrapper(limit, expandKey);
                        itemCountMap.put(expandKey, wrapper);
                        calculateItemCount();
                        notifyDataSetChanged();
                    }

                }
            });
        }
    }

    /**
     * The view is cleared first because holders are reused and may still show an earlier asset;
     * the shared icon is added only for shared videos, and taps come back to onOpenAsset.
     */
    private void bindVideoView(ViewHolder holder, int position)
    {
        AssetInterface video = (AssetInterface) positionList.get(position);
        SharedVideoView videoView = (SharedVideoView) holder.video;
        videoView.clearView();
        setPhoto(videoView, (Video)video);

        if(((Video) video).shared())
        {
            videoView.setSharedImageIcon();
        }
        videoView.setOpenAssetListener(this);
    }

    /**
     * Same steps as bindVideoView, for a photo.
     */
    private void bindPhotoView(ViewHolder holder, int position)
    {
        SharedPhotoView photoView = (SharedPhotoView) holder.image;
        photoView.clearView();
        Photo photo = (Photo) positionList.get(position);
        setPhoto(photoView, photo);

        if(photo.shared())
        {
            photoView.setSharedImageIcon();
        }
        photoView.setOpenAssetListener(this);
    }

    /**
     * Resets the reused header and fills it by the header object's type. Friends and social users
     * get an avatar, a first name and a count shown only when above 0. Albums and envelope albums
     * get title, date and time, the count when assets exist, and a click that opens that album id.
     * Notifications are set up by the header view itself.
     */
    private void bindListHeaderView(ViewHolder holder, Object obj)
    {
        String headerId;
        ListHeaderView headerView = holder.headerView;
        OpenAlbumClickListener onClickListener;
        int count = 0;
        headerView.resetElement();

        if(obj instanceof Friend)
        {
            Friend friend = (Friend) obj;
            headerId = friend.otherId;
            // The flag tells the header whether this friend's otherId equals the current user id
            // from Constants.
            headerView.setAvatar(friend, headerId.equals(Constants.user_id()));


            headerView.setText(friend.getFirstName());
            onClickListener = null;
            List<AssetInterface> assetInterfaces = assetsHash.get(headerId);
            count = assetInterfaces != null ? assetInterfaces.size() : 0;
            if(count > 0)
            {
                headerView.setCount(count);
            }
        }
        else if(obj instanceof Album)
        {
            Album album = (Album) obj;
            headerId = album.albumId;
            headerView.hideAvatar();

            String date = album.getFormattedHeaderDate();
            String time = TimeUtil.stringToTime(album.getAlbumDay());
            // Header text format: title | date, time.
            headerView.setText(album.getTitle() + " | " + date + ", " + time);
            List<AssetInterface> assetInterfaces = assetsHash.get(headerId);
            onClickListener = new OpenAlbumClickListener(headerId);
            if(assetInterfaces != null)
            {
                count = assetInterfaces.size();
                headerView.setCount(count);
            }
            headerView.setOnClickListener(onClickListener);
        }
        else if(obj instanceof EnvelopeAlbum)
        {
            EnvelopeAlbum album = (EnvelopeAlbum) obj;
            headerId = album.envelopeAlbumId;
            headerView.hideAvatar();

            String date = album.getFormattedHeaderDate();
            String time = TimeUtil.stringToTime(album.getAlbumDay());
            headerView.setText(album.getTitle() + " | " + date + ", " + time);
            List<AssetInterface> assetInterfaces = assetsHash.get(headerId);
            onClickListener = new OpenAlbumClickListener(headerId);
            if(assetInterfaces != null)
            {
                count = assetInterfaces.size();
                headerView.setCount(count);
            }
            headerView.setOnClickListener(onClickListener);
        }
        else if(obj instanceof Notification)
        {
            Notification notification = (Notification) obj;
            headerId = notification.notificationId;
            headerView.hideAvatar();

            headerView.setupForNotification(notification);
        }
        else if(obj instanceof SocialUser)
        {
            SocialUser socialUser = (SocialUser) obj;
            headerId = socialUser.socialUserId;
            headerView.setSocialUserAvatar(socialUser);
            headerView.setText(socialUser.getFirstName());
            List<AssetInterface> assetInterfaces = assetsHash.get(headerId);
            count = assetInterfaces != null ? assetInterfaces.size() : 0;
            if(count > 0)
            {
                headerView.setCount(count);
            }
        }
        else
        {
            headerId = "";
        }
    }

    /**
     * Does nothing for a null album; otherwise works like the id-based overload.
     */
    protected void openAlbumActivity(Album album,Context context)
    {
        if(album == null)
            return;
        Intent intent = new Intent(context, AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), album.albumId);
        context.startActivity(intent);
    }

    /**
     * Takes effect on the next asset open; rows are not rebuilt.
     */
    public void setEnvelopeId(String envelopeId)
    {
        this.envelopeId = envelopeId;
    }

    /**
     * Only affects friend and AnyOther views created after this call.
     */
    public void setRequestListener(PhotosShareElementFriend.OnRequestListener requestListener)
    {
        this.requestListener = requestListener;
    }

    public void setAlbumInterface(Album albumInterface)
    {
        this.albumInterface=albumInterface;
    }

    /**
     * Holds the id given at bind time, and each bind creates a new listener, so a recycled header
     * opens the album bound to it last.
     */
    private class OpenAlbumClickListener implements View.OnClickListener
    {
        String albumId;
        public OpenAlbumClickListener(String albumId)
        {
            this.albumId = albumId;
        }
        @Override
        public void onClick(View v)
        {
            openAlbumActivity(v.getContext(), albumId);
        }
    }

    /**
     * Each instance holds one view kind: the overload chosen by the argument's compile-time type
     * sets one field and leaves the others null, so bind code must read the field that matches the
     * view type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        CustomPhotoView image;
        CustomVideoView video;
        View emptyView;
        ListHeaderView headerView;
        FriendNotificationActivityView activityView;
        ListItemElementFriend elementFriend;
        AnyOtherFriendView anyOtherFriendView;
        ExpandFilterView expandFilterView;

        public ViewHolder(CustomPhotoView itemView)
        {
            super(itemView);
            image = itemView;
        }

        public ViewHolder(CustomVideoView itemView)
        {
            super(itemView);
            video = itemView;
        }

        public ViewHolder(ListHeaderView itemView)
        {
            super(itemView);
            headerView = itemView;
        }

        public ViewHolder(FriendNotificationActivityView itemView)
        {
            super(itemView);
            activityView = itemView;
        }

        public ViewHolder(ListItemElementFriend itemView)
        {
            super(itemView);
            elementFriend = itemView;
        }

        public ViewHolder(AnyOtherFriendView itemView)
        {
            super(itemView);
            anyOtherFriendView = itemView;
        }

        public ViewHolder(ExpandFilterView itemView)
        {
            super(itemView);
            expandFilterView = itemView;
        }

        public ViewHolder(View itemView)
        {
            super(itemView);
            emptyView = itemView;
        }
    }

}

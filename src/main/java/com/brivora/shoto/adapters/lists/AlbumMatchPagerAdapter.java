/*
 * Builds and shows a short home feed of album-match cards in a RecyclerView: an optional info or
 * face-tag permission card at the top, a capped run of no-action albums, then either an invite
 * card or a see-more row. setData stores the caller's lists and rebuilds a scratch list in
 * setupListItems from permissions and preferences. That list replaces the displayed one only when
 * checkIfBothListAreSame finds a change. getItemViewType picks a view type from each entry's class
 * and from which stored list holds it, getView creates the matching view, and onBindViewHolder
 * fills it, with a null entry standing for the see-more row. The stored lists are kept by
 * reference and read again when types are chosen and rows are bound.
 */
package com.brivora.shoto.adapters.lists;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.facebook.CallbackManager;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.LoadingCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.pojo.FaceTagPermissionCard;
import com.brivora.shoto.pojo.InfoCard;
import com.brivora.shoto.pojo.InviteCard;
import com.brivora.shoto.views.AlbumMatchFaceTagPermissionView;
import com.brivora.shoto.views.AlbumMatchInfoView;
import com.brivora.shoto.views.AlbumMatchInviteCard;
import com.brivora.shoto.views.AlbumMatchRequestView;
import com.brivora.shoto.views.SeeMoreView;
import com.brivora.shoto.views.listElements.albums.AlbumMatchElement;
import com.brivora.shoto.views.listElements.albums.AlbumMatchTaggedFacesElement;
import com.brivora.shoto.views.listElements.albums.AlbumMatchUntaggedFacesElement;

import java.util.HashMap;
import java.util.List;

/**
 * Entries in listItems are Models, the three card objects, or null for the see-more row, and every
 * dispatch below branches on that set.
 */
public class AlbumMatchPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and matched in getView and onBindViewHolder; any
     * id not matched there gets an AlbumMatchElement.
     */
    private static final int ITEM_VIEW_FACES = 1;
    private static final int ITEM_VIEW_PHOTOS = 2;
    private static final int ITEM_VIEW_TAGGED_FACES = 3;
    public static final int ITEM_VIEW_SEE_MORE = 6;
    private static final int ITEM_VIEW_INVITE = 7;
    private static final int ITEM_VIEW_INFO = 8;
    private static final int ITEM_VIEW_FACE_TAG_PERMISSION = 9;
    private static final int ITEM_VIEW_REQUEST_PHOTOS = 5;
    /**
     * Row cap checked before each album is added, and it counts a top card: with the info card
     * present, at most three albums follow it. onBindViewHolder also uses it as the threshold
     * above which the see-more title shows a count.
     */
    private static final int MAX_ITEMS = 4;

    /**
     * Kept by reference from setData; getItemViewType, getAlbumType and onBindViewHolder call
     * contains() on them later, so the caller's later edits change how rows are typed and bound.
     */
    private List<Album> filteredAlbums;
    private List<Album> facesAlbums;
    private List<Notification> faceMatches;
    private List<Notification> taggedFacesNotifications;
    private List<Model> noActionAlbums;

    RecyclerView recyclerView;

    private List<Model> newAlbums;
    /**
     * One instance of each card is reused across rebuilds.
     */
    private InviteCard inviteCard = new InviteCard();
    private InfoCard infoCard = new InfoCard();
    private FaceTagPermissionCard faceTagPermissionCard = new FaceTagPermissionCard();

    /**
     * Memo for getPhotoCount, keyed by albumId.
     */
    private HashMap<String, Integer> assetCountMap = new HashMap<>();
    /**
     * listItems is what the adapter shows; backupListItems is scratch that setupListItems rebuilds
     * on each setData and that is copied into listItems only on a change.
     */
    private SafeArrayList<Object> listItems = new SafeArrayList<>();
    private SafeArrayList<Object> backupListItems = new SafeArrayList<>();

    /**
     * Fired at most once, on the first bind of position 0 after it is set; onBindViewHolder then
     * nulls it.
     */
    AlbumMatchPagerAdapterCallback callback;
    CallbackManager callbackManager;
    LoadingCallback loadingCallback;

    /**
     * Handed to each view's constructor in getView, so a new value affects only views created
     * afterwards.
     */
    private int padding = 0;

    public void setExtraPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Returns true when the rebuilt rows match the shown ones, in which case nothing is replaced
     * or notified. noActionAlbums and the four summed lists are read only when both permissions
     * are granted, and then they must be non-null.
     */
    public boolean setData (List<Model> noActionAlbums, List<Model> newAlbums, List<Notification> taggedFacesNotifications, List<Album> filteredAlbums, List<Album> facesAlbums, List<Notification> faceMatches, Context context) {
        this.noActionAlbums = noActionAlbums;
        this.newAlbums = newAlbums;
        this.taggedFacesNotifications = taggedFacesNotifications;
        this.filteredAlbums = filteredAlbums;
        this.facesAlbums = facesAlbums;
        this.faceMatches = faceMatches;

        setupListItems(context);
        // Must follow setupListItems, since the comparison reads the freshly built backupListItems
        // against the still-shown listItems.
        boolean isSame = checkIfBothListAreSame();
        if (!isSame) {
            listItems.clear();
            listItems.addAll(backupListItems);
            if (recyclerView != null) {
                // A refresh is sent only once attached, together with the change. Before that,
                // listItems is replaced silently and the new contents show on the first layout.
                notifyDataSetChanged();
            }
        }
        return isSame;
    }

    /**
     * Models match by getId(), and an InviteCard, InfoCard or FaceTagPermissionCard matches any
     * card of its own type. Two nulls (see-more) also match. Any other pairing, or a size
     * difference, counts as a change.
     */
    private boolean checkIfBothListAreSame() {
        if (backupListItems.size() != listItems.size()) return false;

        // Positions are compared pairwise, so the same albums in a different order count as a
        // change.
        for (int x = 0; x < backupListItems.size(); x++) {
            Object newList = backupListItems.get(x);
            Object oldList = listItems.get(x);


            if (newList instanceof Model && oldList instanceof Model) {
                Model albumNew = (Model)newList;
                Model albumOld = (Model)oldList;
                if (!albumNew.getId().equals(albumOld.getId())) {
                    return false;
                }
            } else {
                if (newList instanceof InviteCard && oldList instanceof InviteCard) {
                    continue;
                }
                if (newList instanceof InfoCard && oldList instanceof InfoCard) {
                    continue;
                }
                if (newList instanceof FaceTagPermissionCard && oldList instanceof FaceTagPermissionCard) {
                    continue;
                }

                if (newList == null && oldList == null) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Example: info card already shown, both permissions granted, face settings on, six no-action
     * albums and ten entries across the four lists gives four albums, hitting the cap, and then a
     * see-more row, five entries in all.
     */
    private void setupListItems(Context context) {
        backupListItems.clear();
        // check for permissions on home page
        boolean hasExternalStoragePermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasContactsPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissions = hasExternalStoragePermission && hasContactsPermission;
        // The face-tag permission card is offered only when both of these settings are off.
        boolean isFaceSettingTurnOn = PreferencesUtil.getGroupFacesSetting() || PreferencesUtil.getSuggestNamesSetting();

        // Without both permissions the info card is added whether or not it was shown before, and
        // nothing else follows, because every later step needs hasPermissions.
        if (!PreferencesUtil.getAlbumMatchFeedCardInfoShown()) {
            backupListItems.add(infoCard);
        } else {
            if (!hasPermissions) {
                backupListItems.add(infoCard);
            } else if (!isFaceSettingTurnOn) {
                backupListItems.add(faceTagPermissionCard);
            }
        }

        if (hasPermissions) {
            if (noActionAlbums.size() > 0) {
                for (int x = 0; x < noActionAlbums.size(); x++) {
                    // Checked before the add so the list never exceeds MAX_ITEMS, including any
                    // top card.
                    if (backupListItems.size() == MAX_ITEMS) break;

                    Model album = noActionAlbums.get(x);
                    backupListItems.add(album);
                }
            }

            // if no items then add the invite card
            int size = taggedFacesNotifications.size() + filteredAlbums.size() + facesAlbums.size() + faceMatches.size();

            if (size == 0) {
                backupListItems.add(inviteCard);
            }

            // If size is positive, count ends positive, either directly or after falling back to
            // size, so a see-more row is added whenever size is above zero. If size is zero, count
            // becomes zero and only the invite card is added, so the two never appear together.
            // Example: size 2 with five no-action albums gives -3, falls back to 2, and adds
            // see-more.
            int count = size - noActionAlbums.size();

            if (count <= 0) count = size;

            if (count > 0) {
                // Add see more at the end
                backupListItems.add(null);
            }
        }
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        int count = listItems.size();

        int itemViewType = ITEM_VIEW_PHOTOS;
        // Guards the empty list; with getItemCount at zero this branch is not reached through
        // normal binding.
        if (count == 0) return ITEM_VIEW_INVITE;
        Object item = listItems.get(position);

        if (item == null) {
            itemViewType = ITEM_VIEW_SEE_MORE;
        } else if (item instanceof InviteCard) {
            itemViewType = ITEM_VIEW_INVITE;
        } else if (item instanceof InfoCard) {
            itemViewType = ITEM_VIEW_INFO;
        } else if (item instanceof Album){
            Object itemObj = item;
            String type = getAlbumType(itemObj);

            if (type == null) {
                type = "";
            }

            if (type.equals(Album.albumTypeEnum.faces.value())) {
                itemViewType = ITEM_VIEW_FACES;
            } else {
                itemViewType = ITEM_VIEW_PHOTOS;
            }
        } else if (item instanceof Notification) {
                // Membership in taggedFacesNotifications decides the row; any other Notification,
                // such as one from faceMatches, is shown as a photo request.
                if (taggedFacesNotifications.contains(item)) {
                    itemViewType = ITEM_VIEW_TAGGED_FACES;
                } else {
                    itemViewType = ITEM_VIEW_REQUEST_PHOTOS;
                }
        } else if (item instanceof FaceTagPermissionCard) {
            itemViewType = ITEM_VIEW_FACE_TAG_PERMISSION;
        }
        // Any entry matching no branch keeps the ITEM_VIEW_PHOTOS default.
        return itemViewType;
    }


    public boolean isEmpty() {
        return listItems.size() == 0;
    }

    protected Trip getTrip(Album album) {
        if (album == null) return null;

        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    /**
     * Checks run in a fixed order and the first list containing the item wins, so an item in both
     * faceMatches and filteredAlbums is reqFaceMatched; an item in none of the lists gets none.
     */
    public String getAlbumType(Object item) {
        String albumType = "";

        if (faceMatches.contains(item)) {
            albumType = Album.albumTypeEnum.reqFaceMatched.value();
            return albumType;
        }

        if (taggedFacesNotifications.contains(item)) {
            albumType = Album.albumTypeEnum.taggedFaces.value();
            return albumType;
        }

        if (filteredAlbums.contains(item)) {
            albumType = Album.albumTypeEnum.normal.value();
            return albumType;
        }

        if (facesAlbums.contains(item)) {
            albumType = Album.albumTypeEnum.faces.value();
            return albumType;
        }

        albumType = Album.albumTypeEnum.none.value();
        return albumType;
    }

    /**
     * Computed once per albumId and reused after that; nothing in this class removes entries. A
     * trip, when the cache has one, takes precedence over the album's own counts.
     */
    protected int getPhotoCount(Album album) {
        if (album == null) return 0;

        if (!assetCountMap.containsKey(album.albumId)) {
            int count = 0;
            Trip trip = getTrip(album);

            if (trip != null) {
                TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
                count = tripGroupDecorator.getAssetCount(Constants.user_id(), false);

                // When the current user's count is zero, the total asset count is used instead, so
                // an album with 0 user assets and 12 in total reports 12.
                if (count == 0) {
                    count = tripGroupDecorator.getAssetCount();
                }
            } else {
                count = album.getAssetCount(Constants.user_id(), false);

                if (count == 0) {
                    count = album.getAssetCount();
                }
            }
            assetCountMap.put(album.albumId, count);
        }
        return assetCountMap.get(album.albumId);
    }

    /**
     * Called from onCreateViewHolder; each view gets padding as it stands at creation.
     */
    public View getView(int viewType, ViewGroup parent) {
        View view;
        if (viewType == ITEM_VIEW_SEE_MORE) {
            view = new SeeMoreView(parent.getContext(), padding);
        } else if (viewType == ITEM_VIEW_INVITE) {
            AlbumMatchInviteCard albumMatchInviteCard = new AlbumMatchInviteCard(parent.getContext(), true, padding);
            view = albumMatchInviteCard;
            // Set here and again in onBindViewHolder, so a manager supplied after the view was
            // created still reaches it when it is bound.
            albumMatchInviteCard.setCallbackManager(callbackManager);
        }else if (viewType == ITEM_VIEW_INFO) {
            view = new AlbumMatchInfoView(parent.getContext(), padding);
        }  else if (viewType == ITEM_VIEW_REQUEST_PHOTOS) {
            view = new AlbumMatchRequestView(parent.getContext(), true, padding);
        } else if (viewType == ITEM_VIEW_FACE_TAG_PERMISSION) {
            view = new AlbumMatchFaceTagPermissionView(parent.getContext(), true, padding);
        } else if (viewType == ITEM_VIEW_FACES){
            view = new AlbumMatchUntaggedFacesElement(parent.getContext(), true, padding);
        } else if (viewType == ITEM_VIEW_TAGGED_FACES) {
            view = new AlbumMatchTaggedFacesElement(parent.getContext(), true, padding);
        }else {
            view = new AlbumMatchElement(parent.getContext(), true, padding);
        }
        ((ViewGroup) view).setClipChildren(false);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.FILL_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = getView(viewType, parent);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Runs only while callback is set and is cleared right after, so later binds of position 0
        // do not fire it again.
        if (position == 0 && callback != null) {
            callback.onRemoveShimmerCard(position);
            callback = null;
        }

        if (viewType == ITEM_VIEW_SEE_MORE) {
            SeeMoreView seeMoreView = (SeeMoreView)holder.itemView;

            DynamicLabel.Context context = new DynamicLabel.Context();

            // Same count rule as setupListItems. Example: nine entries and three no-action albums
            // give 6, above MAX_ITEMS, so the title carries "6"; three entries and five no-action
            // albums fall back to 3, at or under MAX_ITEMS, so the generic text is used.
            int size = filteredAlbums.size() + facesAlbums.size() + faceMatches.size() + taggedFacesNotifications.size();
            int count = size - noActionAlbums.size();

            if (count <= 0) count = size;

            String message = "";
            if (count <= MAX_ITEMS) {
                message = Util.getString(R.string.tap_here_to_see_all_the_albums);
            } else {
                String countStr = Integer.toString(count);
                context.put("count", countStr);

                DynamicLabel label = new DynamicLabel(
                        "",
                        Util.getString(R.string.album_match_card_see_all_title),
                        context
                );
                message = label.getBody();
            }
            seeMoreView.setTitle(message);
        } else if (viewType == ITEM_VIEW_INVITE) {
            AlbumMatchInviteCard albumMatchInviteCard = (AlbumMatchInviteCard)holder.itemView;
            albumMatchInviteCard.setCallbackManager(callbackManager);
            albumMatchInviteCard.setClickAnalytics("Home Suggestion Invite Card");

            if (SocialProfile.isConnectedToFacebook()) {
                albumMatchInviteCard.setupForInvite();
            } else {
                albumMatchInviteCard.setupForBoth();
            }
        } else if (viewType == ITEM_VIEW_INFO) {
            // the info card needs no binding
        } else if (viewType == ITEM_VIEW_REQUEST_PHOTOS) {
            AlbumMatchRequestView albumMatchRequestView = (AlbumMatchRequestView) holder.itemView;
            Notification notification = (Notification) listItems.get(position);
            if (notification != null) {
                albumMatchRequestView.setData(notification);
            }
        } else if (viewType == ITEM_VIEW_TAGGED_FACES) {
            AlbumMatchTaggedFacesElement albumMatchTaggedFacesElement = (AlbumMatchTaggedFacesElement) holder.itemView;
            Notification notification = (Notification) listItems.get(position);
            if (notification != null) {
                albumMatchTaggedFacesElement.setData(notification);
            }
        } else if (viewType == ITEM_VIEW_FACE_TAG_PERMISSION) {
            AlbumMatchFaceTagPermissionView albumMatchFaceTagPermissionView = (AlbumMatchFaceTagPermissionView) holder.itemView;
            albumMatchFaceTagPermissionView.setCallback(() -> {
                // Looked up when clicked rather than captured at bind, since earlier removals can
                // shift the row; the checks skip a stale holder or a row that is no longer this
                // card.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION || currentPosition >= listItems.size()
                        || !(listItems.get(currentPosition) instanceof FaceTagPermissionCard)) {
                    return;
                }
                AnalyticsLib.track("Photos friends allowed", new EventProperties("Type", "Home Suggestions Card"));
                // Removed from listItems only; the next setData rebuilds from preferences and adds
                // the card back if both face settings are still off.
                listItems.remove(currentPosition);
                notifyItemRemoved(currentPosition);
            });
        } else {
            AlbumMatchElement tripCard = (AlbumMatchElement) holder.itemView;
            Album album = (Album) listItems.get(position);
            if (album != null) {
                // Membership in newAlbums turns on the new-card animation for this row.
                boolean isNew = newAlbums.contains(album);

                tripCard.setAlbum(album, viewType, isNew);
                tripCard.setShowNewCardAnimation(isNew);
                tripCard.startShimmer();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Restarts the shimmer when a view is reattached, so it runs even when onBindViewHolder
        // does not run again.
        if (holder.itemView instanceof AlbumMatchElement) {
            AlbumMatchElement albumMatchElement = (AlbumMatchElement) holder.itemView;
            albumMatchElement.startShimmer();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // setData tests this field to decide whether to send notifyDataSetChanged; it is never
        // cleared here.
        this.recyclerView = recyclerView;
    }

    /**
     * Returns the live list, so changes made through it reach the adapter without any notify call.
     */
    public SafeArrayList<Object> getListItems() {
        return listItems;
    }

    /**
     * Holds the view built by getView; onBindViewHolder casts that view by view type, so getView
     * and the bind branches must stay in step.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public ViewHolder(View view) {

            super(view);
            itemView = view;
        }
    }

    public void setCallback(AlbumMatchPagerAdapterCallback callback) {
        this.callback = callback;
    }

    public void setLoadingCallback(LoadingCallback loadingCallback) {
        this.loadingCallback = loadingCallback;
    }

    /**
     * Implemented by the owner of the adapter; onBindViewHolder invokes it with position 0, once
     * per setCallback.
     */
    public interface AlbumMatchPagerAdapterCallback {
        public void onRemoveShimmerCard(int position);
    }
}

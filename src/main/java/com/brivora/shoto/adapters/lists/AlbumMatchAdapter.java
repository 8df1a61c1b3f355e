/*
 * Flattens five sectioned lists of albums and notifications into one mixed list for a RecyclerView
 * and renders each entry with a matching custom view. setData stores the lists and calls
 * setupListItems. That method emits a HeaderInfo for each non-empty section, followed by its items
 * (capped at MAX_ITEMS unless the section is expanded), an ExpanderInfo when the section is
 * truncated, and a DividerCard, and it ends with an InviteCard. getItemViewType classifies each
 * entry by its class, and for albums by the type recorded in typeMap. getView builds the views and
 * onBindViewHolder fills them. Tapping an expander adds its section title to expandedSections and
 * rebuilds the list, so listItems, typeMap and expandedSections must stay in step.
 */
package com.brivora.shoto.adapters.lists;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.facebook.CallbackManager;
import com.brivora.shoto.HallOfFacesActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeader;
import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.pojo.InviteCard;
import com.brivora.shoto.views.AMListHeaderView;
import com.brivora.shoto.views.AlbumMatchInviteCard;
import com.brivora.shoto.views.AlbumMatchRequestView;
import com.brivora.shoto.views.ViewMoreView;
import com.brivora.shoto.views.listElements.albums.AlbumMatchElement;
import com.brivora.shoto.views.listElements.albums.AlbumMatchTaggedFacesElement;
import com.brivora.shoto.views.listElements.albums.AlbumMatchUntaggedFacesElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumMatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderHandler {

    /**
     * Number of items shown in a collapsed section. When the fill loop reaches index 4, an
     * expander replaces the fifth item, so a section of 6 shows 4 rows and then a see-all row
     * carrying the count 6.
     */
    private static final int MAX_ITEMS = 4;

    /**
     * The localized header titles also act as section keys: ExpanderInfo.title holds them,
     * expandedSections stores them, and getIcon compares against them. Each section is therefore
     * identified by its title text.
     */
    private final String HEADER_TYPE_NEW_ALBUMS = Util.getString(R.string.new_albums_header_title);
    private final String HEADER_TYPE_SHARE_AND_GET = Util.getString(R.string.share_and_get_header_title);
    private final String HEADER_TYPE_VIEW_AND_SHARE = Util.getString(R.string.view_and_share_header_title);
    private final String HEADER_TYPE_REQUEST_PHOTOS = Util.getString(R.string.request_photos_header_title);
    private final String HEADER_TYPE_TAG_AND_SHARE = Util.getString(R.string.tag_and_share_header_title);

    /**
     * View-type ids produced by getItemViewType and switched on by getView and onBindViewHolder;
     * both must use the same id for a given kind of entry.
     */
    private final int ITEM_VIEW_FACES = 1;
    private final int ITEM_VIEW_PHOTOS = 2;
    private final int ITEM_VIEW_TAGGED_FACES = 3;
    private final int ITEM_VIEW_EMPTY = 4;
    private final int ITEM_VIEW_REQUEST_PHOTOS = 5;
    private final int ITEM_VIEW_VIEW_MORE = 6;
    private final int ITEM_VIEW_HEADER = 7;
    private final int ITEM_VIEW_INVITE = 8;
    private final int ITEM_VIEW_DIVIDER = 9;

    /**
     * Lazily filled cache from albumId to the photo count computed by getPhotoCount. A cached zero
     * is kept too, until removeCachedCount drops that id.
     */
    private HashMap<String, Integer> assetCountMap = new HashMap<String, Integer>();

    private List<String> shareableFaceAlbumIds = new ArrayList<>();

    /**
     * Mixed list of HeaderInfo, Album/Model, Notification, ExpanderInfo and DividerCard entries
     * plus a trailing InviteCard; an entry's index here is its adapter position.
     */
    private SafeArrayList<Object> listItems;
    private List<Model> newAlbums;
    private List<Notification> taggedFacesNotifications;
    private List<Album> filteredAlbums;
    private List<Album> facesAlbums;
    private List<Notification> faceMatches;
    /**
     * Maps an adapter position to the album type string recorded for a section item. Headers,
     * expanders, dividers and the invite card get no entry, so getAlbumType reports none for them.
     * Keys are positions, so the map is rebuilt on every setupListItems.
     */
    private Map<Integer, String> typeMap = new HashMap<>();

    /**
     * Titles of sections whose see-all row was tapped. Entries are only added, so a section stays
     * fully expanded across later setData calls on this adapter.
     */
    private List<Object> expandedSections = new ArrayList<>();
    CallbackManager callbackManager;

    /**
     * Section header row; itemsCount is the full section size, not the number of rows shown, and
     * headerType numbers the sections 0 to 4 in build order.
     */
    public class HeaderInfo implements StickyHeader {
        public String headerTitle;
        public int headerType;
        public int itemsCount;

        public HeaderInfo(String title, int type, int itemsCount) {
            this.headerTitle = title;
            this.headerType = type;
            this.itemsCount = itemsCount;
        }
    }

    /**
     * See-all row appended to a truncated section; title equals the section's header title, so
     * tapping the row can mark that section as expanded.
     */
    private class ExpanderInfo {
        public String title;
        public int type;
        public int itemsCount;

        public ExpanderInfo(String title, int type, int itemsCount) {
            this.title = title;
            this.type = type;
            this.itemsCount = itemsCount;
        }
    }

    /**
     * Marker entry rendered as a 15dp gray spacer after each section.
     */
    private class DividerCard {

        public DividerCard() {}
    }

    /**
     * Only listItems exists at this point; the section lists stay null until setData, which must
     * run before setupListItems.
     */
    public AlbumMatchAdapter() {
        listItems = new SafeArrayList<>();
    }

    @Override
    public List<?> getAdapterData() {
        return listItems;
    }

    /**
     * The five section lists must be non-null, because setupListItems calls size() on each of
     * them. The list is rebuilt and then fully refreshed, since positions can change anywhere.
     */
    public void setData(List<Model> newAlbums,
                        List<Notification> taggedFacesNotifications,
                        List<Album> filteredAlbums,
                        List<Album> facesAlbums,
                        List<Notification> faceMatches,
                        List<String> shareableFaceAlbumIds) {
        this.newAlbums = newAlbums;
        this.taggedFacesNotifications = taggedFacesNotifications;
        this.filteredAlbums = filteredAlbums;
        this.facesAlbums = facesAlbums;
        this.faceMatches = faceMatches;
        this.shareableFaceAlbumIds = shareableFaceAlbumIds;

        setupListItems();
        notifyDataSetChanged();
    }

    /**
     * Section order is new albums, share-and-get (filteredAlbums), view-and-share
     * (taggedFacesNotifications), request photos (faceMatches), and tag-and-share (facesAlbums);
     * an empty section adds nothing at all. Example: six collapsed new albums give a header at 0,
     * albums at 1 to 4, an expander at 5 and a divider at 6, with typeMap holding positions 1 to
     * 4.
     */
    private void setupListItems() {

        // Both are cleared together because typeMap keys are listItems positions, and stale keys
        // would mislabel the rebuilt rows.
        listItems.clear();
        typeMap.clear();
        Album album;
        Notification notification;

        if (newAlbums.size() > 0) {
            listItems.add(new HeaderInfo(HEADER_TYPE_NEW_ALBUMS, 0, newAlbums.size()));
            if (!expandedSections.contains(HEADER_TYPE_NEW_ALBUMS)) {
                for (int i = 0; i < newAlbums.size(); i++) {
                    // The expander is only added when a fifth item exists; a section of exactly
                    // four ends the loop normally, without a see-all row.
                    if (i == MAX_ITEMS) {
                        listItems.add(new ExpanderInfo(HEADER_TYPE_NEW_ALBUMS, 0, newAlbums.size()));
                        break;
                    }
                    Model newAlbum = newAlbums.get(i);
                    // listItems.size() taken before the add is the index this item is about to
                    // occupy.
                    typeMap.put(listItems.size(), Album.albumTypeEnum.newAlbum.value());
                    listItems.add(newAlbum);
                }
            } else {
                for (Model newAlbum : newAlbums) {
                    typeMap.put(listItems.size(), Album.albumTypeEnum.newAlbum.value());
                    listItems.add(newAlbum);
                }
            }
            listItems.add(new DividerCard());
        }

        if (filteredAlbums.size() > 0) {
            listItems.add(new HeaderInfo(HEADER_TYPE_SHARE_AND_GET, 1, filteredAlbums.size()));
            if (!expandedSections.contains(HEADER_TYPE_SHARE_AND_GET)) {
                for (int i = 0; i < filteredAlbums.size(); i++) {
                    if (i == MAX_ITEMS) {
                        listItems.add(new ExpanderInfo(HEADER_TYPE_SHARE_AND_GET, 1, filteredAlbums.size()));
                        break;
                    }
                    album = filteredAlbums.get(i);
                    typeMap.put(listItems.size(), Album.albumTypeEnum.normal.value());
                    listItems.add(album);
                }
            } else {
                for (Album album1 : filteredAlbums) {
                    typeMap.put(listItems.size(), Album.albumTypeEnum.normal.value());
                    listItems.add(album1);
                }
            }
            listItems.add(new DividerCard());
        }
        if (taggedFacesNotifications.size() > 0) {
            listItems.add(new HeaderInfo(HEADER_TYPE_VIEW_AND_SHARE, 2, taggedFacesNotifications.size()));
            if (!expandedSections.contains(HEADER_TYPE_VIEW_AND_SHARE)) {
                for (int i = 0; i < taggedFacesNotifications.size(); i++) {
                    if (i == MAX_ITEMS) {
                        listItems.add(new ExpanderInfo(HEADER_TYPE_VIEW_AND_SHARE, 2, taggedFacesNotifications.size()));
                        break;
                    }
                    notification = taggedFacesNotifications.get(i);
                    typeMap.put(listItems.size(), Album.albumTypeEnum.taggedFaces.value());
                    listItems.add(notification);
                }
            } else {
                for (Notification taggedFacesNotification : taggedFacesNotifications) {
                    typeMap.put(listItems.size(), Album.albumTypeEnum.taggedFaces.value());
                    listItems.add(taggedFacesNotification);
                }
            }
            listItems.add(new DividerCard());
        }
        if (faceMatches.size() > 0) {
            listItems.add(new HeaderInfo(HEADER_TYPE_REQUEST_PHOTOS, 3, faceMatches.size()));
            if (!expandedSections.contains(HEADER_TYPE_REQUEST_PHOTOS)) {
                for (int i = 0; i < faceMatches.size(); i++) {
                    if (i == MAX_ITEMS) {
                        listItems.add(new ExpanderInfo(HEADER_TYPE_REQUEST_PHOTOS, 3, faceMatches.size()));
                        break;
                    }
                    notification = faceMatches.get(i);
                    typeMap.put(listItems.size(), Album.albumTypeEnum.reqFaceMatched.value());
                    listItems.add(notification);
                }
            } else {
                for (Notification faceMatch : faceMatches) {
                    typeMap.put(listItems.size(), Album.albumTypeEnum.reqFaceMatched.value());
                    listItems.add(faceMatch);
                }
            }
            listItems.add(new DividerCard());
        }
        if (facesAlbums.size() > 0) {
            listItems.add(new HeaderInfo(HEADER_TYPE_TAG_AND_SHARE, 4,
                    facesAlbums.size()));
            if (!expandedSections.contains(HEADER_TYPE_TAG_AND_SHARE)) {
                for (int i = 0; i < facesAlbums.size(); i++) {
                    if (i == MAX_ITEMS) {
                        listItems.add(new ExpanderInfo(HEADER_TYPE_TAG_AND_SHARE, 4,
                                facesAlbums.size()));
                        break;
                    }
                    album = facesAlbums.get(i);
                    typeMap.put(listItems.size(), Album.albumTypeEnum.faces.value());
                    listItems.add(album);
                }
            } else {
                for (Album facesAlbum : facesAlbums) {
                    typeMap.put(listItems.size(), Album.albumTypeEnum.faces.value());
                    listItems.add(facesAlbum);
                }
            }
            listItems.add(new DividerCard());
        }
        // Added unconditionally, so after a rebuild the list holds at least this one card, even
        // when every section is empty.
        listItems.add(new InviteCard());
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    public boolean isEmpty(){
        return listItems.size() == 0;
    }

    /**
     * Looks up the album's trip in the shared cache by albumId; a null album yields null without
     * touching the cache.
     */
    protected Trip getTrip(Album album) {
        if (album == null) {
            return null;
        }
        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    /**
     * Starts from the type recorded for the position. A newAlbum entry is refined by checking
     * membership in faceMatches, then filteredAlbums, then facesAlbums, and the first hit wins;
     * for example, a new album also present in facesAlbums reports faces. A missing or empty entry
     * yields none.
     */
    public String getAlbumType(int position, Object object) {
        String type = typeMap.get(position);
        if (!TextUtils.isEmpty(type)) {
            if (type.equals(Album.albumTypeEnum.newAlbum.value())) {
                if (faceMatches.contains(object)) {
                    type = Album.albumTypeEnum.reqFaceMatched.value();
                } else {
                    if (filteredAlbums.contains(object)) {
                        type = Album.albumTypeEnum.normal.value();
                    } else {
                        if (facesAlbums.contains(object)) {
                            type = Album.albumTypeEnum.faces.value();
                        }
                    }
                }
            }

            return type;
        } else {
            return Album.albumTypeEnum.none.value();
        }
    }

    /**
     * Computed once per albumId and then served from assetCountMap. The count comes from the
     * album's trip when one is cached, otherwise from the album itself. In both cases the per-user
     * count (user_id, false) is tried first and falls back to the total count when it is zero.
     */
    protected int getPhotoCount(Album album) {
        if (album == null) {
            return 0;
        }
        if (!assetCountMap.containsKey(album.albumId)) {
            Trip trip = getTrip(album);
            int assetCount;
            if (trip != null) {
                TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
                assetCount = tripGroupDecorator.getAssetCount(Constants.user_id(), false);
                if (assetCount == 0) {
                    assetCount = tripGroupDecorator.getAssetCount();
                }
            } else {
                assetCount = album.getAssetCount(Constants.user_id(), false);
                if (assetCount == 0) {
                    assetCount = album.getAssetCount();
                }
            }
            assetCountMap.put(album.albumId, assetCount);
        }
        return assetCountMap.get(album.albumId);
    }

    /**
     * Null or empty ids are ignored; otherwise the next getPhotoCount for that album recomputes
     * the count.
     */
    public void removeCachedCount(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        assetCountMap.remove(id);
    }

    /**
     * An Album renders as FACES only when its resolved type is faces, and any other album type
     * renders as PHOTOS. A Notification is TAGGED_FACES when its kind is face_tagged_photos,
     * otherwise REQUEST_PHOTOS. Any unrecognized entry, such as a new-album Model that is not an
     * Album, falls back to PHOTOS.
     */
    @Override
    public int getItemViewType(int position) {
        if (listItems.size() == 0) {
            return ITEM_VIEW_DIVIDER;
        }
        Object object = listItems.get(position);
        int major_type;
        if (object instanceof Album) {
            String type = getAlbumType(position, object);
            // Normalizes a null type to an empty string so the equals check below cannot throw.
            type = type == null ? "" : type;
            if (type.equals(Album.albumTypeEnum.faces.value())) {
                major_type = ITEM_VIEW_FACES;
            } else {
                major_type = ITEM_VIEW_PHOTOS;
            }
        } else if (object instanceof Notification) {
            Notification notification = (Notification) object;
            if (notification.kind(States.notificationType.face_tagged_photos)) {
                major_type = ITEM_VIEW_TAGGED_FACES;
            } else {
                major_type = ITEM_VIEW_REQUEST_PHOTOS;
            }
        } else if (object instanceof HeaderInfo) {
            major_type = ITEM_VIEW_HEADER;
        } else if (object instanceof ExpanderInfo) {
            major_type = ITEM_VIEW_VIEW_MORE;
        } else if (object instanceof InviteCard) {
            major_type = ITEM_VIEW_INVITE;
        } else if (object instanceof DividerCard) {
            major_type = ITEM_VIEW_DIVIDER;
        } else {
            major_type = ITEM_VIEW_PHOTOS;
        }
        return major_type;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Creates a fresh view for the given type. Only the request-photos view gets an action
     * callback, and only when the parent's context is a HallOfFacesActivity; that callback
     * forwards the notification to the activity with false.
     */
    public View getView(int viewType, ViewGroup parent) {
        View view = null;
        if (viewType == ITEM_VIEW_HEADER) {
            AMListHeaderView amListHeaderView = new AMListHeaderView(parent.getContext());
            amListHeaderView.setBackgroundColor(Util.getColor(R.color.white));
            view = amListHeaderView;
        } else if (viewType == ITEM_VIEW_VIEW_MORE) {
            view = new ViewMoreView(parent.getContext());
        } else if (viewType == ITEM_VIEW_INVITE) {
            view = new AlbumMatchInviteCard(parent.getContext(), false, 0);
        } else if (viewType == ITEM_VIEW_REQUEST_PHOTOS) {
            if (parent.getContext() instanceof HallOfFacesActivity) {
                view = new AlbumMatchRequestView(notification -> {
                    ((HallOfFacesActivity) parent.getContext())
                            .onRequestPhotosAndFaceTagActionTaken(notification, false);
                }, parent.getContext(), true, 0);
            } else {
                view = new AlbumMatchRequestView(parent.getContext(), false, 0);
            }
        } else if (viewType == ITEM_VIEW_TAGGED_FACES) {
            view = new AlbumMatchTaggedFacesElement(parent.getContext(), false, 0);
        } else if (viewType == ITEM_VIEW_DIVIDER) {
            View divider = new View(parent.getContext());
            divider.setBackgroundColor(Util.getColor(R.color.gray_background));
            divider.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Util.dpToPx(15)));
            divider.setMinimumHeight(Util.dpToPx(15));
            view = divider;
        } else if(viewType == ITEM_VIEW_FACES){
            view = new AlbumMatchUntaggedFacesElement(parent.getContext(), false, 0);
        } else {
            view = new AlbumMatchElement(parent.getContext(), false, 0);
        }
        // Params are set after construction and replace any the view set itself: dividers get a
        // fixed 15dp height, and every other row is full width with wrap-content height.
        ViewGroup.LayoutParams layoutParams = viewType == ITEM_VIEW_DIVIDER ?
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Util.dpToPx(15)) :
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getView(viewType, parent);
        return new ViewHolder(view);
    }

    /**
     * The type is recomputed from the position against the current listItems, so the cast in each
     * branch matches the view that getView built for that same type. The final branch handles both
     * album view types.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        AlbumMatchRequestView requestView;
        Notification notification;
        if (type == ITEM_VIEW_HEADER) {
            AMListHeaderView amListHeaderView = (AMListHeaderView) holder.itemView;
            HeaderInfo headerInfo = (HeaderInfo) listItems.get(position);
            amListHeaderView.setTitle(headerInfo.headerTitle);
            // The subtitle pluralizes the full section count, so a truncated section still reports
            // all of its albums.
            amListHeaderView.setSubtitle(Util.getPluralAlbums(headerInfo.itemsCount));
            amListHeaderView.setIcon(getIcon(headerInfo.headerTitle));
            // The empty listener makes the header consume taps, and those taps do nothing.
            amListHeaderView.setOnClickListener(v -> {
            });
        } else if (type == ITEM_VIEW_VIEW_MORE) {
            ViewMoreView viewMoreView = (ViewMoreView) holder.itemView;
            ExpanderInfo expanderInfo = (ExpanderInfo) listItems.get(position);
            // The label is the see_all string followed by the full section count in parentheses,
            // for example 6 for a six-item section showing four rows.
            String buttonTitle = Util.getString(R.string.see_all) + " (" + expanderInfo.itemsCount + ")";
            viewMoreView.setCoTitle(buttonTitle);
        } else if (type == ITEM_VIEW_INVITE) {
            AlbumMatchInviteCard inviteCard = (AlbumMatchInviteCard)holder.itemView;
            // The invite card receives the callback manager set through setCallbackManager; it is
            // null if that setter was never called.
            inviteCard.setCallbackManager(callbackManager);
            inviteCard.setClickAnalytics("All suggestions Invite Card");
            // Users already connected to Facebook get the invite-only setup; everyone else gets
            // setupForBoth.
            if (SocialProfile.isConnectedToFacebook()) {
                inviteCard.setupForInvite();
            } else {
                inviteCard.setupForBoth();
            }
            inviteCard.startAnimation(1000L);

        } else if (type == ITEM_VIEW_REQUEST_PHOTOS) {
            requestView = (AlbumMatchRequestView) holder.itemView;
            notification = (Notification) listItems.get(position);
            // A null entry leaves the view bound to whatever it showed before.
            if (notification != null) {
                requestView.setData(notification);
            }
        } else if (type == ITEM_VIEW_TAGGED_FACES) {
            AlbumMatchTaggedFacesElement taggedFacesElement = (AlbumMatchTaggedFacesElement) holder.itemView;
            notification = (Notification) listItems.get(position);
            if (notification != null) {
                taggedFacesElement.setData(notification);
            }
        } else if (type == ITEM_VIEW_DIVIDER) {
            //Do Nothing
        } else {
            AlbumMatchElement albumElement = (AlbumMatchElement) holder.itemView;
            if (albumElement != null) {
                Album album = (Album) listItems.get(position);
                if (album != null) {
                    // The third argument marks whether this album came from the new-albums
                    // section, so the element can present new albums differently.
                    albumElement.setAlbum(album, type, newAlbums.contains(album));
                }
            }
        }
    }

    /**
     * Maps a header title to its section icon; a null or unknown title returns 0 as the resource
     * id.
     */
    private int getIcon(String headerTitle) {
        if(headerTitle == null) headerTitle = "";
        if (headerTitle.equals(HEADER_TYPE_NEW_ALBUMS)) {
            return R.drawable.shoto_icon_am_header_recent;
        } else if (headerTitle.equals(HEADER_TYPE_SHARE_AND_GET)) {
            return R.drawable.shoto_icon_am_header_share_get;
        } else if (headerTitle.equals(HEADER_TYPE_VIEW_AND_SHARE)) {
            return R.drawable.shoto_icon_am_header_view_share;
        } else if (headerTitle.equals(HEADER_TYPE_REQUEST_PHOTOS)) {
            return R.drawable.shoto_icon_am_header_request;
        } else if (headerTitle.equals(HEADER_TYPE_TAG_AND_SHARE)) {
            return R.drawable.shoto_icon_am_header_tag_share;
        }
        return 0;
    }

    /**
     * Only see-all holders get a click listener, attached once when the holder is created. The
     * position is resolved at click time through getAdapterPosition, so a recycled holder acts on
     * the entry it currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            if (this.itemView instanceof ViewMoreView) {
                // Expands the tapped section and rebuilds the list
                this.itemView.setOnClickListener(view -> {
                    int adapterPosition = this.getAdapterPosition();
                    // NO_POSITION means the holder is no longer tied to a current entry, for
                    // example while it is being removed, so the tap is ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ExpanderInfo expanderInfo = (ExpanderInfo) listItems.get(adapterPosition);
                    // The rebuild checks contains(), so adding a title twice is harmless; the
                    // expanded section then emits all its items and no expander.
                    expandedSections.add(expanderInfo.title);
                    AnalyticsLib.track("allsuggestionsseeall",
                            new EventProperties("Section", expanderInfo.title));
                    // Rebuilding shifts every position after the expanded section, so a full
                    // refresh is issued instead of a ranged notify.
                    setupListItems();
                    notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Returns the live list rather than a copy; changes made through it are not reported to the
     * RecyclerView and can desync typeMap positions.
     */
    public SafeArrayList<Object> getListItems() {
        return listItems;
    }
}

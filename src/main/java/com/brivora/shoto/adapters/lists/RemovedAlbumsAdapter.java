/*
 * Lists removed albums and envelopes from a cursor and picks a one-row or two-row element for each
 * one by its hidden asset count. A row is read by moving the shared cursor to its position and
 * loading an Album when the cursor has an AlbumId column, otherwise an Envelope, so every method
 * that reads a model moves the cursor first. Hidden counts are cached by album or envelope id.
 */
package com.brivora.shoto.adapters.lists;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.lib.SortCursor;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.views.listElements.albums.AlbumLibraryOneRowElement;
import com.brivora.shoto.views.listElements.albums.AlbumRemovedOneRowElement;
import com.brivora.shoto.views.listElements.albums.AlbumRemovedTwoRowElement;
import com.brivora.shoto.views.listElements.envelopes.EnvelopeRemovedOneRowElement;
import com.brivora.shoto.views.listElements.envelopes.EnvelopeRemovedTwoRowElement;

import java.util.HashMap;

public class RemovedAlbumsAdapter extends RecyclerCursorAdapter<RemovedAlbumsAdapter.ViewHolder> {

    /**
     * View type codes; onCreateViewHolder builds the envelope two-row element for any value other
     * than 1, 2 or 3.
     */
    static int TYPE_NONE = 0;
    static int TYPE_ALBUM_TWO_ROWS = 1;
    static int TYPE_ALBUM_ONE_ROW = 2;
    static int TYPE_ENVELOPE_ONE_ROW = 3;
    static int TYPE_ENVELOPE_TWO_ROWS = 4;

    /**
     * Hidden asset counts keyed by album or envelope id; entries survive cursor changes until
     * removeCachedCount drops them.
     */
    HashMap<String, Integer> assetCountMap;

    public RemovedAlbumsAdapter() {
        super.setHasStableIds(true);
        assetCountMap = new HashMap<>();
    }


    protected Album getAlbum() {
        Album album = new Album();
        album.loadFromCursor(dataCursor);
        return album;
    }

    protected Envelope getEnvelope() {
        Envelope envelope = new Envelope();
        envelope.loadFromCursor(dataCursor);
        return envelope;
    }

    /**
     * Moves the shared cursor, then loads from the current row; the cast requires dataCursor to be
     * a SortCursor.
     */
    protected Model getModel(int position) {
        dataCursor.moveToPosition(position);
        if (((SortCursor) dataCursor).columnExists("AlbumId")) {
            return getAlbum();
        } else {
            return getEnvelope();
        }
    }

    /**
     * Queries each id's count once and serves later calls from the map, since getItemViewType asks
     * again for every position it lays out.
     */
    protected int getPhotoCount(Model model) {
        if (model instanceof Album) {
            Album album = (Album) model;

            if (!assetCountMap.containsKey(album.albumId)) {
                int photoCount = album.getHiddenAssetCount();
                assetCountMap.put(album.albumId, photoCount);
            }
            return assetCountMap.get(album.albumId);
        } else {
            Envelope envelope = (Envelope) model;
            if (!assetCountMap.containsKey(envelope.envelopeId)) {
                int photoCount = envelope.getHiddenAssetCount();
                assetCountMap.put(envelope.envelopeId, photoCount);
            }
            return assetCountMap.get(envelope.envelopeId);
        }

    }

    /**
     * Null or empty ids are ignored; dropping an entry makes the next view type lookup query the
     * count again.
     */
    public void removeCachedCount(String id) {
        if (!TextUtils.isEmpty(id)) {
            assetCountMap.remove(id);
        }
    }

    public RemovedAlbumsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ALBUM_TWO_ROWS) {
            AlbumRemovedTwoRowElement list = new AlbumRemovedTwoRowElement(parent.getContext());
            return new ViewHolder(list);
        }
        if (viewType == TYPE_ALBUM_ONE_ROW) {
            AlbumRemovedOneRowElement list = new AlbumRemovedOneRowElement(parent.getContext());
            return new ViewHolder(list);
        }
        if (viewType == TYPE_ENVELOPE_ONE_ROW) {
            EnvelopeRemovedOneRowElement list = new EnvelopeRemovedOneRowElement(parent.getContext());
            return new ViewHolder(list);
        }

        EnvelopeRemovedTwoRowElement list = new EnvelopeRemovedTwoRowElement(parent.getContext());
        return new ViewHolder(list);
    }

    @Override
    public void onBindViewHolder(RemovedAlbumsAdapter.ViewHolder holder, int position) {
        // getAlbum and getEnvelope read whatever row the cursor is on, so the cursor must move to
        // this position first.
        dataCursor.moveToPosition(position);
        // The holder's kind, set by its constructor, decides which model is loaded; the first row
        // is flagged by position == 0.
        if (holder.album != null) {
            holder.album.setAlbum(getAlbum(), position == 0, true);
        } else if (holder.envelope != null) {
            holder.envelope.setEnvelope(getEnvelope(), position == 0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int altViewType = TYPE_ALBUM_ONE_ROW;
        Model model = getModel(position);
        int photoCount = getPhotoCount(model);

        // With 4 grid columns, 3 hidden assets fit one row and 6 need two.
        int maxItemsOneRow = Util.getNumberOfGridColumns();

        if (model instanceof Album) {
            if (photoCount <= maxItemsOneRow) {
                altViewType = TYPE_ALBUM_ONE_ROW;
            } else {
                altViewType = TYPE_ALBUM_TWO_ROWS;
            }
        } else {
            if (photoCount <= maxItemsOneRow) {
                altViewType = TYPE_ENVELOPE_ONE_ROW;
            } else {
                altViewType = TYPE_ENVELOPE_TWO_ROWS;
            }
        }

        return altViewType;
    }

    @Override
    public long getItemId(int position) {
        // Moves the cursor to build the model just to read its id. Albums and envelopes are
        // numbered separately, so each kind gets its own half of the id space.
        Model model = getModel(position);
        long id = model.getId();
        // For example, album id 5 becomes 10 and envelope id 5 becomes 11.
        return model instanceof Album ? id * 2 : id * 2 + 1;
    }

    /**
     * Only one of album or envelope is set, depending on which constructor the element's type
     * selects.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        AlbumLibraryOneRowElement album;
        EnvelopeRemovedOneRowElement envelope;

        public ViewHolder(AlbumLibraryOneRowElement album) {
            super(album);
            this.album = album;
        }

        public ViewHolder(EnvelopeRemovedOneRowElement envelope) {
            super(envelope);
            this.envelope = envelope;
        }
    }

}

/*
 * Lists albums and trips, each possibly wrapped in shared or smart album data, as rows with a
 * cover, title, date and a check toggle, and tracks one selected item. onBindViewHolder resolves
 * each row's fields by the item's runtime type and uses getPhotosFromTrip for trip covers. The
 * toggle listener rewrites the shared selectedData set, then rebinds every row. Callers read the
 * choice through getSelectedData, or get change callbacks by registering a listener with
 * setOnDataChangedListener, which hands it to that set.
 */
package com.brivora.shoto.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.SharedAlbumData;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class MergeAlbumAdapter extends RecyclerView.Adapter<MergeAlbumAdapter.ObjectHolder> {

    /**
     * Default row size comes from the small image dimensions; setDimentions can replace both
     * values.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    ToggleImageCallback toggleCallback;
    /**
     * Backing list, held by reference as passed in; it may mix SharedAlbumData, SmartAlbumData,
     * Album and Trip objects, and an item of any other type binds as a row with no title, date or
     * image.
     */
    private ArrayList<Object> selectedAlbumList;
    private Context context;
    /**
     * Holds the chosen item; the toggle listener keeps it at no more than one element.
     */
    private SetNotifier<Object> selectedData;

    public MergeAlbumAdapter(Context context, ArrayList<Object> selectedAlbumList) {
        this.selectedAlbumList = selectedAlbumList;
        this.context = context;
        selectedData = new SetNotifier<>();
    }

    public void setDimentions(final int width, final int height) {
        this.ITEM_WIDTH = width;
        this.ITEM_HEIGHT = height;
    }

    @Override
    public int getItemCount() {
        return selectedAlbumList.size();
    }

    @Override
    public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_album_name_list, parent, false);
        return new ObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final ObjectHolder holder, final int position) {

        // Fields start empty so a branch that finds no title, date or photo leaves the row blank
        // instead of showing values from a recycled holder.
        final Object itemObject = selectedAlbumList.get(position);

        String albumTitle = "";
        String albumCover = "";
        String albumDate = "";

        holder.check.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle_white);

        if (itemObject instanceof SharedAlbumData) {

            SharedAlbumData object = (SharedAlbumData) itemObject;
            // A wrapper flagged as an open trip with a trip attached shows the trip; otherwise its
            // model must be an Album for the casts below to hold.
            if (object.isOpenTrip() && object.getTrip() != null) {
                albumTitle = object.getTrip().title;
                albumDate = object.getTrip().getFormattedDateOfTrip();
                albumCover = getPhotosFromTrip(itemObject);
            } else {
                albumTitle = ((Album) object.getModel()).title;
                albumDate = ((Album) object.getModel()).getFormattedDate();
                // The cover is the first photo's medium-size URL; a null or empty photo list
                // leaves the cover empty.
                if (((Album) object.getModel()).getPhotos() != null) {
                    if (((Album) object.getModel()).getPhotos().size() > 0) {
                        albumCover = ((Album) object.getModel()).getPhotos().get(0).getUrl(BaseImageView.size.medium);
                    }
                }
            }
        } else if (itemObject instanceof SmartAlbumData) {

            // Resolved exactly like the shared case: trip when open with a trip present, else the
            // Album model.
            SmartAlbumData object = (SmartAlbumData) itemObject;
            if (object.isOpenTrip() && object.getTrip() != null) {
                albumTitle = object.getTrip().title;
                albumDate = object.getTrip().getFormattedDateOfTrip();
                albumCover = getPhotosFromTrip(itemObject);
            } else {
                albumTitle = ((Album) object.getModel()).title;
                albumDate = ((Album) object.getModel()).getFormattedDate();
                if (((Album) object.getModel()).getPhotos() != null) {
                    if (((Album) object.getModel()).getPhotos().size() > 0) {
                        albumCover = ((Album) object.getModel()).getPhotos().get(0).getUrl(BaseImageView.size.medium);
                    }
                }
            }
        } else {
            if (itemObject instanceof Album) {
                Album object = (Album) itemObject;
                albumTitle = object.title;
                albumDate = object.getFormattedDate();
                if (object.getPhotos() != null) {
                    if (object.getPhotos().size() > 0) {
                        albumCover = object.getPhotos().get(0).getUrl(BaseImageView.size.medium);
                    }
                }
            }else if (itemObject instanceof Trip){
                Trip object = (Trip) itemObject;
                albumTitle = object.title;
                albumDate = object.getFormattedDateOfTrip();
                albumCover = getPhotosFromTrip(itemObject);
            }
        }

        // Listeners are reassigned on every bind because holders are recycled, and the initial
        // state is read from the selection set so a reused row shows this item's state rather than
        // the previous item's.
        holder.check.setVisibility(View.VISIBLE);
        holder.itemView.setOnClickListener(v -> holder.check.toggle());
        holder.check.setInitialState(selectedData.contains(itemObject));
        // Checking a row clears the set first, so only one item stays selected: with A checked,
        // checking B leaves just B, and notifyDataSetChanged rebinds A so its check is redrawn
        // unchecked.
        holder.check.setOnToggleListener(isChecked -> {
            if (isChecked) {
                selectedData.clear();
                selectedData.add(itemObject);
            } else {
                selectedData.remove(itemObject);
            }

            notifyDataSetChanged();
        });


        holder.albumTitle.setText(albumTitle);
        holder.albumDate.setText(albumDate);


        // An empty cover passes null so the drawee view clears any image left from a recycled row.
        if (!TextUtils.isEmpty(albumCover)) {
            holder.imgAlbumPic.setImageURI(albumCover);
        } else {
            holder.imgAlbumPic.setImageURI((String) null);
        }
    }

    /**
     * Takes the trip from a wrapper or casts the object itself to Trip, then returns the medium
     * URL of the first photo of the trip's first album, or an empty string when the trip, album
     * list or photo list is null or empty.
     */
    private String getPhotosFromTrip(Object object) {
        Trip mTrip = null;
        if (object instanceof SharedAlbumData) {
            mTrip = ((SharedAlbumData) object).getTrip();

        } else if (object instanceof SmartAlbumData) {
            mTrip = ((SmartAlbumData) object).getTrip();
        } else {
            mTrip = (Trip)object;
        }
        String albumCover = "";
        List<Album> albums;
        if (mTrip != null) {
            albums = mTrip.getTripAlbums();
            if (albums != null) {
                if (albums.size() > 0) {
                    List<Photo> photoList = albums.get(0).getPhotos();
                    if (photoList != null) {
                        if (photoList.size() > 0) {
                            albumCover = photoList.get(0).getUrl(BaseImageView.size.medium);
                        }
                    }
                }
            }
        }
        return albumCover;
    }

    /**
     * A null listener is ignored, leaving any callback already on the set in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface ldci) {
        if (ldci != null)
            selectedData.setCallback(ldci);
    }

    public void setOnToggleClickListener(ToggleImageCallback toggleCallback) {
        this.toggleCallback = toggleCallback;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it show on the next bind.
     */
    public SetNotifier<Object> getSelectedData() {
        return selectedData;
    }

    /**
     * Looks up the row's child views once per inflation so each bind reuses them.
     */
    public class ObjectHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView imgAlbumPic;
        private BaseTextView albumTitle, albumDate;
        private ToggleImageView check;

        public ObjectHolder(View itemView) {
            super(itemView);

            imgAlbumPic = (SimpleDraweeView) itemView.findViewById(R.id.imgAlbumPic);
            albumTitle = (BaseTextView) itemView.findViewById(R.id.albumTitle);
            albumDate = (BaseTextView) itemView.findViewById(R.id.albumDate);
            check = (ToggleImageView) itemView.findViewById(R.id.check);
        }
    }
}

/*
 * Shows a RecyclerView list of shareable apps, one row per Apps entry with its name and icon.
 * onCreateViewHolder inflates list_item_shareable_apps rows, and onBindViewHolder fills each row
 * from appsArrayList and routes a tap on it to the registered AppShareClickListener along with the
 * tapped item. The album, album list, asset list and envelope fields play no part in binding; they
 * are only stored and returned by their setters and getters.
 */
package com.brivora.shoto.feature.smartShare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is kept as given, not copied; getItemCount and binding read it on every
     * call, so it must not be null.
     */
    private ArrayList<Apps> appsArrayList;
    private AlbumInterface albumInterface;
    private List<AlbumInterface> albumInterfaces;
    /**
     * Starts as an empty list so getAssetInterfaces returns non-null before any set, unlike
     * albumInterfaces, which stays null until setAlbumInterfaces is called.
     */
    private List<AssetInterface> assetInterfaces = new ArrayList<>();
    private Envelope envelope;

    private AppShareClickListener appShareListener;

    public interface AppShareClickListener {
        void onShareClicked(View v, Apps item);
    }

    public AppsAdapter(ArrayList<Apps> appsArrayList) {
        this.appsArrayList = appsArrayList;
    }


    public void setAppShareListener(AppShareClickListener appShareListener) {
        this.appShareListener = appShareListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_shareable_apps, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Apps apps = appsArrayList.get(position);
        ((ViewHolder) holder).setData(apps);
        // The listener is read at tap time, not bind time, so one set after binding still gets
        // taps, and with none set the tap does nothing. The lambda captures this position's Apps,
        // and a later rebind of the holder replaces it with the new item.
        holder.itemView.setOnClickListener(v -> {
            if (appShareListener != null) {
                appShareListener.onShareClicked(v, apps);
            }

        });

    }

    @Override
    public int getItemCount() {
        return appsArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView imageView;
        BaseTextView tvTitle;


        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }

        /**
         * Fills the row's title and icon from the given app; called for every bind, so a recycled
         * row always shows the current item.
         */
        public void setData(Apps apps) {
            tvTitle.setText(apps.getName());
            imageView.setImageDrawable(apps.getDrawable());
        }
    }


    public interface AppsAdapterListener {
        void close();
    }

    public void setAlbumInterface(AlbumInterface album) {
        this.albumInterface = album;
    }


    public AlbumInterface getAlbumInterface() {
        return albumInterface;
    }

    public void setAlbumInterfaces(List<AlbumInterface> albumInterfaces) {
        this.albumInterfaces = albumInterfaces;
    }


    public void setAssetInterfaces(List<AssetInterface> asset) {
        this.assetInterfaces = asset;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public Envelope getEnvelope() {
        return this.envelope;
    }

    public List<AlbumInterface> getAlbumInterfaces() {
        return albumInterfaces;
    }

    public List<AssetInterface> getAssetInterfaces() {
        return assetInterfaces;
    }
}

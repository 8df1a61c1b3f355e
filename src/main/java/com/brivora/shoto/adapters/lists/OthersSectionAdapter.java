/*
 * Lists named sections from a map as folder tiles in sorted key order, followed by one footer row.
 * setData copies and sorts the map's keys, and adapter positions index into that sorted list. A
 * tap on a tile stores the section's assets in GlobalCache and opens SectionFullViewActivity with
 * the section name. onScrolled passes the scroll idle flag on to each attached tile.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.SectionFullViewActivity;
import com.brivora.shoto.adapters.lists.data.OtherSection;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.listElements.gallery.AlbumFolderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OthersSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    /**
     * sectionKeys holds the sorted keys of sectionsMap, so the two must be replaced together
     * through setData.
     */
    HashMap<String, OtherSection> sectionsMap = new HashMap<>();
    List<String> sectionKeys = new ArrayList<>();

    public void setDimentions(int width, int height) {
        this.ITEM_WIDTH = width;
        this.ITEM_HEIGHT = height;
    }

    /**
     * Only children currently attached to the RecyclerView are visited, so off-screen tiles get no
     * scroll update.
     */
    public void onScrolled(RecyclerView recyclerView, int dx, int dy, boolean idle) {
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                if (viewHolder instanceof ViewHolder) {
                    ViewHolder photoViewHolder = (ViewHolder) recyclerView.getChildViewHolder(child);
                    if (!(photoViewHolder == null || photoViewHolder.view == null)) {
                        photoViewHolder.view.onScroll(idle);
                    }
                }
            }
        }
    }

    /**
     * Keys are copied at call time, so later changes to the map need another setData call. A null
     * map leaves no sections and only the footer row. For keys B, A and C the rows are A, B and C
     * at positions 0 to 2, with the footer at 3.
     */
    public void setData(HashMap<String, OtherSection> data) {
        this.sectionsMap = data;
        this.sectionKeys.clear();
        if (this.sectionsMap != null) {
            this.sectionKeys.addAll(this.sectionsMap.keySet());
            Collections.sort(this.sectionKeys);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer
        return this.sectionKeys.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a section tile, and type 1 is the footer that follows the last section.
        return position < this.sectionKeys.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            AlbumFolderView aFV = new AlbumFolderView(parent.getContext());
            viewHolder = new ViewHolder(aFV);
        } else if (viewType == 1) {
            FrameLayout footerView = new FrameLayout(parent.getContext());
            viewHolder = new FooterViewHolder(footerView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            OtherSection section = this.sectionsMap.get(this.sectionKeys.get(position));
            ViewHolder photoViewHolder = (ViewHolder) holder;
            photoViewHolder.view.setSection(section);
        } else if (viewType == 1) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The footer is given the number of sections.
            footerViewHolder.bindFooterView(this.sectionKeys.size());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        AlbumFolderView view;

        public ViewHolder(AlbumFolderView v) {
            super(v);
            this.view = v;
            this.view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // NO_POSITION means the holder is no longer tied to an item, for example
                    // during a removal or data change, so the tap is ignored.
                    int position = OthersSectionAdapter.ViewHolder.this.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    OtherSection section = OthersSectionAdapter.this.sectionsMap.get(OthersSectionAdapter.this.sectionKeys.get(position));
                    if (section != null) {
                        AnalyticsLib.track("Others_tab_folders", new EventProperties("folder_name", section.getSectionName()));
                        // The assets are passed through the GlobalCache singleton, and only the
                        // section name goes into the intent.
                        GlobalCache.getInstance().setSingleImageViewAssets(section.getAssets());
                        Intent intent = new Intent(v.getContext(), SectionFullViewActivity.class);
                        intent.putExtra("sectionName", section.getSectionName());
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }
    }
}

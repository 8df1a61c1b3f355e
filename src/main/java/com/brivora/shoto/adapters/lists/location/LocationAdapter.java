package com.brivora.shoto.adapters.lists.location;

import android.graphics.Typeface;
import android.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.OnItemClickListener;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Place predictions of a location picker: each row shows the full text, and a tap hands the
 * row's place ID to the listener.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

    private final OnItemClickListener listener;
    private List<Pair<String, String>> places = new ArrayList<>();

    public LocationAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Pairs of display text and place ID.
     */
    public void changeData(List<Pair<String, String>> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseTextView textView = new BaseTextView(parent.getContext());
        textView.setTextSize(15);
        textView.setTextColor(Util.getColor(R.color.black));
        textView.setTypeFace(parent.getContext(), Typeface.NORMAL);
        int padding = Util.dpToPx(15);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Pair<String, String> place = places.get(position);
        holder.text.setText(place.first);
        holder.text.setOnClickListener(v -> listener.onItemClicked(place.second));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final BaseTextView text;

        ViewHolder(BaseTextView textView) {
            super(textView);
            text = textView;
        }
    }
}

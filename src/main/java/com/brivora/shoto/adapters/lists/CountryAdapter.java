/*
 * Lists country names in a RecyclerView; each row shows the name followed by its dialing code in
 * parentheses, with the code in a highlight color. setData supplies the names in display order and
 * a map from name to code. Rows are BaseTextViews built in code. Tapping a row posts a
 * CountrySelectedEvent on the EventBus rather than calling a listener.
 */
package com.brivora.shoto.adapters.lists;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CountrySelectedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountryAdapter  extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {

    /**
     * Display order comes from countriesList, and hashCountryList supplies each name's code. Both
     * start empty, so getItemCount returns 0 before setData is called.
     */
    List<String> countriesList = new ArrayList<>();
    HashMap<String,Integer> hashCountryList = new HashMap<>();

    /**
     * Stores the given list and map by reference and refreshes every row.
     */
    public void setData(List<String> countriesList, HashMap<String, Integer> hashCountryList) {
        this.countriesList = countriesList;
        this.hashCountryList = hashCountryList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return countriesList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is built in code: text size 15, 15dp padding on every side, full width and
        // wrapping height.
        BaseTextView textView = new BaseTextView(parent.getContext());
        textView.setTextSize(15);
        textView.setTextColor(Util.getColor(R.color.black));
        textView.setTypeFace(parent.getContext(), Typeface.NORMAL);
        int padding = Util.dpToPx(15);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        return new CountryAdapter.ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BaseTextView textView = holder.getText();
        final String country = countriesList.get(position);
        // For example, "France" mapped to 33 gives "(+33)" and the row text "France (+33)". A name
        // missing from the map gives "(+null)" through string concatenation.
        String countryCode = "(+"+hashCountryList.get(country)+")";
        List<String> countryColoredText = new ArrayList<>();
        countryColoredText.add(countryCode);

        DynamicLabel text = new DynamicLabel("", country + " " + countryCode);

        // Only the code substring is colored with message_text.
        textView.setText(text.getColorHighlights(R.color.message_text, countryColoredText));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is looked up again at tap time, so it comes from whichever map the
                // adapter holds when the row is tapped.
                EventBus.getDefault().post(new CountrySelectedEvent(hashCountryList.get(country),country));
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private BaseTextView text;

        public BaseTextView getText() {
            return text;
        }

        public ViewHolder(BaseTextView textView) {
            super(textView);
            text = textView;
        }
    }
}

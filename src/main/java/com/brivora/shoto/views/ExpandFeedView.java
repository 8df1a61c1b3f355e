/*
 * A RecyclerView view holder used as a feed card button whose label switches between "view more",
 * "loading" and "view less". It is built through the static init factory, which inflates the
 * layout without a parent, then gives it full-width, wrap-content params with feed card margins.
 * isExpanded and isLoading are tracked separately: expandView and collapseView change the label
 * only on a real change of state, and setButtonTitle leaves the loading label in place while a
 * load is running.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ExpandFeedView extends RecyclerView.ViewHolder {

    View rootView;

    BaseTextView tvTitleFirst;

    int count = 0;

    boolean isExpanded = false;
    boolean isLoading = false;

    private ExpandFeedView(View view) {
        super(view);
        setupViews(view);
    }

    public static ExpandFeedView init(Context context){
        // Inflated with a null parent, so layout params on the XML root are not applied;
        // setupViews sets its own.
        View root = LayoutInflater.from(context).inflate(R.layout.expand_feed_view, null);
        return new ExpandFeedView(root);
    }

    protected void setupViews(View view) {
        rootView = view;

        tvTitleFirst = view.findViewById(R.id.tv_title_first);

        // Starts not loading and showing the view-more label.
        stopLoading();
        showViewMore();

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin);
        lp.bottomMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin);
        lp.leftMargin = (int) Util.getDimen(R.dimen.feed_card_hor_margin);
        lp.rightMargin = (int) Util.getDimen(R.dimen.feed_card_hor_margin);
        view.setLayoutParams(lp);

        resetElement();
    }

    public Boolean resetElement () {
        return true;
    }

    public void expandView()  {
        if (!isExpanded) {
            showViewLess();
            isExpanded = true;
        }
    }

    public void collapseView()  {
        if (isExpanded) {
            showViewMore();
            isExpanded = false;
        }
    }

    public Boolean isExpanded()  {
        return isExpanded;
    }

    public void setViewButtonListener(View.OnClickListener listener) {
        // The whole card acts as the button: the listener goes on the holder's itemView.
        itemView.setOnClickListener(listener);
    }

    public void setButtonTitle(int count) {
        this.count = count;
        // While a load runs, the loading label stays and only the count is stored.
        if (!isLoading) {
            showViewMore();
            stopLoading();
        }
    }

    /**
     * Sets the loading label and then the flag; stopLoading only clears the flag and leaves the
     * label for the caller to replace.
     */
    public void startLoading() {
        showLoading();
        isLoading = true;
    }

    public void stopLoading() {
        isLoading = false;
    }


    public void showViewMore() {
        tvTitleFirst.setText(Util.getString(R.string.view_more));
    }

    public void showLoading() {
        tvTitleFirst.setText(Util.getString(R.string.loading));
    }

    public void showViewLess() {
        tvTitleFirst.setText(Util.getString(R.string.view_less));
    }

    public boolean isLoading() {
        return isLoading;
    }
}

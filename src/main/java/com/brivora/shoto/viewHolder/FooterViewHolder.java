/*
 * Hosts a footer in a full-width, wrap-height row. Each bindFooterView call clears the row, builds
 * a new SunSetFooterView tagged "footer", detaches it from any parent it has, and adds it to the
 * row. The footer view is therefore recreated on every bind rather than kept across binds.
 */
package com.brivora.shoto.viewHolder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.feature.footer.SunSetFooterView;

public class FooterViewHolder extends RecyclerView.ViewHolder {

  SunSetFooterView sunSetFooterView;

  public FooterViewHolder(View itemView) {
    super(itemView);
    itemView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    ));
  }

  public void bindFooterView(int position) {
    // The cast requires the item view to be a FrameLayout; any other view throws
    // ClassCastException here.
    FrameLayout footerView = (FrameLayout) this.itemView;
    // Clears the footer added by an earlier bind, since each bind adds a fresh one.
    footerView.removeAllViews();

    //setup footerView
    RecyclerView.ViewHolder footerViewHolder = this;
    setMarginOnFooter(footerViewHolder, position);

    // detach the footer from any previous parent before adding it here
    ViewGroup parent = (ViewGroup) sunSetFooterView.getParent();
    if (parent != null) {
      parent.removeAllViews();
    }

    footerView.addView(sunSetFooterView);
  }

  private void setMarginOnFooter(RecyclerView.ViewHolder viewHolder, int position) {
    // Replaces the field with a newly built footer view, tagged "footer" for later lookup.
    sunSetFooterView = getSunSetFooterView(viewHolder);
    sunSetFooterView.setTag("footer");
  }

  private SunSetFooterView getSunSetFooterView(RecyclerView.ViewHolder viewHolder) {
    sunSetFooterView = new SunSetFooterView(viewHolder.itemView.getContext());
    return sunSetFooterView;
  }
}

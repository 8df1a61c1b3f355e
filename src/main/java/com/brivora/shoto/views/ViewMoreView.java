/*
 * A vertical, centred layout with a title and a second title line, built from the layout getLayout
 * returns; the setters forward straight to the two text views.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ViewMoreView extends LinearLayout {
	BaseTextView title;
	BaseTextView cotitle;

	public ViewMoreView(Context context) {
		super(context);
		init(context);
	}

	public ViewMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);

		title = (BaseTextView) findViewById(R.id.title);
		cotitle = (BaseTextView) findViewById(R.id.cotitle);

		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		
		resetElement();
	}

	/**
	 * Called at the end of init; it does nothing and returns true.
	 */
	public Boolean resetElement() {
		return true;
	}

	public void setTitle(String str) {
		title.setText(str);
	}

	/**
	 * The size is in scaled pixels.
	 */
	public void setTitleTextSize(int size) {
		title.setTextSize(size);
	}

	/**
	 * The value goes to setTextColor(int), which reads it as a color, not a resource id.
	 */
	public void setTitleTextColor(int resId) {
		title.setTextColor(resId);
	}

	public void setCoTitle(String str) {
		cotitle.setText(str);
	}

	protected int getLayout() {
		return R.layout.view_view_more;
	}
}

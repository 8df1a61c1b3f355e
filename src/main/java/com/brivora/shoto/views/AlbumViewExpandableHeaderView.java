/*
 * Header row for the album photo list: it inflates a heading layout with a title and a count text,
 * and its setters only pass text and colours to those two children.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AlbumViewExpandableHeaderView extends RelativeLayout {
	BaseTextView title, count;

	public AlbumViewExpandableHeaderView(Context context) {
		super(context);
		init(context);
	}

	public AlbumViewExpandableHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.list_item_album_view_photos_heading, this, true);
		this.title = findViewById(R.id.title);
		this.count = findViewById(R.id.count);
	}

	public void setText(String text) {
		title.setText(text);
	}

	public void setTextColor(int color)
	{
		title.setTextColor(color);
	}

	/**
	 * The count is shown as a plain decimal string, so 12 appears as "12", with no pluralising or
	 * grouping.
	 */
	public void setCount(int count)
	{
		String txt = Integer.toString(count);
		this.count.setText(txt);
	}

	public void setCountColor(int color)
	{
		this.count.setTextColor(color);
	}

}

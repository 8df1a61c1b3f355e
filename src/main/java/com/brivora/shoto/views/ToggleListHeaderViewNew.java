/*
 * Works like ToggleListHeaderView, but the toggle is a ToggleTextView labelled with the
 * deselect-all and select-all strings, and the title's all-caps styling can be switched.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.textViews.ToggleTextView;

public class ToggleListHeaderViewNew extends ListHeaderView{
	ToggleTextView toggler;

	public ToggleListHeaderViewNew(Context context) {
		super(context);
	}

	public ToggleListHeaderViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public Boolean resetElement(){
		// No reset work; always true.
		return true;
	}
	
	@Override
	protected void init(Context context){
		super.init(context);

		toggler= (ToggleTextView) findViewById(R.id.toggler);
		// The deselect-all text comes first and select-all second, in the same order the image
		// header passes checked then unchecked.
		toggler.setImageResources(Util.getString(R.string.deselect_all), Util.getString(R.string.select_all));

		setOnClickListener(v->{
			// Header taps flip the toggle only while it is visible.
			if (toggler.getVisibility() == VISIBLE) toggler.toggle();
		});
	}

	public void setAllCaps(boolean isAllCaps){
		// Looks the title view up on each call, so the inflated layout must contain
		// R.id.elementTitle.
		BaseTextView elementTitle = (BaseTextView) findViewById(R.id.elementTitle);
		elementTitle.setAllCaps(isAllCaps);
	}

	protected void setBackground(){
		setBackgroundColor(Util.getColor(R.color.transparent));
	}
	
	public void setToggleState(boolean initialToggleState){
		toggler.setInitialState(initialToggleState);
	}
	
	public void setToggleListener(ToggleImageCallback toggleImageCallback){
		toggler.setOnToggleListener(toggleImageCallback);
	}
	
	public void hideToggle(){
		toggler.setVisibility(GONE);
	}
	
	public void showToggle(){
		toggler.setVisibility(VISIBLE);
	}
	
	public ToggleTextView getToggler(){
		return toggler;
	}
	
	protected int getLayout(){
		return R.layout.list_item_toggle_expandable_header_new;
	}
}

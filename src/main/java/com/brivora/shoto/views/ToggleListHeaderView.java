/*
 * A list header whose check-circle toggle flips when the whole header is tapped, as long as the
 * toggle is visible. State and listener are set on the ToggleImageView itself.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.ToggleImageView;

public class ToggleListHeaderView extends ListHeaderView{
	ToggleImageView toggler;

	public ToggleListHeaderView(Context context) {
		super(context);
	}

	public ToggleListHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public Boolean resetElement(){
		// Does no resetting; it only reports true.
		return true;
	}
	
	@Override
	protected void init(Context context){
		super.init(context);

        toggler = (ToggleImageView) findViewById(R.id.toggler);
    	// The checked drawable comes first and the unchecked one second.
    	toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_blue);

        // The click listener sits on the header rather than the toggle, so the whole row is the
        // tap target.
        setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps do nothing while the toggle is hidden, so hideToggle also stops taps from
				// changing state.
				if (toggler.getVisibility() == VISIBLE) toggler.toggle();
			}
		});
	}

	protected void setBackground(){
		setBackgroundColor(Util.getColor(R.color.transparent));
	}
	
	public void setToggleState(boolean initialToggleState){
		toggler.setInitialState((Boolean) initialToggleState);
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
	
	public ToggleImageView getToggler(){
		return toggler;
	}
	
	protected int getLayout(){
		return R.layout.list_item_toggle_expandable_header;
	}
}

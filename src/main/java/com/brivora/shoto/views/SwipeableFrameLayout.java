/*
 * Lets the user drag this layout to the right over its children, and dismisses it once the drag
 * passes a fixed distance. All the work is in onInterceptTouchEvent. A down event records the
 * start x. Each move shifts translationX by the drag and reports it through the callback. Up or
 * cancel springs the view back unless it was dismissed.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;

import com.brivora.shoto.lib.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SwipeableFrameLayout extends FrameLayout {
	
	public static final int MOVING = 0;
	public static final int NOT_MOVING = 1;
	public static final int PREPARING_TO_MOVE = 2;
	
	@IntDef({MOVING, NOT_MOVING, PREPARING_TO_MOVE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface SwipeLayoutMovingState{}

	SwipeableLayoutCallback swipeableLayoutCallback;
	float prevXFmSuggestion = 0;
	float currXFmSuggestion = 0;
	/**
	 * Raw screen x of the last down event, truncated to int; every move measures its drag from
	 * here.
	 */
	int touchDownX = 0;
	int translation = 0;
	
	boolean enableSwipe = true;

	String TAG = getClass().getSimpleName();

	@SwipeLayoutMovingState
	public int movingState = NOT_MOVING;

	/**
	 * Drag distances in pixels: above 3 the view starts following the finger, and at 200 or more
	 * it is dismissed.
	 */
	final int THRESHOLD_TRANSLATION_FOR_MOVT = 200;
	final int THRESHOLD_TRANSLATION_FOR_TAP = 3;

	final int SCREEN_WIDTH = Util.deviceDimensions().x;

	public interface SwipeableLayoutCallback{
		void onMovingState(@SwipeLayoutMovingState int state);
		void onViewDismissedTowardsRightFromSliding();
		void onTranslate(int translation);
	}
	
	public SwipeableFrameLayout(Context context) {
		super(context);
		init();
	}
	
	public SwipeableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SwipeableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public void init(){
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (enableSwipe){
			if (ev.getAction() == MotionEvent.ACTION_DOWN){
				prevXFmSuggestion = ev.getRawX();
				touchDownX = (int) prevXFmSuggestion;
				translation = 0;
			}else if (ev.getAction() == MotionEvent.ACTION_MOVE){
				currXFmSuggestion = ev.getRawX();
				// Positive when the finger is right of the down point; e.g. down at 100 and now at
				// 350 gives 250, which reaches the 200 threshold and dismisses.
				translation = (int) (currXFmSuggestion - touchDownX);


				// Reported on every move, including negative values for leftward drags.
				if (swipeableLayoutCallback != null) swipeableLayoutCallback.onTranslate(translation);
				
				if (translation > THRESHOLD_TRANSLATION_FOR_TAP){

					movingState = MOVING;

					if (translation < 0) translation = 0;
					setTranslationX(translation);
					prevXFmSuggestion = currXFmSuggestion;

					if (translation >= THRESHOLD_TRANSLATION_FOR_MOVT){
						animate().translationX(SCREEN_WIDTH).start();
						
						//dismiss
						if (swipeableLayoutCallback != null) swipeableLayoutCallback.onViewDismissedTowardsRightFromSliding();
						// Returning true takes the rest of the gesture away from the children.
						return true;
					}
				}else{
					// Leftward drags and moves of 3 pixels or less are not claimed and skip the
					// moving-state callback.
					return false;
				}
			}else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
				movingState = NOT_MOVING;

				if (translation <= THRESHOLD_TRANSLATION_FOR_TAP){
					return false;
				}else{
					// A drag between 4 and 199 pixels, e.g. 150, animates back to 0; a dismissed
					// drag is left where its animation sends it.
					if (translation < THRESHOLD_TRANSLATION_FOR_MOVT){
						//trans to original position
						animate().translationX(0).start();

					}
					return true;
				}
			}

			// Reached only after a down event or after a move that followed the finger without
			// dismissing.
			if (swipeableLayoutCallback != null) swipeableLayoutCallback.onMovingState(movingState);
		}
		
		return false;
	}
	
	public void setSwipeableLayoutCallback(SwipeableLayoutCallback swipeableLayoutCallback) {
		this.swipeableLayoutCallback = swipeableLayoutCallback;
	}
}

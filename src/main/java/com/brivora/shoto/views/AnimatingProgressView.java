/*
 * Combines a ProgressBar with an indicator image, using a layout chosen by a boolean style
 * attribute. setProgress sets the bar at once, then on the UI thread sweeps the indicator from the
 * filled point to the right edge of the screen. IndicatorAnimationCallbacks starts the sweep again
 * each time it ends while the fill is short of the screen width. setProgressAnimated and
 * getProgressAnimation instead tween the bar's progress property.
 */
package com.brivora.shoto.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ThreadUtil;

public class AnimatingProgressView extends RelativeLayout {
	ProgressBar progressBar;
	ImageView indicator;
	boolean showSingleColor = false;

	public AnimatingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(attrs);
		init(context);
	}

	private void readAttrs(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatingProgressView, 0, 0);

		try {
			// Reads index 0 of the styleable; the default false selects the animating multi-part
			// layout.
			this.showSingleColor = a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
	}

	protected int getLayout() {
		if (showSingleColor) {
			return R.layout.view_progress_bar;
		} else {
			return R.layout.view_animating_progress_bar;
		}
	}

	protected void init(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		progressBar = findViewById(R.id.progressBar);
		indicator = findViewById(R.id.indicator);
		// With a max of 100 the progress works as a percentage unless setMax changes it.
		progressBar.setMax(100);
		resetElement();
	}

	public Boolean resetElement() {
		return true;
	}

	public void setProgressDrawable(Drawable d) {
		progressBar.setProgressDrawable(d);
	}

	public void setIndicator(int resource) {
		indicator.setImageResource(resource);
	}

	public void setMax(int max) {
		progressBar.setMax(max);
	}

	public int getMax() {
		return progressBar.getMax();
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				animateIndicator();
			}
		};

		ThreadUtil.postToUiThread(r);
	}

	public void setProgressAnimated(int progress) {
		ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
		animation.setDuration(300);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	/**
	 * Neither a duration nor a start is set here; the caller chooses both.
	 */
	public ObjectAnimator getProgressAnimation(int progress) {
		ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	final void animateIndicator() {
		// Runs only when Util.isLollipop is true; otherwise the indicator is left as it was.
		if (Util.isLollipop()) {
			int max = progressBar.getMax();
			int to = Util.getScreenWidth();
			// The start point scales the fill to the screen width. For example, progress 40 of 100
			// on a 1080px screen gives fr 432, and the indicator moves from 432 to 1080 over
			// 200ms.
			int fr = (int) ((progressBar.getProgress() / (float) max) * to);

			ValueAnimator callback = ValueAnimator.ofInt(fr, to);
			callback.setDuration(200);
			callback.addUpdateListener(animation -> {
				onIndicatorUpdate(to, animation);
			});
			callback.addListener(new IndicatorAnimationCallbacks(this, fr, to));
			// Stays hidden until the first update places it, so it does not flash at an old
			// position.
			indicator.setAlpha(0f);
			callback.start();
		}
	}

	private void onIndicatorUpdate(int limit, ValueAnimator animation) {
		int currentPos = (int) animation.getAnimatedValue();
		// The indicator is visible only while short of the end value and hides once it gets there.
		if (currentPos < limit) {
			indicator.setAlpha(1f);
			indicator.setTranslationX(currentPos);
		} else {
			indicator.setAlpha(0f);
		}
	}

	public int getProgress() {
		return progressBar.getProgress();
	}
}

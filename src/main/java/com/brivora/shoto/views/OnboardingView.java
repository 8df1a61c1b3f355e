/*
 * Shows one onboarding page with an image, a title and a subtitle taken from an onboarding model.
 * The constructors inflate nothing, so init must run before setData, or the child views are still
 * null.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.dialogs.contextual.OnboardingDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class OnboardingView extends FrameLayout {

    BaseAppCompatImageView image;
    BaseTextView tvTitle, tvSubTitle;

    public OnboardingView(Context context) {
        super(context);
    }

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates against the container for layout parameters without attaching to it, then adds the
     * result to this FrameLayout. Each further call adds another copy.
     */
    public void init(ViewGroup container) {
        View view = LayoutInflater.from(getContext()).inflate(getLayout(), container, false);

        image = view.findViewById(R.id.image);

        tvTitle = view.findViewById(R.id.tv_title);
        tvSubTitle = view.findViewById(R.id.tv_subtitle);

        addView(view);
    }

    int onboardingDialogType = 0;
    String title;

    /**
     * Records the dialog type, then fills the three views from the model. It must follow init.
     */
    public void setData(OnboardingDialog.OnboardingModel data, int type, int index) {
        this.onboardingDialogType = type;

        tvTitle.setText(data.getTitle());
        tvSubTitle.setText(data.getSubtitle());
        image.setImageResource(data.getDrawableId());
    }

    private int getLayout() {
        return R.layout.view_onboarding;
    }
}

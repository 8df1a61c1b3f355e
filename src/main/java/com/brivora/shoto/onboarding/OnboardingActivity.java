package com.brivora.shoto.onboarding;

import com.brivora.shoto.AbstractFragmentActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

/**
 * Abstract Onboarding Activity
 */

public abstract class OnboardingActivity extends AbstractFragmentActivity {

    /**
     * sets the content view
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Runs for every layout that is set. Layouts without an R.id.body view are skipped, and
        // getBodyText() is only called when that view exists.
        BaseTextView body = (BaseTextView) findViewById(R.id.body);
        if (body != null) {
            body.setText(getBodyText());
        }
    }

    /**
     * subclass to return what body text to use
     */
    protected abstract String getBodyText();
}

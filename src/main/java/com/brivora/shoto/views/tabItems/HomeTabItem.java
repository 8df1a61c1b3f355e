/*
 * A home tab that holds two clickable icons, home and notifications, and switches between a home
 * state showing the reminder frame and a notification state showing the title. Each click changes
 * visibility first and then notifies an optional HomeTabItemCallback, so the views still switch
 * when no callback is set. tabHome is looked up with the same id as the base tabImage, so it is
 * the icon that ImageTabItem tints and animates on selection.
 */
package com.brivora.shoto.views.tabItems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class HomeTabItem extends ImageTabItem {
    public BaseAppCompatImageView tabHome, tabNotification;
    public BaseTextView tvTitle;

    public View notificationDot;
    public FrameLayout fmReminder;

    public HomeTabItemCallback callback;

    public HomeTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        tabHome = findViewById(R.id.tabImage);
        tabNotification = findViewById(R.id.tabImageNotification);
        tvTitle = findViewById(R.id.title);
        notificationDot = findViewById(R.id.notification_dot);
        fmReminder = findViewById(R.id.fm_reminder);
        // The dot starts hidden and is shown only through toggleNotificationDot(true).
        toggleNotificationDot(false);
        setCLicks();
    }

    public void setHome() {
        // Runs the home click listener, including the callback, as if the user had tapped it.
        tabHome.callOnClick();
    }

    protected void setCLicks() {
        tabHome.setOnClickListener(view -> {
            fmReminder.setVisibility(VISIBLE);
            tvTitle.setVisibility(GONE);
            if (callback != null)
                callback.onHomeButtonClick();
        });
        tabNotification.setOnClickListener(view -> {
            fmReminder.setVisibility(GONE);
            tvTitle.setVisibility(VISIBLE);
            // Opening notifications clears the dot.
            toggleNotificationDot(false);
            if (callback != null)
                callback.onNotificationButtonClick();
        });

        // Tapping the title acts like tapping the home icon.
        tvTitle.setOnClickListener(view -> tabHome.performClick());
    }

    public void setCallback(HomeTabItemCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);

    }

    public void toggleNotificationDot(boolean shouldShow) {
        // INVISIBLE keeps the dot's space so the neighbouring icons do not move.
        notificationDot.setVisibility(shouldShow ? VISIBLE : INVISIBLE);
    }

    @Override
    protected int getLayout() {
        return R.layout.tab_item_home;
    }

    public interface HomeTabItemCallback {
        void onHomeButtonClick();

        void onNotificationButtonClick();
    }
}

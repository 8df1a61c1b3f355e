/*
 * Avatar icon that shows a centred loading spinner while the user's avatar is being changed. A
 * UserAvatarChangeInitiateEvent starts the spinner. Either loadAvatarIcon, which handles the
 * changed-avatar event, or an UnsharedEvent stops it. The spinner is created hidden in init, and
 * every other method here depends on it existing.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangeInitiateEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ThreadUtil;

public class ProfileAvatarIconView extends AvatarIconView {

    private LoadingSpinner loadingSpinner;

    public ProfileAvatarIconView(Context context) {
        super(context);
    }

    public ProfileAvatarIconView(Context context, AvatarIconView.size size) {
        super(context, size);
    }

    public ProfileAvatarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadAvatarIcon(UserAvatarChangedEvent event) {
        // Hiding is posted to the UI thread so the view changes run there, whichever thread
        // delivers the event, and the parent's load does not wait for it.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                stopLoading();
            }
        });
        super.loadAvatarIcon(event);
    }

    public void onEvent(UserAvatarChangeInitiateEvent event) {
        startLoading();
    }

    public void onEvent(UnsharedEvent event) {
        stopLoading();
    }

    /**
     * Requires init to have run first, since loadingSpinner is only created there.
     */
    public void startLoading(){
        loadingSpinner.startLoading();
        loadingSpinner.setVisibility(VISIBLE);
    }

    public void stopLoading(){
        loadingSpinner.stopLoading();
        loadingSpinner.setVisibility(GONE);
    }

    public void setAvatarFromApi() {
        // Asks for a square image: the current size's value is passed as both width and height.
        // For example, a size whose value is 48 requests 48 by 48.
        setAvatarUri(Uri.parse(SyncAPI.getAvatarUrl(Constants.user_id())), currentSize.value(), currentSize.value());
    }

    @Override
    protected void init(Context context, AttributeSet attributeSet, AvatarIconView.size defaultSize) {
        // The parent's children are added first, so the spinner, added after them, draws on top.
        super.init(context, attributeSet, defaultSize);
        loadingSpinner = new LoadingSpinner(context, attributeSet);
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT keeps the spinner in the middle of the avatar at any size.
        loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingSpinner.setLayoutParams(loadingLayoutParams);
        addView(loadingSpinner);
        // The spinner starts both hidden and stopped, matching what stopLoading does later.
        loadingSpinner.setVisibility(GONE);
        loadingSpinner.stopLoading();
    }
}

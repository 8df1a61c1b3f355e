package com.brivora.shoto.views.dialogs.social;

/**
 * Holds the callback of the likes and comments views. Those views are shown by SocialActivity; no
 * file opens a social dialog, so only the callback lives here.
 */
public final class SocialDialog {

    private SocialDialog() {
    }

    public interface SocialViewCallback {
        /** The comments view has content, so the screen's empty view can go. */
        void onHideEmptyView();

        /** The user closed the social views. */
        void onCancel();
    }
}

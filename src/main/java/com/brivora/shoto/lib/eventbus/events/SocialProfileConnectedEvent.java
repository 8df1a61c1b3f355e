package com.brivora.shoto.lib.eventbus.events;

/**
 * Event carrying two flags that the constructor sets together: whether onboarding should follow
 * and whether an error was found. The false defaults are always overwritten.
 */
public class SocialProfileConnectedEvent extends Event {
    private boolean shouldOnboard = false;
    private boolean foundError = false;
    public SocialProfileConnectedEvent(boolean shouldOnboard, boolean foundError) {
        this.shouldOnboard = shouldOnboard;
        this.foundError = foundError;
    }

    public boolean isShouldOnboard() {
        return shouldOnboard;
    }

    public boolean isFoundError() {
        return foundError;
    }
}

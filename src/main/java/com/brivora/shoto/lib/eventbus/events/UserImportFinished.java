/*
 * Event with an onboarding flag. The no-argument constructor leaves it false, while the other
 * stores the given Boolean, which may be null.
 */
package com.brivora.shoto.lib.eventbus.events;

public class UserImportFinished extends Event {
    private Boolean onboarding = false;

    public UserImportFinished () {
        super();
    }

    public UserImportFinished (Boolean onboarding) {
        super();
        this.onboarding = onboarding;
    }

    public Boolean getOnboarding() {
        return onboarding;
    }
}

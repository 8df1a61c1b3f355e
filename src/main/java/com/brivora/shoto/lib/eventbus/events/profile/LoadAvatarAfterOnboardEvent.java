/*
 * Subtype of the avatar-changed event that passes its three arguments straight to the parent
 * constructor and adds no state.
 */
package com.brivora.shoto.lib.eventbus.events.profile;

import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;

public class LoadAvatarAfterOnboardEvent extends UserAvatarChangedEvent {
   public LoadAvatarAfterOnboardEvent(String avatarUrl, Integer userId, boolean isAdobeEditorLoading) {
      super(avatarUrl, userId, isAdobeEditorLoading);
   }
}

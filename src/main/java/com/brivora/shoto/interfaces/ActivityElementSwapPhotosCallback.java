/*
 * Exposes one accessor that returns a SetNotifier of ActiveAndroid Model objects, named as the
 * selected friends.
 */
package com.brivora.shoto.interfaces;

import com.activeandroid.Model;
import com.brivora.shoto.lib.SetNotifier;

public interface ActivityElementSwapPhotosCallback {
   SetNotifier<Model> getSelectedFriends();
}

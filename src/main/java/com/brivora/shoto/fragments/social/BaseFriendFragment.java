/*
 * Base for friend-list fragments that listen on the app EventBus while their view exists: they
 * register in onCreateView and unregister in onDestroyView. Import, friend-state, friend-request,
 * album-viewer, tab-selection, hide and unhide events each call the subclass's runTimer to
 * refresh. A dismissed-photos event also reposts as a friend-state change, and a
 * social-profile-connected event triggers nothing.
 */
package com.brivora.shoto.fragments.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendPhotosDismissedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsTabSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.SocialProfileConnectedEvent;
import com.brivora.shoto.lib.eventbus.events.UserImportFinished;

public abstract class BaseFriendFragment extends AbstractFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Pairs with the unregister in onDestroyView, so a recreated view registers again without
        // staying subscribed twice.
        EventBus.getDefault().register(this);


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Package-private, so only subclasses in this package can implement it; every handler except
     * the social-profile one calls it.
     */
    abstract void runTimer();


    public void onEvent(UserImportFinished event) {
        runTimer();
    }

    public void onEvent(FriendStateChangedEvent event) {
        runTimer();
    }

    public void onEvent(FriendRequestedEvent event) {
        runTimer();
    }

    public void onEvent(AlbumViewersChangedEvent event) {
        runTimer();
    }

    public void onEvent(FriendPhotosDismissedEvent event) {
        runTimer();
        // Re-announces the dismissal as a state change for the same friend, so listeners of
        // FriendStateChangedEvent also react.
        EventBus.getDefault().post(new FriendStateChangedEvent(event.getFriend()));
    }

    public void onEvent(FriendsTabSelectedEvent event) {
        runTimer();
    }

    public void onEvent(FriendsHiddenEvent event) {
        runTimer();
    }

    public void onEvent(FriendsUnhiddenEvent event) {
        runTimer();
    }

    public void onEvent(SocialProfileConnectedEvent event) {
    }

}

/*
 * Groups ten overloaded onEvent handlers, one for each album or photo event class from the app's
 * eventbus events package. Java picks the overload from the argument's compile-time type, so each
 * event class reaches its own handler. An implementer must define all ten, even the ones it
 * ignores.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPrivacyChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumReadEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoSharedEvent;

public interface AlbumRefreshInterface {
    void onEvent(AlbumSharedEvent event);
    void onEvent(AlbumCreatedEvent event);
    void onEvent(AlbumNameChangedEvent event);
    void onEvent(AlbumPrivacyChangedEvent event);
    void onEvent(AlbumViewersChangedEvent event);
    void onEvent(AlbumPhotosChangedEvent event);
    void onEvent(AlbumReadEvent event);
    void onEvent(AlbumDeletedEvent event);
    void onEvent(PhotoSharedEvent event);
    void onEvent(AlbumLocationUpdatedEvent event);
}

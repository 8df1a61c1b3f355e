package com.brivora.shoto.lib.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivora.shoto.lib.eventbus.events.AppStateEvent;
import com.brivora.shoto.lib.eventbus.events.NetworkRequestFailure;

import org.junit.Test;

public class EventBusTest {

    public static class Listener {
        NetworkRequestFailure received;
        int calls;

        public void onEvent(NetworkRequestFailure event) {
            received = event;
            calls++;
        }
    }

    @Test
    public void eventFromWorkerThreadReachesOnlyRegisteredSubscribers() throws Exception {
        Listener registered = new Listener();
        Listener unregistered = new Listener();
        EventBus bus = EventBus.getDefault();
        bus.register(registered);
        bus.register(registered);
        bus.register(unregistered);
        bus.unregister(unregistered);

        NetworkRequestFailure event = new NetworkRequestFailure("SyncAPI");
        Thread worker = new Thread(() -> {
            bus.post(event);
            bus.post(new AppStateEvent("test", 1));
        });
        worker.start();
        worker.join();

        assertEquals(event, registered.received);
        assertEquals("SyncAPI", registered.received.getFrom());
        assertEquals(1, registered.calls);
        assertNull(unregistered.received);
        bus.unregister(registered);
    }
}

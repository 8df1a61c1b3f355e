package com.brivora.shoto.lib.eventbus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.lib.eventbus.events.Event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus. post delivers on the posting thread, one subscriber after another, to every
 * registered object whose class has a public onEvent taking exactly the event's class; subscribers
 * that touch views move that work to the UI thread themselves. Subscribers are held weakly
 * (see Subscriber), so a collected one simply drops out, and so does a destroyed screen with what
 * it holds (see destroyed); unregister only stops delivery earlier.
 */
public class EventBus {
    private static final EventBus defaultBus = new EventBus();

    private final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return defaultBus;
    }

    /**
     * Registering an object that is already registered changes nothing, so it still gets each
     * event once.
     */
    public synchronized void register(Object subscriber) {
        if (subscriber != null && find(subscriber) == null) {
            subscribers.add(new Subscriber(subscriber));
        }
    }

    public synchronized void unregister(Object subscriber) {
        Subscriber registered = find(subscriber);
        if (registered != null) {
            subscribers.remove(registered);
        }
    }

    /**
     * Iterates a snapshot, so subscribers may register or unregister from inside onEvent.
     */
    public void post(Event event) {
        for (Subscriber subscriber : subscribers) {
            Object target = subscriber.getReference();
            if (target == null || destroyed(target)) {
                subscribers.remove(subscriber);
            } else if (handles(target, event)) {
                subscriber.callEvent(event);
            }
        }
    }

    private Subscriber find(Object target) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.getReference() == target) {
                return subscriber;
            }
        }
        return null;
    }

    /**
     * True for a destroyed activity or fragment, and for a fragment, view, list row or dialog whose
     * activity is destroyed: none of them gets another event.
     */
    private static boolean destroyed(Object target) {
        if (target instanceof Fragment && ((Fragment) target).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return true;
        }
        Object context = target instanceof Fragment ? ((Fragment) target).getActivity()
                : target instanceof View ? ((View) target).getContext()
                : target instanceof RecyclerView.ViewHolder ? ((RecyclerView.ViewHolder) target).itemView.getContext()
                : target instanceof Dialog ? ((Dialog) target).getContext() : target;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    private static boolean handles(Object target, Event event) {
        try {
            target.getClass().getMethod("onEvent", event.getClass());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}

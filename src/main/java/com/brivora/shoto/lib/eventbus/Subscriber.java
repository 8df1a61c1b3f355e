/*
 * Wraps a listener in a weak reference and delivers events to it by reflection. Once the listener
 * has been garbage collected, callEvent returns false and getName returns an empty string.
 */
package com.brivora.shoto.lib.eventbus;

import com.brivora.shoto.lib.eventbus.events.Event;
import com.brivora.shoto.lib.util.ExceptionHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Subscriber {
    WeakReference<Object> reference;

    public Subscriber (Object reference) {
        this.reference = new WeakReference<>(reference);
    }

    public Boolean callEvent(Event event) {
        Object mTarget = reference != null ? reference.get() : null;
        if (mTarget != null) {
            try {
                // getMethod needs a public onEvent whose parameter is exactly the event's runtime
                // class, so a handler typed to a superclass is not found. Lookup failures and
                // exceptions thrown inside onEvent are reported, not rethrown, and callEvent
                // returns false.
                Method m = mTarget.getClass().getMethod("onEvent", event.getClass());
                m.invoke(mTarget, event);
                return true;
            } catch (NoSuchMethodException e) {
                ExceptionHandler.sendException(e);
            } catch (IllegalAccessException e) {
                ExceptionHandler.sendException(e);
            } catch (InvocationTargetException e) {
                ExceptionHandler.sendException(e);
            }
        }
        return false;
    }

    public Object getReference() {
        return reference != null ? reference.get() : null;
    }

    public String getName() {
        Object target = getReference();
        return target != null ? target.getClass().getSimpleName() : "";
    }
}

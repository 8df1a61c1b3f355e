/*
 * Event subclass holding an element id, a boxed Boolean success flag and an optional ActiveAndroid
 * Model; the two-argument constructor sets the model to null, so getModel returns null unless the
 * three-argument form was used.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;

public class ElementRequestedEvent extends Event {

    private String elementId;
    /**
     * Boxed Boolean, so getSuccess can return null, and unboxing that null in a condition throws.
     */
    private Boolean success;
    private Model model;

    public ElementRequestedEvent(String elementId, Boolean success) {
        this.elementId = elementId;
        this.success = success;
        this.model = null;
    }

    public ElementRequestedEvent(String elementId, Boolean success, Model model) {
        this.elementId = elementId;
        this.success = success;
        this.model = model;
    }

    public String getElementId() {
        return elementId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Model getModel() {
        return model;
    }
}

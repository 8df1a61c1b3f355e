/*
 * One no-argument hook, enableForceReload, that returns nothing.
 */
package com.brivora.shoto.interfaces;

public interface CustomNotificationInterface {
    void enableForceReload();
}

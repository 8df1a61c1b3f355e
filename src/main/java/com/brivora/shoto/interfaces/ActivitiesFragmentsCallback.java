/*
 * One-method contract that passes an int fragment value to showOnBoarding and expects nothing
 * back.
 */
package com.brivora.shoto.interfaces;

public interface ActivitiesFragmentsCallback {
    void showOnBoarding(int fragment);
}

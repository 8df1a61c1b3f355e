/*
 * Small helpers for the tooltip code: finding the Activity behind a Context, logging gated by a
 * debug flag, null-safe equality, and a rectangle containment test with an inset tolerance.
 */
package com.brivora.shoto.lib.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.Log;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Misc utilities
 */
final class Utils {

    private Utils() {

    }

    /**
     * Unwraps ContextWrapper layers recursively through getBaseContext until an Activity turns up.
     * It returns null for a null context, or when the chain ends in a context that is neither a
     * wrapper nor an Activity.
     */
    static Activity getActivity(final Context context) {
        if (null == context) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Logs only while Tooltip.dbg is set, and builds the message with String.format. A level other
     * than the five Log constants handled below writes nothing.
     */
    static void log(String tag, int level, String message, Object... args) {
        if (Tooltip.dbg) {
            switch (level) {
                case Log.ERROR:
                    if (Tooltip.dbg) Log.e(tag, String.format(message, args));
                    break;
                case Log.WARN:
                    if (Tooltip.dbg) Log.w(tag, String.format(message, args));
                    break;
                case Log.INFO:
                    if (Tooltip.dbg) Log.i(tag, String.format(message, args));
                    break;
                case Log.DEBUG:
                    if (Tooltip.dbg) Log.d(tag, String.format(message, args));
                    break;
                case Log.VERBOSE:
                    if (Tooltip.dbg) Log.v(tag, String.format(message, args));
                    break;
            }
        }
    }

    static boolean equals(final Object LHS, final Object RHS) {
        return (LHS == null) ? (RHS == null) : LHS.equals(RHS);
    }

    /**
     * Shrinks the child by tolerance on every side before the test. For example, child
     * (-5,-5,105,105) with tolerance 5 becomes (0,0,100,100), which fits in parent (0,0,100,100).
     */
    static boolean rectContainsRectWithTolerance(final Rect parent, final Rect child, final int tolerance) {
        return parent.contains(child.left + tolerance, child.top + tolerance, child.right - tolerance, child.bottom - tolerance);
    }
}

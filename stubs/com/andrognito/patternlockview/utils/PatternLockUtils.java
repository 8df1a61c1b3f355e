// Stand-in for the PatternLockView library (com.andrognito.patternlockview), which no registry serves.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /** Each dot as its index row * 3 + column on the 3x3 grid, in drawing order: "0258" for an L shape. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        if (pattern == null) return "";
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) sb.append(dot.getRow() * 3 + dot.getColumn());
        return sb.toString();
    }
}

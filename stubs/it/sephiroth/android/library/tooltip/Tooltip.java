// Stand-in for android-target-tooltip (it.sephiroth.android.library.tooltip), which no registry serves.
// The project keeps its own copy of that library's tooltip (lib.tooltip); its Utils reads only this
// debug switch, which turns on its log output.
package it.sephiroth.android.library.tooltip;

public final class Tooltip {
    public static boolean dbg = false;

    private Tooltip() {
    }
}

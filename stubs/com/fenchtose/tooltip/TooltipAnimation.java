// Stand-in for the Tooltip library (com.fenchtose.tooltip), which no registry serves.
package com.fenchtose.tooltip;

/** How a tooltip appears and leaves: type 1 fades over the duration (ms); other types show at once. */
public class TooltipAnimation {

    static final int FADE = 1;

    final int type;
    final int duration;

    public TooltipAnimation(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }
}

// Stand-in for SmoothRefreshLayout (me.dkzwm.widget.srl), which no registry serves.
// The project only names this type in its header's callbacks and reads nothing from it.
package me.dkzwm.widget.srl.indicator;

public interface IIndicator {
}

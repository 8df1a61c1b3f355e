// Stand-in for SmoothRefreshLayout (me.dkzwm.widget.srl), which no registry serves.
// A pull-to-refresh header: the layout shows getView() above its content and reports each stage.
package me.dkzwm.widget.srl.extra;

import android.view.View;

import me.dkzwm.widget.srl.SmoothRefreshLayout;
import me.dkzwm.widget.srl.indicator.IIndicator;

public interface IRefreshView {
    int getType();

    int getStyle();

    /** Height of the header in pixels; pulling it fully into view starts a refresh. */
    int getCustomHeight();

    View getView();

    void onFingerUp(SmoothRefreshLayout layout, IIndicator indicator);

    void onReset(SmoothRefreshLayout layout);

    void onRefreshPrepare(SmoothRefreshLayout layout);

    void onRefreshBegin(SmoothRefreshLayout layout, IIndicator indicator);

    void onRefreshComplete(SmoothRefreshLayout layout, boolean isSuccessful);

    void onRefreshPositionChanged(SmoothRefreshLayout layout, byte status, IIndicator indicator);

    void onPureScrollPositionChanged(SmoothRefreshLayout layout, byte status, IIndicator indicator);
}

/*
 * Lets the user drag the SmartShareSmallView sheet up and down by moving its translationY in
 * response to touches on a text view and on its NestedScrollView. On release it decides whether to
 * open the second screen, close the dialog or slide the sheet back up. handleScroll must run first
 * to attach both touch listeners. Both handlers share y1 and yTop, and each recomputes topPoint on
 * every event. Each move records a direction on the view through setViewStateMovt, 1 for downward
 * and 0 for upward, and the release logic reads it back.
 */
package com.brivora.shoto.feature.smartShare;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

public class TvScrollController {

    private int containerHeight;

    @NonNull
    private SmartShareSmallView smartShareSmallView;

    /**
     * Movement threshold in dp: a release closer than this to the touch-down point counts as a
     * tap.
     */
    private final int dyFactor = 10;
    private float y1,tvPrevY,tvCurrY,yTop,y11;
    @NonNull
    private String TAG = getClass().getSimpleName();

    /**
     * Smallest Y the sheet may be dragged to: screen height minus sheet height minus 24dp. For a
     * 2000px screen, an 800px sheet and 24dp = 72px at 3x density, it is 1128, so upward drags
     * stop at 1128.
     */
    private int topPoint = 0;

    private NestedScrollView nestedScrollView;

    public TvScrollController(@NonNull SmartShareSmallView smartShareSmallView) {
        this.smartShareSmallView = smartShareSmallView;
        this.containerHeight = Util.deviceDimensions().y;
    }

    public void handleScroll(BaseTextView textView){
        topPoint = Util.deviceDimensions().y - smartShareSmallView.getHeight() - Util.dpToPx(24);
        nestedScrollView = smartShareSmallView.nestedScrollView;
        textView.setOnTouchListener((view, motionEvent) -> handleTvScroll(motionEvent));
        smartShareSmallView.nestedScrollView.setOnTouchListener((view,motionEvent) -> handleNestedScroll(view,motionEvent));
    }

    private boolean handleTvScroll(MotionEvent motionEvent) {
        topPoint = Util.deviceDimensions().y - smartShareSmallView.getHeight() - Util.dpToPx(24);
        LogUtil.controlledLog(TAG,"===> y = " + motionEvent.getY() + ", raw y = " + motionEvent.getRawY());
        int viewState = smartShareSmallView.getViewState();
        // states 2 and 3 ignore drags on the text view
        if (viewState == 2 || viewState == 3) {
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // y1 keeps the touch-down point for the tap and distance check on release, while y11
            // advances with each move.
            y1 = motionEvent.getRawY();
            tvPrevY = motionEvent.getRawY();
            yTop = smartShareSmallView.getY();
            y11 = motionEvent.getRawY();
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            int movt = smartShareSmallView.getViewStateMovt();
            float y2= motionEvent.getRawY();
            // yDiff is the change since the previous move event, not since touch-down, so yTop
            // grows or shrinks step by step.
            float yDiff = y2-y11;
            tvCurrY = y2;
            if (y2 > y11) {
                movt = 1;
                yTop = yTop + Math.abs(yDiff);
                smartShareSmallView.setTranslationY((yTop));
            } else {
                movt = 0;
                yTop = yTop - Math.abs(yDiff);
                if (yTop <= topPoint) {
                    yTop = topPoint;
                }
                smartShareSmallView.setTranslationY((yTop));
            }
            smartShareSmallView.setViewStateMovt(movt);
            tvPrevY = tvCurrY;

            LogUtil.controlledLog(TAG,"view state movt = " + movt + ", tv PrevY = " + tvPrevY + ", tCurrY = " + tvCurrY);
            y11 = y2;
            // yTop is re-read from the view so the next move starts from where the sheet actually
            // is, including after clamping.
            yTop = smartShareSmallView.getY();
            return true;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            float y2= motionEvent.getRawY();
            float yPx = y2 - y1;
            // dy is the whole drag from touch-down converted to dp. For example, a 20px drift at
            // 3x density is about 6.7dp, under the 10dp threshold, so in state 0 or 1 it counts as
            // a tap.
            float dy = (Util.pxToDp(yPx));
            int movt = smartShareSmallView.getViewStateMovt();
            if (Math.abs(dy) < dyFactor && (viewState == 1 || viewState == 0) ) {

                // a tap without real movement opens the second screen

                if (smartShareSmallView.getControllerListener() != null) {
                    smartShareSmallView.getControllerListener().showScreenSecond(smartShareSmallView.smartShareSmallHorizontalAdapter.selectedList);
                    return true;
                }
                return false;
            } else if (movt == 1 && Math.abs(dy) > dyFactor) {
                //DOWNSIDE
                if (smartShareSmallView.getControllerListener() != null) {
                    smartShareSmallView.getControllerListener().closeDialog();
                }
            } else {
                // UPSIDE

                smartShareSmallView.performSlideUpAnimation();
            }
            // Every release that is not a tap is consumed, whether it closed the dialog or slid
            // the sheet up. A downward drag of exactly 10dp slides up rather than closing.
            return true;
        }
        return false;
    }

    /**
     * Set on touch-down and cleared on release, so events that arrive without a preceding down can
     * be detected.
     */
    private boolean actionDownCalled;
    private float dy;
    private float dragStartY;
    private boolean handleNestedScroll(View view, MotionEvent motionEvent) {
        topPoint = Util.deviceDimensions().y - smartShareSmallView.getHeight() - Util.dpToPx(24);

        int viewState = smartShareSmallView.getViewState();
        // only states 0 and 1 can be dragged, other states consume the touch
        if (viewState != 0 && viewState != 1) {
            return true;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            y1 = motionEvent.getRawY();
            yTop = smartShareSmallView.getY();
            dragStartY = yTop;
            dy = 0;
            actionDownCalled = true;
        }

        // When the first event seen is not a down, the drag's starting state is taken from it, and
        // false is returned so the scroll view handles this event.
        if (!actionDownCalled) {
            y1 = motionEvent.getRawY();
            yTop = smartShareSmallView.getY();
            dragStartY = yTop;
            dy = yTop;
            actionDownCalled = true;
            return false;
        }
        boolean handled = true;
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            float y2 = motionEvent.getRawY();
            // Unlike handleTvScroll, y1 is reset to y2 after each move, so dy here is the change
            // since the previous event and each translation is one step.
            dy = y2 - y1;
            switch (viewState) {
                case 0:
                    if (y2 > y1) {
                        // dragging down: move the view only while the list is at its top
                        if (!ViewCompat.canScrollVertically(nestedScrollView, -1)) {
                            smartShareSmallView.setTranslationY((yTop + Math.abs(dy)));
                            smartShareSmallView.setViewStateMovt(1);
                        } else {
                            // handled = false lets the NestedScrollView scroll its content instead
                            // of moving the sheet.
                            handled = false;
                        }
                    } else {
                        // dragging up: let the list scroll once the view is pinned at the top
                        if (ViewCompat.canScrollVertically(nestedScrollView, 1) && smartShareSmallView.getY() == topPoint) {
                            handled = false;
                        } else {
                            float translation = yTop - Math.abs(dy);
                            if (translation <= topPoint) {
                                translation = topPoint;
                            }
                            smartShareSmallView.setTranslationY((translation));
                            smartShareSmallView.setViewStateMovt(0);
                        }
                    }
                    break;

                case 1:
                    if (y2 > y1) {
                        // dragging down
                        if (!ViewCompat.canScrollVertically(nestedScrollView, -1)) {
                            smartShareSmallView.setTranslationY((yTop + Math.abs(dy)));
                            smartShareSmallView.setViewStateMovt(1);
                        } else {
                            handled = false;
                        }
                    } else {
                        // dragging up
                        float translation = yTop - Math.abs(dy);
                        if (translation <= topPoint) {
                            translation = topPoint;
                        }

                        smartShareSmallView.setTranslationY((translation));
                        smartShareSmallView.setViewStateMovt(0);
                    }
                    break;

            }
            y1 = y2;

            yTop = smartShareSmallView.getY();
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            actionDownCalled = false;

            // upside
            if (smartShareSmallView.viewStateMovt == 0) {
                smartShareSmallView.performSlideUpAnimation();
            } else if (smartShareSmallView.viewStateMovt == 1) {
                // dismiss when dragged down by more than a quarter of the view height
                if (smartShareSmallView.getY() - dragStartY > smartShareSmallView.getHeight() / 4) {
                    if (smartShareSmallView.getControllerListener() != null) {
                        smartShareSmallView.getControllerListener().closeDialog();
                    }
                }else{
                    //  slide up again
                    smartShareSmallView.performSlideUpAnimation();
                }
            }
        }
        // false lets the NestedScrollView process the event itself; true keeps it from scrolling.
        return handled;
    }
}

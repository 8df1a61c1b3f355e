/*
 * Detects a press on a TextView's right compound drawable and passes that event to the subclass's
 * onDrawableTouch. Any other touch, view type or position is left unconsumed by returning false.
 */
package com.brivora.shoto.interfaces;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    /**
     * 返回true，如果事件已被处理
     */
    public abstract boolean onDrawableTouch(final MotionEvent event);

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN && v instanceof TextView) {
            Drawable right = null;
            final Drawable[] drawables = ((TextView)v).getCompoundDrawables();
            if(drawables != null && drawables.length == 4){
                // Index 2 is the right slot in the left, top, right, bottom order returned by
                // getCompoundDrawables.
                right = drawables[2];
            }
            if(right != null) {
                final float dpConversion = v.getContext().getResources().getDisplayMetrics().density;
                final int clickPadding = (int)((10 * dpConversion) + 0.5);
                final int touchX = (int) event.getX();
                final int touchY = (int) event.getY();
                // 检查单元格边界内现在有一个xy
                final Rect bounds = right.getBounds();
                // TODO：将clickPadding添加到绘图中绑定
                final int x = v.getWidth() - (touchX + clickPadding);
                final int y = touchY - clickPadding;
                if(bounds.contains(x > 0 ? x : x + clickPadding, y > 0 ? y : touchY)) {
                    return onDrawableTouch(event);
                }
            }
        }
        return false;
    }
}

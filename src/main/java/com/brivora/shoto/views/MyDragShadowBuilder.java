package com.brivora.shoto.views;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow the same size as the source view, drawn fully opaque.
 */
public class MyDragShadowBuilder extends View.DragShadowBuilder {

    /**
     * The view that this instance draws as its shadow.
     */
    private View shadow;

    public MyDragShadowBuilder(View v) {
        // Stores the View parameter passed to MyDragShadowBuilder.
        super(v);
        this.shadow = v;

    }

    // Defines a callback that sends the drag shadow dimensions
    // back to the system.

    @Override
    public void onProvideShadowMetrics (Point size, Point touch){
        // Defines local variables
        int width, height;

        // Sets the width of the shadow to the width of the original View
        width = getView().getWidth();

        // Sets the height of the shadow to the height of the original View
        height = getView().getHeight();
        // Sets the size parameter's width and height values. These get back to
        // the system through the size parameter.
        size.set(width, height);
    }

    // Defines a callback that draws the drag shadow in a Canvas that the system
    // constructs
    // from the dimensions passed in onProvideShadowMetrics().
    @Override
    public void onDrawShadow(Canvas canvas) {
        // Draws the stored View, fully opaque, in the Canvas passed in from the system.
        shadow.setAlpha(1.0f);


        shadow.draw(canvas);
    }
}

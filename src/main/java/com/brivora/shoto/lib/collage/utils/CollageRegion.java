package com.brivora.shoto.lib.collage.utils;

/**
 * One cell of a collage. Its edges are fractions (0 to 1) of the collage's width and height.
 */
public class CollageRegion {
    private final int id;
    private final double left;
    private final double top;
    private final double right;
    private final double bottom;

    public CollageRegion(int id, double left, double top, double right, double bottom) {
        this.id = id;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getId() {
        return id;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getRight() {
        return right;
    }

    public double getBottom() {
        return bottom;
    }
}

/*
 * Value type for screen areas with edge helpers, overlap and a hit test. Nothing clamps negative
 * sizes at construction, so callers use empty() to tell whether a rectangle covers any area.
 */
package com.velvelia.miaokatzecore.api.ui.component;

/** Immutable screen rectangle; a width or height of zero or less is empty. */
public final class UiRect {
    public final double x, y, width, height;

    public UiRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double right() { return x + width; }

    public double bottom() { return y + height; }

    public boolean empty() { return width <= 0 || height <= 0; }

    /** The overlap; disjoint rectangles give an empty rectangle with sizes clamped to zero. */
    public UiRect intersect(UiRect other) {
        double left = Math.max(x, other.x), top = Math.max(y, other.y);
        // Example: (0,0,10,10) with (5,5,10,10) gives left 5, top 5 and width min(10,15)-5 = 5, so
        // height is 5 too; with (20,0,5,5) the width min(10,25)-20 = -10 is clamped to 0.
        return new UiRect(left, top, Math.max(0, Math.min(right(), other.right()) - left),
                Math.max(0, Math.min(bottom(), other.bottom()) - top));
    }

    /** Half-open: the left and top edges are inside, the right and bottom edges are not. */
    public boolean contains(double px, double py) {
        // With a width or height of zero, px >= x and px < x cannot both hold, so an empty
        // rectangle contains no point.
        return px >= x && py >= y && px < right() && py < bottom();
    }
}

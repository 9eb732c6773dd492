// Stand-in for ModularUI2 (host GUI library, not served): a widget's rectangle.
package com.cleanroommc.modularui.widget.sizer;

import com.cleanroommc.modularui.api.GuiAxis;

/**
 * Absolute x/y, size, and rx/ry relative to its parent; with its margin and padding.
 */
public class Area {
    public int x;
    public int y;
    public int width;
    public int height;
    public int rx;
    public int ry;
    private final Box margin = new Box();
    private final Box padding = new Box();

    public Area() {}

    public Area(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Box getMargin() { return margin; }

    public Box getPadding() { return padding; }

    public int getPoint(GuiAxis axis) { return axis.isHorizontal() ? x : y; }

    public void setPoint(GuiAxis axis, int value) {
        if (axis.isHorizontal()) x = value;
        else y = value;
    }

    public int getRelativePoint(GuiAxis axis) { return axis.isHorizontal() ? rx : ry; }

    public void setRelativePoint(GuiAxis axis, int value) {
        if (axis.isHorizontal()) rx = value;
        else ry = value;
    }

    public int getSize(GuiAxis axis) { return axis.isHorizontal() ? width : height; }

    public void setSize(GuiAxis axis, int value) {
        if (axis.isHorizontal()) width = value;
        else height = value;
    }

    public boolean isInside(int x, int y) {
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }

    @Override
    public String toString() {
        return "Area{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", rx=" + rx + ", ry=" + ry + "}";
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): the four sides of a margin or padding.
package com.cleanroommc.modularui.widget.sizer;

import com.cleanroommc.modularui.api.GuiAxis;

public class Box {
    public int left;
    public int right;
    public int top;
    public int bottom;

    public void all(int value) {
        left = right = top = bottom = value;
    }

    public void set(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public int getStart(GuiAxis axis) { return axis.isHorizontal() ? left : top; }

    public int getEnd(GuiAxis axis) { return axis.isHorizontal() ? right : bottom; }

    public int getTotal(GuiAxis axis) { return getStart(axis) + getEnd(axis); }
}

// Stand-in for ModularUI2 (host GUI library, not served): the visible area of a scrolling widget, with its scroll data on each axis.
package com.cleanroommc.modularui.widget.scroll;

import com.cleanroommc.modularui.widget.sizer.Area;

public class ScrollArea extends Area {
    private HorizontalScrollData scrollX;
    private VerticalScrollData scrollY;

    public HorizontalScrollData getScrollX() { return scrollX; }

    public VerticalScrollData getScrollY() { return scrollY; }

    public void setScrollDataX(HorizontalScrollData scrollX) { this.scrollX = scrollX; }

    public void setScrollDataY(VerticalScrollData scrollY) { this.scrollY = scrollY; }

    public void setScrollData(ScrollData data) {
        if (data instanceof HorizontalScrollData horizontal) scrollX = horizontal;
        else if (data instanceof VerticalScrollData vertical) scrollY = vertical;
    }
}

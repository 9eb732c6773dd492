// Stand-in for ModularUI2 (host GUI library, not served): the scroll state of one axis of a scroll area: content size, offset, speed and bar look.
package com.cleanroommc.modularui.widget.scroll;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.drawable.IDrawable;

public abstract class ScrollData {
    private final GuiAxis axis;
    private final boolean axisStart;
    private final int thickness;
    private int scrollSize;
    private int scroll;
    private int scrollSpeed = 30;
    private boolean cancelScrollEdge = true;
    private IDrawable texture;

    protected ScrollData(GuiAxis axis, boolean axisStart, int thickness) {
        this.axis = axis;
        this.axisStart = axisStart;
        this.thickness = thickness;
    }

    public GuiAxis getAxis() { return axis; }

    public boolean isOnAxisStart() { return axisStart; }

    public int getThickness() { return thickness; }

    public int getScrollSize() { return scrollSize; }

    public void setScrollSize(int scrollSize) { this.scrollSize = Math.max(0, scrollSize); }

    public int getScroll() { return scroll; }

    public int getScrollSpeed() { return scrollSpeed; }

    public void setScrollSpeed(int scrollSpeed) { this.scrollSpeed = scrollSpeed; }

    public boolean isCancelScrollEdge() { return cancelScrollEdge; }

    /** Whether a wheel turn at an end of the range is swallowed. */
    public void setCancelScrollEdge(boolean cancelScrollEdge) { this.cancelScrollEdge = cancelScrollEdge; }

    public IDrawable getTexture() { return texture; }

    public ScrollData texture(IDrawable texture) {
        this.texture = texture;
        return this;
    }

    /** The largest offset: content size less the visible size. */
    public int getMaxScroll(ScrollArea area) {
        int visible = area.getSize(axis) - area.getPadding().getTotal(axis);
        return Math.max(0, scrollSize - visible);
    }

    public boolean isScrollBarActive(ScrollArea area) {
        return getMaxScroll(area) > 0;
    }

    /** Keeps the offset in range; true if it moved. */
    public boolean clamp(ScrollArea area) {
        int clamped = Math.max(0, Math.min(scroll, getMaxScroll(area)));
        boolean moved = clamped != scroll;
        scroll = clamped;
        return moved;
    }

    public void scrollTo(ScrollArea area, int offset) {
        scroll = offset;
        clamp(area);
    }

    /** A wheel turn; true if the offset moved (or an edge swallows it). */
    public boolean scrollBy(ScrollArea area, int amount) {
        int before = scroll;
        scrollTo(area, scroll + amount);
        return scroll != before || cancelScrollEdge;
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): a resize node of a fixed area (a screen or a window): always fully worked out.
package com.cleanroommc.modularui.widget.sizer;

public abstract class StaticResizer extends ResizeNode {
    @Override
    public abstract Area getArea();

    @Override
    public boolean resize(boolean isParentLayout) { return true; }

    @Override
    public boolean isPosCalculated(com.cleanroommc.modularui.api.GuiAxis axis) { return true; }

    @Override
    public boolean isSizeCalculated(com.cleanroommc.modularui.api.GuiAxis axis) { return true; }

    @Override
    public boolean isXCalculated() { return true; }

    @Override
    public boolean isYCalculated() { return true; }

    @Override
    public boolean isWidthCalculated() { return true; }

    @Override
    public boolean isHeightCalculated() { return true; }

    @Override
    public boolean isSelfFullyCalculated() { return true; }

    @Override
    public boolean isFullyCalculated() { return true; }

    @Override
    public void postResize() {}

    @Override
    public void preApplyPos() {}

    @Override
    public void applyPos() {}
}

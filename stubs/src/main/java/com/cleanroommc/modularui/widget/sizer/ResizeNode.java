// Stand-in for ModularUI2 (host GUI library, not served): a node of the resize tree.
package com.cleanroommc.modularui.widget.sizer;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.api.widget.IWidget;

/**
 * A widget's position and size rules on both axes and what of them has been worked out. resize() works
 * out what its parent allows, a layout widget places its children, postResize() covers children,
 * preApplyPos() makes the position absolute.
 */
public class ResizeNode {
    private final IWidget widget;
    private ResizeNode parent;
    private ResizeNode relativeTo;
    private final Unit[] start = {new Unit(), new Unit()};
    private final Unit[] end = {new Unit(), new Unit()};
    private final Unit[] size = {new Unit(), new Unit()};
    private final boolean[] coverChildren = new boolean[2];
    private boolean expanded;
    private final int[] minSize = new int[2];
    private GuiAxis expandedAxis;
    private final boolean[] posCalculated = new boolean[2];
    private final boolean[] sizeCalculated = new boolean[2];
    private boolean layoutDone = true;
    private boolean childrenResized;

    public ResizeNode(IWidget widget) {
        this.widget = widget;
    }

    /** For nodes without a widget (a screen). */
    protected ResizeNode() {
        this(null);
    }

    public IWidget getWidget() { return widget; }

    public Area getArea() { return widget.getArea(); }

    public ResizeNode getParent() { return parent; }

    private static int index(GuiAxis axis) { return axis.isHorizontal() ? 0 : 1; }

    public Unit getStart(GuiAxis axis) { return start[index(axis)]; }

    public Unit getEnd(GuiAxis axis) { return end[index(axis)]; }

    public Unit getSize(GuiAxis axis) { return size[index(axis)]; }

    public void setCoverChildren(GuiAxis axis, boolean cover) { coverChildren[index(axis)] = cover; }

    public boolean isCoverChildren(GuiAxis axis) { return coverChildren[index(axis)]; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    /** The least size a covering node takes on the axis. */
    public void setMinSize(GuiAxis axis, int size) { minSize[index(axis)] = size; }

    public boolean isExpanded() { return expanded; }

    /** Sizes and positions relative to another node instead of the parent. */
    public void relative(ResizeNode node) { this.relativeTo = node; }

    /** Joins the tree: the parent (or the node set by relative) and the window. */
    public void initialize(ResizeNode parent, ResizeNode window) {
        this.parent = relativeTo != null ? relativeTo : parent;
    }

    public void initResizing(boolean onOpen) {
        for (int i = 0; i < 2; i++) {
            posCalculated[i] = false;
            sizeCalculated[i] = false;
        }
        layoutDone = !isLayout();
        childrenResized = false;
    }

    public boolean isLayout() { return widget instanceof ILayoutWidget; }

    /** Takes the axis along which the parent layout expands this node, if it is expanded. */
    public void checkExpanded(GuiAxis axis) {
        expandedAxis = expanded ? axis : null;
    }

    public GuiAxis getExpandedAxis() { return expandedAxis; }

    /** Works out what the parent allows; true when position and size are known on both axes. */
    public boolean resize(boolean isParentLayout) {
        resizeAxis(GuiAxis.X, isParentLayout);
        resizeAxis(GuiAxis.Y, isParentLayout);
        return isSelfFullyCalculated();
    }

    private int parentContentSize(GuiAxis axis) {
        return parent.getArea().getSize(axis) - parent.getArea().getPadding().getTotal(axis);
    }

    private boolean parentSizeKnown(GuiAxis axis) {
        return parent != null && parent.isSizeCalculated(axis);
    }

    private void resizeAxis(GuiAxis axis, boolean isParentLayout) {
        int i = index(axis);
        Area area = getArea();
        if (!sizeCalculated[i]) {
            Unit rule = size[i];
            if (rule.isSet()) {
                if (!rule.isRelative()) setSize(axis, rule.resolve(0, 0));
                else if (parentSizeKnown(axis)) setSize(axis, rule.resolve(parentContentSize(axis), 0));
            } else if (coverChildren[i] || expandedAxis == axis || isLayout()) {
                // worked out from the children (a layout without a size covers them), or by the parent layout
            } else if (start[i].isSet() && end[i].isSet()) {
                if (parentSizeKnown(axis)) {
                    int parentSize = parentContentSize(axis);
                    setSize(axis, parentSize - start[i].resolve(parentSize, 0) - end[i].resolve(parentSize, 0));
                }
            } else {
                int defaultSize = axis.isHorizontal() ? widget.getDefaultWidth() : widget.getDefaultHeight();
                setSize(axis, Math.max(0, defaultSize));
            }
        }
        if (!posCalculated[i]) {
            Unit rule = start[i].isSet() ? start[i] : end[i].isSet() ? end[i] : null;
            int base = parent == null ? 0 : parent.getArea().getPadding().getStart(axis);
            int margin = area.getMargin().getStart(axis);
            if (rule == null) {
                if (!isParentLayout) setRelativePos(axis, base + margin);
            } else if ((!rule.isRelative() || parentSizeKnown(axis)) && (!rule.usesOwnSize() || sizeCalculated[i])) {
                int parentSize = parentSizeKnown(axis) ? parentContentSize(axis) : 0;
                if (rule == start[i]) {
                    setRelativePos(axis, base + margin + rule.resolve(parentSize, area.getSize(axis)));
                } else if (sizeCalculated[i] && parentSizeKnown(axis)) {
                    setRelativePos(axis, base + parentSize - rule.resolve(parentSize, area.getSize(axis))
                            - area.getSize(axis) - area.getMargin().getEnd(axis));
                }
            }
        }
    }

    public void setSize(GuiAxis axis, int value) {
        getArea().setSize(axis, value);
        sizeCalculated[index(axis)] = true;
    }

    public void setRelativePos(GuiAxis axis, int value) {
        getArea().setRelativePoint(axis, value);
        posCalculated[index(axis)] = true;
    }

    public boolean layoutChildren() {
        return !(widget instanceof ILayoutWidget layout) || layout.layoutWidgets();
    }

    public boolean postLayoutChildren() {
        return !(widget instanceof ILayoutWidget layout) || layout.postLayoutWidgets();
    }

    /** Covers the children on the axes that ask for it, then lets the widget react. */
    public void postResize() {
        for (GuiAxis axis : GuiAxis.values()) {
            int i = index(axis);
            if (!(coverChildren[i] || isLayout() && !size[i].isSet() && expandedAxis != axis) || sizeCalculated[i]) continue;
            int extent = 0;
            boolean known = true;
            for (IWidget child : widget.getChildren()) {
                if (!child.isEnabled()) continue;
                ResizeNode node = child.resizer();
                // A child placed against this node's size cannot size it.
                if (node.getEnd(axis).isSet() || node.getStart(axis).isRelative() || node.getSize(axis).isRelative()) continue;
                if (!node.isSizeCalculated(axis) || !node.isPosCalculated(axis)) {
                    known = false;
                    break;
                }
                Area childArea = child.getArea();
                extent = Math.max(extent, childArea.getRelativePoint(axis) + childArea.getSize(axis) + childArea.getMargin().getEnd(axis));
            }
            if (known) setSize(axis, Math.max(minSize[i], extent + getArea().getPadding().getEnd(axis)));
        }
        widget.postResize();
    }

    /** Makes the position absolute from the parent's. */
    public void preApplyPos() {
        Area area = getArea();
        if (parent == null) {
            area.x = area.rx;
            area.y = area.ry;
        } else {
            area.x = parent.getArea().x + area.rx;
            area.y = parent.getArea().y + area.ry;
        }
    }

    /** Makes the relative position agree with the absolute one. */
    public void applyPos() {
        if (parent == null) return;
        Area area = getArea();
        area.rx = area.x - parent.getArea().x;
        area.ry = area.y - parent.getArea().y;
    }

    public boolean isPosCalculated(GuiAxis axis) { return posCalculated[index(axis)]; }

    public boolean isSizeCalculated(GuiAxis axis) { return sizeCalculated[index(axis)]; }

    public boolean isXCalculated() { return posCalculated[0]; }

    public boolean isYCalculated() { return posCalculated[1]; }

    public boolean isWidthCalculated() { return sizeCalculated[0]; }

    public boolean isHeightCalculated() { return sizeCalculated[1]; }

    public boolean isSelfFullyCalculated() {
        return posCalculated[0] && posCalculated[1] && sizeCalculated[0] && sizeCalculated[1];
    }

    public boolean isFullyCalculated() {
        return isSelfFullyCalculated() && childrenResized && layoutDone;
    }

    /** A child of a layout counts its position as known once its size is, for the layout places it. */
    public boolean isFullyCalculated(boolean isParentLayout) {
        boolean self = isSelfFullyCalculated() || (isParentLayout && sizeCalculated[0] && sizeCalculated[1]);
        return self && childrenResized && layoutDone;
    }

    public void setLayoutDone(boolean layoutDone) { this.layoutDone = layoutDone; }

    public boolean isLayoutDone() { return layoutDone; }

    public void setChildrenResized(boolean childrenResized) { this.childrenResized = childrenResized; }

    public boolean areChildrenCalculated() { return childrenResized; }

    public String getDebugDisplayName() { return widget == null ? getClass().getSimpleName() : widget.toString(); }
}

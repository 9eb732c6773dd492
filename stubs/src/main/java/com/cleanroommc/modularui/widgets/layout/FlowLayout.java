// Stand-in for ModularUI2 (host GUI library, not served): places children one after another along an axis (with spacing, alignment and expanded children), as Flow and ListWidget do.
package com.cleanroommc.modularui.widgets.layout;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widget.sizer.ResizeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlowLayout {
    private FlowLayout() {}

    /** Places the children of the widget; true when all could be placed. Returns the content length through the last child. */
    public static boolean layout(IWidget parent, GuiAxis axis, int childPadding, Alignment.MainAxis mainAxisAlignment,
                          Alignment.CrossAxis crossAxisAlignment, boolean reverse, boolean collapseDisabled, int[] contentLength) {
        ResizeNode node = parent.resizer();
        Area area = parent.getArea();
        GuiAxis cross = axis.getOther();
        List<IWidget> children = new ArrayList<>();
        for (IWidget child : parent.getChildren()) {
            if (collapseDisabled && !child.isEnabled()) continue;
            ResizeNode childNode = child.resizer();
            if (childNode.getStart(axis).isSet() || childNode.getEnd(axis).isSet()) continue;
            children.add(child);
        }
        if (reverse) Collections.reverse(children);
        boolean mainKnown = node.isSizeCalculated(axis);
        int available = mainKnown ? area.getSize(axis) - area.getPadding().getTotal(axis) : 0;
        int used = 0;
        List<IWidget> expanded = new ArrayList<>();
        for (IWidget child : children) {
            Area childArea = child.getArea();
            used += childArea.getMargin().getTotal(axis);
            if (child.resizer().isExpanded()) expanded.add(child);
            else if (child.resizer().isSizeCalculated(axis)) used += childArea.getSize(axis);
            else return false;
        }
        used += Math.max(0, children.size() - 1) * childPadding;
        if (!expanded.isEmpty()) {
            if (!mainKnown) return false;
            int share = Math.max(0, available - used) / expanded.size();
            for (IWidget child : expanded) {
                child.resizer().setSize(axis, share);
                used += share;
            }
        }
        int position = area.getPadding().getStart(axis);
        if (mainKnown && mainAxisAlignment == Alignment.MainAxis.CENTER) position += Math.max(0, available - used) / 2;
        else if (mainKnown && mainAxisAlignment == Alignment.MainAxis.END) position += Math.max(0, available - used);
        int gap = childPadding;
        if (mainKnown && children.size() > 1 && mainAxisAlignment == Alignment.MainAxis.SPACE_BETWEEN) {
            gap += Math.max(0, available - used) / (children.size() - 1);
        }
        boolean crossKnown = node.isSizeCalculated(cross);
        int crossAvailable = crossKnown ? area.getSize(cross) - area.getPadding().getTotal(cross) : 0;
        boolean done = true;
        for (IWidget child : children) {
            Area childArea = child.getArea();
            position += childArea.getMargin().getStart(axis);
            child.resizer().setRelativePos(axis, position);
            position += childArea.getSize(axis) + childArea.getMargin().getEnd(axis) + gap;
            ResizeNode childNode = child.resizer();
            if (childNode.getStart(cross).isSet() || childNode.getEnd(cross).isSet()) continue;
            int crossStart = area.getPadding().getStart(cross) + childArea.getMargin().getStart(cross);
            if (crossAxisAlignment == Alignment.CrossAxis.START) {
                childNode.setRelativePos(cross, crossStart);
            } else if (crossKnown && childNode.isSizeCalculated(cross)) {
                int free = crossAvailable - childArea.getSize(cross) - childArea.getMargin().getTotal(cross);
                childNode.setRelativePos(cross, crossStart + (crossAxisAlignment == Alignment.CrossAxis.CENTER ? free / 2 : free));
            } else {
                done = false;
            }
        }
        contentLength[0] = used + area.getPadding().getTotal(axis);
        return done;
    }
}

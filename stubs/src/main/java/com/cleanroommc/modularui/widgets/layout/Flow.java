// Stand-in for ModularUI2 (host GUI library, not served): a row or column: children placed one after another.
package com.cleanroommc.modularui.widgets.layout;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.ParentWidget;

public class Flow extends ParentWidget<Flow> implements ILayoutWidget, IExpander {
    private final GuiAxis axis;
    private int childPadding;
    private Alignment.MainAxis mainAxisAlignment = Alignment.MainAxis.START;
    private Alignment.CrossAxis crossAxisAlignment = Alignment.CrossAxis.CENTER;
    private boolean reverseLayout;
    private boolean collapseDisabledChild;

    public Flow(GuiAxis axis) {
        this.axis = axis;
    }

    public static Flow row() {
        return new Flow(GuiAxis.X);
    }

    public static Flow column() {
        return new Flow(GuiAxis.Y);
    }

    public static Flow col() {
        return column();
    }

    public GuiAxis getAxis() { return axis; }

    @Override
    public GuiAxis getExpandAxis() { return axis; }

    public Flow childPadding(int childPadding) {
        this.childPadding = childPadding;
        return this;
    }

    public Flow mainAxisAlignment(Alignment.MainAxis mainAxisAlignment) {
        this.mainAxisAlignment = mainAxisAlignment;
        return this;
    }

    public Flow crossAxisAlignment(Alignment.CrossAxis crossAxisAlignment) {
        this.crossAxisAlignment = crossAxisAlignment;
        return this;
    }

    public Flow reverseLayout(boolean reverseLayout) {
        this.reverseLayout = reverseLayout;
        return this;
    }

    /** Disabled children take no space. */
    public Flow collapseDisabledChild() {
        this.collapseDisabledChild = true;
        return this;
    }

    @Override
    public boolean layoutWidgets() {
        return FlowLayout.layout(this, axis, childPadding, mainAxisAlignment, crossAxisAlignment, reverseLayout,
                collapseDisabledChild, new int[1]);
    }
}

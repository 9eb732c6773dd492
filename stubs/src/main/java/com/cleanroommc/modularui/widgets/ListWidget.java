// Stand-in for ModularUI2 (host GUI library, not served): a scrolling list: children one after another along its scroll axis.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.AbstractScrollWidget;
import com.cleanroommc.modularui.widget.scroll.HorizontalScrollData;
import com.cleanroommc.modularui.widget.scroll.ScrollData;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.layout.FlowLayout;

public class ListWidget<I extends IWidget, W extends ListWidget<I, W>> extends AbstractScrollWidget<I, W> implements ILayoutWidget {
    private ScrollData scrollData;
    private int childPadding;
    private int maxSize = -1;
    private Alignment.CrossAxis crossAxisAlignment = Alignment.CrossAxis.CENTER;
    private boolean collapseDisabledChild;

    public ListWidget() {
        this(new VerticalScrollData());
    }

    public ListWidget(ScrollData data) {
        super(null, null);
        scrollDirection(data);
    }

    public W scrollDirection(ScrollData data) {
        this.scrollData = data;
        getScrollArea().setScrollDataX(data instanceof HorizontalScrollData horizontal ? horizontal : null);
        getScrollArea().setScrollDataY(data instanceof VerticalScrollData vertical ? vertical : null);
        return getThis();
    }

    public ScrollData getScrollData() { return scrollData; }

    public GuiAxis getAxis() { return scrollData.getAxis(); }

    public W childPadding(int childPadding) {
        this.childPadding = childPadding;
        return getThis();
    }

    /** Covers its children along its axis, up to this size. */
    public W maxSize(int maxSize) {
        this.maxSize = maxSize;
        return getThis();
    }

    public W crossAxisAlignment(Alignment.CrossAxis crossAxisAlignment) {
        this.crossAxisAlignment = crossAxisAlignment;
        return getThis();
    }

    /** Shadows at the scrolled-away edges (drawn only with a window). */
    public W showScrollShadows(boolean showScrollShadows) {
        return getThis();
    }

    public W collapseDisabledChild() {
        this.collapseDisabledChild = true;
        return getThis();
    }

    @Override
    public boolean layoutWidgets() {
        int[] length = new int[1];
        boolean done = FlowLayout.layout(this, getAxis(), childPadding, Alignment.MainAxis.START, crossAxisAlignment,
                false, collapseDisabledChild, length);
        scrollData.setScrollSize(length[0]);
        if (maxSize >= 0 && !resizer().isSizeCalculated(getAxis())) {
            resizer().setSize(getAxis(), Math.min(maxSize, length[0]));
        }
        scrollData.clamp(getScrollArea());
        return done;
    }
}

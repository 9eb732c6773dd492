// Stand-in for ModularUI2 (host GUI library, not served): a parent widget whose children scroll inside its area.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.UpOrDown;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.scroll.HorizontalScrollData;
import com.cleanroommc.modularui.widget.scroll.ScrollArea;
import com.cleanroommc.modularui.widget.scroll.ScrollData;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widget.sizer.Area;

public class AbstractScrollWidget<I extends IWidget, W extends AbstractScrollWidget<I, W>> extends AbstractParentWidget<I, W> {
    private final ScrollArea scrollArea = new ScrollArea();

    protected AbstractScrollWidget(HorizontalScrollData x, VerticalScrollData y) {
        scrollArea.setScrollDataX(x);
        scrollArea.setScrollDataY(y);
    }

    /** The scroll area is the widget's area (with its padding and scroll offsets). */
    @Override
    public Area getArea() { return scrollArea; }

    public ScrollArea getScrollArea() { return scrollArea; }

    public int getScrollX() { return scrollArea.getScrollX() == null ? 0 : scrollArea.getScrollX().getScroll(); }

    public int getScrollY() { return scrollArea.getScrollY() == null ? 0 : scrollArea.getScrollY().getScroll(); }

    @Override
    public boolean onMouseScroll(UpOrDown scrollDirection, int amount) {
        if (super.onMouseScroll(scrollDirection, amount)) return true;
        ScrollData data = scrollArea.getScrollY() != null ? scrollArea.getScrollY() : scrollArea.getScrollX();
        return data != null && data.scrollBy(scrollArea, -scrollDirection.modifier * data.getScrollSpeed());
    }
}

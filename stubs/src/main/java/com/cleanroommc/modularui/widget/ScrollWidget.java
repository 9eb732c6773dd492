// Stand-in for ModularUI2 (host GUI library, not served): a parent widget whose children scroll.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.scroll.HorizontalScrollData;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;

public class ScrollWidget<W extends ScrollWidget<W>> extends AbstractScrollWidget<IWidget, W> {
    public ScrollWidget() {
        this(null, new VerticalScrollData());
    }

    public ScrollWidget(VerticalScrollData data) {
        this(null, data);
    }

    public ScrollWidget(HorizontalScrollData data) {
        this(data, null);
    }

    public ScrollWidget(HorizontalScrollData x, VerticalScrollData y) {
        super(x, y);
    }
}

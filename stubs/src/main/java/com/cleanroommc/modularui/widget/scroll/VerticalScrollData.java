// Stand-in for ModularUI2 (host GUI library, not served): vertical scrolling.
package com.cleanroommc.modularui.widget.scroll;

import com.cleanroommc.modularui.api.GuiAxis;

public class VerticalScrollData extends ScrollData {
    public VerticalScrollData() {
        this(false, 4);
    }

    /** leftAlignment puts the bar on the left. */
    public VerticalScrollData(boolean leftAlignment, int thickness) {
        super(GuiAxis.Y, leftAlignment, thickness);
    }

    public VerticalScrollData cancelScrollEdge(boolean cancelScrollEdge) {
        setCancelScrollEdge(cancelScrollEdge);
        return this;
    }
}

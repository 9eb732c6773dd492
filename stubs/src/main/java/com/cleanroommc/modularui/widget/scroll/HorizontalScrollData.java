// Stand-in for ModularUI2 (host GUI library, not served): horizontal scrolling.
package com.cleanroommc.modularui.widget.scroll;

import com.cleanroommc.modularui.api.GuiAxis;

public class HorizontalScrollData extends ScrollData {
    public HorizontalScrollData() {
        this(false, 4);
    }

    /** topAlignment puts the bar at the top. */
    public HorizontalScrollData(boolean topAlignment, int thickness) {
        super(GuiAxis.X, topAlignment, thickness);
    }

    public HorizontalScrollData cancelScrollEdge(boolean cancelScrollEdge) {
        setCancelScrollEdge(cancelScrollEdge);
        return this;
    }
}

// Stand-in for ModularUI 1 (host GUI library, not served): a widget of a window, at its declared position and size.
package com.gtnewhorizons.modularui.api.widget;

import com.gtnewhorizons.modularui.api.math.Pos2d;
import com.gtnewhorizons.modularui.api.math.Size;

public class Widget {
    private Pos2d pos = Pos2d.zero();
    private Size size = new Size(18, 18);

    public Pos2d getPos() { return pos; }

    public Size getSize() { return size; }

    public Widget setPos(Pos2d pos) {
        this.pos = pos;
        return this;
    }

    public Widget setSize(int width, int height) {
        this.size = new Size(width, height);
        return this;
    }
}

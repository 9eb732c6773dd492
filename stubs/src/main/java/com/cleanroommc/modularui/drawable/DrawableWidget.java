// Stand-in for ModularUI2 (host GUI library, not served): a widget that shows one drawable.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.widget.Widget;

public class DrawableWidget extends Widget<DrawableWidget> {
    private final IDrawable drawable;

    public DrawableWidget(IDrawable drawable) {
        this.drawable = drawable;
        background(drawable);
    }

    public IDrawable getDrawable() { return drawable; }
}

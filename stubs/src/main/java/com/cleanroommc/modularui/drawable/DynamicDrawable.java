// Stand-in for ModularUI2 (host GUI library, not served): a drawable chosen anew each time it is drawn.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

import java.util.function.Supplier;

public class DynamicDrawable implements IDrawable {
    private final Supplier<IDrawable> supplier;

    public DynamicDrawable(Supplier<IDrawable> supplier) {
        this.supplier = supplier;
    }

    /** The drawable the supplier gives now. */
    public IDrawable getCurrent() { return supplier.get(); }

    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        IDrawable drawable = supplier.get();
        if (drawable != null) drawable.draw(context, x, y, width, height, widgetTheme);
    }
}

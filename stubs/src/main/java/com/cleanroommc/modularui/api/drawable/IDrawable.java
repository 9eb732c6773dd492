// Stand-in for ModularUI2 (host GUI library, not served): something drawn into a rectangle (backgrounds, overlays, icons, text).
package com.cleanroommc.modularui.api.drawable;

import com.cleanroommc.modularui.drawable.DrawableWidget;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.cleanroommc.modularui.widget.Widget;

@FunctionalInterface
public interface IDrawable {
    IDrawable EMPTY = (context, x, y, width, height, widgetTheme) -> {};
    IDrawable NONE = (context, x, y, width, height, widgetTheme) -> {};

    void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme);

    /** Whether the widget theme's colour is applied before drawing. */
    default boolean canApplyTheme() { return false; }

    /** A widget showing this drawable as its background. */
    default Widget<?> asWidget() {
        return new DrawableWidget(this);
    }
}

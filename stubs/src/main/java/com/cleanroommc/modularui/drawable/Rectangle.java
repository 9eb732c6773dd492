// Stand-in for ModularUI2 (host GUI library, not served): a filled rectangle of one colour.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

public class Rectangle implements IDrawable {
    private int color = 0xFFFFFFFF;
    private boolean hollow;
    private int borderThickness = 1;

    public Rectangle color(int color) {
        this.color = color;
        return this;
    }

    public Rectangle setColor(int color) {
        return color(color);
    }

    public int getColor() { return color; }

    /** Only the border is drawn. */
    public Rectangle hollow(int borderThickness) {
        this.hollow = true;
        this.borderThickness = borderThickness;
        return this;
    }

    public Rectangle hollow() {
        return hollow(1);
    }

    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        if (!hollow) {
            GuiDraw.drawRect(x, y, width, height, color);
            return;
        }
        GuiDraw.drawRect(x, y, width, borderThickness, color);
        GuiDraw.drawRect(x, y + height - borderThickness, width, borderThickness, color);
        GuiDraw.drawRect(x, y + borderThickness, borderThickness, height - 2 * borderThickness, color);
        GuiDraw.drawRect(x + width - borderThickness, y + borderThickness, borderThickness, height - 2 * borderThickness, color);
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): the drawing style shared by all text keys.
package com.cleanroommc.modularui.drawable.text;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.cleanroommc.modularui.utils.Alignment;

import java.util.function.IntSupplier;

public abstract class BaseKey implements IKey {
    private IntSupplier color;
    private float scale = 1f;
    private Boolean shadow;
    private Alignment alignment = Alignment.Center;

    @Override
    public IKey color(int color) {
        this.color = () -> color;
        return this;
    }

    @Override
    public IKey color(IntSupplier color) {
        this.color = color;
        return this;
    }

    @Override
    public Integer getColor() { return color == null ? null : color.getAsInt(); }

    @Override
    public IKey scale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public float getScale() { return scale; }

    @Override
    public IKey shadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    @Override
    public Boolean getShadow() { return shadow; }

    @Override
    public IKey alignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    @Override
    public Alignment getAlignment() { return alignment; }

    /** Lays the text out in the rectangle (nothing is drawn: there is no window). */
    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {
        TextRenderer renderer = TextRenderer.SHARED;
        renderer.setColor(color != null ? color.getAsInt() : widgetTheme == null ? 0xFF404040 : widgetTheme.getTextColor());
        renderer.setShadow(shadow != null ? shadow : widgetTheme != null && widgetTheme.getTextShadow());
        renderer.setScale(scale);
        renderer.setAlignment(alignment, width, height);
        renderer.setPos(x, y);
        renderer.draw(getFormatted());
    }

    @Override
    public String toString() {
        return getFormatted();
    }
}

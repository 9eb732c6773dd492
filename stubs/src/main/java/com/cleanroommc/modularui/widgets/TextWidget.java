// Stand-in for ModularUI2 (host GUI library, not served): a widget showing a text key; sized to its text unless sized.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.text.TextRenderer;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.Widget;

import java.util.function.IntSupplier;

public class TextWidget<W extends TextWidget<W>> extends Widget<W> {
    private final IKey key;
    private Alignment alignment = Alignment.CenterLeft;
    private IntSupplier color;
    private Boolean shadow;
    private float scale = 1f;
    private int maxWidth = -1;

    public TextWidget(IKey key) {
        this.key = key;
    }

    public TextWidget(String text) {
        this(IKey.str(text));
    }

    public IKey getKey() { return key; }

    /** The text as shown now. */
    public String getText() { return key.getFormatted(); }

    public W alignment(Alignment alignment) {
        this.alignment = alignment;
        return getThis();
    }

    public W textAlign(Alignment alignment) {
        return alignment(alignment);
    }

    public Alignment getAlignment() { return alignment; }

    public W color(int color) {
        this.color = () -> color;
        return getThis();
    }

    /** A colour read each time the text is drawn. */
    public W color(IntSupplier color) {
        this.color = color;
        return getThis();
    }

    public Integer getColor() { return color != null ? color.getAsInt() : key.getColor(); }

    public W shadow(boolean shadow) {
        this.shadow = shadow;
        return getThis();
    }

    public W scale(float scale) {
        this.scale = scale;
        return getThis();
    }

    public float getScale() { return scale; }

    public W maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return getThis();
    }

    private TextRenderer measure() {
        TextRenderer renderer = new TextRenderer();
        renderer.setSimulate(true);
        renderer.setScale(scale);
        int width = resizer().isWidthCalculated() ? getArea().width : maxWidth;
        renderer.setAlignment(alignment, width);
        renderer.draw(getText());
        return renderer;
    }

    @Override
    public int getDefaultWidth() {
        return (int) Math.ceil(measure().getLastWidth());
    }

    @Override
    public int getDefaultHeight() {
        return (int) Math.ceil(measure().getLastHeight());
    }
}

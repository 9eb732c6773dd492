// Stand-in for ModularUI2 (host GUI library, not served): a slider over a number range, bound to a value.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.value.IDoubleValue;
import com.cleanroommc.modularui.value.DoubleValue;
import com.cleanroommc.modularui.widget.Widget;

public class SliderWidget extends Widget<SliderWidget> {
    private IDoubleValue<?> value = new DoubleValue(0);
    private GuiAxis axis = GuiAxis.X;
    private double min;
    private double max = 1;
    /**
     * The handle's width, height and texture are only stored in this stub; the library's slider
     * sizes and draws its handle with them.
     */
    private int sliderWidth = 6;
    private int sliderHeight = 12;
    private IDrawable sliderTexture;

    public SliderWidget value(IDoubleValue<?> value) {
        this.value = value;
        return this;
    }

    public IDoubleValue<?> getValue() { return value; }

    public SliderWidget setAxis(GuiAxis axis) {
        this.axis = axis;
        return this;
    }

    public GuiAxis getAxis() { return axis; }

    public SliderWidget bounds(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public SliderWidget sliderWidth(int sliderWidth) {
        this.sliderWidth = sliderWidth;
        return this;
    }

    public SliderWidget sliderHeight(int sliderHeight) {
        this.sliderHeight = sliderHeight;
        return this;
    }

    public SliderWidget sliderTexture(IDrawable sliderTexture) {
        this.sliderTexture = sliderTexture;
        return this;
    }

    /** Moves the slider to the value (kept within the bounds). */
    public void setSliderValue(double newValue) {
        value.setDoubleValue(Math.max(min, Math.min(max, newValue)));
    }

    public double getSliderValue() { return value.getDoubleValue(); }
}

// Stand-in for ModularUI2 (host GUI library, not served): a tooltip: lines of text and drawables, built by the widget's tooltip builders when shown.
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.FluidStack;

public class RichTooltip {
    private final List<List<IDrawable>> lines = new ArrayList<>();
    private final List<Consumer<RichTooltip>> builders = new ArrayList<>();
    private boolean autoUpdate;
    private boolean lineOpen;

    /** Adds to the current line. */
    public RichTooltip add(IDrawable drawable) {
        if (!lineOpen) {
            lines.add(new ArrayList<>());
            lineOpen = true;
        }
        lines.get(lines.size() - 1).add(drawable);
        return this;
    }

    public RichTooltip add(String text) {
        return add(IKey.str(text));
    }

    /** Adds to the current line and ends it. */
    public RichTooltip addLine(IDrawable drawable) {
        add(drawable);
        return newLine();
    }

    public RichTooltip addLine(String text) {
        return addLine(IKey.str(text));
    }

    public RichTooltip newLine() {
        if (!lineOpen) lines.add(new ArrayList<>());
        lineOpen = false;
        return this;
    }

    /** The fluid's name line. */
    public RichTooltip addFromFluid(FluidStack fluid) {
        return addLine(IKey.str(StatCollector.func_74838_a("fluid." + fluid.getFluid().getName())));
    }

    public RichTooltip tooltipBuilder(Consumer<RichTooltip> builder) {
        builders.add(builder);
        return this;
    }

    public RichTooltip setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        return this;
    }

    public boolean isAutoUpdate() { return autoUpdate; }

    public boolean hasBuilders() { return !builders.isEmpty(); }

    public boolean isEmpty() { return lines.isEmpty(); }

    public void reset() {
        lines.clear();
        lineOpen = false;
    }

    /** Runs the builders on a cleared tooltip, as when it is shown. */
    public RichTooltip buildTooltip() {
        reset();
        for (Consumer<RichTooltip> builder : builders) builder.accept(this);
        return this;
    }

    /** Each line's text as shown. */
    public List<String> getLines() {
        List<String> text = new ArrayList<>();
        for (List<IDrawable> line : lines) {
            StringBuilder builder = new StringBuilder();
            for (IDrawable drawable : line) {
                if (drawable instanceof IKey key) builder.append(key.getFormatted());
            }
            text.add(builder.toString());
        }
        return text;
    }
}

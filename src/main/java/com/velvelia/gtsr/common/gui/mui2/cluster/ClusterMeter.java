/*
 * Draws a horizontal progress bar: a dark rectangle over the full width, then an orange one whose
 * width follows the supplied fraction, which is read again on every draw.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.drawable.Rectangle;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.function.DoubleSupplier;

final class ClusterMeter implements IDrawable {
    private final DoubleSupplier progress;
    private final Rectangle empty = new Rectangle().color(0xFF3A3A3F);
    private final Rectangle full = new Rectangle().color(0xFFF0A028);

    ClusterMeter(DoubleSupplier progress) { this.progress = progress; }

    @Override
    @SideOnly(Side.CLIENT)
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme theme) {
        empty.draw(context, x, y, width, height, theme);
        // The fraction is clamped to 0..1 before scaling, then truncated. At width 100, a fraction
        // of 0.456 fills 45 pixels, 1.5 fills all 100, and a negative value fills none.
        int filled = (int) (width * Math.max(0.0, Math.min(1.0, progress.getAsDouble())));
        if (filled > 0) full.draw(context, x, y, filled, height, theme);
    }
}

/*
 * Draws a progress bar: a dark background across the full width, then an orange fill sized by the
 * supplier's value clamped to 0..1.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.function.DoubleSupplier;

final class CriticalProgressBar implements IDrawable {
    private final DoubleSupplier progress;
    CriticalProgressBar(DoubleSupplier progress) { this.progress = progress; }
    @Override @SideOnly(Side.CLIENT) public void draw(GuiContext context, int x, int y, int w, int h, WidgetTheme theme) {
        double value = Math.max(0.0, Math.min(1.0, progress.getAsDouble()));
        // The fill width is rounded; for example, 0.25 on a 78-pixel bar is 19.5, which rounds to
        // 20. A zero-width fill is not drawn.
        GuiDraw.drawRect(x, y, w, h, 0xFF3A3A3F); int filled = (int) Math.round(w * value); if (filled > 0) GuiDraw.drawRect(x, y, filled, h, 0xFFF0A028);
    }
    public boolean canApplyTheme() { return false; }
}

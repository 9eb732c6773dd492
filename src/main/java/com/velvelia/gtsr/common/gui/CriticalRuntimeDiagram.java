/*
 * Draws a small runtime diagram for the GUI, choosing the picture by the snapshot configuration's
 * kind and leaving any other kind blank. The supplier is called on every draw. Values come from
 * the snapshot's runtime rows, which value and number look up by keys of the form
 * "ui.runtime.<suffix>".
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

import java.math.BigDecimal;
import java.util.function.Supplier;

final class CriticalRuntimeDiagram implements IDrawable {
    private static final int COPPER = 0xFFC48A50, GOLD = 0xFFEAC879, MUTED = 0xFF43535F, LIVE = 0xFF82B49B;
    private final Supplier<CriticalBusinessSnapshot> sample;
    CriticalRuntimeDiagram(Supplier<CriticalBusinessSnapshot> sample) { this.sample = sample; }
    @Override public void draw(GuiContext context, int x, int y, int w, int h, WidgetTheme theme) {
        // trackWidth leaves 52 pixels on the right for the end pieces of the turbine and solar
        // pictures.
        CriticalBusinessSnapshot snapshot = sample.get(); int trackWidth = w - 52;
        switch (snapshot.configuration().kind) {
            case BATTERY:
                GuiDraw.drawRect(x + 3, y + 2, 12, h - 4, MUTED);
                // The gauge is filled only while chemical.state is "current".
                if ("current".equals(value(snapshot, "chemical.state")))
                    { double filled = Math.max(1, Math.min(100, number(snapshot, "chemical.efficiency"))); float height = (float) Math.max(1, (filled - 1) / 99D * (h - 4)); GuiDraw.drawRect(x + 3, y + h - 2 - height, 12, height, GOLD); }
                break;
            // Each of six steam tracks is copper when its volume is above zero. A gold bar and
            // five copper blades of alternating height follow.
            case TURBINE: for (int i = 0; i < 6; i++) GuiDraw.drawRect(x, y + 2 + i * 5, trackWidth, 2, number(snapshot, "steam.volume." + i) > 0 ? COPPER : MUTED); GuiDraw.drawRect(x + trackWidth, y + 2, 4, 29, GOLD); for (int i = 0; i < 5; i++) GuiDraw.drawRect(x + trackWidth + 8 + i * 5, y + 4 + i % 2 * 5, 3, 26 - i % 2 * 10, COPPER); break;
            case SOLAR:
                for (int i = 0; i < 3; i++) { String status = value(snapshot, new String[]{"solar.water_status", "solar.salt_status", "solar.moon_dust"}[i]);
                    // The third row turns gold when moon dust plus stone dust is above zero. The
                    // first two use their status: "paid" is LIVE, "output_full" is COPPER, and
                    // anything else is muted.
                    int color = i == 2 ? number(snapshot, "solar.moon_dust") + number(snapshot, "solar.stone_dust") > 0 ? GOLD : MUTED : "paid".equals(status) ? LIVE : "output_full".equals(status) ? COPPER : MUTED;
                    GuiDraw.drawRect(x, y + 3 + i * 10, 5, 6, color); GuiDraw.drawRect(x + 8, y + 5 + i * 10, trackWidth + 25, 2, color); GuiDraw.drawRect(x + trackWidth + 36, y + 3 + i * 10, 8, 6, color); } break;
            case SUN:
                int phase = (int) number(snapshot, "sun.phase");
                // Lights box min(3, phase) for phases below 5, so phase 4 lights the last box;
                // phases of 5 or more, or negative phases, light none.
                for (int i = 0; i < 4; i++) GuiDraw.drawRect(x + i * 34, y + 10, 28, 12, phase < 5 && i == Math.min(3, phase) ? GOLD : MUTED);
                // The receiver on the right is highlighted only for phases 3 and 4.
                boolean paid = phase == 3 || phase == 4; GuiDraw.drawRect(x + w - 28, y + 3, 22, 28, paid ? COPPER : MUTED); GuiDraw.drawRect(x + w - 23, y + 8, 12, 18, paid ? GOLD : MUTED); break;
            default: break;
        }
    }
    private static String value(CriticalBusinessSnapshot snapshot, String suffix) { for (int i = 0; i < snapshot.runtimeCount(); i++) if (("ui.runtime." + suffix).equals(snapshot.runtime(i, 0))) return snapshot.runtime(i, 1); return ""; } // looks up a runtime row by its key
    /**
     * For example, "12.5 L" gives 12.5; text without a leading digit, '.' or '-' gives 0; a
     * malformed prefix such as "1-2" fails BigDecimal and also gives 0.
     */
    private static double number(CriticalBusinessSnapshot snapshot, String suffix) { String value = value(snapshot, suffix); int length = 0; while (length < value.length() && (Character.isDigit(value.charAt(length)) || value.charAt(length) == '.' || value.charAt(length) == '-')) length++; try { return length == 0 ? 0 : new BigDecimal(value.substring(0, length)).doubleValue(); } catch (NumberFormatException ignored) { return 0; } } // parses the leading number of a runtime value
    public boolean canApplyTheme() { return false; }
}

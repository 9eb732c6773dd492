/*
 * Client-only screen that keeps its main panel at a preferred size but shrinks it to fit the
 * window with a margin on every side, recomputing the size on each resize before the base screen
 * handles it.
 */
package com.velvelia.gtsr.common.gui.mui2;

import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class BoundedTerminalScreen extends ModularScreen {

    private final int preferredWidth;
    private final int preferredHeight;
    private final int edgeMargin;

    public BoundedTerminalScreen(String owner, ModularPanel panel, int preferredWidth, int preferredHeight) {
        this(owner, panel, preferredWidth, preferredHeight, 6);
    }

    public BoundedTerminalScreen(String owner, ModularPanel panel, int preferredWidth, int preferredHeight, int edgeMargin) {
        super(owner, panel);
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        // Negative margins are treated as zero, so the margin can only shrink the panel.
        this.edgeMargin = Math.max(0, edgeMargin);
    }

    @Override
    public void onResize(int width, int height) {
        // With the default margin of 6, a preferred 400x240 and a 320x200 window: width min(400,
        // 308) = 308, height min(240, 188) = 188; very small windows bottom out at 1.
        getMainPanel()
            .size(
                Math.max(1, Math.min(preferredWidth, width - edgeMargin * 2)),
                Math.max(1, Math.min(preferredHeight, height - edgeMargin * 2)));
        super.onResize(width, height);
    }
}

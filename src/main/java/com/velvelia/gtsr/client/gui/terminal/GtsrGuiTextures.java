/*
 * Holds the resource locations for the terminal screens' panels, rows, chips, buttons, tabs, slots
 * and scrollbar. All of them are built once, when the class loads.
 */
package com.velvelia.gtsr.client.gui.terminal;

import net.minecraft.util.ResourceLocation;

/** The terminal screens' textures, under assets/gtsr/textures/gui/terminal (sizes as TerminalUiStyle gives them). */
public final class GtsrGuiTextures {

    /**
     * Hover, active and disabled looks are separate textures, so the caller picks the one that
     * matches the widget's state.
     */
    public static final ResourceLocation PANEL_HUB_STATUS = texture("panel_hub_status");
    public static final ResourceLocation PANEL_AGGREGATOR = texture("panel_aggregator");
    public static final ResourceLocation PANEL_CLUSTER = texture("panel_cluster");
    public static final ResourceLocation LIST_PANEL = texture("list_panel");
    public static final ResourceLocation ROW_HOVER = texture("row_hover");
    public static final ResourceLocation CHIP_NORMAL = texture("chip_normal");
    public static final ResourceLocation CHIP_ACTIVE = texture("chip_active");
    public static final ResourceLocation BUTTON_NORMAL = texture("button_normal");
    public static final ResourceLocation BUTTON_HOVER = texture("button_hover");
    public static final ResourceLocation BUTTON_DISABLED = texture("button_disabled");
    public static final ResourceLocation TAB_ACTIVE = texture("tab_active");
    public static final ResourceLocation TAB_INACTIVE = texture("tab_inactive");
    public static final ResourceLocation SLOT_FRAME = texture("slot_frame");
    public static final ResourceLocation SCROLLBAR_TRACK = texture("scrollbar_track");
    public static final ResourceLocation SCROLLBAR_THUMB = texture("scrollbar_thumb");

    private GtsrGuiTextures() {}

    private static ResourceLocation texture(String name) {
        // Each name becomes the gtsr domain path textures/gui/terminal/<name>.png.
        return new ResourceLocation("gtsr", "textures/gui/terminal/" + name + ".png");
    }
}

/*
 * Holds the shared textures and a button factory for the terminal screens, all built once when the
 * class loads. Most textures come from two helpers: fullPanel stretches the whole image and
 * applies a white color override, while texture gives a 4-pixel adaptable border and no override.
 * The scrollbar and tiled card textures are built inline because they need a 2-pixel border or
 * tiling, which neither helper offers. button pairs the normal and hover textures with a
 * translated label.
 */
package com.velvelia.gtsr.common.gui.mui2;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.UITexture;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.velvelia.gtsr.client.gui.terminal.GtsrGuiTextures;

import net.minecraft.util.ResourceLocation;

public final class TerminalUiStyle {

    public static final UITexture HUB_PANEL =
        fullPanel(GtsrGuiTextures.PANEL_HUB_STATUS, 400, 240);
    public static final UITexture AGGREGATOR_PANEL =
        fullPanel(GtsrGuiTextures.PANEL_AGGREGATOR, 475, 350);
    public static final UITexture CLUSTER_PANEL =
        fullPanel(GtsrGuiTextures.PANEL_CLUSTER, 620, 340);
    /**
     * Same image as HUB_PANEL, but built through texture, so it scales with a 4-pixel adaptable
     * border instead of stretching as one piece.
     */
    public static final UITexture PANEL =
        texture(GtsrGuiTextures.PANEL_HUB_STATUS, 400, 240);
    public static final UITexture CARD =
        texture(GtsrGuiTextures.LIST_PANEL, 32, 32);
    public static final UITexture BUTTON =
        texture(GtsrGuiTextures.BUTTON_NORMAL, 64, 20);
    public static final UITexture HOVER =
        texture(GtsrGuiTextures.BUTTON_HOVER, 64, 20);
    public static final UITexture DISABLED =
        texture(GtsrGuiTextures.BUTTON_DISABLED, 64, 20);
    public static final UITexture TAB_ACTIVE =
        texture(GtsrGuiTextures.TAB_ACTIVE, 28, 28);
    public static final UITexture TAB_INACTIVE =
        texture(GtsrGuiTextures.TAB_INACTIVE, 28, 28);
    public static final UITexture ROW_HOVER =
        texture(GtsrGuiTextures.ROW_HOVER, 32, 20);
    public static final UITexture CHIP_NORMAL =
        texture(GtsrGuiTextures.CHIP_NORMAL, 32, 16);
    public static final UITexture CHIP_ACTIVE =
        texture(GtsrGuiTextures.CHIP_ACTIVE, 32, 16);
    /**
     * Built with fullPanel, so the 18 by 18 frame stretches as a whole rather than keeping fixed
     * edges.
     */
    public static final UITexture SLOT_FRAME =
        fullPanel(GtsrGuiTextures.SLOT_FRAME, 18, 18);
    public static final UITexture SCROLLBAR_TRACK =
        UITexture.builder()
            .location(GtsrGuiTextures.SCROLLBAR_TRACK)
            .imageSize(6, 16)
            .adaptable(2)
            .build()
            .withColorOverride(0xFFFFFFFF);

    public static final UITexture SCROLLBAR_THUMB =
        UITexture.builder()
            .location(GtsrGuiTextures.SCROLLBAR_THUMB)
            .imageSize(6, 12)
            .adaptable(2)
            .build()
            .withColorOverride(0xFFFFFFFF);
    public static final UITexture CARD_TILED =
        UITexture.builder()
            .location(GtsrGuiTextures.LIST_PANEL)
            .imageSize(32, 32)
            .tiled()
            .build()
            .withColorOverride(0xFFFFFFFF);

    private TerminalUiStyle() {}

    public static ButtonWidget<?> button(String translationKey) {
        // The chained setters return the raw widget type, so the result is cast back, and the
        // label gets a fixed opaque color.
        return (ButtonWidget<?>) new ButtonWidget()
            .background(BUTTON)
            .hoverBackground(HOVER)

            .overlay(IKey.lang(translationKey).color(0xFFD8D4C8));
    }

    private static UITexture texture(ResourceLocation location, int width, int height) {
        return UITexture.builder()
            .location(location)
            .imageSize(width, height)
            .adaptable(4)
            .build();
    }

    /**
     * Unlike texture, no adaptable border is set, so the image is drawn stretched over the whole
     * widget area with the white color override applied.
     */
    private static UITexture fullPanel(
        ResourceLocation location, int width, int height) {

        return UITexture.builder()
            .location(location)
            .imageSize(width, height)
            .build()
            .withColorOverride(0xFFFFFFFF);
    }
}

/*
 * Draws guidance overlays, either a full guidance view around an anchor or a standalone card, by
 * wrapping GuidanceRenderer calls in a fresh MinecraftUiRenderer. Each call builds a renderer
 * sized to the given GUI width and height plus the client's display size, begins it with the
 * identity transform, delegates, and ends it in a finally block so GL state is restored even when
 * drawing throws. The overloads without a style pass GuidanceStyle.DEFAULT.
 */
package com.velvelia.miaokatzecore.client.ui;

import com.velvelia.miaokatzecore.api.ui.CanvasTransform;
import com.velvelia.miaokatzecore.api.ui.component.UiRect;
import com.velvelia.miaokatzecore.api.ui.guidance.GuidanceRenderer;
import com.velvelia.miaokatzecore.api.ui.guidance.GuidanceStyle;

import net.minecraft.client.Minecraft;

/** Client-only fixed-viewport adapter for the reusable guidance UI model. */
public final class MinecraftGuidanceRenderer {
    private MinecraftGuidanceRenderer() {}

    public static void render(
            final Minecraft mc,
            final UiRect anchor,
            final int width,
            final int height,
            final String title,
            final String detail,
            final long elapsedMillis,
            final boolean click,
            final UiRect... reserved) {
        render(mc, GuidanceStyle.DEFAULT, anchor, width, height,
                title, detail, elapsedMillis, click, reserved);
    }

    public static void render(
            final Minecraft mc,
            final GuidanceStyle style,
            final UiRect anchor,
            final int width,
            final int height,
            final String title,
            final String detail,
            final long elapsedMillis,
            final boolean click,
            final UiRect... reserved) {
        // Non-positive sizes return before the renderer is built, because its constructor rejects
        // them with an exception.
        if (width <= 0 || height <= 0) {
            return;
        }
        final MinecraftUiRenderer renderer = renderer(mc, width, height);
        renderer.begin(CanvasTransform.identity());
        try {
            // The viewport rectangle covers the whole canvas from (0, 0), and the reserved
            // rectangles pass through unchanged.
            GuidanceRenderer.render(
                    renderer,
                    style,
                    anchor,
                    new UiRect(0.0, 0.0, width, height),
                    title,
                    detail,
                    elapsedMillis,
                    click,
                    reserved);
        } finally {
            renderer.end();
        }
    }

    public static void card(
            final Minecraft mc,
            final UiRect box,
            final int width,
            final int height,
            final String title,
            final String detail,
            final long elapsedMillis) {
        card(mc, GuidanceStyle.DEFAULT, box, width, height,
                title, detail, elapsedMillis);
    }

    public static void card(
            final Minecraft mc,
            final GuidanceStyle style,
            final UiRect box,
            final int width,
            final int height,
            final String title,
            final String detail,
            final long elapsedMillis) {
        // Same guard as render: nothing is drawn for an empty canvas.
        if (width <= 0 || height <= 0) {
            return;
        }
        final MinecraftUiRenderer renderer = renderer(mc, width, height);
        renderer.begin(CanvasTransform.identity());
        try {
            GuidanceRenderer.card(renderer, style, box, title, detail, elapsedMillis);
        } finally {
            renderer.end();
        }
    }

    private static MinecraftUiRenderer renderer(
            final Minecraft mc,
            final int width,
            final int height) {
        // By position, field_71466_p becomes the font, width and height become the GUI size, and
        // field_71443_c and field_71440_d become the display pixel size used when mapping clip
        // rectangles to scissor boxes.
        return new MinecraftUiRenderer(mc.field_71466_p,
                width,
                height,
                mc.field_71443_c,
                mc.field_71440_d);
    }

}

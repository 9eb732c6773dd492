/*
 * Draws an on-screen guidance overlay over an anchor rectangle: a pulsing frame around the anchor,
 * a title and detail caption card, and, when requested, a click animation of corner marks and a
 * pointer arrow. The main render method clips drawing to the viewport, builds the list of areas
 * the caption must avoid, asks GuidanceLayout for a caption position and then draws each part. All
 * animation comes from the caller's timeMillis, so the same time always gives the same frame.
 * Colors come from a GuidanceStyle, and GuidanceStyle.DEFAULT is used when none is given.
 */
package com.velvelia.miaokatzecore.api.ui.guidance;

import com.velvelia.miaokatzecore.api.ui.component.UiRect;
import com.velvelia.miaokatzecore.api.ui.component.UiRenderer;

import java.util.Objects;

/** Renders a pulsing highlight frame, a caption card and an optional animated click hint. */
public final class GuidanceRenderer {
    private GuidanceRenderer() {
    }

    /**
     * Same as the style-taking overload, using GuidanceStyle.DEFAULT.
     */
    public static void render(UiRenderer renderer, UiRect anchor, UiRect viewport, String title, String detail,
                              long timeMillis, boolean click, UiRect... reserved) {
        render(renderer, GuidanceStyle.DEFAULT, anchor, viewport, title, detail, timeMillis, click, reserved);
    }

    public static void render(UiRenderer renderer, GuidanceStyle style, UiRect anchor, UiRect viewport, String title,
                              String detail, long timeMillis, boolean click, UiRect... reserved) {
        Objects.requireNonNull(style, "style");
        // This check runs before pushClip, so returning here leaves the clip stack unchanged.
        if (anchor == null || anchor.empty() || viewport.empty()) return;
        // Every exit after this point, including the early return below, passes through the
        // finally block, so push and pop always pair up.
        renderer.pushClip(viewport);
        try {
            UiRect visibleAnchor = anchor.intersect(viewport);
            if (visibleAnchor.empty()) return;

            // The frame uses the whole anchor, not visibleAnchor; the viewport clip trims the
            // parts that fall outside.
            frame(renderer, anchor, 2, highlight(style, timeMillis));

            // The pointer tip sits 62% across and 55% down the anchor, clamped so it stays inside
            // the viewport. For example, an anchor at x=100 with width 50 gives pointerX = 131.
            double pointerX = Math.max(viewport.x, Math.min(viewport.right() - 8, anchor.x + anchor.width * 0.62));
            double pointerY = Math.max(viewport.y, Math.min(viewport.bottom() - 13, anchor.y + anchor.height * 0.55));
            // An 18x22 box around the tip, added to the blocked areas so the caption never covers
            // the pointer.
            UiRect pointer = new UiRect(pointerX - 5, pointerY - 5, 18, 22);
            UiRect[] captionBlocks = new UiRect[(reserved == null ? 0 : reserved.length) + (click ? 1 : 0)];
            if (reserved != null) System.arraycopy(reserved, 0, captionBlocks, 0, reserved.length);
            if (click) captionBlocks[captionBlocks.length - 1] = pointer;

            // Card width is the wider of the two text lines plus 16 px of padding, capped at 232
            // px; longer text is shortened later by fit.
            double width = Math.min(232, Math.max(renderer.textWidth(title), renderer.textWidth(detail)) + 16);
            double height = renderer.textHeight() * 2 + 16;
            // place returns null when no position fits, and then the card is simply not drawn.
            UiRect caption = GuidanceLayout.place(anchor, viewport, width, height, captionBlocks);
            if (caption != null) card(renderer, style, caption, title, detail, timeMillis);

            if (click) {
                clickCorners(renderer, style, anchor, timeMillis);
                // The pointer is shown pressed during the third quarter of each 1.44 s cycle.
                boolean pressed = Math.floorMod(timeMillis, 1440) >= 720 && Math.floorMod(timeMillis, 1440) < 1080;
                pointer(renderer, style, pointerX, pointerY, pressed);
            }
        } finally {
            renderer.popClip();
        }
    }

    public static void card(UiRenderer renderer, UiRect bounds, String title, String detail, long timeMillis) {
        card(renderer, GuidanceStyle.DEFAULT, bounds, title, detail, timeMillis);
    }

    public static void card(UiRenderer renderer, GuidanceStyle style, UiRect bounds, String title, String detail, long timeMillis) {
        Objects.requireNonNull(style, "style");
        // An empty box draws nothing and does not touch the clip stack.
        if (bounds.empty()) return;
        renderer.pushClip(bounds);
        try {
            renderer.fill(bounds, style.background);
            // The accent draws a 1 px line along the top and a 2 px strip down the left side,
            // pulsing in step with the highlight frame.
            int accent = highlight(style, timeMillis);
            fill(renderer, bounds.x, bounds.y, bounds.width, 1, accent);
            fill(renderer, bounds.x, bounds.y, 2, bounds.height, accent);
            // Text is skipped when its color's alpha byte is below 4.
            if ((style.titleText >>> 24) >= 4) {
                renderer.text(fit(renderer, title, bounds.width - 14), bounds.x + 7, bounds.y + 5, style.titleText);
            }
            if ((style.detailText >>> 24) >= 4) {
                // The detail line starts one text height plus 10 px below the card top, which
                // matches the two-line height computed in render.
                renderer.text(fit(renderer, detail, bounds.width - 14), bounds.x + 7, bounds.y + renderer.textHeight() + 10, style.detailText);
            }
        } finally {
            renderer.popClip();
        }
    }

    private static int highlight(GuidanceStyle style, long time) {
        // pulse moves between 0 and 1 over a period of about 2.64 s (2π × 420 ms).
        double pulse = 0.5 + 0.5 * Math.sin(time / 420.0);
        // Alpha moves between 165 and 255 and is then scaled by the style's own alpha; the RGB
        // part is kept. With full style alpha, pulse 0.5 gives 210.
        return ((165 + (int) (pulse * 90)) * (style.highlight >>> 24) / 255) << 24 | (style.highlight & 0xFFFFFF);
    }

    private static void clickCorners(UiRenderer renderer, GuidanceStyle style, UiRect anchor, long time) {
        // 180 ms phases over the 1440 ms cycle give phases 0 to 7. Marks appear only in phases 3
        // to 6 and grow outward by 1 to 4 px; phase 6 uses the faded color.
        int phase = (int) (Math.floorMod(time, 1440) / 180);
        if (phase < 3 || phase > 6) return;
        int radius = phase - 2;
        int color = phase == 6 ? style.fadedClickCorner : style.clickCorner;
        // For example, a 40 px wide anchor in phase 4 gives radius 2 and arm 8, so each 1 px bar
        // starts 2 px outside a corner and runs 8 px inward.
        double arm = Math.min(6, anchor.width / 2) + radius;
        fill(renderer, anchor.x - radius, anchor.y - radius, arm, 1, color);
        fill(renderer, anchor.right() + radius - arm, anchor.y - radius, arm, 1, color);
        fill(renderer, anchor.x - radius, anchor.bottom() + radius - 1, arm, 1, color);
        fill(renderer, anchor.right() + radius - arm, anchor.bottom() + radius - 1, arm, 1, color);
    }

    private static void pointer(UiRenderer renderer, GuidanceStyle style, double x, double y, boolean pressedStage) {
        if (pressedStage) fill(renderer, x - 4, y - 4, 12, 12, style.pressedHint);
        // Rows widen by one pixel every two rows, up to 6; all outline rows are drawn before the
        // fill rows over them.
        for (int i = 0; i < 12; i++) {
            int width = Math.min(1 + i / 2, 6);
            // Each outline row is 2 px wider and 2 px taller than its fill row and sits 1 px up
            // and to the left, leaving a 1 px border once the fills are drawn.
            fill(renderer, x - 1, y + i - 1, width + 2, 2, style.pointerOutline);
        }
        for (int i = 0; i < 12; i++) {
            int width = Math.min(1 + i / 2, 6);
            fill(renderer, x, y + i, width, 1, style.pointerFill);
        }
    }

    private static void frame(UiRenderer renderer, UiRect bounds, double width, int color) {
        // The edge width is capped at half the smaller side so opposite edges never cross. For
        // example, a 3x10 anchor gets 1.5 px edges.
        width = Math.min(width, Math.min(bounds.width, bounds.height) / 2);
        fill(renderer, bounds.x, bounds.y, bounds.width, width, color);
        fill(renderer, bounds.x, bounds.bottom() - width, bounds.width, width, color);
        // The side strips start and end inside the top and bottom bars, so corner pixels are
        // filled only once.
        fill(renderer, bounds.x, bounds.y + width, width, bounds.height - 2 * width, color);
        fill(renderer, bounds.right() - width, bounds.y + width, width, bounds.height - 2 * width, color);
    }

    private static void fill(UiRenderer renderer, double x, double y, double width, double height, int color) {
        renderer.fill(new UiRect(x, y, width, height), color);
    }

    private static String fit(UiRenderer renderer, String text, double width) {
        // A zero or negative width returns an empty string.
        if (width <= 0) return "";
        if (renderer.textWidth(text) <= width) return text;
        // The "..." suffix is used only if it fits within the width by itself.
        String suffix = renderer.textWidth("...") <= width ? "..." : "";
        int end = text.length();
        while (end > 0 && renderer.textWidth(text.substring(0, end) + suffix) > width) {
            // Steps back one code point at a time so a surrogate pair is never split. If nothing
            // fits, the result is only the suffix.
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end) + suffix;
    }
}

/*
 * Backend interface that draws filled rectangles and text within pushed and popped clip
 * rectangles, with optional begin and end hooks that take a transform.
 */
package com.velvelia.miaokatzecore.api.ui.component;

import com.velvelia.miaokatzecore.api.ui.CanvasTransform;

/** Rendering backend for clipped filled rectangles and text. */
public interface UiRenderer {
    default void begin(CanvasTransform transform) {
    }

    default void end() {
    }

    void fill(UiRect rect, int color);

    void text(String text, double x, double y, int color);

    void pushClip(UiRect rect);

    void popClip();

    default double textWidth(String text) {
        // Estimate of 6 per character: abc gives 18.
        return text.length() * 6.0;
    }

    default double textHeight() {
        return 9.0;
    }
}

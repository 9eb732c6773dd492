/*
 * Wraps a widget in a scrollable area of a given size, in two modes. In plain mode the scroll
 * sizes are set to the content size at once, and the resize hook only clamps the offsets. In exact
 * mode the scroll sizes start at zero and the thumb texture and zero padding are applied. The
 * resize hook then enables scrolling only when the content does not fit the measured area.
 */
package com.velvelia.gtsr.common.gui.mui2;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.ScrollWidget;
import com.cleanroommc.modularui.widget.scroll.HorizontalScrollData;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;

public final class TerminalViewport {

    private TerminalViewport() {}

    public static ScrollWidget<?> wrap(
        String name,
        IWidget content,
        int contentWidth,
        int contentHeight) {

        return wrap(name, content, contentWidth, contentHeight, false);
    }

    public static ScrollWidget<?> wrapExact(
        String name,
        IWidget content,
        int contentWidth,
        int contentHeight) {

        return wrap(name, content, contentWidth, contentHeight, true);
    }

    private static ScrollWidget<?> wrap(
        String name,
        IWidget content,
        int contentWidth,
        int contentHeight,
        boolean exact) {

        HorizontalScrollData horizontal = new HorizontalScrollData(false, 4);
        VerticalScrollData vertical = new VerticalScrollData(false, 4);

        horizontal.setCancelScrollEdge(false);
        vertical.setCancelScrollEdge(false);
        horizontal.setScrollSize(exact ? 0 : contentWidth);
        vertical.setScrollSize(exact ? 0 : contentHeight);

        if (exact) {
            horizontal.texture(TerminalUiStyle.SCROLLBAR_THUMB);
            vertical.texture(TerminalUiStyle.SCROLLBAR_THUMB);
        }

        // Plain mode passes zero sizes, so postResize skips its fit check and never overwrites the
        // scroll sizes set above.
        FixedViewport viewport = new FixedViewport(
            horizontal,
            vertical,
            exact ? contentWidth : 0,

            exact ? contentHeight : 0);

        // The superclass constructor only receives the vertical data, so the horizontal data is
        // attached to the scroll area separately.
        viewport.getScrollArea().setScrollDataX(horizontal);

        if (exact) {
            viewport.padding(0);
        }

        return viewport
            .name(name)
            .size(contentWidth, contentHeight)
            .child(content);
    }

    private static final class FixedViewport
        extends ScrollWidget<FixedViewport> {

        private final HorizontalScrollData horizontal;

        private final VerticalScrollData vertical;
        private final int contentWidth;
        private final int contentHeight;

        FixedViewport(
            HorizontalScrollData horizontal,
            VerticalScrollData vertical,
            int contentWidth,
            int contentHeight) {

            super(vertical);
            this.horizontal = horizontal;
            this.vertical = vertical;

            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
        }

        @Override
        public void postResize() {
            // With a fixed content size, scrolling is disabled when everything fits in the area
            if (contentWidth > 0 && contentHeight > 0) {
                boolean fits =
                    contentWidth <= getScrollArea().width
                        && contentHeight <= getScrollArea().height;

                horizontal.setScrollSize(fits ? 0 : contentWidth);
                vertical.setScrollSize(fits ? 0 : contentHeight);
            }

            // Clamping after each resize pulls a scroll offset back into range when the scroll
            // size shrinks, for example to zero once the content fits.
            horizontal.clamp(getScrollArea());
            vertical.clamp(getScrollArea());
        }
    }
}

/*
 * Holds shared look-and-feel constants and helpers for the critical machine GUI: textures built on
 * GTSR texture locations, ARGB colours for text and online/offline state, a scroll-edge drawable,
 * text widgets and a label drawable that shrinks or trims text to fit. Most textures go through
 * the texture helper so that they can stretch to any widget size. The fitted drawable reads its
 * text and colour suppliers on every draw, so labels track live values without being rebuilt.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.UITexture;
import com.cleanroommc.modularui.drawable.text.TextRenderer;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.client.gui.terminal.GtsrGuiTextures;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.miaokatzecore.ui.mui2.ScrollEdges;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;

final class CriticalGuiStyle {
    /**
     * Built without an adaptable border, at 475x350, the same size the terminal factory gives its
     * screen.
     */
    static final UITexture PANEL = UITexture.builder()
        .location(GtsrGuiTextures.PANEL_AGGREGATOR)
        .imageSize(475, 350)
        .build();
    static final UITexture CARD = texture(GtsrGuiTextures.LIST_PANEL, 32, 32);
    static final UITexture BUTTON = texture(GtsrGuiTextures.BUTTON_NORMAL, 64, 20);
    static final UITexture HOVER = texture(GtsrGuiTextures.BUTTON_HOVER, 64, 20);
    static final UITexture DISABLED = TerminalUiStyle.DISABLED;
    static final UITexture TAB = texture(GtsrGuiTextures.TAB_INACTIVE, 28, 28);
    static final UITexture SELECTED_TAB = texture(GtsrGuiTextures.TAB_ACTIVE, 28, 28);
    static final UITexture CHIP = texture(GtsrGuiTextures.CHIP_NORMAL, 32, 16);
    static final UITexture SLOT = UITexture.builder()
        .location(GtsrGuiTextures.SLOT_FRAME)
        .imageSize(18, 18)
        .build();
    static final int TEXT_TITLE = 0xfff0e8d8;
    static final int TEXT_BODY = 0xffd8d4c8;
    static final int TEXT_MUTED = 0xffb8bec8;
    static final int TEXT_ACCENT = 0xfff0a028;
    static final int TEXT_CONTROL = 0xffd8d4c8;
    static final int STATE_ONLINE = 0xff4ce08a;
    static final int STATE_OFFLINE = 0xfff05a5a;
    /**
     * Passed unchanged to ScrollEdges.draw each time SCROLL_EDGES is drawn.
     */
    private static final ScrollEdges.Style EDGES = new ScrollEdges.Style(
        7, 3, 0x85080a0c, 0xa0080a0c, 0x55080a0c, 0x80695839, 0x9053442c
    );
    static final IDrawable SCROLL_EDGES = new IDrawable() {
        @Override
        public void draw(
            GuiContext context, int x, int y, int width, int height, WidgetTheme theme
        ) {
            ScrollEdges.draw(x, y, width, height, EDGES);
        }
    };

    private CriticalGuiStyle() {
    }

    /**
     * The adaptable border of 4 lets these small images stretch to arbitrary widget sizes while
     * keeping their edges.
     */
    private static UITexture texture(
        ResourceLocation location, int width, int height
    ) {
        return UITexture.builder()
            .location(location)
            .imageSize(width, height)
            .adaptable(4)
            .build();
    }

    static TextWidget<?> text(IKey key) {
        return new WrappedText(key);
    }

    /**
     * Uses the same 0.82 scale that fitted starts from, so compact text and fitted labels look the
     * same size.
     */
    static TextWidget<?> compactText(IKey key) {
        return text(key).scale(0.82F);
    }

    static ParentWidget<?> label(
        Supplier<String> text, IntSupplier color, Alignment alignment
    ) {
        return new ParentWidget<>().background(fitted(text, color, alignment));
    }

    /**
     * Each draw leaves 4 pixels of padding on each side. It starts at scale 0.82 and shrinks down
     * to 0.7 to fit, and if the text is still too wide it trims it and appends "...". With 92
     * pixels available and text 150 wide: 150*0.82 > 92, so the scale becomes max(0.7, 0.613) =
     * 0.7; 105 is still > 92, so the text is trimmed to 131 - 9 = 122 pixels.
     */
    static IDrawable fitted(
        Supplier<String> text, IntSupplier color, Alignment alignment
    ) {
        return new IDrawable() {
            // One renderer per drawable, reused across frames; every setting is reapplied on each
            // draw, so no earlier state leaks into the next draw.
            private final TextRenderer renderer = new TextRenderer();

            @Override
            public void draw(
                GuiContext context, int x, int y, int width, int height, WidgetTheme theme
            ) {
                String value = text.get();
                // Kept at least 1 so that a very narrow widget cannot produce a zero or negative
                // width in the scale division.
                int available = Math.max(1, width - 8);
                float scale = 0.82F;
                int measured = TextRenderer.getFontRenderer().func_78256_a(value);
                if (measured * scale > available) {
                    scale = Math.max(0.7F, (float) available / Math.max(1, measured));
                }
                if (measured * scale > available) {
                    value = TextRenderer.getFontRenderer()
                        .func_78269_a(value, (int) (available / scale) - 9) + "...";
                }
                renderer.setColor(color.getAsInt());
                renderer.setShadow(false);
                renderer.setScale(scale);
                renderer.setAlignment(alignment, available, height);
                renderer.setHardWrapOnBorder(false);
                renderer.setPos(x + 4, y);
                renderer.draw(value);
            }
        };
    }

    /**
     * cancelScrollEdge(false) and a speed of 18 per scroll step apply to every scroll area made
     * here.
     */
    static VerticalScrollData scroll() {
        VerticalScrollData scroll = new VerticalScrollData().cancelScrollEdge(false);
        scroll.texture(TerminalUiStyle.SCROLLBAR_THUMB);
        scroll.setScrollSpeed(18);
        return scroll;
    }

    private static final class WrappedText extends TextWidget<WrappedText> {
        private WrappedText(IKey key) {
            super(key);
        }

        /**
         * Wrapped text height depends on width, so it reports 0 until the resizer has worked out
         * the width, instead of measuring against an unknown width.
         */
        @Override
        public int getDefaultHeight() {
            if (!resizer().isWidthCalculated()) {
                return 0;
            }
            return super.getDefaultHeight();
        }
    }
}

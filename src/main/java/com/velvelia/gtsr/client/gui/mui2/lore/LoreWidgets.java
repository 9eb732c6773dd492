/*
 * Helpers the lore screens use to build named 20 px buttons that act on a left click, fill a list
 * with wrapping paragraphs, page a list by its visible height and close the current screen.
 */
package com.velvelia.gtsr.client.gui.mui2.lore;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

/** Small helpers shared by the lore screens. */
@SideOnly(Side.CLIENT)
final class LoreWidgets {

    private LoreWidgets() {}

    /**
     * The label string is used as a lang key.
     */
    static ButtonWidget<?> button(String name, String label, Runnable action) {
        return button(name, IKey.lang(label), action);
    }

    static ButtonWidget<?> button(String name, IKey label, Runnable action) {
        return action(LoreUiStyle.button(label), name, action);
    }

    /**
     * Only mouse button 0 runs the action and consumes the press; any other button returns false
     * so the press is not handled here. The fixed height of 20 can be overridden by callers
     * afterwards, as the journal directory does with 27.
     */
    static ButtonWidget<?> action(ButtonWidget<?> button, String name, Runnable action) {
        return button.name(name).height(20).onMousePressed(mouse -> {
            if (mouse != 0) return false;
            action.run();
            return true;
        });
    }

    /**
     * Removes all existing children first, then adds one full-width text per key in iteration
     * order, each with a 7 px bottom gap. An empty iterable leaves the list empty.
     */
    static void paragraphs(ListWidget<IWidget, ?> list, Iterable<String> keys, int color) {
        list.removeAll();
        for (String key : keys) {
            list.child(new ParagraphText(IKey.lang(key)).color(color).widthRel(1f)
                    .marginBottom(7).textAlign(Alignment.TopLeft).shadow(false));
        }
    }

    /** Reports no height until the width is known, so wrapped lines are measured at the final width. */
    private static final class ParagraphText extends TextWidget<ParagraphText> {

        private ParagraphText(IKey key) {
            super(key);
        }

        @Override
        public int getDefaultHeight() {
            if (!resizer().isWidthCalculated()) return 0;
            return super.getDefaultHeight();
        }
    }

    /**
     * Steps by the visible height minus 12, so 12 px of the previous view stays on screen, with a
     * floor of 12. A 200 px list moves 188 per step; a 20 px list moves 12. Direction is -1 for up
     * and 1 for down. An invalid list is left untouched.
     */
    static void scroll(ListWidget<IWidget, ?> list, int direction) {
        if (!list.isValid()) return;
        list.getScrollData().scrollTo(list.getScrollArea(), list.getScrollY()
                + direction * Math.max(12, list.getArea().height - 12));
    }

    /**
     * Does nothing when no screen is open.
     */
    static void close() {
        ModularScreen screen = ModularScreen.getCurrent();
        if (screen != null) screen.close();
    }
}

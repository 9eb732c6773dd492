/*
 * Shared colours, panel backgrounds and button factories for the journal, navigator and altar
 * screens. Each panel background is a lambda drawable that stacks rectangles relative to the
 * bounds it is given. The two button factories wrap terminal skins and pick a skin and a label
 * colour on every draw from the button's enabled state, its hover state and a caller-supplied
 * selected flag. As a result, selection changes need no widget rebuild.
 */
package com.velvelia.gtsr.client.gui.mui2.lore;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Gui;

/** Shared journal, navigator and altar visual tokens. */
@SideOnly(Side.CLIENT)
final class LoreUiStyle {

    static final int JOURNAL_TITLE = 0xFFE5CAA0;
    static final int JOURNAL_ARTICLE_TITLE = 0xFF4B3929;
    static final int JOURNAL_TEXT = 0xFF493B30;
    static final int JOURNAL_ENTRY_TEXT = 0xFFE2CBA0;
    static final int NAVIGATOR_TITLE = 0xFFE8D49A;
    static final int NAVIGATOR_MUTED = 0xFFBFC6BA;
    static final int ALTAR_TITLE = 0xFFC5EEFF;
    static final int ALTAR_TEXT = 0xFFE0E7EB;

    /**
     * The terminal skins get one shared colour override up front, and both button factories choose
     * among these three.
     */
    private static final IDrawable BUTTON = TerminalUiStyle.BUTTON.withColorOverride(0xFFFFFFFF);
    private static final IDrawable BUTTON_HOVERED = TerminalUiStyle.HOVER.withColorOverride(0xFFFFFFFF);
    private static final IDrawable BUTTON_DISABLED = TerminalUiStyle.DISABLED.withColorOverride(0xFFFFFFFF);

    private LoreUiStyle() {}

    /**
     * Three layers: a band 2 px outside the bounds on every side, the bounds themselves, and an
     * area inset by 3 px. A 100-wide panel at x=0 spans -2..102 for the first layer and 3..97 for
     * the last.
     */
    static final IDrawable JOURNAL_PANEL = (context, x, y, width, height, style) -> {
        Gui.func_73734_a(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF192826);
        Gui.func_73734_a(x, y, x + width, y + height, 0xFF9E7448);
        Gui.func_73734_a(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF252E29);
    };

    /**
     * A 3 px strip just left of the bounds, the page, an inner page inset 3 px, and a one-pixel
     * rule from y+20 to y+21. The rule lines up under the journal article's 20 px title row.
     */
    static final IDrawable JOURNAL_PAPER = (context, x, y, width, height, style) -> {
        Gui.func_73734_a(x - 3, y, x, y + height, 0xFFAE814F);
        Gui.func_73734_a(x, y, x + width, y + height, 0xFFE0D3AF);
        Gui.func_73734_a(x + 3, y + 3, x + width - 3, y + height - 3, 0xFFEBDFC3);
        Gui.func_73734_a(x + 3, y + 20, x + width - 3, y + 21, 0xFFB2935D);
    };

    /**
     * The header band runs from y+1 to a fixed y+32 whatever the panel height, inset 1 px at each
     * side.
     */
    static final IDrawable NAVIGATOR_PANEL = (context, x, y, width, height, style) -> {
        Gui.func_73734_a(x - 2, y - 2, x + width + 2, y + height + 2, 0xFFA18B54);
        Gui.func_73734_a(x, y, x + width, y + height, 0xFF182A30);
        Gui.func_73734_a(x + 1, y + 1, x + width - 1, y + 32, 0xFF263E43);
    };

    /**
     * Drawing the full bounds and then the area inset by 1 px leaves a one-pixel border.
     */
    static final IDrawable NAVIGATOR_SEARCH = (context, x, y, width, height, style) -> {
        Gui.func_73734_a(x, y, x + width, y + height, 0xFFA0A0A0);
        Gui.func_73734_a(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
    };

    /**
     * One rectangle over the exact bounds, with no frame.
     */
    static final IDrawable ALTAR_PANEL = (context, x, y, width, height, style) ->
            Gui.func_73734_a(x, y, x + width, y + height, 0xEE151D24);

    /**
     * Never shown as selected, so only the enabled and hover states change its look.
     */
    static ButtonWidget<?> button(IKey label) {
        return button(label, () -> false);
    }

    /**
     * The same lambda serves as both the normal and the hover background, so the skin is chosen at
     * draw time. Disabled wins first; otherwise selected or hovered gives the hover skin, and
     * anything else gives the plain skin. The label colour follows the same order but ignores
     * hover. A disabled, selected button therefore shows the disabled colour.
     */
    static ButtonWidget<?> button(IKey label, BooleanSupplier selected) {
        ButtonWidget<?> button = new ButtonWidget<>();
        IDrawable background = (context, x, y, width, height, style) -> {
            IDrawable skin = !button.isEnabled() ? BUTTON_DISABLED
                    : selected.getAsBoolean() || button.isHovering() ? BUTTON_HOVERED : BUTTON;
            skin.draw(context, x, y, width, height, style);
        };
        return button.background(background).hoverBackground(background).overlay(
                label.color(() -> !button.isEnabled() ? 0xFFB8BEC8
                        : selected.getAsBoolean() ? 0xFFF0A028 : 0xFFD8D4C8).shadow(false));
    }

    /**
     * Like button, but with 4 px padding and a left-aligned label. Its label colour depends only
     * on the selected flag, so a disabled entry keeps the selected or normal colour.
     */
    static ButtonWidget<?> forestEntry(IKey label, BooleanSupplier selected) {
        ButtonWidget<?> button = new ButtonWidget<>();
        IDrawable background = (context, x, y, width, height, style) -> {
            IDrawable skin = !button.isEnabled() ? BUTTON_DISABLED
                    : selected.getAsBoolean() || button.isHovering() ? BUTTON_HOVERED : BUTTON;
            skin.draw(context, x, y, width, height, style);
        };
        return button.background(background).hoverBackground(background).padding(4)
                .overlay(label.color(() -> selected.getAsBoolean() ? 0xFFF0A028 : 0xFFD8D4C8)
                        .alignment(Alignment.CenterLeft).shadow(false));
    }
}

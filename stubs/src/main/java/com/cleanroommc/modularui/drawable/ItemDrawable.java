// Stand-in for ModularUI2 (host GUI library, not served): an item stack drawn as an icon.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

import net.minecraft.item.ItemStack;

public class ItemDrawable implements IDrawable {
    private ItemStack item;

    public ItemDrawable() {}

    public ItemDrawable(ItemStack item) {
        this.item = item;
    }

    public ItemDrawable setItem(ItemStack item) {
        this.item = item;
        return this;
    }

    public ItemStack getItem() { return item; }

    /**
     * Draws nothing in this stub, unlike ModularUI2, which renders the item stack.
     */
    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {}
}

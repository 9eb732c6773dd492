/*
 * Container base that refuses slot clicks and shift-clicks from any player but its own, or when
 * func_75145_c fails, before passing them to ModularContainer. Clicks need a mode from 0 to 6 and
 * a slot id below the slot count; negative slot ids are allowed only with mode 0 or 5.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.screen.ModularContainer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class GuardedModularContainer extends ModularContainer {

    @Override
    public ItemStack func_75144_a(int slotId, int button, int mode, EntityPlayer player) {
        if (player != getPlayer() || !func_75145_c(player) || mode < 0 || mode > 6) {
            return null;
        }
        if (slotId >= this.field_75151_b.size()) {
            return null;
        }
        if (slotId < 0 && mode != 0 && mode != 5) {
            return null;
        }
        return super.func_75144_a(slotId, button, mode, player);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // The index must lie inside the slot list before the superclass looks it up.
        if (player != getPlayer() || !func_75145_c(player) || index < 0 || index >= this.field_75151_b.size()) {
            return null;
        }
        return super.func_82846_b(player, index);
    }
}

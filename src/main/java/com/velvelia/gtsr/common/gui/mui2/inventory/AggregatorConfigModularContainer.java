/*
 * Handles shift-click routing for the aggregator configuration container. Indices 0 to 24 are
 * machine slots and 25 to 60 are the player's 36 slots. transferItem picks target slots based on
 * the source index, then passes the stack to InventorySlots.moveInto, which returns whatever did
 * not fit.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

public final class AggregatorConfigModularContainer extends GuardedModularContainer {

    public static final int MACHINE_SLOTS = 25;
    /**
     * This assumes the 36 player slots are added directly after the 25 machine slots.
     */
    public static final int TOTAL_SLOTS = MACHINE_SLOTS + 36;

    protected ItemStack transferItem(ModularSlot fromSlot, ItemStack offered) {
        int source = this.field_75151_b.indexOf(fromSlot);
        List<ModularSlot> targets = new ArrayList<>();
        // Machine slots move items to player slots from 60 down to 25. Player slots move items
        // into machine slots only for dimension display items. For any other item the target list
        // stays empty, so the full stack comes back unchanged.
        if (source >= 0 && source < MACHINE_SLOTS) {
            for (int slotId = TOTAL_SLOTS - 1; slotId >= MACHINE_SLOTS; slotId--) {
                targets.add(getModularSlot(slotId));
            }
        } else if (source >= MACHINE_SLOTS
                && MTECrustMatterAggregator.isDimensionDisplayItem(offered)) {
            // Slot 0 is tried last, after the remaining machine slots.
            for (int slotId = 1; slotId < MACHINE_SLOTS; slotId++) {
                targets.add(getModularSlot(slotId));
            }
            targets.add(getModularSlot(0));
        }
        return InventorySlots.moveInto(offered, targets);
    }
}

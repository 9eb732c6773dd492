/*
 * Reads the integrated-circuit number selected across input buses, giving 2 to 9, or one of the
 * codes MISSING, INVALID or CONFLICT. read visits each distinct valid bus once, and merge folds
 * every relevant stack into the running result. The scan stops as soon as a negative code appears,
 * so one bad or disagreeing circuit decides the result.
 */
package com.velvelia.gtsr.common.critical;

import gregtech.api.enums.ItemList;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchInputBusDebug;
import gregtech.common.tileentities.machines.IRecipeProcessingAwareHatch;
import gregtech.common.tileentities.machines.MTEHatchInputBusME;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;

public final class CriticalChemicalCircuit {

    public static final int MISSING = 0;
    public static final int INVALID = -1;
    public static final int CONFLICT = -2;

    private CriticalChemicalCircuit() {}

    public static int read(List<MTEHatchInputBus> busses) {
        int selected = MISSING;
        Set<MTEHatchInputBus> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MTEHatchInputBus bus : busses) {
            // The identity set skips a bus listed twice, and debug buses contribute nothing.
            if (bus == null || !bus.isValid() || !seen.add(bus)) continue;
            if ((Object) bus instanceof MTEHatchInputBusDebug) continue;
            // ME buses are read only at their circuit and manual slots; any other bus implementing
            // IRecipeProcessingAwareHatch is skipped entirely.
            if ((Object) bus instanceof MTEHatchInputBusME) {
                MTEHatchInputBusME me = (MTEHatchInputBusME) (Object) bus;
                selected = merge(selected, me.mInventory[me.getCircuitSlot()], true);
                if (selected < 0) return selected;
                selected = merge(selected, me.mInventory[me.getManualSlot()]);
            } else if (!((Object) bus instanceof IRecipeProcessingAwareHatch)) {
                int slot = bus.getCircuitSlot();
                if (slot >= 0 && slot < bus.mInventory.length) {
                    // The circuit slot accepts a stack whose field_77994_a is 0, while every other
                    // slot needs a positive amount.
                    selected = merge(selected, bus.mInventory[slot], true); if (selected < 0) return selected;
                }
                for (int i = 0; i < bus.mInventory.length; i++) if (i != slot) {
                    selected = merge(selected, bus.mInventory[i]); if (selected < 0) return selected;
                }
            }
            if (selected < 0) return selected;
        }
        return selected;
    }

    private static int merge(int selected, ItemStack stack) { return merge(selected, stack, false); }

    private static int merge(int selected, ItemStack stack, boolean circuitSlot) {
        // Non-circuit stacks, null stacks and negative amounts leave the running value unchanged.
        if (stack == null || stack.field_77994_a < 0 || (!circuitSlot && stack.field_77994_a == 0)
            || stack.func_77973_b() != ItemList.Circuit_Integrated.getItem()) return selected;
        int circuit = stack.func_77960_j();
        // A circuit number outside 2..9 gives INVALID whatever came before; for example, 3 then 3
        // gives 3, while 3 then 5 gives CONFLICT.
        if (circuit < 2 || circuit > 9) return INVALID;
        return selected == MISSING || selected == circuit ? circuit : CONFLICT;
    }
}

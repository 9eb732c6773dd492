// Stand-in for ModularUI2 (host GUI library, not served): a widget that shows a container slot.
package com.cleanroommc.modularui.api.widget;

import net.minecraft.inventory.Slot;

public interface IVanillaSlot {
    Slot getVanillaSlot();

    /** True when the slot is positioned as a vanilla container slot. */
    boolean handleAsVanillaSlot();
}

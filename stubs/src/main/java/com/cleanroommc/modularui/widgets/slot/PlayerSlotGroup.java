// Stand-in for ModularUI2 (host GUI library, not served): the slot group of the player's inventory (rows of 9; shift-clicks go there last).
package com.cleanroommc.modularui.widgets.slot;

public class PlayerSlotGroup extends SlotGroup {
    public PlayerSlotGroup(String name) {
        super(name, 9, Integer.MAX_VALUE);
    }
}

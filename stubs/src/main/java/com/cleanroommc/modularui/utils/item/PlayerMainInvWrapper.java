// Stand-in for ModularUI2 (host GUI library, not served): an item handler over the player's 36 main inventory slots.
package com.cleanroommc.modularui.utils.item;

import net.minecraft.entity.player.InventoryPlayer;

public class PlayerMainInvWrapper extends InvWrapper {
    private final InventoryPlayer inventoryPlayer;

    public PlayerMainInvWrapper(InventoryPlayer inventory) {
        super(inventory);
        this.inventoryPlayer = inventory;
    }

    public InventoryPlayer getInventoryPlayer() { return inventoryPlayer; }

    @Override
    public int getSlots() { return inventoryPlayer.field_70462_a.length; }
}

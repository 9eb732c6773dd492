// Stand-in for Minecraft inventories (host, not served): the player's own inventory window; SRG member names.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

public class ContainerPlayer extends Container {
    public boolean field_75180_g;
    private final EntityPlayer field_82862_h;

    public ContainerPlayer(InventoryPlayer inventory, boolean localWorld, EntityPlayer player) {
        field_75180_g = localWorld;
        field_82862_h = player;
        // Only the 36 inventory slots, hotbar first; the host starts with crafting and armour
        // slots.
        for (int i = 0; i < 36; i++) func_75146_a(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return true; }
}

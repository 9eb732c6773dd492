// Stand-in for Minecraft inventories (host, not served): a chest's window over the chest's and the player's slots; SRG member names.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class ContainerChest extends Container {
    private final IInventory field_75155_e;

    public ContainerChest(IInventory playerInventory, IInventory chest) {
        field_75155_e = chest;
        chest.func_70295_k_();
        for (int i = 0; i < chest.func_70302_i_(); i++) func_75146_a(new Slot(chest, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        // Player slots go in index order, hotbar first; the host adds slots 9 to 35, then the
        // hotbar.
        for (int i = 0; i < 36; i++) func_75146_a(new Slot(playerInventory, i, 8 + i % 9 * 18, 0));
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return field_75155_e.func_70300_a(player); }

    @Override
    public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        field_75155_e.func_70305_f();
    }

    public IInventory func_85151_d() { return field_75155_e; }
}

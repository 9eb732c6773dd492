// Stand-in for Applied Energistics 2 (host, not served): turns a storage cell item into its inventory.
package appeng.api.storage;

import net.minecraft.item.ItemStack;

public interface ICellHandler {
    boolean isCell(ItemStack cell);

    IMEInventoryHandler getCellInventory(ItemStack cell, ISaveProvider host, StorageChannel channel);
}

// Stand-in for Applied Energistics 2 (host, not served): an item stack with a long size.
package appeng.api.storage.data;

import net.minecraft.item.ItemStack;

public interface IAEItemStack extends IAEStack<IAEItemStack> {
    /** A plain stack of this item, its size clamped to int. */
    ItemStack getItemStack();
}

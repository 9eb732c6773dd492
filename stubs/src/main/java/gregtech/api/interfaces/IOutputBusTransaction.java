// Stand-in for GregTech 5 (host, not served): an item output transaction; stores take effect on commit.
package gregtech.api.interfaces;

import gregtech.api.util.GTUtility;
import net.minecraft.item.ItemStack;

public interface IOutputBusTransaction extends IOutputTransaction {
    IOutputBus getBus();

    /**
     * Stores what fits of the stack, lowering its size by what was taken; true when anything was
     * taken.
     */
    boolean storePartial(GTUtility.ItemId id, ItemStack stack, long stackSize, long fullStackSize);

    /** No more of this item follows in this transaction. */
    void complete(GTUtility.ItemId id);
}

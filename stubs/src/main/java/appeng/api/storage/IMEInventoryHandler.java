// Stand-in for Applied Energistics 2 (host, not served): an inventory of AE stacks as a cell or bus offers it.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;

public interface IMEInventoryHandler<T extends IAEStack> extends IMEInventory<T> {
    default boolean canAccept(T input) { return true; }
}

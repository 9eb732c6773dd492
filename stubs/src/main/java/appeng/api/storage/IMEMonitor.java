// Stand-in for Applied Energistics 2 (host, not served): a grid's watched inventory.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

public interface IMEMonitor<T extends IAEStack> extends IMEInventoryHandler<T> {
    IItemList<T> getStorageList();
}

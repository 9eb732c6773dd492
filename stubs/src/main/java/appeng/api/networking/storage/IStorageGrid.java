// Stand-in for Applied Energistics 2 (host, not served): a grid's item and fluid storage.
package appeng.api.networking.storage;

import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;

public interface IStorageGrid {
    IMEMonitor<IAEItemStack> getItemInventory();

    IMEMonitor<IAEFluidStack> getFluidInventory();
}

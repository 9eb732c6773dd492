// Stand-in for Applied Energistics 2 (host, not served): an in-memory grid: item and fluid storage and a power store.
package appeng.me;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.storage.MEMonitor;

/**
 * The caches a grid gives: {@link IStorageGrid} (an item and a fluid inventory holding any
 * amount) and {@link IEnergyGrid} (a power store, {@link #injectPower} fills it).
 */
public class Grid implements IGrid {
    private final MEMonitor<IAEItemStack> items = new MEMonitor<>(StorageChannel.ITEMS);
    private final MEMonitor<IAEFluidStack> fluids = new MEMonitor<>(StorageChannel.FLUIDS);
    private double storedPower;

    private final IStorageGrid storage = new IStorageGrid() {
        @Override public IMEMonitor<IAEItemStack> getItemInventory() { return items; }

        @Override public IMEMonitor<IAEFluidStack> getFluidInventory() { return fluids; }
    };

    private final IEnergyGrid energy = new IEnergyGrid() {
        // The multiplier argument is ignored here, unlike AE2, which scales the requested amount
        // by it before drawing power.
        @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
            double taken = Math.min(Math.max(0, amount), storedPower);
            if (mode == Actionable.MODULATE) storedPower -= taken;
            return taken;
        }

        @Override public double getStoredPower() { return storedPower; }
    };

    /** Adds AE power to the grid's store. */
    public void injectPower(double amount) { storedPower += Math.max(0, amount); }

    @Override public <C> C getCache(Class<C> cacheType) {
        if (cacheType == IStorageGrid.class) return cacheType.cast(storage);
        if (cacheType == IEnergyGrid.class) return cacheType.cast(energy);
        return null;
    }
}

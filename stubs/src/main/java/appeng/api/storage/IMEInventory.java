// Stand-in for Applied Energistics 2 (host, not served): an inventory of AE stacks.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

public interface IMEInventory<T extends IAEStack> {
    /** Stores what it can of the input; returns what was not stored, or null when all was. */
    T injectItems(T input, Actionable mode, BaseActionSource source);

    /** Takes up to the request's size of its kind; returns what was taken, or null for none. */
    T extractItems(T request, Actionable mode, BaseActionSource source);

    /** Adds copies of everything held to {@code out}. */
    IItemList<T> getAvailableItems(IItemList<T> out, int iteration);

    StorageChannel getChannel();

    default StorageChannel getStackType() { return getChannel(); }
}

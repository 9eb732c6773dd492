// Stand-in for Applied Energistics 2 (host, not served): an in-memory grid inventory of AE stacks of one channel.
package appeng.me.storage;

import java.util.Iterator;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;
import appeng.util.item.ItemList;

/** Holds any amount of any kind: injects always fit, extracts give what is held. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class MEMonitor<T extends IAEStack> implements IMEMonitor<T> {
    private final StorageChannel channel;
    private final ItemList<T> stored = new ItemList<>();

    public MEMonitor(StorageChannel channel) {
        this.channel = channel;
    }

    @Override public T injectItems(T input, Actionable mode, BaseActionSource source) {
        if (input == null || input.getStackSize() <= 0) return null;
        if (mode == Actionable.MODULATE) stored.add(input);
        return null;
    }

    @Override public T extractItems(T request, Actionable mode, BaseActionSource source) {
        if (request == null || request.getStackSize() <= 0) return null;
        T held = stored.findPrecise(request);
        if (held == null || held.getStackSize() <= 0) return null;
        long taken = Math.min(held.getStackSize(), request.getStackSize());
        if (mode == Actionable.MODULATE) {
            held.decStackSize(taken);
            if (held.getStackSize() <= 0) {
                for (Iterator<T> it = stored.iterator(); it.hasNext();) if (it.next() == held) it.remove();
            }
        }
        return (T) ((IAEStack) request.copy()).setStackSize(taken);
    }

    // The iteration id is ignored here, unlike AE2, which uses it to skip inventories that the
    // same walk has already listed.
    @Override public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        for (T stack : stored) out.add(stack);
        return out;
    }

    @Override public IItemList<T> getStorageList() { return stored; }

    @Override public StorageChannel getChannel() { return channel; }
}

// Stand-in for GregTech 5 (host, not served): the cache of an ME output bus or hatch, flushed into the grid.
package gregtech.common.tileentities.machines.outputme.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Outputs go into a cache of up to {@code baseCapacity} units; {@link #flushCachedStack} moves the
 * cache into the grid's inventory when the bus is connected. The NBT keeps the cache under
 * "cache".
 */
public class MTEHatchOutputMEBase<T extends IAEStack<T>> {
    /** What the provider needs from its bus or hatch. */
    public interface Environment<T extends IAEStack<T>> {
        void dispatchMarkDirty();

        ItemStack getCellStack();

        ISaveProvider getISaveProvider();

        StorageChannel getChannel();

        BaseActionSource getActionSource();

        T loadStackFromNBT(NBTTagCompound tag);

        NBTTagCompound saveStackToNBT(T stack);

        /** The grid inventory the cache flushes into. */
        IMEMonitor<T> getMonitor() throws GridAccessException;
    }

    protected long baseCapacity = 1_600_000L;
    protected final Cache<T> cache = new Cache<>();
    private final Environment<T> environment;
    private long lastInputTick;
    private boolean cacheMode = true;

    public MTEHatchOutputMEBase(Environment<T> environment) {
        this.environment = environment;
    }

    /** The cached kinds and amounts. */
    public static final class Cache<T extends IAEStack<T>> {
        private final List<T> stacks = new ArrayList<>();

        /** Adds the amount of the stack's kind. */
        public void insert(T stack, long amount) {
            if (amount <= 0) return;
            for (T held : stacks) {
                if (held.isSameType(stack)) {
                    held.incStackSize(amount);
                    return;
                }
            }
            stacks.add(stack.copy().setStackSize(amount));
        }

        /** Sets each kind's amount to what the updater returns for it; kinds left at 0 go. */
        public void updateAll(Updater<T> updater) {
            for (Iterator<T> it = stacks.iterator(); it.hasNext();) {
                T held = it.next();
                long amount = updater.update(held, held.getStackSize());
                held.setStackSize(amount);
                if (amount <= 0) it.remove();
            }
        }

        public long total() {
            long total = 0;
            for (T held : stacks) total += held.getStackSize();
            return total;
        }

        public List<T> stacks() { return stacks; }

        public interface Updater<T> {
            long update(T stack, long amount);
        }
    }

    public long getCachedAmount() { return cache.total(); }

    /** Room left in the cache. */
    public long getPhysicalSpace() { return Math.max(0L, baseCapacity - getCachedAmount()); }

    /** Whether this kind may go in. */
    public boolean canStore(T stack) { return stack != null; }

    public void updateLastInputTick() { lastInputTick++; }

    public long getLastInputTick() { return lastInputTick; }

    /** True while the outputs stay in the cache (no cell is installed). */
    public boolean getCacheMode() { return cacheMode; }

    /** Puts what fits of the stack into the cache; returns what did not fit, or null. */
    public T store(T stack) {
        if (stack == null || !canStore(stack)) return stack;
        long accepted = Math.min(stack.getStackSize(), getPhysicalSpace());
        if (accepted > 0) {
            cache.insert(stack, accepted);
            updateLastInputTick();
            environment.dispatchMarkDirty();
        }
        long left = stack.getStackSize() - accepted;
        return left > 0 ? stack.copy().setStackSize(left) : null;
    }

    /** Moves the cache into the grid's inventory, as far as it takes it. */
    /** What a bus's or hatch's output transaction sets aside in the cache, stored when it commits. */
    public final class Pending {
        private final List<T> stacks = new ArrayList<>();
        private long reserved;

        public boolean hasAvailableSpace() { return getPhysicalSpace() > reserved; }

        /** Sets aside what fits of {@code amount} of the stack (sized to it); the amount set aside. */
        public long reserve(T stack, long amount) {
            long accepted = Math.min(amount, getPhysicalSpace() - reserved);
            if (accepted <= 0) return 0;
            stacks.add(stack.setStackSize(accepted));
            reserved += accepted;
            return accepted;
        }

        public void commit() {
            for (T stack : stacks) store(stack);
            stacks.clear();
            reserved = 0;
        }
    }

    public void flushCachedStack() {
        IMEMonitor<T> monitor;
        try {
            monitor = environment.getMonitor();
        } catch (GridAccessException e) {
            return;
        }
        if (monitor == null) return;
        boolean changed = false;
        for (Iterator<T> it = cache.stacks().iterator(); it.hasNext();) {
            T held = it.next();
            T rejected = monitor.injectItems(held.copy(), Actionable.MODULATE, environment.getActionSource());
            long left = rejected == null ? 0 : rejected.getStackSize();
            if (left != held.getStackSize()) changed = true;
            held.setStackSize(left);
            if (left <= 0) it.remove();
        }
        if (changed) environment.dispatchMarkDirty();
    }

    public void saveNBTData(NBTTagCompound tag) {
        NBTTagList list = new NBTTagList();
        for (T held : cache.stacks()) list.func_74742_a(environment.saveStackToNBT(held));
        tag.func_74782_a("cache", list);
    }

    public void loadNBTData(NBTTagCompound tag) {
        NBTTagList list = tag.func_150295_c("cache", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            T stack = environment.loadStackFromNBT(list.func_150305_b(i));
            if (stack != null) cache.insert(stack, stack.getStackSize());
        }
    }
}

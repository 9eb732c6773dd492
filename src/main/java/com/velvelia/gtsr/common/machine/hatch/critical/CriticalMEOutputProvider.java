/*
 * Keeps an ME output hatch's cache in long amounts, bounded by the physical space the base class
 * reports instead of a fixed capacity. Stacks enter the cache in one of three ways: single stores
 * through storePartial, all-or-nothing groups through a Batch, or pulls from an inserted cell.
 * Each of these ends in addToCache, which re-checks the space. Before the base flush runs, every
 * cached amount is cut to FLUSH_CHUNK, and the cut-off tails are put back afterwards. Loading from
 * NBT validates the saved totals first, then clears the cache and hands the tag to the base
 * loader.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;
import appeng.util.IterationCounter;

import gregtech.common.tileentities.machines.outputme.base.MTEHatchOutputMEBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * ME output provider whose cache accepts long amounts up to the available physical space.
 *
 * <p>Flushing hands at most {@link #FLUSH_CHUNK} per stack to the base flush and puts the
 * remainder back into the cache afterwards.</p>
 */
public final class CriticalMEOutputProvider<T extends IAEStack<T>> extends MTEHatchOutputMEBase<T> {

    /**
     * Largest amount of one stack that a single base flush is given; anything above it waits in
     * the cache for a later flush.
     */
    static final long FLUSH_CHUNK = 4503599627370495L;

    private final Environment<T> environment;

    public CriticalMEOutputProvider(Environment<T> environment) {
        super(environment);
        this.environment = environment;
        baseCapacity = Long.MAX_VALUE;
    }

    public long getCacheCapacity() { return Long.MAX_VALUE; }

    /**
     * Throws rather than clamping, so a caller that skipped the space check fails loudly. A
     * zero-sized stack is accepted and changes nothing.
     */
    public void addToCache(T stack) {
        final long amount = stack.getStackSize();
        if (amount < 0L || amount > getPhysicalSpace()) {
            throw new IllegalStateException("Critical ME output cache capacity exceeded");
        }
        if (amount > 0L) cache.insert(stack.copy(), amount);
    }

    public boolean storePartial(T input, boolean simulate) {
        // A non-positive or filtered-out input is left untouched; it counts as fully stored only
        // when its size is exactly zero, so negative sizes and rejected items return false.
        if (input.getStackSize() <= 0L || !canStore(input)) return input.getStackSize() == 0L;
        final long accepted = Math.min(input.getStackSize(), getPhysicalSpace());
        if (!simulate && accepted > 0L) {
            addToCache(input.copy().setStackSize(accepted));
            updateLastInputTick();
            environment.dispatchMarkDirty();
        }
        // The input is shrunk in simulate mode too, so the caller sees the leftover either way;
        // e.g. 10 offered with 4 space caches 4, leaves 6 and returns false.
        input.setStackSize(input.getStackSize() - accepted);
        return input.getStackSize() == 0L;
    }

    @Override
    public void flushCachedStack() {
        // Kept to detect whether the flush actually moved anything, because the tails restored
        // below bring the total back close to this value.
        final long before = getCachedAmount();
        final List<T> tails = new ArrayList<>();
        // Per the class contract, each cached amount is cut to at most FLUSH_CHUNK for the base
        // flush; e.g. FLUSH_CHUNK + 5 leaves FLUSH_CHUNK cached and records a tail of 5.
        cache.updateAll((stack, amount) -> {
            final long head = Math.min(amount, FLUSH_CHUNK);
            if (amount > head) tails.add(stack.copy().setStackSize(amount - head));
            return head;
        });
        try {
            super.flushCachedStack();
        } finally {
            // Runs in finally so the tails are restored even if the base flush throws; otherwise
            // that part of the cache would be lost.
            for (final T tail : tails) cache.insert(tail, tail.getStackSize());
            if (getCachedAmount() != before) environment.dispatchMarkDirty();
        }
    }

    public void cellToCacheTransfer() {
        // Nothing moves while cache mode is on or when no cell is inserted.
        if (getCacheMode() || environment.getCellStack() == null) return;
        final IMEInventoryHandler<T> cell = AEApi.instance().registries().cell().getCellInventory(
            environment.getCellStack(), environment.getISaveProvider(), environment.getChannel());
        if (cell == null) return;
        final IItemList<T> stacks = cell.getStackType().createPrimitiveList();
        for (final T fuzzy : cell.getAvailableItems(stacks, IterationCounter.fetchNewId())) {
            final long amount = Math.min(fuzzy.getStackSize(), getPhysicalSpace());
            // A zero amount means the cache has no physical space left (or the listed stack is
            // empty), so the loop stops rather than trying the remaining stacks.
            if (amount == 0L) break;
            final T stack = cell.extractItems(fuzzy.copy().setStackSize(amount), Actionable.MODULATE, environment.getActionSource());
            // Only what the cell really gave up is cached, and addToCache checks it against the
            // space once more.
            if (stack != null) addToCache(stack);
        }
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        // Reject saved caches whose total would overflow a long before clearing and reloading.
        long total = 0L;
        final NBTTagList entries = tag.func_150295_c("cache", 10);
        for (int i = 0; i < entries.func_74745_c(); i++) {
            final T stack = environment.loadStackFromNBT(entries.func_150305_b(i));
            if (stack != null) {
                final long amount = stack.getStackSize();
                // The overflow test is written as a subtraction so that checking the running sum
                // can never wrap past Long.MAX_VALUE itself.
                if (amount < 0L || amount > Long.MAX_VALUE - total) {
                    throw new IllegalStateException("Invalid critical ME output cache NBT");
                }
                total += amount;
            }
        }
        // Zeroes every existing entry only after validation succeeds, so a rejected tag leaves the
        // current cache as it was.
        cache.updateAll((stack, ignored) -> 0L);
        super.loadNBTData(tag);
        // Re-applied after the base load so the unbounded capacity set in the constructor holds
        // whatever the loaded tag contained.
        baseCapacity = Long.MAX_VALUE;
    }

    public Batch<T> beginBatch() { return new Batch<>(this, environment); }

    /**
     * Single-use reservation of cache space. Stacks are accepted up front, counted against the
     * space, and only cached when commit runs.
     */
    public static final class Batch<T extends IAEStack<T>> {
        private final CriticalMEOutputProvider<T> provider;
        private final Environment<T> environment;
        private final List<T> pending = new ArrayList<>();
        private long reserved;
        private boolean active = true;

        private Batch(CriticalMEOutputProvider<T> provider, Environment<T> environment) {
            this.provider = provider;
            this.environment = environment;
        }

        /**
         * Space still free after this batch's reservations, floored at zero; e.g. 100 space with
         * 70 reserved leaves 30.
         */
        public long remaining() { return Math.max(0L, provider.getPhysicalSpace() - reserved); }

        /**
         * Returns how much was accepted; e.g. with 30 remaining, a request for 50 reserves 30 and
         * returns 30. Filtered items and non-positive amounts reserve nothing.
         */
        public long insert(T prototype, long amount) {
            requireActive();
            if (amount <= 0L || !provider.canStore(prototype)) return 0L;
            final long accepted = Math.min(amount, remaining());
            if (accepted > 0L) {
                pending.add(prototype.copy().setStackSize(accepted));
                reserved += accepted;
            }
            return accepted;
        }

        public void commit() {
            requireActive();
            // The batch is deactivated before the checks run, so a commit that throws cannot be
            // retried.
            active = false;
            // Both capacity and filters are checked again before anything is cached, because
            // either may have changed since the stacks were reserved.
            if (reserved > provider.getPhysicalSpace()) {
                throw new IllegalStateException("Critical ME output capacity changed during batch");
            }
            for (final T stack : pending) {
                if (!provider.canStore(stack)) {
                    throw new IllegalStateException("Critical ME output filter changed during batch");
                }
            }
            for (final T stack : pending) provider.addToCache(stack);
            if (reserved > 0L) {
                provider.updateLastInputTick();
                environment.dispatchMarkDirty();
            }
        }

        private void requireActive() {
            if (!active) throw new IllegalStateException("Critical ME output batch already committed");
        }
    }
}

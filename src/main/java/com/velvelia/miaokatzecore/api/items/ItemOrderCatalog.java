/*
 * Collects per-owner item lists from registered suppliers and lazily builds one View. The View
 * maps each item-and-damage key to its owner, its index in that owner's list and the first item of
 * that list. It is built under the class lock and published through a volatile field. Any register
 * or invalidate call discards it, so the next view call runs every supplier again. orderedItems
 * and sort both go through view, so they can trigger that rebuild and pass on its exceptions.
 */
package com.velvelia.miaokatzecore.api.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Validates ownership and publishes the canonical item order. The built view
 * is cached until it is invalidated.
 */
public final class ItemOrderCatalog {
    /**
     * Registration order decides which owner's supplier is read first when building;
     * re-registering an owner replaces its supplier but keeps its original place.
     */
    private static final Map<String, Supplier<List<ItemStack>>> SOURCES = new LinkedHashMap<>();
    /**
     * Volatile so view can return a built View without taking the lock.
     */
    private static volatile View cached;

    private ItemOrderCatalog() { }

    /** Register an owner's catalogue, replacing any earlier one, and invalidate the cached view. */
    public static synchronized void register(String ownerModId, Supplier<List<ItemStack>> catalogue) {
        if (ownerModId == null || !ownerModId.matches("[a-zA-Z0-9_.-]+")) {
            throw new IllegalArgumentException("Invalid owner mod ID: " + ownerModId);
        }
        SOURCES.put(ownerModId, Objects.requireNonNull(catalogue, "catalogue"));
        invalidate();
    }

    /** Discard the current immutable view after a catalogue's data changes. */
    public static synchronized void invalidate() { cached = null; }
    /**
     * The owner is only null-checked; the whole view is discarded, not just that owner's part.
     */
    public static void invalidate(String ownerModId) { Objects.requireNonNull(ownerModId, "ownerModId"); invalidate(); }

    /** Independent defensive copies of the ordered catalogue contributed by {@code ownerModId}. */
    public static List<ItemStack> orderedItems(String ownerModId) {
        List<ItemStack> result = new ArrayList<>();
        // An owner with no registered catalogue yields an empty list.
        List<ItemStack> items = view().catalogues.get(ownerModId);
        if (items != null) {
            for (ItemStack stack : items) result.add(stack.func_77946_l());
        }
        return result;
    }

    public static void sort(String ownerModId, List<ItemStack> items) {
        View order = view();
        // Stacks not claimed by this owner rank Integer.MAX_VALUE and sort last; List.sort is
        // stable, so they keep their relative order, e.g. owner list [A,B,C] turns items [C,X,A]
        // into [A,C,X].
        items.sort((left, right) -> Integer.compare(order.rank(ownerModId, left), order.rank(ownerModId, right)));
    }

    /** Build and deduplicate the immutable order authority, or return the cached one. */
    public static View view() {
        View current = cached;
        if (current != null) return current;
        synchronized (ItemOrderCatalog.class) {
            // Rechecked under the lock so threads that raced past the fast path do not each
            // rebuild.
            if (cached != null) return cached;
            Map<Key, Entry> entries = new HashMap<>();
            Map<String, List<ItemStack>> catalogues = new HashMap<>();
            for (Map.Entry<String, Supplier<List<ItemStack>>> source : SOURCES.entrySet()) {
                List<ItemStack> items = new ArrayList<>();
                Item anchor = null;
                // A supplier returning null throws here and leaves cached null; null stacks, or
                // stacks with a null item, inside the list are skipped.
                for (ItemStack stack : Objects.requireNonNull(source.getValue().get(), "catalogue returned null")) {
                    if (stack == null || stack.func_77973_b() == null) continue;
                    Key key = new Key(stack);
                    Entry previous = entries.get(key);
                    if (previous != null) {
                        // A repeat key within one owner's list is dropped and the first position
                        // is kept, so ranks stay equal to indexes in items: [A,B,A,C] gives A=0,
                        // B=1, C=2.
                        if (previous.owner.equals(source.getKey())) continue;
                        // A key claimed by two owners aborts the build with no view cached, so
                        // every later view call retries and fails the same way until the sources
                        // change.
                        throw new IllegalStateException("Item variant claimed by " + previous.owner + " and " + source.getKey());
                    }
                    // The anchor is the item of the first accepted stack and is shared by every
                    // entry of this owner.
                    if (anchor == null) anchor = stack.func_77973_b();
                    entries.put(key, new Entry(source.getKey(), items.size(), anchor));
                    items.add(stack.func_77946_l());
                }
                catalogues.put(source.getKey(), Collections.unmodifiableList(items));
            }
            // The View wraps these local maps directly; they are never touched again after this
            // point.
            cached = new View(entries, catalogues);
            return cached;
        }
    }

    public static final class View {
        private final Map<Key, Entry> entries;
        private final Map<String, List<ItemStack>> catalogues;
        private View(Map<Key, Entry> entries, Map<String, List<ItemStack>> catalogues) {
            this.entries = entries;
            this.catalogues = catalogues;
        }
        public Entry entry(ItemStack stack) {
            return stack == null || stack.func_77973_b() == null ? null : entries.get(new Key(stack));
        }
        private int rank(String owner, ItemStack stack) {
            Entry entry = entry(stack);
            // A stack owned by someone else counts the same as an unknown stack.
            return entry != null && entry.owner.equals(owner) ? entry.rank : Integer.MAX_VALUE;
        }
    }

    public static final class Entry {
        private final String owner;
        private final int rank;
        private final Item anchor;
        private Entry(String owner, int rank, Item anchor) {
            this.owner = owner; this.rank = rank; this.anchor = anchor;
        }
        public String owner() { return owner; }
        public int rank() { return rank; }

        /** Return the numeric ID of the anchor item recorded while building this view. */
        public int anchorId() { return Item.func_150891_b(anchor); }
    }

    private static final class Key {
        private final Item item;
        private final int damage;
        private Key(ItemStack stack) { this.item = stack.func_77973_b(); this.damage = stack.func_77960_j(); }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            return item == key.item && damage == key.damage;
        }
        /**
         * The identity hash matches the reference comparison in equals, so equal keys always hash
         * alike.
         */
        @Override public int hashCode() { return 31 * System.identityHashCode(item) + damage; }
    }
}

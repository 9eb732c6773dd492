/*
 * Changes how NEI orders items under its minecraft, mod and id sort options so that
 * ItemOrderCatalog entries decide the order. Each matching entry's original comparator is kept as
 * a fallback for pairs of stacks the catalog does not list. install registers one listener on the
 * Forge event bus, and every NEI configs-loaded event then runs refresh. refresh invalidates the
 * catalog, swaps the wrapped entries into ItemSorter.entries, and rebuilds ItemSorter.list to
 * point at the same replacements.
 */
package com.velvelia.miaokatzecore.client.items;

import codechicken.nei.ItemSorter;
import codechicken.nei.api.ItemInfo;
import codechicken.nei.event.NEIConfigsLoadedEvent;

import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

public final class NEIItemOrdering {
    /**
     * Read and set only inside the synchronized install, so a second call never registers a second
     * listener.
     */
    private static boolean installed;

    private NEIItemOrdering() {}

    public static synchronized void install() {
        if (installed) return;
        MinecraftForge.EVENT_BUS.register(new NEIItemOrdering());
        installed = true;
    }

    @SubscribeEvent
    public void onConfigsLoaded(NEIConfigsLoadedEvent event) {
        refresh();
    }

    public static void refresh() {
        ItemOrderCatalog.invalidate();
        // A copy of the active sort order is edited and then assigned back in one step, so
        // ItemSorter.list is replaced rather than changed in place.
        ArrayList<ItemSorter.SortEntry> active = new ArrayList<ItemSorter.SortEntry>(ItemSorter.list);
        for (int i = 0; i < ItemSorter.entries.size(); i++) {
            ItemSorter.SortEntry original = ItemSorter.entries.get(i);
            String option = original.name;
            // Entries that are already wrapped are skipped, so repeated refreshes never nest one
            // wrapper inside another; every option other than the three is left untouched.
            if (original.comparator instanceof CatalogComparator
                    || !("nei.itemsort.minecraft".equals(option)
                    || "nei.itemsort.mod".equals(option)
                    || "nei.itemsort.id".equals(option))) {
                continue;
            }
            ItemSorter.SortEntry replacement = new ItemSorter.SortEntry(option,
                    new CatalogComparator(option, original.comparator));
            ItemSorter.entries.set(i, replacement);
            // The active list holds the same entry objects as ItemSorter.entries, so an identity
            // match finds every place the old entry was selected.
            for (int j = 0; j < active.size(); j++) {
                if (active.get(j) == original) active.set(j, replacement);
            }
        }
        ItemSorter.list = active;
    }

    private static final class CatalogComparator implements Comparator<ItemStack> {
        private final String option;
        private final Comparator<ItemStack> original;

        private CatalogComparator(String option, Comparator<ItemStack> original) {
            this.option = option;
            this.original = original;
        }

        @Override
        public int compare(ItemStack left, ItemStack right) {
            // The view is fetched on each comparison, so the first sort after invalidate sees
            // current catalog data.
            ItemOrderCatalog.View view = ItemOrderCatalog.view();
            ItemOrderCatalog.Entry a = view.entry(left);
            ItemOrderCatalog.Entry b = view.entry(right);
            // When neither stack is listed, NEI's own ordering is kept unchanged.
            if (a == null && b == null) return original.compare(left, right);
            if ("nei.itemsort.minecraft".equals(option)) {
                // The arguments are swapped so that a stack owned by "minecraft" sorts first: left
                // minecraft and right not gives compare(false, true) = -1.
                return Boolean.compare("minecraft".equals(owner(right, b)), "minecraft".equals(owner(left, a)));
            }
            if ("nei.itemsort.mod".equals(option)) return compareOwners(owner(left, a), owner(right, b));
            // The id option compares the anchorId of listed stacks with the raw item id of
            // unlisted ones; e.g. anchor 5 against item id 5 ties and falls through to the checks
            // below.
            int result = Integer.compare(a == null ? Item.func_150891_b(left.func_77973_b()) : a.anchorId(),
                    b == null ? Item.func_150891_b(right.func_77973_b()) : b.anchorId());
            if (result != 0) return result;
            if (a != null && b != null) {
                result = a.owner().compareTo(b.owner());
                return result != 0 ? result : Integer.compare(a.rank(), b.rank());
            }
            // On an id tie with only one side listed, the listed stack sorts before the unlisted
            // one.
            return a == null ? 1 : -1;
        }

        private static String owner(ItemStack stack, ItemOrderCatalog.Entry entry) {
            // Unlisted stacks fall back to the owner NEI records in ItemInfo.itemOwners.
            return entry == null ? ItemInfo.itemOwners.get(stack.func_77973_b()) : entry.owner();
        }

        private static int compareOwners(String left, String right) {
            // A null owner sorts after every named owner, and two nulls tie.
            if (left == null) return right == null ? 0 : 1;
            return right == null ? -1 : left.compareTo(right);
        }
    }
}

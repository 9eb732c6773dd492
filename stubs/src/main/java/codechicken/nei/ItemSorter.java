// Stand-in for NotEnoughItems (host, not served): only what the project and the stand-in client start call.
package codechicken.nei;

import java.util.ArrayList;
import java.util.Comparator;

import codechicken.nei.api.ItemInfo;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * NEI's item-list order: the registered sort entries and the active chain, compared in turn until
 * one entry tells two stacks apart.
 */
public class ItemSorter implements Comparator<ItemStack> {
    public static class SortEntry {
        public final String name;
        public final Comparator<ItemStack> comparator;

        public SortEntry(String name, Comparator<ItemStack> comparator) {
            this.name = name;
            this.comparator = comparator;
        }
    }

    public static final ArrayList<SortEntry> entries = new ArrayList<>();
    public static ArrayList<SortEntry> list = new ArrayList<>();
    public static final ItemSorter instance = new ItemSorter();

    static {
        // "minecraft" first; then by owning mod, by numeric id and by damage.
        add("nei.itemsort.minecraft", (a, b) -> Boolean.compare(
                !"minecraft".equals(ItemInfo.itemOwners.get(a.func_77973_b())),
                !"minecraft".equals(ItemInfo.itemOwners.get(b.func_77973_b()))));
        add("nei.itemsort.mod", (a, b) -> String.valueOf(ItemInfo.itemOwners.get(a.func_77973_b()))
                .compareTo(String.valueOf(ItemInfo.itemOwners.get(b.func_77973_b()))));
        add("nei.itemsort.id", (a, b) -> Integer.compare(Item.func_150891_b(a.func_77973_b()),
                Item.func_150891_b(b.func_77973_b())));
        add("nei.itemsort.damage", (a, b) -> Integer.compare(a.func_77960_j(), b.func_77960_j()));
    }

    public static void add(String name, Comparator<ItemStack> comparator) {
        SortEntry entry = new SortEntry(name, comparator);
        entries.add(entry);
        list.add(entry);
    }

    @Override
    public int compare(ItemStack a, ItemStack b) {
        for (SortEntry entry : list) {
            int result = entry.comparator.compare(a, b);
            if (result != 0) return result;
        }
        return 0;
    }

    public static void sort(ArrayList<ItemStack> items) {
        items.sort(instance);
    }
}

/*
 * Defines the mod's tab as an anonymous CreativeTabs subclass. Its icon is the hub singularity
 * chip item. Its contents are rebuilt on each call by collecting the stacks of every registered
 * item assigned to this tab, then sorting them with the shared order catalogue under the mod id.
 */
package com.velvelia.gtsr.register;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.main.GTSteamReborn;
import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** The mod's creative tab, which shows its items in the order of the item-order catalogue. */
public final class CreativeTabManager {

    public static final CreativeTabs CREATIVE_TAB = new CreativeTabs(GTSteamReborn.MODID) {

        @Override
        public Item func_78016_d() {
            return GTSRItemList.HubSingularityChip.getItem();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void func_78018_a(List list) {
            // Gathered on every call rather than cached, so the tab reflects the registry as it is
            // at that moment.
            List<ItemStack> items = getRegisteredItems();
            ItemOrderCatalog.sort(GTSteamReborn.MODID, items);
            // Sorting happens on the local list first, so only the ordered stacks are appended,
            // after whatever the caller's list already holds.
            list.addAll(items);
        }
    };

    private CreativeTabManager() {}

    /**
     * A fresh list of every stack the tab holds, in registry order and unsorted, as each item
     * lists its own variants.
     */
    @SuppressWarnings("unchecked")
    public static List<ItemStack> getRegisteredItems() {
        List<ItemStack> items = new ArrayList<>();
        // Walks the whole item registry; items on any other tab, or on none, are skipped.
        for (Object entry : Item.field_150901_e) {
            Item item = (Item) entry;
            if (item.func_77640_w() == CREATIVE_TAB) item.func_150895_a(item, CREATIVE_TAB, items);
        }
        return items;
    }
}

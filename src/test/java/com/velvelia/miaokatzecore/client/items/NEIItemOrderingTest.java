/*
 * Checks that a client start installs an ordering under which NEI's sorter follows a mod's
 * registered catalogue. register() puts four items into the item registry at fixed ids and
 * registers a catalogue for one namespace. sorted() wraps the items in stacks, runs NEI's sort and
 * reads the items back, so this test and the server test both compare plain item lists.
 */
package com.velvelia.miaokatzecore.client.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import codechicken.nei.ItemSorter;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

/** Only the client start, which has NEI, installs the ordering; NEI's config load then applies the catalogue. */
class NEIItemOrderingTest {
    @Test
    void clientWithNeiSortsCatalogueItemsByCatalogueOrder() throws Exception {
        Item stone = Item.func_150898_a(Blocks.field_150348_b), dust = new Item(), gear = new Item(), other = new Item();
        register(stone, dust, gear, other);
        MinecraftServer.start(Side.CLIENT);
        // Stone stays first, and catalogmod's items follow in catalogue order (gear, then dust)
        // instead of by ids 5001 and 5002. other comes last despite its lower id 300.
        assertEquals(List.of(stone, gear, dust, other), sorted(other, dust, gear, stone));
    }

    /** The catalogue lists the gear before the dust, against NEI's numeric-id order. */
    static void register(Item stone, Item dust, Item gear, Item other) {
        // Numeric order is stone 1, other 300, dust 5001, gear 5002, which the catalogue
        // contradicts for dust and gear.
        Item.field_150901_e.func_148756_a(1, "minecraft:stone", stone);
        Item.field_150901_e.func_148756_a(5001, "catalogmod:dust", dust);
        Item.field_150901_e.func_148756_a(5002, "catalogmod:gear", gear);
        Item.field_150901_e.func_148756_a(300, "othermod:thing", other);
        ItemOrderCatalog.register("catalogmod", () -> List.of(new ItemStack(gear), new ItemStack(dust)));
    }

    static List<Item> sorted(Item... items) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) stacks.add(new ItemStack(item));
        ItemSorter.sort(stacks);
        // Each sorted stack is mapped back to its item, so the assertions compare item identity in
        // sorted order.
        return stacks.stream().map(ItemStack::func_77973_b).toList();
    }
}

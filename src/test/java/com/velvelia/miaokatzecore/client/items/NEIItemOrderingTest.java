package com.velvelia.miaokatzecore.client.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import codechicken.nei.ItemSorter;
import codechicken.nei.event.NEIConfigsLoadedEvent;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

/** Only the client start, which has NEI, installs the ordering; NEI's config load then applies the catalogue. */
class NEIItemOrderingTest {
    @Test
    void clientWithNeiSortsCatalogueItemsByCatalogueOrder() throws Exception {
        Item stone = new Item(), dust = new Item(), gear = new Item(), other = new Item();
        Item.field_150901_e.func_148756_a(1, "minecraft:stone", stone);
        Item.field_150901_e.func_148756_a(5001, "gtsr:dust", dust);
        Item.field_150901_e.func_148756_a(5002, "gtsr:gear", gear);
        Item.field_150901_e.func_148756_a(300, "othermod:thing", other);
        // The catalogue lists the gear before the dust, against NEI's numeric-id order.
        ItemOrderCatalog.register("gtsr", () -> List.of(new ItemStack(gear), new ItemStack(dust)));

        // A dedicated server has no NEI: nothing listens when NEI's configs load, and NEI's own
        // sorters (with no item owners read) order by numeric id.
        MinecraftServer.start(Side.SERVER);
        MinecraftForge.EVENT_BUS.post(new NEIConfigsLoadedEvent());
        assertEquals(List.of(stone, other, dust, gear), sorted(other, gear, dust, stone));

        MinecraftServer.start(Side.CLIENT);
        assertEquals(List.of(stone, gear, dust, other), sorted(other, dust, gear, stone));
    }

    private static List<Item> sorted(Item... items) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) stacks.add(new ItemStack(item));
        ItemSorter.sort(stacks);
        return stacks.stream().map(ItemStack::func_77973_b).toList();
    }
}

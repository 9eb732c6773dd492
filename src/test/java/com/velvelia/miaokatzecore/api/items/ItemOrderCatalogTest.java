/*
 * Checks ItemOrderCatalog, which takes, for each owner, a supplier of item stacks and builds a
 * shared ranked view: null and duplicate stacks are dropped, and each remaining stack gets an
 * owner, a rank and an anchor id. The view is cached until invalidate is called, a build that
 * fails is not cached, and two owners claiming the same stack make the build fail. The last test
 * checks NativeItemIds, which stores item ids too large for the short "id" tag in an "idExt" tag.
 */
package com.velvelia.miaokatzecore.api.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

class ItemOrderCatalogTest {
    /**
     * Fixed ids from 7001 to 7005 give the anchor-id assertion below a known value.
     */
    private static final Item A = item(7001, "a"), B = item(7002, "b"), C = item(7003, "c"), D = item(7004, "d"), E = item(7005, "e");

    private static Item item(int id, String name) {
        Item item = new Item();
        Item.field_150901_e.func_148756_a(id, "test:" + name, item);
        return item;
    }

    @Test
    void catalogueRanksDeduplicatesAndSortsOwnedStacksFirst() {
        // The null is dropped and the second B is a duplicate, which leaves the ranking B, A with
        // damage 3, C.
        List<ItemStack> source = new ArrayList<>(Arrays.asList(new ItemStack(B), new ItemStack(A, 1, 3), null, new ItemStack(B), new ItemStack(C)));
        ItemOrderCatalog.register("owner", () -> source);

        List<ItemStack> ordered = ItemOrderCatalog.orderedItems("owner");
        assertEquals(3, ordered.size());
        // The change to the returned stack does not show up in the next call, so each call hands
        // out its own stacks.
        ordered.get(0).field_77994_a = 64;
        assertEquals(1, ItemOrderCatalog.orderedItems("owner").get(0).field_77994_a);
        assertEquals(List.of(), ItemOrderCatalog.orderedItems("nobody"));

        // C has rank 2 after B (0) and A:3 (1), and the anchor 7002 is B's id, the first item in
        // the owner's list.
        ItemOrderCatalog.Entry entry = ItemOrderCatalog.view().entry(new ItemStack(C));
        assertEquals("owner", entry.owner());
        assertEquals(2, entry.rank());
        assertEquals(7002, entry.anchorId());
        // Plain A does not match A with damage 3, so entries are keyed on damage as well as item.
        assertNull(ItemOrderCatalog.view().entry(new ItemStack(A)));

        List<ItemStack> list = new ArrayList<>(Arrays.asList(new ItemStack(D), new ItemStack(C), new ItemStack(A, 1, 3), new ItemStack(B)));
        // Owned stacks come first in rank order, and D, which has no owner, goes last.
        ItemOrderCatalog.sort("owner", list);
        assertEquals(List.of(B, A, C, D), Arrays.asList(list.stream().map(ItemStack::func_77973_b).toArray()));

        // The view is cached until invalidated.
        source.add(0, new ItemStack(D));
        assertEquals(3, ItemOrderCatalog.orderedItems("owner").size());
        ItemOrderCatalog.invalidate("owner");
        assertEquals(D, ItemOrderCatalog.orderedItems("owner").get(0).func_77973_b());
    }

    @Test
    void conflictingOwnersAndBadRegistrationsAreRejected() {
        // An owner name that contains a space is refused.
        assertThrows(IllegalArgumentException.class, () -> ItemOrderCatalog.register("bad owner", ArrayList::new));
        assertThrows(NullPointerException.class, () -> ItemOrderCatalog.register("owner", null));
        ItemOrderCatalog.register("first", () -> List.of(new ItemStack(E, 1, 1)));
        ItemOrderCatalog.register("second", () -> List.of(new ItemStack(E, 1, 1)));
        // Both owners claim E with damage 1, so building the view fails rather than picking one of
        // them.
        assertThrows(IllegalStateException.class, ItemOrderCatalog::view);
        ItemOrderCatalog.register("second", () -> null);
        assertThrows(NullPointerException.class, ItemOrderCatalog::view);
        // A failed build is not cached, so a fixed catalogue builds on the next call.
        ItemOrderCatalog.register("second", () -> List.of(new ItemStack(E)));
        // Registering "second" again replaces its supplier, and E with damage 0 no longer clashes
        // with E:1 held by "first".
        assertEquals(0, ItemOrderCatalog.view().entry(new ItemStack(E)).rank());
    }

    @Test
    void nativeItemIdsUseIdExtAboveTheShortRange() {
        NBTTagCompound tag = new NBTTagCompound();
        // 40000 does not fit the short "id" tag, so "id" is set to 0 and the value goes into
        // "idExt".
        NativeItemIds.write(tag, 40000);
        assertEquals(0, tag.func_74765_d("id"));
        assertEquals(40000, NativeItemIds.read(tag));
        NativeItemIds.write(tag, 300);
        assertEquals(false, tag.func_74764_b("idExt"));
        assertEquals(300, NativeItemIds.read(tag));
        // An "id" stored as an int is read as it is, and an empty tag reads as 0.
        NBTTagCompound intId = new NBTTagCompound();
        intId.func_74768_a("id", 35000);
        assertEquals(35000, NativeItemIds.read(intId));
        assertEquals(0, NativeItemIds.read(new NBTTagCompound()));
    }
}

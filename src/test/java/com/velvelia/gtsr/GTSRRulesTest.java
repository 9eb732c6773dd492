/*
 * Checks rules that need no server start: item list entries, number text, choice of config file,
 * the abyssal fluid tint and the per-connection request queue. Each test builds the objects it
 * checks itself.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.blocks.BlockAbyssalFluid;
import com.velvelia.gtsr.common.client.AbyssalTintField;
import com.velvelia.gtsr.common.network.BoundedRequestQueue;
import com.velvelia.gtsr.common.util.GtsrNumFormat;
import com.velvelia.gtsr.config.Config;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Rules of the registries, config, number text, tint and request queue, without a start. */
class GTSRRulesTest {
    @Test
    void itemListEntriesMatchByItemMetaAndTagAndRefuseReadsBeforeBeingSet() {
        // Reading an entry before it has been set throws IllegalAccessError.
        assertThrows(IllegalAccessError.class, () -> GTSRItemList.HubTerminal.get(1));
        Item item = new Item();
        // Set to 7 items at meta 5: getMeta reports 5, and get(3) hands back a stack of 3.
        GTSRItemList.HubTerminal.set(new ItemStack(item, 7, 5));
        assertEquals(5, GTSRItemList.HubTerminal.getMeta());
        assertEquals(3, GTSRItemList.HubTerminal.get(3).field_77994_a);
        ItemStack otherMeta = new ItemStack(item, 1, 6), tagged = new ItemStack(item, 1, 5);
        tagged.func_77982_d(new NBTTagCompound());
        tagged.func_77978_p().func_74768_a("x", 1);
        // With no flags, both meta and tag must match; the first flag lets the other meta through
        // and the second lets the tagged stack through.
        assertFalse(GTSRItemList.HubTerminal.isStackEqual(otherMeta));
        assertTrue(GTSRItemList.HubTerminal.isStackEqual(otherMeta, true, false));
        assertFalse(GTSRItemList.HubTerminal.isStackEqual(tagged));
        assertTrue(GTSRItemList.HubTerminal.isStackEqual(tagged, false, true));
    }

    @Test
    void numbersAreGroupedOrCutToThreeDigitsWithAUnit() {
        assertEquals("1,234,567", GtsrNumFormat.grouped(1234567));
        // Three significant digits with a unit: 1234 gives 1.23K, -1500 keeps its zero as -1.50K,
        // and Long.MIN_VALUE gives -9.22E with the sign kept.
        assertEquals(List.of("999", "1.23K", "12.3K", "123K", "1.00M", "-1.50K", "-9.22E"),
                List.of(GtsrNumFormat.compact3(999), GtsrNumFormat.compact3(1234), GtsrNumFormat.compact3(12345),
                        GtsrNumFormat.compact3(123456), GtsrNumFormat.compact3(1_000_000), GtsrNumFormat.compact3(-1500),
                        GtsrNumFormat.compact3(Long.MIN_VALUE)));
    }

    @Test
    void theLegacyConfigIsReadOnlyWhileTheNewOneIsAbsent(@TempDir Path config) throws Exception {
        Path legacy = config.resolve("gtsr.cfg"), current = config.resolve("gtsr/gtsr.cfg");
        // Only the legacy gtsr.cfg exists, setting testLabEnabled false; load reads it, creates no
        // gtsr/gtsr.cfg and writes the missing gtnlPipelessSteam default into the legacy file.
        Files.writeString(legacy, "testlab {\n    B:testLabEnabled=false\n}\n");
        Config.load(config.toFile());
        assertFalse(Config.testLabEnabled);
        assertFalse(Files.exists(current));
        assertTrue(Files.readString(legacy).contains("B:gtnlPipelessSteam=false"));
        // Once gtsr/gtsr.cfg exists, that file wins, and its true is what load reads.
        Files.createDirectories(current.getParent());
        Files.writeString(current, "testlab {\n    B:testLabEnabled=true\n}\n");
        Config.load(config.toFile());
        assertTrue(Config.testLabEnabled);
    }

    @Test
    void abyssalTintStaysBetweenTheTwoBluesAndChangesSmoothly() {
        // Walks x from -70 to 69 one block at a time, with the third argument fixed at 9.
        int previous = AbyssalTintField.multiplierFor(null, -70, 9);
        for (int x = -69; x < 70; x++) {
            int tint = AbyssalTintField.multiplierFor(null, x, 9);
            for (int shift = 0; shift <= 16; shift += 8) {
                // Shifts 0, 8 and 16 take the three low bytes of the colour, one channel each.
                int channel = tint >> shift & 0xFF;
                int a = BlockAbyssalFluid.COLOR_SANZU >> shift & 0xFF, b = BlockAbyssalFluid.COLOR_NORMAL >> shift & 0xFF;
                assertTrue(channel >= Math.min(a, b) && channel <= Math.max(a, b));
                // Neighbouring blocks may differ by at most 3 in any channel, so the tint changes
                // smoothly.
                assertTrue(Math.abs(channel - (previous >> shift & 0xFF)) <= 3);
            }
            previous = tint;
        }
    }

    @Test
    void requestQueueCapsEachConnectionByIdentityAndTheWhole() {
        BoundedRequestQueue<Integer> queue = new BoundedRequestQueue<>();
        // A null connection is refused outright.
        assertFalse(queue.offer(null, 1));
        // Two equal strings that are distinct objects count as separate connections, so each takes
        // 16.
        Object first = new String("peer"), second = new String("peer");
        for (int i = 0; i < 16; i++) assertTrue(queue.offer(first, i) && queue.offer(second, i));
        // A 17th offer from first is refused; polling removes first's 0, the earliest offer, which
        // frees one place for it.
        assertFalse(queue.offer(first, 99));
        assertEquals(0, queue.poll());
        assertTrue(queue.offer(first, 16));
        // New connections fill the queue 16 at a time up to MAX_PENDING, after which even a fresh
        // connection is refused.
        for (int connection = 0; queue.size() < BoundedRequestQueue.MAX_PENDING; connection++) {
            Object peer = new Object();
            for (int i = 0; i < 16 && queue.size() < BoundedRequestQueue.MAX_PENDING; i++) queue.offer(peer, i);
        }
        assertFalse(queue.offer(new Object(), 1));
    }
}

/*
 * Checks how a formed Critical structure protects its blocks. A solar target is built, and one of
 * its reinforced panels faces a player's break and an explosion, while a wrench is tried on the
 * main controller. The panel is then set to air directly, and the damage highlights streamed for
 * it are caught by swapping in a recording proxy for a while. A second test shows that removing
 * the loom's own block releases the chunk tickets that covered the target's footprint.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMaterials;
import com.velvelia.gtsr.common.critical.CriticalStructures;
import com.velvelia.gtsr.main.CommonProxy;
import com.velvelia.gtsr.main.GTSteamReborn;

import gregtech.api.GregTechAPI;
import gregtech.api.util.GTUtility;
import net.minecraft.block.Block;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;

/** Job 4: a formed structure's blocks stay put; removals are recorded and streamed as damage highlights. */
class CriticalProtectionTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start();
    }

    @Test
    void formedBlocksResistBreakingBlastsAndWrenchesAndARemovalIsStreamedAsDamage() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 0, 0).withHatches();
        f.build(CriticalMachineKind.SOLAR);
        World world = f.world;
        // A panel with air above it, so the glass placed there later is what the blast has to
        // break.
        CriticalGeometry.Voxel panel = CriticalStructures.voxels(f.state).stream()
            .filter(v -> v.material.equals("v2_reinforced_panel")
                && f.world.func_147437_c(f.state.blockWorldX(v), f.state.blockWorldY(v.y) + 1, f.state.blockWorldZ(v))).findFirst().get();
        int x = f.state.blockWorldX(panel), y = f.state.blockWorldY(panel.y), z = f.state.blockWorldZ(panel);
        Block block = world.func_147439_a(x, y, z);

        // A player's break event on the panel is cancelled. Its hardness reads -1 and
        // removedByPlayer refuses, so the same block remains.
        BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(x, y, z, world, block, 0, f.player);
        MinecraftForge.EVENT_BUS.post(breaking);
        assertTrue(breaking.isCanceled());
        assertEquals(-1.0F, block.func_149712_f(world, x, y, z), "unbreakable hardness");
        assertFalse(block.removedByPlayer(world, f.player, x, y, z, true));
        assertSame(block, world.func_147439_a(x, y, z));

        world.func_147465_d(x, y + 1, z, Blocks.field_150359_w, 0, 3);
        // A copy of the panel that belongs to no structure, 300 blocks east with the same glass
        // above, shows the blast is strong enough to destroy a panel.
        int fx = x + 300, fz = z;
        world.func_147465_d(fx, y, fz, CriticalMaterials.block("v2_reinforced_panel", false), 0, 3);
        world.func_147465_d(fx, y + 1, fz, Blocks.field_150359_w, 0, 3);
        // Two strength-4 blasts go off just above each panel. The protected panel survives while
        // its glass goes, and the unprotected copy is destroyed.
        world.func_72876_a(f.player, x + 0.5, y + 1.5, z + 0.5, 4.0F, true);
        world.func_72876_a(f.player, fx + 0.5, y + 1.5, fz + 0.5, 4.0F, true);
        assertSame(block, world.func_147439_a(x, y, z), "the blast spares the protected panel");
        assertTrue(world.func_147437_c(x, y + 1, z), "and breaks what is not the structure's");
        assertTrue(world.func_147437_c(fx, y, fz), "an unprotected panel goes");

        ItemStack wrench = new ItemStack(new Item());
        // A plain new item counts as a wrench once its id is in GregTech's wrench list. It is then
        // put in the player's selected hotbar slot.
        GregTechAPI.sWrenchList.add(GTUtility.ItemId.create(wrench));
        f.player.field_71071_by.func_70299_a(f.player.field_71071_by.field_70461_c, wrench);
        int mx = f.state.blockWorldX(56, 35), my = f.state.blockWorldY(4), mz = f.state.blockWorldZ(56, 35);
        // Right-click on face 1 of the controller block, at the same fixed position that main()
        // uses.
        PlayerInteractEvent wrenching = new PlayerInteractEvent(f.player, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, mx, my, mz, 1, world);
        MinecraftForge.EVENT_BUS.post(wrenching);
        assertTrue(wrenching.isCanceled(), "a wrench on the main controller is refused");

        List<CriticalDamageHighlights.Frame> frames = new ArrayList<>();
        CommonProxy proxy = GTSteamReborn.proxy;
        // Swaps in a proxy that records each highlight frame. The finally block restores the
        // original even if an assert fails, so later tests get the real proxy.
        GTSteamReborn.proxy = new CommonProxy() {
            @Override
            public void receiveCriticalDamageHighlights(CriticalDamageHighlights.Frame frame, NetHandlerPlayClient handler) {
                frames.add(frame);
            }
        };
        try {
            // Setting the panel to air bypasses the player protections. After 100 ticks the state
            // knows of the damage and the structure is no longer validated.
            world.func_147468_f(x, y, z);
            f.tick(100);
            assertTrue(f.state.hasKnownStructureDamage());
            assertFalse(f.state.isStructureValidated());
            // The request is accepted, and 10 more ticks let the frames reach the recording proxy.
            assertTrue(CriticalDamageHighlights.request(f.player, f.loom));
            f.tick(10);
        } finally {
            GTSteamReborn.proxy = proxy;
        }
        // The last frame counts one known removal, and its positions start with the panel's x, y
        // and z.
        CriticalDamageHighlights.Frame frame = frames.get(frames.size() - 1);
        assertEquals(1, frame.knownTotal);
        assertEquals(List.of(x, y, z), List.of(frame.positions[0], frame.positions[1], frame.positions[2]));
    }

    @Test
    void aBrokenControllerHandsBackItsChunkTickets() throws Exception {
        CriticalFixture f = new CriticalFixture(server, 600, 0).withHatches();
        f.build(CriticalMachineKind.TURBINE);
        // Taken as a fixed set while the target stands, when all of it must be held by persistent
        // tickets.
        Set<ChunkCoordIntPair> footprint = Set.copyOf(f.state.getChunkLoadingFootprint());
        assertTrue(ForgeChunkManager.getPersistentChunksFor(f.world).keySet().containsAll(footprint));
        // Not a player's break (the formed structure refuses those): a block set to air, as a command or a mod does.
        f.world.func_147468_f(f.loomTile.getXCoord(), f.loomTile.getYCoord(), f.loomTile.getZCoord());
        // After the loom block is set to air, none of those chunks is persistent any more.
        assertTrue(Collections.disjoint(ForgeChunkManager.getPersistentChunksFor(f.world).keySet(), footprint));
    }
}

/*
 * Checks that a critical machine's chunk-loading ticket covers every chunk of its structure
 * footprint. It also checks that the forced chunks return after dimension 8 is unloaded and
 * reloaded, and that a machine about 1,000 blocks from spawn keeps all 64 of its chunks forced and
 * loaded. CriticalFixture starts the server, places the loom with its hatches and builds the
 * chosen kind. The footprint from the fixture's state is compared with ForgeChunkManager's
 * persistent chunks for that world.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.critical.CriticalBlockProtection;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;

import cpw.mods.fml.common.Loader;
import gregtech.api.enums.GTValues;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;

/** Job 5: the loom's ticket holds the structure's footprint, and comes back when its world loads again. */
class CriticalChunkLoadingTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start();
        // GT's option to force chunk loaders' chunks again after a restart.
        GTValues.alwaysReloadChunkloaders = true;
        // Dimension 8, of provider type 0, gives the first test a world it can unload without
        // touching dimension 0.
        DimensionManager.registerDimension(8, 0);
    }

    @Test
    void theTicketCoversTheFootprintAndIsRestoredAfterAReload() throws Exception {
        World world = server.func_71218_a(8);
        CriticalFixture f = new CriticalFixture(server, world, 0, 0).withHatches();
        f.build(CriticalMachineKind.TURBINE);
        // Copied before the unload, so the later checks compare against the footprint as it was
        // built.
        Set<ChunkCoordIntPair> footprint = Set.copyOf(f.state.getChunkLoadingFootprint());
        assertTrue(ForgeChunkManager.getPersistentChunksFor(world).keySet().containsAll(footprint));

        DimensionManager.unloadWorld(8);
        // One tick lets the queued unload happen before the world for dimension 8 is obtained
        // again.
        server.tick();
        World reloaded = server.func_71218_a(8);
        // At least one chunk is forced right after the reload. The loop below gives up to 100
        // ticks for the rest of the footprint to follow.
        assertFalse(ForgeChunkManager.getPersistentChunksFor(reloaded).isEmpty(), "the loom's chunk is forced again");
        for (int i = 0; i < 100 && !ForgeChunkManager.getPersistentChunksFor(reloaded).keySet().containsAll(footprint); i++) {
            server.tick();
        }
        assertTrue(ForgeChunkManager.getPersistentChunksFor(reloaded).keySet().containsAll(footprint));
        // The block one east of the loom is still protected in the reloaded world.
        assertTrue(CriticalBlockProtection.protects(reloaded, f.loomTile.getXCoord() + 1, f.loomTile.getYCoord(),
            f.loomTile.getZCoord()), "the world's saved claims still protect the loom");
    }

    /** On a fresh game folder the mod's own limits apply and are written out: 1,000 blocks from spawn all 64 chunks stay forced. */
    @Test
    void aMachineFarFromSpawnHoldsItsSixtyFourChunksOnAFreshGameFolder() throws Exception {
        World world = server.func_71218_a(0);
        // x 1005 puts the machine in chunk 62, far from the spawn chunks.
        CriticalFixture f = new CriticalFixture(server, world, 1005, 0).withHatches();
        f.build(CriticalMachineKind.SOLAR);
        f.tick(100);
        Set<ChunkCoordIntPair> footprint = Set.copyOf(f.state.getChunkLoadingFootprint());
        assertEquals(64, footprint.size());
        assertTrue(ForgeChunkManager.getPersistentChunksFor(world).keySet().containsAll(footprint));
        // Each forced chunk must also be loaded in the world's chunk provider.
        for (ChunkCoordIntPair chunk : footprint) assertTrue(world.func_72863_F().func_73149_a(chunk.field_77276_a, chunk.field_77275_b));
        // The written forgeChunkLoading.cfg sets the mod's maximumChunksPerTicket to 64, which
        // covers the 64-chunk footprint above.
        assertTrue(Files.readString(Loader.instance().getConfigDir().toPath().resolve("forgeChunkLoading.cfg"))
            .contains("gtsr {\n    I:maximumChunksPerTicket=64"));
    }
}

/*
 * Checks the lab dimension as registered at server start. It covers the dimension id, its world
 * provider, the flat plains chunk generator, the fixed celestial angle, and no hostile spawns or
 * rain. It also checks how the registrar handles definitions that are switched off or clash with
 * ids already taken. The server is started once for the class in a temporary game folder.
 */
package com.velvelia.gtsr.testlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.dimension.framework.BiomePlaneAccess;
import com.velvelia.gtsr.common.dimension.framework.DimensionRegistrar;
import com.velvelia.gtsr.common.dimension.framework.GTSRDimensionDef;
import com.velvelia.gtsr.common.dimension.testlab.TestLabChunkProvider;
import com.velvelia.gtsr.common.dimension.testlab.TestLabDimension;
import com.velvelia.gtsr.common.dimension.testlab.TestLabWorldProvider;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.DimensionManager;

/** The test laboratory's dimension as the addon's start registers it. */
class TestLabDimensionTest {
    @TempDir
    static Path game;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the start so the config and world are read from the temporary folder.
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
    }

    @Test
    void theStartRegistersTheLabWhichLoadsOnDemandAsAFlatPlainsWorld() {
        assertTrue(TestLabDimension.enabled());
        // The lab takes dimension id 180, and the provider type registered for 180 is also 180.
        assertEquals(180, TestLabDimension.id());
        assertEquals(180, DimensionManager.getProviderType(180));
        // `world()` loads the dimension on demand and returns the same instance the
        // `DimensionManager` now holds.
        WorldServer lab = TestLabDimension.world();
        assertSame(lab, DimensionManager.getWorld(180));
        assertInstanceOf(TestLabWorldProvider.class, lab.field_73011_w);
        assertEquals("GTSR Machine Test Laboratory", lab.field_73011_w.func_80007_l());
        // The celestial angle is 0 at time 6000, so the sky does not move with the clock.
        assertEquals(0.0F, lab.field_73011_w.func_76563_a(6000L, 0.5F));
        // Biome lookups return plains even far from the origin.
        assertEquals(BiomeGenBase.field_76772_c, lab.func_72807_a(-300, 77));
        assertInstanceOf(TestLabChunkProvider.class, lab.field_73059_b.field_73246_d);
        // The column at -20, 33 shows the flat layers: bedrock at y 0, air at 62, stone at 63, the
        // top block at 64, and air from 65 up.
        assertSame(Blocks.field_150357_h, lab.func_147439_a(-20, 0, 33));
        assertSame(Blocks.field_150350_a, lab.func_147439_a(-20, 62, 33));
        assertSame(Blocks.field_150348_b, lab.func_147439_a(-20, 63, 33));
        assertSame(Blocks.field_150371_ca, lab.func_147439_a(-20, 64, 33));
        assertSame(Blocks.field_150350_a, lab.func_147439_a(-20, 65, 33));
        Chunk chunk = lab.func_72938_d(-20, 33);
        // The biome array stored in the chunk holds plains too, not only the world's lookup.
        assertEquals(BiomeGenBase.field_76772_c.field_76756_M, chunk.func_76605_m()[37]);
        // The generator lists no monster spawns, and a weather update leaves it not raining.
        assertTrue(lab.field_73059_b.field_73246_d.func_73155_a(EnumCreatureType.monster, 0, 65, 0).isEmpty());
        lab.field_73011_w.updateWeather();
        assertFalse(lab.func_72896_J());
    }

    @Test
    void aDimensionOffOrOnTakenIdsStaysOff() {
        // The clash cases are set up this way: `taken` reuses dimension id 180, `takenProvider`
        // reuses provider id 180 on a free dimension id, and `off` has an enable check that
        // returns false.
        GTSRDimensionDef taken = new GTSRDimensionDef("copy", "Copy", 1L, 180, 181, () -> true,
            TestLabWorldProvider.class, TestLabChunkProvider::new);
        GTSRDimensionDef takenProvider = new GTSRDimensionDef("copy2", "Copy", 1L, 182, 180, () -> true,
            TestLabWorldProvider.class, TestLabChunkProvider::new);
        GTSRDimensionDef off = new GTSRDimensionDef("off", "Off", 1L, 183, 183, () -> false,
            TestLabWorldProvider.class, TestLabChunkProvider::new);
        // All three are refused, so each stays disabled with resolved id -1, and 182 and 183 are
        // never registered.
        DimensionRegistrar.preInitDimensions(taken, takenProvider, off);
        for (GTSRDimensionDef def : new GTSRDimensionDef[] {taken, takenProvider, off}) {
            assertFalse(def.isEnabled());
            assertEquals(-1, def.getResolvedDimId());
        }
        assertFalse(DimensionManager.isDimensionRegistered(182));
        assertFalse(DimensionManager.isDimensionRegistered(183));
        // The lab still owns 180 after the clashing definitions are refused.
        assertEquals("GTSR Machine Test Laboratory", DimensionRegistrar.defForDimension(180).getEnglishName());
        // A disabled definition refuses biome additions with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> off.addBiome(BiomeGenBase.field_76772_c, 0));
        // `BiomePlaneAccess.write` returns false for a 255-entry array, and also for a 256-entry
        // one on a chunk built with no world.
        assertFalse(BiomePlaneAccess.write(new Chunk(null, 0, 0), new BiomeGenBase[255]));
        assertFalse(BiomePlaneAccess.write(new Chunk(null, 0, 0), new BiomeGenBase[256]));
    }
}

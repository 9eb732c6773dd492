/*
 * Registers the test-lab dimension from config and gives lookups of its resolved id and its loaded
 * server world. register sets the definition, and until it runs, or when config disables the lab,
 * enabled() is false, id() is -1 and world() throws.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.dimension.framework.DimensionRegistrar;
import com.velvelia.gtsr.common.dimension.framework.GTSRDimensionDef;
import com.velvelia.gtsr.config.Config;

import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.DimensionManager;

public final class TestLabDimension {
    /**
     * Stays null unless register ran with the lab enabled in config.
     */
    private static GTSRDimensionDef definition;

    private TestLabDimension() {}

    public static void register() {
        if (!Config.testLabEnabled) return;
        definition = new GTSRDimensionDef("testlab", "GTSR Machine Test Laboratory", 6072351294100685388L,
                Config.testLabDimId, Config.testLabProviderId, () -> Config.testLabEnabled,
                TestLabWorldProvider.class, TestLabChunkProvider::new);
        definition.addBiome(BiomeGenBase.field_76772_c, 1);
        DimensionRegistrar.preInitDimensions(definition);
    }

    public static boolean enabled() { return definition != null && definition.isEnabled(); }

    /**
     * The resolved id is used rather than Config.testLabDimId, and -1 is returned when the lab is
     * off.
     */
    public static int id() { return enabled() ? definition.getResolvedDimId() : -1; }

    public static WorldServer world() {
        if (!enabled()) throw new IllegalStateException("测试维度已关闭或 ID 冲突；检查 testlab 配置及日志");
        WorldServer world = DimensionManager.getWorld(id());
        // The world is loaded on first use if needed.
        if (world == null) { DimensionManager.initDimension(id()); world = DimensionManager.getWorld(id()); }
        // The provider type check makes sure the id really maps to the lab world and not to some
        // other dimension.
        if (world == null || !(world.field_73011_w instanceof TestLabWorldProvider)) {
            throw new IllegalStateException("测试维度未成功加载");
        }
        return world;
    }
}

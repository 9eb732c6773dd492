// Stand-in for the GT NEI Ore Plugin (host, not served): its load, which registers the dimension display items and reads GT's veins.
package gtneioreplugin;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.registry.GameRegistry;
import gregtech.api.enums.Materials;
import gtneioreplugin.plugin.item.ItemDimensionDisplay;
import gtneioreplugin.util.GT5OreLayerHelper;
import gtneioreplugin.util.GT5OreLayerHelper.NormalOreDimensionWrapper;
import gtneioreplugin.util.GT5OreLayerHelper.OreLayerWrapper;

/** The launcher makes one for the host mod "gtneioreplugin" and runs its handlers in the load order. */
public final class GTNEIOrePlugin {
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        GameRegistry.registerItem(new ItemDimensionDisplay(), "dimension_display");
    }

    /** GT's veins of the stand-in's ores: two in the overworld, one in the nether, none in the end. */
    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        vein("Ow", new OreLayerWrapper("ore.mix.iron", 120, Materials.Iron, Materials.Iron, Materials.Tin, Materials.Copper));
        vein("Ow", new OreLayerWrapper("ore.mix.copper", 80, Materials.Copper, Materials.Copper, Materials.Iron, Materials.Tin));
        vein("Ne", new OreLayerWrapper("ore.mix.nethertin", 60, Materials.Tin, Materials.Tin, Materials.Copper, Materials.Copper));
    }

    private static void vein(String dimension, OreLayerWrapper vein) {
        GT5OreLayerHelper.dimToOreWrapper.computeIfAbsent(dimension, key -> new NormalOreDimensionWrapper())
                .internalDimOreList.add(vein);
    }
}

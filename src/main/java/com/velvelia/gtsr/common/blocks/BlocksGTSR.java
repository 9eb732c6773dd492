/*
 * Keeps static references to the mod's blocks, all null until register() fills them. Most blocks
 * go through the private helper, which assigns the creative tab and registers the block with its
 * item block class under the given name. The two singularity tile classes are registered beside
 * their blocks. The abyssal fluid block is registered last, straight through GameRegistry, with no
 * tab set and no item class given.
 */
package com.velvelia.gtsr.common.blocks;

import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.register.CreativeTabManager;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;

/** The mod's blocks, registered under the names the item-order catalogue keys on. */
public final class BlocksGTSR {

    /**
     * Null until register() has run.
     */
    public static Block tungstenSteelGearbox;
    public static Block runawaySingularity;
    public static Block spacetimeSingularity;
    public static Block abyssalFluid;
    public static Block prosperityStone;
    public static Block prosperitySilicaSand;
    public static Block prosperityCoarseSand;
    public static Block prosperityRiverGravel;

    private BlocksGTSR() {}

    /** Needs the abyssal obsession fluid, which GT made with the materials in its pre-init. */
    public static void register() {
        tungstenSteelGearbox = register(new BlockTungstenSteelGearbox(), ItemBlock.class, "TungstenSteelGearbox");
        runawaySingularity = register(new BlockRunawaySingularity(), ItemBlockRunawaySingularity.class, "RunawaySingularity");
        spacetimeSingularity = register(new BlockSpacetimeSingularity(), ItemBlock.class, "SpacetimeSingularity");
        // Saved tiles are looked up by these string ids, so renaming one cuts existing worlds off
        // from their placed tiles.
        GameRegistry.registerTileEntity(TileRunawaySingularity.class, "gtsr.runawaySingularity");
        GameRegistry.registerTileEntity(TileSpacetimeSingularity.class, "gtsr.spacetimeSingularity");
        // Each prosperity block also gets its name and a texture path of the form "gtsr:<name>".
        prosperityStone = register(new BlockProsperityStone("ProsperityStone", "gtsr:ProsperityStone"),
            ItemBlock.class, "ProsperityStone");
        prosperitySilicaSand = register(new BlockProsperityFalling("ProsperitySilicaSand", "gtsr:ProsperitySilicaSand"),
            ItemBlock.class, "ProsperitySilicaSand");
        prosperityCoarseSand = register(new BlockProsperityFalling("ProsperityCoarseSand", "gtsr:ProsperityCoarseSand"),
            ItemBlock.class, "ProsperityCoarseSand");
        prosperityRiverGravel = register(new BlockProsperityFalling("ProsperityRiverGravel", "gtsr:ProsperityRiverGravel"),
            ItemBlock.class, "ProsperityRiverGravel");
        // Registered after the solid blocks, with no creative tab; the Fluid is pulled from a
        // one-unit stack of the AbyssalObsession material.
        abyssalFluid = GameRegistry.registerBlock(
            new BlockAbyssalFluid(GTSRProsperityAirMaterials.AbyssalObsession.getFluid(1L).getFluid()), "AbyssalFluid");
    }

    private static Block register(Block block, Class<? extends ItemBlock> item, String name) {
        // The tab setter's return value is the block handed on to registerBlock.
        return GameRegistry.registerBlock(block.func_149647_a(CreativeTabManager.CREATIVE_TAB), item, name);
    }
}

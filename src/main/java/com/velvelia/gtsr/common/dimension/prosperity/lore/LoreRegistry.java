/*
 * Creates the lore items, the relics, the two ruin chests and the draft pressure console, and
 * registers them in the mod's creative tab. It then registers the tile entities for the unsealed
 * chest and the altar story. register fills the public static fields that other code reads later,
 * such as BlockSealedChest reading unsealedChest, so it has to run before those blocks are used.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import com.velvelia.gtsr.common.dimension.prosperity.altar.TileSpacetimeAltarStory;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.BlockSealedChest;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.BlockUnsealedChest;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.TileEntityUnsealedChest;
import com.velvelia.gtsr.common.dimension.prosperity.remaster.RemasterBlock;
import com.velvelia.gtsr.register.CreativeTabManager;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;

/** The lore items, the chests and the altar's console, with their tile entities. */
public final class LoreRegistry {

    /** The relics by id; the future city's address witness is the ruin navigator's compass. */
    static final String[] RELIC_IDS = {NavigatorNetwork.COMPASS};

    public static Item journal;
    public static Item oathFragment;
    /**
     * Starts as an empty map rather than null, so lookups made before register find nothing
     * instead of failing.
     */
    public static Map<String, ItemProsperityRelic> RELICS = Collections.emptyMap();
    public static Block unsealedChest;
    public static Block sealedChest;
    public static Block draftPressureConsole;

    private LoreRegistry() {}

    public static void register() {
        journal = item(new ItemProsperityJournal());
        oathFragment = item(new ItemOathFragment());
        Map<String, ItemProsperityRelic> relics = new LinkedHashMap<>();
        // Each id in RELIC_IDS gets its own ItemProsperityRelic, and the LinkedHashMap keeps them
        // in RELIC_IDS order.
        for (String id : RELIC_IDS) relics.put(id, (ItemProsperityRelic) item(new ItemProsperityRelic(id)));
        RELICS = Collections.unmodifiableMap(relics);
        unsealedChest = block(new BlockUnsealedChest(), "UnsealedChest");
        sealedChest = block(new BlockSealedChest(), "SealedChest");
        draftPressureConsole = block(new RemasterBlock("draft_pressure_console", true), "draft_pressure_console");
        // BlockUnsealedChest creates TileEntityUnsealedChest for every placed block, so that class
        // is registered here alongside it.
        GameRegistry.registerTileEntity(TileEntityUnsealedChest.class, "gtsr.unsealedChest");
        GameRegistry.registerTileEntity(TileSpacetimeAltarStory.class, "gtsr.spacetimeAltarStory");
    }

    /** Registered under the unlocalized name without the "item." prefix. */
    private static Item item(Item item) {
        // The creative tab is set before registration. The name drops the first five characters,
        // so an unlocalized name of item.OathFragment registers as OathFragment.
        GameRegistry.registerItem(item.func_77637_a(CreativeTabManager.CREATIVE_TAB),
            item.func_77658_a().substring("item.".length()));
        return item;
    }

    private static Block block(Block block, String name) {
        // Blocks are registered with the plain ItemBlock and the explicit name passed in; the
        // value GameRegistry.registerBlock returns is what gets stored in the static field.
        return GameRegistry.registerBlock(block.func_149647_a(CreativeTabManager.CREATIVE_TAB), ItemBlock.class, name);
    }
}

// Stand-in for GregTech 5 (host, not served): the glass blocks structures accept and their tiers.
package gregtech.api.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;

/** Glass blocks at a metadata with their voltage tier, as mods register them. */
public final class GlassTier {
    private static final Map<Block, Map<Integer, Integer>> TIERS = new HashMap<>();

    private GlassTier() {}

    public static void addCustomGlass(Block block, int meta, int tier) {
        TIERS.computeIfAbsent(block, key -> new HashMap<>()).put(meta, tier);
    }

    /** The tier of the glass, or null for a block that is no registered glass. */
    public static Integer getGlassBlockTier(Block block, int meta) {
        Map<Integer, Integer> byMeta = TIERS.get(block);
        return byMeta == null ? null : byMeta.get(meta);
    }
}

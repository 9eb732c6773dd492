// Stand-in for GregTech 5 (host, not served): machine casings and their tiers.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import gregtech.api.GregTechAPI;
import net.minecraft.block.Block;

/**
 * The voltage casings by tier, counted from 1: machine casings ULV to UHV (metas 0 to 9) are tiers
 * 1 to 10, and the further casings UEV to MAX (metas 10 to 14) tiers 11 to 15.
 */
public final class CasingTier {
    private CasingTier() {}

    public static List<Pair<Block, Integer>> getCasingList() {
        List<Pair<Block, Integer>> casings = new ArrayList<>();
        for (int meta = 0; meta <= 9; meta++) casings.add(Pair.of(GregTechAPI.sBlockCasings1, meta));
        for (int meta = 10; meta <= 14; meta++) casings.add(Pair.of(GregTechAPI.sBlockCasingsNH, meta));
        return casings;
    }

    public static Integer getCasingBlockTier(Block block, int meta) {
        if (block == GregTechAPI.sBlockCasings1 && meta >= 0 && meta <= 9) return meta + 1;
        if (block == GregTechAPI.sBlockCasingsNH && meta >= 10 && meta <= 14) return meta + 1;
        return null;
    }
}

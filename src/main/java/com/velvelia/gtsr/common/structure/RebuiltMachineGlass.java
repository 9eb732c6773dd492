/*
 * Lists the glass block-and-meta pairs a rebuilt structure may offer, and maps a placed glass
 * block back to a tier from 1 to 12, or null when the glass is not accepted.
 */
package com.velvelia.gtsr.common.structure;

import bartworks.API.BorosilicateGlass;

import gregtech.api.GregTechAPI;
import gregtech.api.util.GlassTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

import org.apache.commons.lang3.tuple.Pair;

/** Glass blocks accepted by rebuilt machine structures, with their tiers. */
public final class RebuiltMachineGlass
{
    private RebuiltMachineGlass() {}

    public static List<Pair<Block, Integer>> choices()
    {
        // Each pair holds a block and its metadata, not a tier; tier() turns a block and meta into
        // a tier.
        List<Pair<Block, Integer>> choices = new ArrayList<>();
        choices.add(Pair.of(Blocks.field_150359_w, 0));
        choices.add(Pair.of(GregTechAPI.sBlockGlass1, 10));
        // Ten borosilicate metas, 0 through 9, are listed here, and their tiers come from
        // GlassTier in tier().
        for (int meta = 0; meta <= 9; meta++) {
            choices.add(Pair.of(BorosilicateGlass.getGlassBlock(), meta));
        }
        return choices;
    }

    public static Integer tier(Block block, int meta)
    {
        if (block == Blocks.field_150359_w && meta == 0) return 1;
        if (block == GregTechAPI.sBlockGlass1 && meta == 10) return 2;
        Integer borosilicateTier = GlassTier.getGlassBlockTier(block, meta);
        // Only GlassTier results from 3 to 12 pass, so they never clash with the fixed tiers 1 and
        // 2; any other block yields null.
        return borosilicateTier != null && borosilicateTier >= 3 && borosilicateTier <= 12
                ? borosilicateTier
                : null;
    }
}

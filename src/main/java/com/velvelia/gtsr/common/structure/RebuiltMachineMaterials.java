/*
 * Gives each material family used by rebuilt structures a list of block-and-meta choices and a
 * matching tier lookup. The families are voltage casings, shell casings, pipe casings, frame boxes
 * and gearboxes. Each lookup returns a tier for an accepted block or null otherwise. Every pair in
 * a choice list maps to a tier through its lookup, and the fixed lists are ordered lowest tier
 * first.
 */
package com.velvelia.gtsr.common.structure;

import com.google.common.collect.ImmutableList;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.util.CasingTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;

import org.apache.commons.lang3.tuple.Pair;

/** Explicit material choices used by rebuilt machine structures. */
public final class RebuiltMachineMaterials
{
    private RebuiltMachineMaterials() {}

    /**
     * Returns the GT casing blocks that map to a voltage tier; a casing tier of two to
     * thirteen maps to the voltage tier one below it.
     */
    public static List<Pair<Block, Integer>> voltageChoices()
    {
        List<Pair<Block, Integer>> choices = new ArrayList<>();
        for (Pair<Block, Integer> casing : CasingTier.getCasingList()) {
            // Filtering through voltageTier keeps only casings whose CasingTier is 2 to 13, so
            // this list and the lookup always agree.
            if (voltageTier(casing.getLeft(), casing.getRight()) != null) {
                choices.add(casing);
            }
        }
        return choices;
    }

    public static Integer voltageTier(Block block, int meta)
    {
        Integer tier = CasingTier.getCasingBlockTier(block, meta);
        // Example: a casing of tier 5 gives voltage tier 4, while tier 1 or tier 14 gives null.
        return tier != null && tier >= 2 && tier <= 13 ? tier - 1 : null;
    }

    /** Shell casings, in tier order. */
    public static List<Pair<Block, Integer>> shellChoices()
    {
        // The order matches shellTier, which returns 1, 2 and 3 for these pairs in turn.
        return ImmutableList.of(
                Pair.of(GregTechAPI.sBlockCasings2, 0),
                Pair.of(GregTechAPI.sBlockCasings4, 2),
                Pair.of(GregTechAPI.sBlockCasings4, 0));
    }

    public static Integer shellTier(Block block, int meta)
    {
        if (block == GregTechAPI.sBlockCasings2 && meta == 0) return 1;
        if (block == GregTechAPI.sBlockCasings4 && meta == 2) return 2;
        if (block == GregTechAPI.sBlockCasings4 && meta == 0) return 3;
        return null;
    }

    public static List<Pair<Block, Integer>> pipeChoices()
    {
        return ImmutableList.of(
                Pair.of(GregTechAPI.sBlockCasings2, 13),
                Pair.of(GregTechAPI.sBlockCasings2, 14),
                Pair.of(GregTechAPI.sBlockCasings2, 15));
    }

    public static Integer pipeTier(Block block, int meta)
    {
        // Metas 13, 14 and 15 become tiers 1, 2 and 3; for example, meta 14 gives tier 2.
        return block == GregTechAPI.sBlockCasings2 && meta >= 13 && meta <= 15
                ? meta - 12
                : null;
    }

    /** Steel, titanium and tungstensteel frame boxes, in tier order. */
    public static List<Pair<Block, Integer>> frameChoices()
    {
        return ImmutableList.of(
                Pair.of(GregTechAPI.sBlockFrames, Materials.Steel.mMetaItemSubID),
                Pair.of(GregTechAPI.sBlockFrames, Materials.Titanium.mMetaItemSubID),
                Pair.of(GregTechAPI.sBlockFrames, Materials.TungstenSteel.mMetaItemSubID));
    }

    public static Integer frameTier(Block block, int meta)
    {
        // Frame metas are material sub-IDs, so they are compared to each material's mMetaItemSubID
        // rather than to fixed numbers.
        if (block != GregTechAPI.sBlockFrames) return null;
        if (meta == Materials.Steel.mMetaItemSubID) return 1;
        if (meta == Materials.Titanium.mMetaItemSubID) return 2;
        if (meta == Materials.TungstenSteel.mMetaItemSubID) return 3;
        return null;
    }

    public static List<Pair<Block, Integer>> gearChoices()
    {
        return ImmutableList.of(
                Pair.of(GregTechAPI.sBlockCasings2, 3),
                Pair.of(GregTechAPI.sBlockCasings2, 4),
                Pair.of(BlocksGTSR.tungstenSteelGearbox, 0));
    }

    public static Integer gearTier(Block block, int meta)
    {
        // The GTSR gearbox is checked first and gives tier 3; the GT casing metas 3 and 4 give
        // tiers 1 and 2.
        if (block == BlocksGTSR.tungstenSteelGearbox && meta == 0) return 3;
        return block == GregTechAPI.sBlockCasings2 && meta >= 3 && meta <= 4
                ? meta - 2
                : null;
    }
}

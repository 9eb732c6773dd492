/*
 * Collects the block lists and texture indices that the bronze and steel steam structures share,
 * and builds tiered structure elements from those lists. In every list, the order is the tier
 * order: index 0 is tier 1 and index 1 is tier 2. The texture helper and the tiered element use
 * the same tier numbers, so a structure that stores its detected tier can pass it straight to
 * texture.
 */
package com.velvelia.gtsr.common.machine.base;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;

import com.google.common.collect.ImmutableList;
import com.gtnewhorizon.structurelib.structure.IStructureElement;

import gregtech.api.GregTechAPI;
import gregtech.api.util.GTUtility;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.block.Block;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The casing blocks of the bronze and steel steam machines, tier 1 bronze and tier 2 steel: each
 * kind is one element on the "casing" channel, so a structure is all bronze or all steel.
 */
public final class SteamCasings {

    /** Bronze plated bricks and solid steel machine casings. */
    public static final List<Pair<Block, Integer>> CASINGS = ImmutableList
        .of(Pair.of(GregTechAPI.sBlockCasings1, 10), Pair.of(GregTechAPI.sBlockCasings2, 0));
    /**
     * Fireboxes, pipes and gearboxes follow the same order: the first entry is tier 1, the second
     * tier 2.
     */
    public static final List<Pair<Block, Integer>> FIREBOXES = ImmutableList
        .of(Pair.of(GregTechAPI.sBlockCasings3, 13), Pair.of(GregTechAPI.sBlockCasings3, 14));
    public static final List<Pair<Block, Integer>> PIPES = ImmutableList
        .of(Pair.of(GregTechAPI.sBlockCasings2, 12), Pair.of(GregTechAPI.sBlockCasings2, 13));
    public static final List<Pair<Block, Integer>> GEARBOXES = ImmutableList
        .of(Pair.of(GregTechAPI.sBlockCasings2, 2), Pair.of(GregTechAPI.sBlockCasings2, 3));

    /**
     * Casing texture indices, computed once when the class loads, from the same blocks as CASINGS.
     */
    public static final int BRONZE_TEXTURE = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings1, 10);
    public static final int STEEL_TEXTURE = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings2, 0);

    private SteamCasings() {}

    /** The casing texture of a tier: steel for tier 2, bronze otherwise. */
    public static int texture(int tier) {
        // Any tier other than 2, including the unset -1, gets the bronze texture.
        return tier == 2 ? STEEL_TEXTURE : BRONZE_TEXTURE;
    }

    /** One of the blocks, its tier its place in the list (from 1), on the "casing" channel; -1 is unset. */
    public static <T> IStructureElement<T> tiered(List<Pair<Block, Integer>> blocks, BiConsumer<T, Integer> setter,
        Function<T, Integer> getter) {
        // The tier is the list position plus one, so in CASINGS the steel casing gives 2. A block
        // that is not in the list gives null and is not accepted as this element.
        return withChannel("casing", ofBlocksTiered((block, meta) -> {
            for (int i = 0; i < blocks.size(); i++) {
                if (blocks.get(i).getLeft() == block && blocks.get(i).getRight() == meta) return i + 1;
            }
            return null;
        }, blocks, -1, setter, getter));
    }
}

/*
 * Builds the structurelib definition for the heavy steam turbine once and then caches it; the
 * block layout is read from the heavy_steam_turbine visual definition. Each material element
 * accepts one bronze or one steel block pair and records tier 1 or 2 in the machine's
 * mMaterialTier through the casing channel. Hatch positions try the allowed hatches first and
 * otherwise need a casing block.
 */
package com.velvelia.gtsr.common.machine.turbine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.transpose;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.google.common.collect.ImmutableList;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.MTEHeavySteamTurbine;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.enums.Materials;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTUtility;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputME;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputSlave;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

import org.apache.commons.lang3.tuple.Pair;

public final class HeavySteamTurbineStructureDef {

    /**
     * Texture indices for the bronze and steel casing blocks that the casing element accepts; the
     * hatch adder always uses the bronze one.
     */
    public static final int BRONZE_CASING_INDEX =
            GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings1, 10);
    public static final int STEEL_CASING_INDEX =
            GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings2, 0);

    /**
     * Built on the first call to definition() and returned unchanged afterwards.
     */
    private static IStructureDefinition<MTEHeavySteamTurbine> definition;

    private HeavySteamTurbineStructureDef() {}

    /**
     * Wraps one bronze and one steel block/meta pair as a tiered element on the casing channel.
     * The value -1 marks the tier as not yet set, and every element made here reads and writes the
     * same mMaterialTier field.
     */
    private static IStructureElement<MTEHeavySteamTurbine> material(
            Block bronze, int bronzeMeta, Block steel, int steelMeta) {
        List<Pair<Block, Integer>> blocks = ImmutableList.of(Pair.of(bronze, bronzeMeta), Pair.of(steel, steelMeta));
        return withChannel(
                "casing",
                ofBlocksTiered(
                        (block, meta) -> {
                            // For example, the pipe element maps sBlockCasings2 meta 12 to tier 1
                            // and meta 13 to tier 2; any other block returns null and does not
                            // match.
                            if (block == bronze && meta == bronzeMeta) {
                                return 1;
                            }
                            if (block == steel && meta == steelMeta) {
                                return 2;
                            }
                            return null;
                        },
                        blocks,
                        -1,
                        (machine, tier) -> machine.mMaterialTier = tier,
                        machine -> machine.mMaterialTier));
    }

    public static IStructureDefinition<MTEHeavySteamTurbine> definition() {
        if (definition != null) return definition;
        IStructureElement<MTEHeavySteamTurbine> casing = material(
                GregTechAPI.sBlockCasings1, 10, GregTechAPI.sBlockCasings2, 0);
        IStructureElement<MTEHeavySteamTurbine> pipe = material(
                GregTechAPI.sBlockCasings2, 12, GregTechAPI.sBlockCasings2, 13);
        // Hatch slots first try an input hatch (including crafting input ME and slave hatches), an
        // output hatch or the dynamo, and otherwise need a plain casing block.
        IStructureElement<MTEHeavySteamTurbine> casingWithHatches = ofChain(
                buildHatchAdder(MTEHeavySteamTurbine.class)
                        .atLeast(
                                HatchElement.InputHatch.withMteClasses(
                                        MTEHatchInput.class,
                                        MTEHatchCraftingInputME.class,
                                        MTEHatchCraftingInputSlave.class),
                                HatchElement.OutputHatch,
                                MTEHeavySteamTurbine.DynamoElement.OUTPUT)
                        .casingIndex(BRONZE_CASING_INDEX)
                        .hint(1)
                        .build(),
                casing);
        // The shape layers are transposed before use. B, F and H mark places where hatches may
        // sit; R is plain casing, C and S are pipe casing, and D and E are further bronze/steel
        // material pairs.
        definition = StructureDefinition.<MTEHeavySteamTurbine>builder()
                .addShape(
                        "main",
                        transpose(MachineVisualDefinition.get("heavy_steam_turbine").shapeLayers()))
                .addElement('B', casingWithHatches)
                .addElement('F', casingWithHatches)
                .addElement('H', casingWithHatches)
                .addElement('R', casing)
                .addElement('C', pipe)
                .addElement('S', pipe)
                .addElement('D', material(GregTechAPI.sBlockCasings2, 2, GregTechAPI.sBlockCasings2, 3))
                .addElement(
                        'E',
                        material(
                                GregTechAPI.sBlockFrames,
                                Materials.Bronze.mMetaItemSubID,
                                GregTechAPI.sBlockFrames,
                                Materials.Steel.mMetaItemSubID))
                .addElement('G', ofBlock(Blocks.field_150359_w, 0))
                .addElement('A', isAir())
                .build();
        return definition;
    }
}

/*
 * Builds and caches the structure for the mega steam turbine array: five shapes, axial_0 to
 * axial_4, one per extra stack count, each taken from the matching mega_steam_turbine_N visual. A
 * construct trigger's lenght channel value of 1 to 5 picks the shape through constructExtraStacks.
 * Casing, shell, pipe, gear, frame and glass positions are tiered elements that write the
 * machine's casing, material and glass tier fields. U positions accept one of several hatch kinds
 * and otherwise a casing block.
 */
package com.velvelia.gtsr.common.machine.turbine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.onElementPass;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.transpose;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.base.MTEOverpressureTurbineInputHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.structure.RebuiltMachineGlass;
import com.velvelia.gtsr.common.structure.RebuiltMachineMaterials;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.util.GTUtility;
import gregtech.common.blocks.ItemMachines;

import net.minecraft.item.ItemStack;

/**
 * Structure definition for the Mega Steam Turbine Array, with one shape per extra
 * stack count. Piece names come from {@link #piece(int)} and the matching visual
 * from {@link #visual(int)}.
 */
public final class MegaSteamTurbineStructureDef {

    private MegaSteamTurbineStructureDef() {}

    public static final int HORIZONTAL_OFFSET = 25;

    public static final int VERTICAL_OFFSET = 22;

    public static final int DEPTH_OFFSET = 1;

    public static final int STACK_PITCH = 12;

    /**
     * Texture index of the solid steel casing, used for every hatch kind in the U element.
     */
    public static final int SOLID_STEEL_CASING_INDEX =
            GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings2, 0);

    /**
     * Cached on the first call to definition(); later calls return it without rebuilding.
     */
    private static IStructureDefinition<MTEMegaSteamTurbineArray> STRUCTURE_DEFINITION;

    /**
     * Shape names must match the keys added in definition(): 2 extra stacks gives axial_2.
     */
    public static String piece(int extraStacks) {
        return "axial_" + extraStacks;
    }

    /**
     * Construct-time extra stack count from the trigger's "lenght" channel value,
     * clamped to 0..4. A null trigger counts as selection 1.
     */
    public static int constructExtraStacks(ItemStack trigger) {
        // Trace: no trigger gives selection 1 and 0 extra stacks; channel value 3 gives 2; 7 is
        // clamped to 4; 0 gives -1 and is clamped to 0.
        int selection;
        if (trigger == null) {
            selection = 1;
        } else {
            selection = ChannelDataAccessor.getChannelData(trigger, "lenght");
        }
        // The subtraction is done in long so that a selection of Integer.MIN_VALUE cannot wrap
        // around before clamping.
        return (int) Math.max(0L, Math.min(4L, selection - 1L));
    }

    /**
     * Looked up by name, so 3 extra stacks reads mega_steam_turbine_3; definition() reads shape
     * layers from the same source.
     */
    public static MachineVisualDefinition visual(int extraStacks) {
        return MachineVisualDefinition.get("mega_steam_turbine_" + extraStacks);
    }

    /**
     * Builds the structure definition lazily, adding one shape per extra stack count.
     */
    public static IStructureDefinition<MTEMegaSteamTurbineArray> definition() {
        // The first call reads all five visuals from MachineVisualDefinition; later calls skip the
        // build entirely.
        if (STRUCTURE_DEFINITION != null) return STRUCTURE_DEFINITION;

        // The lenght channel spans 1 to 5, which constructExtraStacks maps to 0 to 4 extra stacks,
        // the same range as the shape loop below.
        StructureDefinition.Builder<MTEMegaSteamTurbineArray> builder = StructureDefinition.<MTEMegaSteamTurbineArray>builder()
                .addChannel("lenght", 1, 5);

        // Adds one shape per extra stack count. All shapes share the letter elements added below,
        // so every letter used in any visual's layers is served by the same element set.
        for (int extra = 0; extra <= 4; extra++) {
            builder.addShape(
                    piece(extra), transpose(visual(extra).shapeLayers()));
        }

        // ofChain tries each alternative in order: pressure steam input, overpressure input,
        // cooling hatch, generic input or output hatch, steam input bus, dynamo, and last a plain
        // casing block.
        IStructureElement<MTEMegaSteamTurbineArray> hatches = ofChain(
                buildHatchAdder(MTEMegaSteamTurbineArray.class)
                        .atLeast(MTEMegaSteamTurbineArray.MegaSteamTurbineArrayHatchElement.PressureSteamInput)
                        .casingIndex(SOLID_STEEL_CASING_INDEX)
                        .hint(1)
                        .build(),
                buildHatchAdder(MTEMegaSteamTurbineArray.class)
                        .atLeast(MTEMegaSteamTurbineArray.MegaSteamTurbineArrayHatchElement.OverpressureInput)
                        .casingIndex(SOLID_STEEL_CASING_INDEX)
                        .hint(1)
                        .build(),
                buildHatchAdder(MTEMegaSteamTurbineArray.class)
                        .atLeast(MTEMegaSteamTurbineArray.MegaSteamTurbineArrayHatchElement.CoolingHatch)
                        .casingIndex(SOLID_STEEL_CASING_INDEX)
                        .hint(1)
                        .build(),
                buildHatchAdder(MTEMegaSteamTurbineArray.class)
                        .atLeast(HatchElement.InputHatch, HatchElement.OutputHatch)
                        .hatchItemFilterAnd(
                                t -> stack -> {
                                    // Keeps overpressure input and steam cooling hatch items out
                                    // of the generic input/output entry, so those hatches are
                                    // offered only through their own elements earlier in the
                                    // chain.
                                    IMetaTileEntity mte = ItemMachines.getMetaTileEntity(stack);
                                    return !(mte instanceof MTEOverpressureTurbineInputHatch)
                                            && !(mte instanceof MTESteamCoolingHatch);
                                })
                        .casingIndex(SOLID_STEEL_CASING_INDEX)
                        .hint(1)
                        .build(),
                buildHatchAdder(MTEMegaSteamTurbineArray.class)
                        .atLeast(GTSRHatchElement.SteamInputBus)
                        .casingIndex(SOLID_STEEL_CASING_INDEX)
                        .hint(1)
                        .build(),
                buildHatchAdder(MTEMegaSteamTurbineArray.class)
                        .atLeast(MTEMegaSteamTurbineArray.MegaSteamTurbineArrayHatchElement.DynamoOutput)
                        .casingIndex(SOLID_STEEL_CASING_INDEX)
                        .hint(1)
                        .build(),
                onElementPass(
                        MTEMegaSteamTurbineArray::onCasingAdded,
                        withChannel(
                                "casing",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::voltageTier,
                                        RebuiltMachineMaterials.voltageChoices(),
                                        -1,
                                        (t, tier) -> t.mCasingTier = tier,
                                        t -> t.mCasingTier))));

        // H, R and B use shell blocks, S and C pipe blocks, D gear blocks and E frame blocks, all
        // on the material channel. Each writes through setMaterialTier and reads mMaterialTier, so
        // every tiered check compares against one shared value. G is tiered glass stored in
        // mGlassTier, and A must be air.
        STRUCTURE_DEFINITION = builder
                .addElement(
                        'U',
                        hatches)
                .addElement(
                        'H',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::shellTier,
                                        RebuiltMachineMaterials.shellChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .addElement(
                        'R',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::shellTier,
                                        RebuiltMachineMaterials.shellChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .addElement(
                        'S',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::pipeTier,
                                        RebuiltMachineMaterials.pipeChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .addElement('A', isAir())
                .addElement(
                        'B',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::shellTier,
                                        RebuiltMachineMaterials.shellChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .addElement(
                        'G',
                        withChannel(
                                "glass",
                                ofBlocksTiered(
                                        RebuiltMachineGlass::tier,
                                        RebuiltMachineGlass.choices(),
                                        -1,
                                        (t, tier) -> t.mGlassTier = tier,
                                        t -> t.mGlassTier)))
                .addElement(
                        'C',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::pipeTier,
                                        RebuiltMachineMaterials.pipeChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .addElement(
                        'D',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::gearTier,
                                        RebuiltMachineMaterials.gearChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .addElement(
                        'E',
                        withChannel(
                                "material",
                                ofBlocksTiered(
                                        RebuiltMachineMaterials::frameTier,
                                        RebuiltMachineMaterials.frameChoices(),
                                        -1,
                                        (t, tier) -> t.setMaterialTier(tier),
                                        t -> t.mMaterialTier)))
                .build();
        return STRUCTURE_DEFINITION;
    }
}

/*
 * Defines and checks a 3-wide, 5-high, 3-deep multiblock that runs GT's primitive blast recipes
 * with no maintenance checks. getStructureDefinition builds the shape once into a static field
 * shared by every controller. checkMachine, construct and survivalConstruct all match or place
 * that same "main" piece using the three offset constants, so the offsets and the shape must
 * change together. The fixed visual definition is handed out through MachineVisualHost.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/**
 * Reinforced Brick Blast Furnace: a primitive blast furnace of nether bricks on a bed of steel
 * fireboxes, running GT's primitive blast furnace recipes (no steam, no power) with a hollow
 * shaft up its middle.
 */
public class MTEReinforcedBrickBlastFurnace extends MTEGTSRMultiBlockBase<MTEReinforcedBrickBlastFurnace> implements MachineVisualHost {

    private static final String MAIN = "main";
    /**
     * The offsets locate the controller '~' inside the shape: slice 0 (depth 0), row 3 counted
     * from the top (vertical 3) and column 1 (horizontal 1). Moving the '~' in the shape means
     * changing all three.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 3;
    private static final int DEPTH_OFF_SET = 0;
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("reinforced_brick_blast_furnace", -1.5, -1.5, -0.5, 1.5, 3.5, 2.5);
    /**
     * Built on the first getStructureDefinition call and then shared by every instance; it is
     * never rebuilt.
     */
    private static IStructureDefinition<MTEReinforcedBrickBlastFurnace> definition;

    public MTEReinforcedBrickBlastFurnace(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEReinforcedBrickBlastFurnace(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEReinforcedBrickBlastFurnace(mName);
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return RecipeMaps.primitiveBlastRecipes;
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTEReinforcedBrickBlastFurnace> getStructureDefinition() {
        if (definition == null) {
            // Each inner array is one depth slice from front to back, each string is a row from
            // top to bottom, and each character is a column. The bottom row of every slice is F,
            // giving the 3×3 bed of nine fireboxes. The middle slice's A column keeps a four-high
            // air shaft above the centre firebox, and the blank top corners of the outer slices
            // are not checked. X takes, in chain order, a bus from the hatch adder with a bronze
            // casing texture, a redstone hatch, or the plain block.
            definition = StructureDefinition.<MTEReinforcedBrickBlastFurnace>builder()
                .addShape(MAIN, new String[][] {
                    { " X ", "XXX", "XXX", "X~X", "FFF" },
                    { "XAX", "XAX", "XAX", "XAX", "FFF" },
                    { " X ", "XXX", "XXX", "XXX", "FFF" } })
                .addElement(
                    'X',
                    ofChain(
                        buildHatchAdder(MTEReinforcedBrickBlastFurnace.class)
                            .atLeast(HatchElement.InputBus, HatchElement.OutputBus)
                            .casingIndex(SteamCasings.BRONZE_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(SteamCasings.BRONZE_TEXTURE),
                        ofBlock(Blocks.field_150385_bj, 0)))
                .addElement('F', ofBlock(GregTechAPI.sBlockCasings3, 14))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Any mismatch in the piece produces one generic error; no other condition is checked
        // here.
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
        }
    }

    @Override
    public boolean getDefaultHasMaintenanceChecks() {
        // The shape has no place for a maintenance hatch, so maintenance checks are turned off.
        return false;
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        buildPiece(MAIN, stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        // Uses the same piece and offsets as construct, so the hologram and the survival build
        // place blocks in the same frame.
        return survivalBuildPiece(MAIN, stackSize, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Blast Furnace")
            .addInfo("Runs primitive blast furnace recipes; needs no steam and no power")
            .addInfo("Stands on nine steel fireboxes")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

/*
 * Describes a steam-free, unpowered coke oven with its own one-recipe map, fixed three-slice brick
 * shape and tiered firebox row. The structure check records the firebox tier in mCasingTier, and
 * checkProcessing lets the base class find the recipe, then divides its duration by that tier.
 * Hatches replace bricks only in 'X' cells, and at least one input bus and one output bus are
 * required.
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

import gregtech.api.enums.HatchElement;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMapBackend;
import gregtech.api.recipe.RecipeMapBuilder;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTRecipeBuilder;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Large Coke Oven: a primitive brick oven (no steam, no power) that chars logs into charcoal and
 * creosote over its row of fireboxes, steel fireboxes twice as fast as bronze. The chimney rises
 * from the middle of the chamber, its mouth (the cell above it) left open for its smoke.
 */
public class MTELargeCokeOven extends MTEGTSRMultiBlockBase<MTELargeCokeOven> implements MachineVisualHost {

    /**
     * One item input, one item output, no fluid input and one fluid output.
     */
    public static final RecipeMap<RecipeMapBackend> RECIPE_MAP = RecipeMapBuilder.of("gtsr.recipe.largecokeoven")
        .maxIO(1, 1, 0, 1)
        .build();

    private static final String MAIN = "main";
    private static final int HORIZONTAL_OFF_SET = 0;
    /**
     * The controller '~' is the first character of the seventh string in the first slice, hence
     * offsets 0, 6, 0.
     */
    private static final int VERTICAL_OFF_SET = 6;
    private static final int DEPTH_OFF_SET = 0;
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("large_coke_oven", -0.5, -1.5, -0.5, 5.5, 6.5, 2.5);
    private static IStructureDefinition<MTELargeCokeOven> definition;

    /**
     * Set by the 'F' cells during a structure check; -1 means unset and leaves the duration
     * unchanged.
     */
    public int mCasingTier = -1;

    public MTELargeCokeOven(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTELargeCokeOven(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTELargeCokeOven(mName);
    }

    /** Sixteen logs char in a minute into sixteen charcoal and 4,000 L of creosote. */
    public static void registerRecipes() {
        // The recipe is added only if the builder produced one; with eut(0) it needs no energy
        // hatch.
        GTRecipeBuilder.builder()
            .itemInputsUnsafe(new ItemStack(Blocks.field_150364_r, 16, 32767))
            .itemOutputs(new ItemStack(Items.field_151044_h, 16, 1))
            .fluidOutputs(Materials.Creosote.getFluid(4000L))
            .duration(1200)
            .eut(0)
            .build()
            .ifPresent(RECIPE_MAP::add);
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return RECIPE_MAP;
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTELargeCokeOven> getStructureDefinition() {
        if (definition == null) {
            definition = StructureDefinition.<MTELargeCokeOven>builder()
                .addShape(MAIN, new String[][] {
                    { "      ", "      ", "      ", "      ", "XXXXXX", "XXXXXX", "~XXXXX", "XXXFFF" },
                    { "      ", "    A ", "    K ", "    K ", "XXXXKX", "XAAAAX", "XAAAAX", "XXXFFF" },
                    { "      ", "      ", "      ", "      ", "XXXXXX", "XXXXXX", "XXXXXX", "XXXFFF" } })
                .addElement(
                    'X',
                    ofChain(
                        buildHatchAdder(MTELargeCokeOven.class)
                            .atLeast(HatchElement.InputBus, HatchElement.OutputBus)
                            .anyOf(HatchElement.OutputHatch)
                            .casingIndex(SteamCasings.BRONZE_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(SteamCasings.BRONZE_TEXTURE),
                        ofBlock(Blocks.field_150336_V, 0)))
                .addElement('K', ofBlock(Blocks.field_150336_V, 0))
                .addElement('F', SteamCasings.tiered(SteamCasings.FIREBOXES, (t, tier) -> t.mCasingTier = tier,
                    t -> t.mCasingTier))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Reset so the fireboxes' tier is taken fresh from this check.
        mCasingTier = -1;
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
        }
    }

    /** The recipe runs as GT finds it, in half the time over steel fireboxes. */
    @Override
    public CheckRecipeResult checkProcessing() {
        CheckRecipeResult result = super.checkProcessing();
        // Only successful results are touched; at firebox tier 2 the 1200-tick recipe takes 600
        // ticks, and tiers of 1 or less keep 1200.
        if (result.wasSuccessful()) mMaxProgresstime = Math.max(1, mMaxProgresstime / Math.max(1, mCasingTier));
        return result;
    }

    @Override
    public boolean getDefaultHasMaintenanceChecks() {
        // No maintenance hatch is needed.
        return false;
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        buildPiece(MAIN, stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        return survivalBuildPiece(MAIN, stackSize, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Coke Oven")
            .addInfo("Chars logs into charcoal and creosote; needs no steam and no power")
            .addInfo("Steel fireboxes char twice as fast")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

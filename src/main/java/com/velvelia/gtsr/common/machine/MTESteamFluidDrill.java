/*
 * Runs a small steam multiblock that outputs water each cycle, scaled by the tier of its casings.
 * The shape is checked through checkMain with the offsets from mainOffsets. checkMachine then
 * demands some steam or fluid input and retextures the hatches to the casing tier. checkProcessing
 * reads mCasingTier, checks the stored steam and the output room, and hands the water and the
 * steam cost to startCycle.
 */
package com.velvelia.gtsr.common.machine;

import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.common.machine.base.MTEGTSRSteamMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Steam Fluid Drill: drives a pipe into the ground on steam and pumps water, 1,000 L a second on
 * bronze and twice that on steel, for 16 (bronze) or 32 (steel) litres of steam a tick.
 */
public class MTESteamFluidDrill extends MTEGTSRSteamMultiBlockBase<MTESteamFluidDrill> {

    /**
     * Together these place the controller at column 1 and row 2 of the front layer, where the
     * shape has '~'.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 2;
    private static final int DEPTH_OFF_SET = 0;
    private static IStructureDefinition<MTESteamFluidDrill> definition;

    public MTESteamFluidDrill(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTESteamFluidDrill(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTESteamFluidDrill(mName);
    }

    @Override
    public IStructureDefinition<MTESteamFluidDrill> getStructureDefinition() {
        if (definition == null) {
            // Three layers front to back. The middle layer's centre column is pipe from the top
            // row down to a fourth row that reaches one block below the casing. At least one
            // output hatch is required to take the water; the input-style hatches are optional in
            // the shape.
            definition = StructureDefinition.<MTESteamFluidDrill>builder()
                .addShape(MAIN, new String[][] {
                    { "CCC", "CCC", "C~C", "   " },
                    { "CPC", "CPC", "CPC", " P " },
                    { "CCC", "CCC", "CCC", "   " } })
                .addElement(
                    'C',
                    hatchOrCasing(buildHatchAdder(MTESteamFluidDrill.class)
                        .atLeast(HatchElement.OutputHatch)
                        .anyOf(HatchElement.InputHatch,
                            GTSRHatchElement.SteamInputHatch, GTSRHatchElement.PressureSteamInputHatch,
                            GTSRHatchElement.SteamCoolingHatch, GTSRHatchElement.PressureSteamCoolingHatch)))
                .addElement('P', tiered(SteamCasings.PIPES))
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Either a steam input or a plain input hatch must have been found; && binds before ||, so
        // a failed shape alone is enough to fail.
        if (!checkMain()
            || mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        // Reached only on success, so hatches take the texture of the tier just detected.
        updateAllHatchTextures();
    }

    protected int getCasingTextureID() {
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        retexture(getCasingTextureID());
    }

    /** One cycle of water, when the steam for its first tick is there and the water fits. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // Tier 0 counts as 1, so a cycle never yields zero water or costs zero steam.
        int tier = Math.max(1, mCasingTier);
        // Example: steel at tier 2 gives 2,000 L per cycle.
        FluidStack water = new FluidStack(FluidRegistry.WATER, 1000 * tier);
        // Only the first tick's steam, 16 L per tier (32 L on steel), has to be stored up front.
        if (getTotalSteamStored() < 16L * tier) return CheckRecipeResultRegistry.NO_RECIPE;
        // There are no item outputs; a full output hatch reports ITEM_OUTPUT_FULL.
        if (!canOutputAll(null, new FluidStack[] { water })) return CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
        mOutputFluids = new FluidStack[] { water };
        // At 20 ticks a cycle this is the 1,000 L per tier each second that the tooltip gives, for
        // 16 L of steam per tier.
        return startCycle(20, 16L * tier);
    }

    @Override
    protected int[] mainOffsets() {
        // Must match where '~' sits in the shape above.
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Fluid Drill")
            .addInfo("Pumps water: 1,000 L/s on bronze, 2,000 L/s on steel")
            .addInfo("Burns 16 L/t of steam per casing tier")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

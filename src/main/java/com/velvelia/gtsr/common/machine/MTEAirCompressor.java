/*
 * Builds an air-compressor multiblock from the air_compressor visual. The structure definition is
 * made once, on first request, from the visual's layers and registered under both MAIN and
 * "motion". checkMachine requires a steam or fluid input, an output hatch and enough casings, and
 * then retextures the hatches. Each 20-tick cycle, checkProcessing outputs air and starts the
 * cycle with a steam cost per tick, both scaled by mCasingTier.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.transpose;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.common.machine.base.MTEGTSRSteamMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.structure.GTSRStructureUtility;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.HatchElement;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Air Compressor: a steam-driven fan that draws in air, 1,000 L every second on bronze and
 * twice that on steel, for 16 (bronze) or 32 (steel) litres of steam a tick. Its shell is the
 * {@code air_compressor} machine visual (the same shape as "main" and "motion"), open round the
 * fan's shaft where its turn sweeps (the air intakes); the shell needs
 * {@link GTSRStructureUtility#minimumCasings} casings besides its hatches.
 */
public class MTEAirCompressor extends MTEGTSRSteamMultiBlockBase<MTEAirCompressor> implements MachineVisualHost {

    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition.get("air_compressor");
    /**
     * The visual's offsets 0, 1 and 2 supply the horizontal, vertical and depth offsets that
     * mainOffsets returns.
     */
    private static final int HORIZONTAL_OFF_SET = VISUAL.offset(0);
    private static final int VERTICAL_OFF_SET = VISUAL.offset(1);
    private static final int DEPTH_OFF_SET = VISUAL.offset(2);
    /**
     * The number of 'C' positions in the shape; minimumCasings derives the required casing count
     * from it.
     */
    private static final int SHELL_POSITIONS = VISUAL.countToken('C');
    private static final int CYCLE_TICKS = 20;
    /**
     * Shared by every instance and built lazily on the first getStructureDefinition call.
     */
    private static IStructureDefinition<MTEAirCompressor> definition;

    public MTEAirCompressor(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEAirCompressor(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEAirCompressor(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTEAirCompressor> getStructureDefinition() {
        if (definition == null) {
            // The layers are transposed into the order StructureDefinition expects, and the one
            // array serves both shapes.
            String[][] shape = transpose(VISUAL.shapeLayers());
            // 'C' takes a casing or a hatch, with at least one output hatch. 'S' takes tiered pipe
            // casings and 'A' must be air, the intake gap round the shaft.
            definition = StructureDefinition.<MTEAirCompressor>builder()
                .addShape(MAIN, shape)
                .addShape("motion", shape)
                .addElement(
                    'C',
                    hatchOrCasing(buildHatchAdder(MTEAirCompressor.class)
                        .atLeast(HatchElement.OutputHatch)
                        .anyOf(GTSRHatchElement.SteamInputHatch, GTSRHatchElement.PressureSteamInputHatch,
                            HatchElement.InputHatch, GTSRHatchElement.SteamCoolingHatch,
                            GTSRHatchElement.PressureSteamCoolingHatch)))
                .addElement('S', tiered(SteamCasings.PIPES))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // && binds tighter than ||. The check fails if the main shape fails, if there is neither a
        // steam input nor an input hatch, if there is no output hatch, or if there are too few
        // casings.
        if (!checkMain()
            || mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()
            || mOutputHatches.isEmpty()
            || mCasingAmount < GTSRStructureUtility.minimumCasings(SHELL_POSITIONS)) {
            // Every failure adds the same unknown-structure error, whichever condition caused it.
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        // Hatches are retextured only once the structure has passed.
        updateAllHatchTextures();
    }

    protected int getCasingTextureID() {
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        retexture(getCasingTextureID());
    }

    /** One cycle of air, when the steam for its first tick is there and the air fits. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // Tiers 0 and 1 both give 1,000 L and tier 2 gives 2,000 L; max(1, …) keeps a tier 0 cycle
        // from producing nothing.
        FluidStack air = Materials.Air.getGas(1000L * Math.max(1, mCasingTier));
        // Only one tick's steam must be stored to start a cycle; at tier 2 that is 32 L.
        if (getTotalSteamStored() < steamPerTick()) return CheckRecipeResultRegistry.NO_RECIPE;
        // A full fluid output still reports ITEM_OUTPUT_FULL.
        if (!canOutputAll(null, new FluidStack[] { air })) return CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
        mOutputFluids = new FluidStack[] { air };
        // One 20-tick cycle produces one batch, so the air figure is per second at 20 ticks a
        // second; startCycle receives the per-tick steam cost.
        return startCycle(CYCLE_TICKS, steamPerTick());
    }

    private int steamPerTick() {
        // Tier 1 gives 16 L per tick and tier 2 gives 32 L; tier 0 is raised to the tier-1 cost.
        return 16 * Math.max(1, mCasingTier);
    }

    @Override
    protected int[] mainOffsets() {
        // A new array is returned each call, in horizontal, vertical, depth order.
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Air Compressor")
            .addInfo("Compresses air: 1,000 L/s on bronze, 2,000 L/s on steel")
            .addInfo("Burns 16 L/t of steam per casing tier")
            .addStructureInfo("Redstone hatches: at most 4")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

/*
 * Compresses steam into superheated steam in fixed one-second cycles. checkMachine resets
 * mCasingTier, and while checkPiece walks the shape, the tiered casing elements record the tier
 * and the hatch adders fill mInputHatches, mOutputHatches and mPressureSteamInputs.
 * checkProcessing sizes the cycle's superheated output from steamPerTick and accepts the cycle
 * only if the output hatches can take all of it. onRunningTick then drains steamPerTick from the
 * combined sources every tick and stops the machine as soon as a tick cannot be paid. clearHatches
 * empties the pressure list along with the base lists, so a rescan starts fresh.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Gear Steam Compressor: a gear train that compresses steam into superheated steam, two litres
 * into one: 400 L/t of steam on bronze, 800 L/t on steel, in cycles of a second. Its steam comes
 * from its input hatches and its pressure steam hatches (either kind of steam); the superheated
 * steam goes to its output hatches, GTSR's steam output hatches among them.
 */
public class MTEGearSteamCompressor extends MTEGTSRMultiBlockBase<MTEGearSteamCompressor> {

    private static final String MAIN = "main";
    /**
     * These offsets match the '~' at column 1, row 2 of the first slice of the shape.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 2;
    private static final int DEPTH_OFF_SET = 0;
    /**
     * Each cycle lasts 20 ticks. The output is sized for the whole cycle, while steam is drained
     * tick by tick.
     */
    private static final int CYCLE_TICKS = 20;
    private static IStructureDefinition<MTEGearSteamCompressor> definition;

    /**
     * The value -1 means no casing tier has been recorded yet. checkMachine resets it before every
     * scan, and steamPerTick treats it as tier 1.
     */
    public int mCasingTier = -1;
    /**
     * This list is filled only by addPressureSteamToMachineList and emptied by clearHatches.
     */
    private final List<MTEHatchPressureSteamInput> mPressureSteamInputs = new ArrayList<>();

    public MTEGearSteamCompressor(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEGearSteamCompressor(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEGearSteamCompressor(mName);
    }

    public enum GearSteamCompressorHatchElement implements IHatchElement<MTEGearSteamCompressor> {

        /**
         * The structure element uses this entry to route pressure steam hatches into the machine
         * and to count them.
         */
        PressureSteamInput {
            @Override
            public IGTHatchAdder<? super MTEGearSteamCompressor> adder() {
                return MTEGearSteamCompressor::addPressureSteamToMachineList;
            }

            @Override
            public long count(MTEGearSteamCompressor machine) {
                return machine.mPressureSteamInputs.size();
            }
        };

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return Collections.singletonList(MTEHatchPressureSteamInput.class);
        }
    }

    @Override
    public IStructureDefinition<MTEGearSteamCompressor> getStructureDefinition() {
        if (definition == null) {
            definition = StructureDefinition.<MTEGearSteamCompressor>builder()
                .addShape(MAIN, new String[][] {
                    { "CCC", "CCC", "C~C" },
                    { "CCC", "CGC", "CCC" },
                    { "CCC", "CGC", "CCC" },
                    { "CCC", "CCC", "CCC" } })
                .addElement(
                    'C',
                    ofChain(
                        buildHatchAdder(MTEGearSteamCompressor.class)
                            .atLeast(HatchElement.OutputHatch)
                            .anyOf(HatchElement.InputHatch, GearSteamCompressorHatchElement.PressureSteamInput)
                            .casingIndex(SteamCasings.BRONZE_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(SteamCasings.BRONZE_TEXTURE),
                        casing(SteamCasings.CASINGS)))
                .addElement('G', casing(SteamCasings.GEARBOXES))
                .build();
        }
        return definition;
    }

    private static IStructureElement<MTEGearSteamCompressor> casing(List<Pair<Block, Integer>> blocks) {
        // The setter and getter lambdas let the tiered element write and read mCasingTier on the
        // machine being checked.
        return SteamCasings.tiered(blocks, (t, tier) -> t.mCasingTier = tier, t -> t.mCasingTier);
    }

    public boolean addPressureSteamToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        // Null tiles and any meta tile entity other than a pressure steam input are refused, so
        // the chain moves on to its next element.
        if (aTileEntity == null || !(aTileEntity.getMetaTileEntity() instanceof MTEHatchPressureSteamInput hatch)) {
            return false;
        }
        // The hatch takes the casing texture index passed in by the structure element.
        hatch.updateTexture(aBaseCasingIndex);
        return mPressureSteamInputs.add(hatch);
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        mPressureSteamInputs.clear();
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // The tier is reset before the scan so that a casing tier from an earlier formation does
        // not carry over.
        mCasingTier = -1;
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    public boolean hasPressureSteamHatch() {
        return !mPressureSteamInputs.isEmpty();
    }

    private List<MTEHatch> steamSources() {
        // A new list is built so that adding the pressure hatches never modifies mInputHatches
        // itself.
        List<MTEHatch> sources = new ArrayList<>(mInputHatches);
        sources.addAll(mPressureSteamInputs);
        return sources;
    }

    /** Steam and superheated steam together, litre for litre. */
    private boolean hasEnoughSteam(long needed) {
        return stored(steamSources(), GTModHandler.getSteam(1L))
            + stored(steamSources(), GTModHandler.getSuperHeatedSteam(1L)) >= needed;
    }

    /** Takes plain steam first, then superheated steam; nothing when there is too little. */
    public boolean depleteSteam(long needed) {
        if (needed <= 0) return true;
        // The combined total is checked before anything is drained, so a tick either takes
        // everything it needs or takes nothing.
        if (!hasEnoughSteam(needed)) return false;
        // Plain steam is drained first and superheated steam covers only the rest. For example, a
        // need of 400 L with 150 L of steam and 300 L of superheated steam takes 150 L and then
        // 250 L.
        long taken = drain(steamSources(), GTModHandler.getSteam(1L), needed);
        taken += drain(steamSources(), GTModHandler.getSuperHeatedSteam(1L), needed - taken);
        return taken >= needed;
    }

    private int steamPerTick() {
        // Tier 1 gives 400 L/t and tier 2 gives 800 L/t. A tier of -1 or 0 is raised to 1.
        return 400 * Math.max(1, mCasingTier);
    }

    /** A cycle starts when there is a steam source, the steam for its first tick and room for its output. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // With no input hatch and no pressure hatch there is nowhere to draw steam from.
        if (mInputHatches.isEmpty() && !hasPressureSteamHatch()) return CheckRecipeResultRegistry.NO_RECIPE;
        // Only the first tick's steam must be present to start; later ticks are checked in
        // onRunningTick.
        if (!hasEnoughSteam(steamPerTick())) return CheckRecipeResultRegistry.NO_RECIPE;
        // Two litres become one, so at tier 1 the output is 400 × 20 / 2 = 4,000 L of superheated
        // steam per cycle. The multiplication is done in long.
        FluidStack output = GTModHandler.getSuperHeatedSteam((long) steamPerTick() * CYCLE_TICKS / 2);
        // The whole cycle's output must fit before the cycle is accepted.
        if (!canOutputAll(null, new FluidStack[] { output })) return CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
        mOutputFluids = new FluidStack[] { output };
        mMaxProgresstime = CYCLE_TICKS;
        mProgresstime = 0;
        // Full efficiency and zero mEUt let the cycle run on steam alone, with no power draw.
        mEfficiency = 10000;
        mEfficiencyIncrease = 10000;
        mEUt = 0;
        return CheckRecipeResultRegistry.SUCCESSFUL;
    }

    @Override
    public boolean onRunningTick(ItemStack aStack) {
        // Any tick that cannot be paid in full stops the machine with the POWER_LOSS reason.
        if (!depleteSteam(steamPerTick())) {
            stopMachine(ShutDownReasonRegistry.POWER_LOSS);
            return false;
        }
        return true;
    }

    private int getCasingTextureIndex() {
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        // The steam sources and output hatches are retextured with the tier's casing texture.
        List<MTEHatch> hatches = new ArrayList<>(steamSources());
        hatches.addAll(mOutputHatches);
        for (MTEHatch hatch : hatches) hatch.updateTexture(getCasingTextureIndex());
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        // Building uses the same shape name and offsets as checkMachine, so the built structure
        // matches what is checked.
        buildPiece(MAIN, stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        return survivalBuildPiece(MAIN, stackSize, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Steam Compressor")
            .addInfo("Compresses two litres of steam into one of superheated steam")
            .addInfo("400 L/t of steam per casing tier (bronze 1, steel 2)")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

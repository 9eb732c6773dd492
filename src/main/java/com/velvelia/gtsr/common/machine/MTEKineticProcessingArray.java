/*
 * Runs the recipes of whatever single-block machines sit in the controller's second inventory
 * slot, as parallels bounded by that stack, the material tier, the stored superheated steam and
 * the energy hatches' EU. Structure checks record three tiers (casing, material, glass) through
 * tiered elements and collect pressure steam hatches into a private list. checkProcessing scales
 * parallels down until the steam probe passes, then dry-runs and commits a recipe through
 * ParallelHelper. onRunningTick then drains 20 L per committed parallel on every tick and shuts
 * the machine down once steam runs short.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.transpose;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.ITierConverter;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.structure.RebuiltMachineGlass;
import com.velvelia.gtsr.common.structure.RebuiltMachineMaterials;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicMachine;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.ParallelHelper;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gregtech.common.blocks.ItemMachines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Kinetic Processing Array: a hammer hall that runs the recipes of the single-block machines in
 * its controller, one parallel per machine (up to 16 per material tier), on the EU of its energy
 * hatches (no higher in tier than its voltage casings) and {@link #STEAM_PER_PARALLEL} litres of
 * superheated steam a tick per parallel from its pressure steam hatches, which drive the hammers.
 * Its body is the {@code kinetic_processing_array} machine visual: voltage casings or hatches
 * ("casing" channel), shell, pipes, gears and frames of one material ("material") and glass
 * ("glass").
 */
public class MTEKineticProcessingArray extends MTEGTSRMultiBlockBase<MTEKineticProcessingArray>
    implements MachineVisualHost {

    private static final String MAIN = "main";
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition.get("kinetic_processing_array");
    /**
     * The three offsets come from the visual definition, so the controller position used for
     * checking and building always matches the shape taken from the same definition.
     */
    private static final int HORIZONTAL_OFF_SET = VISUAL.offset(0);
    private static final int VERTICAL_OFF_SET = VISUAL.offset(1);
    private static final int DEPTH_OFF_SET = VISUAL.offset(2);
    /**
     * Litres of superheated steam drained per parallel per tick, both in the recipe probe and
     * while running.
     */
    private static final int STEAM_PER_PARALLEL = 20;
    private static final int CASING_TEXTURE = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings2, 0);
    /**
     * Built once and shared by every instance; see getStructureDefinition.
     */
    private static IStructureDefinition<MTEKineticProcessingArray> definition;

    /**
     * The three tiers start at -1, the unset value given to every ofBlocksTiered element, and are
     * written by those elements during a structure check.
     */
    public int mCasingTier = -1;
    public int mMaterialTier = -1;
    public int mGlassTier = -1;
    /**
     * Parallels committed by the last successful checkProcessing; onRunningTick multiplies the
     * steam cost by it.
     */
    private int mParallel;
    /**
     * Filled by addPressureSteamToMachineList during a structure check and emptied in
     * clearHatches; the steam checks read and drain only these hatches.
     */
    private final List<MTEHatchPressureSteamInput> mPressureSteamInputs = new ArrayList<>();

    public MTEKineticProcessingArray(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEKineticProcessingArray(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEKineticProcessingArray(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    /**
     * Lets the hatch adder on 'U' accept pressure steam hatches alongside the stock GT hatch
     * kinds.
     */
    public enum KineticProcessingArrayHatchElement implements IHatchElement<MTEKineticProcessingArray> {

        PressureSteamInput {
            @Override
            public IGTHatchAdder<? super MTEKineticProcessingArray> adder() {
                // Matched hatches go into mPressureSteamInputs through this adder.
                return MTEKineticProcessingArray::addPressureSteamToMachineList;
            }

            @Override
            public long count(MTEKineticProcessingArray machine) {
                // The count is the list's size, which is what atLeast on 'U' is checked against.
                return machine.mPressureSteamInputs.size();
            }
        };

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return Collections.singletonList(MTEHatchPressureSteamInput.class);
        }
    }

    @Override
    public IStructureDefinition<MTEKineticProcessingArray> getStructureDefinition() {
        // Built lazily on first request; all elements write into the passed machine, not into
        // shared state, so one definition serves every controller.
        if (definition == null) {
            definition = StructureDefinition.<MTEKineticProcessingArray>builder()
                .addShape(MAIN, transpose(VISUAL.shapeLayers()))
                .addElement(
                    'U',
                    ofChain(
                        buildHatchAdder(MTEKineticProcessingArray.class)
                            .atLeast(HatchElement.Energy, KineticProcessingArrayHatchElement.PressureSteamInput)
                            .anyOf(HatchElement.InputBus, HatchElement.OutputBus, HatchElement.InputHatch,
                                HatchElement.OutputHatch)
                            .casingIndex(CASING_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(CASING_TEXTURE),
                        withChannel("casing", ofBlocksTiered(RebuiltMachineMaterials::voltageTier,
                            RebuiltMachineMaterials.voltageChoices(), -1, (t, tier) -> t.mCasingTier = tier,
                            t -> t.mCasingTier))))
                .addElement('H', material(RebuiltMachineMaterials::shellTier, RebuiltMachineMaterials.shellChoices()))
                .addElement('R', material(RebuiltMachineMaterials::shellTier, RebuiltMachineMaterials.shellChoices()))
                .addElement('B', material(RebuiltMachineMaterials::shellTier, RebuiltMachineMaterials.shellChoices()))
                .addElement('S', material(RebuiltMachineMaterials::pipeTier, RebuiltMachineMaterials.pipeChoices()))
                .addElement('C', material(RebuiltMachineMaterials::pipeTier, RebuiltMachineMaterials.pipeChoices()))
                .addElement('D', material(RebuiltMachineMaterials::gearTier, RebuiltMachineMaterials.gearChoices()))
                .addElement('E', material(RebuiltMachineMaterials::frameTier, RebuiltMachineMaterials.frameChoices()))
                .addElement('G', withChannel("glass", ofBlocksTiered(RebuiltMachineGlass::tier,
                    RebuiltMachineGlass.choices(), -1, (t, tier) -> t.mGlassTier = tier, t -> t.mGlassTier)))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    /**
     * Every call writes the same mMaterialTier, so shell, pipe, gear and frame blocks are all
     * checked against one tier.
     */
    private static IStructureElement<MTEKineticProcessingArray> material(ITierConverter<Integer> tiers,
        List<Pair<Block, Integer>> choices) {
        return withChannel("material",
            ofBlocksTiered(tiers, choices, -1, (t, tier) -> t.mMaterialTier = tier, t -> t.mMaterialTier));
    }

    public boolean addPressureSteamToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        // Rejects a null tile and any tile whose meta entity is not a pressure steam hatch, so the
        // chain falls through to the next element.
        if (aTileEntity == null || !(aTileEntity.getMetaTileEntity() instanceof MTEHatchPressureSteamInput hatch)) {
            return false;
        }
        // The hatch takes the casing texture before it is recorded.
        hatch.updateTexture(aBaseCasingIndex);
        return mPressureSteamInputs.add(hatch);
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        // The pressure steam list is emptied along with the base hatches so a recheck does not
        // count hatches twice.
        mPressureSteamInputs.clear();
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Tiers are reset so a value from an earlier check cannot carry over into this one.
        mCasingTier = -1;
        mMaterialTier = -1;
        mGlassTier = -1;
        boolean formed = checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)
            && !mPressureSteamInputs.isEmpty();
        // Every energy hatch must be at most the casing tier: with casing tier 3, a tier 4 hatch
        // unforms the machine, and with mCasingTier still -1 every hatch fails.
        for (MTEHatchEnergy hatch : mEnergyHatches) formed &= hatch.mTier <= mCasingTier;
        if (!formed) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        // Textures are refreshed only on a formed structure.
        updateAllHatchTextures();
    }

    /** The single-block machines in the controller's slot, or null. */
    private MTEBasicMachine machines() {
        // Slot 1 is the controller's machine slot; any item that is not a basic machine yields
        // null.
        ItemStack stack = mInventory[1];
        return stack != null && ItemMachines.getMetaTileEntity(stack) instanceof MTEBasicMachine machine ? machine : null;
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        MTEBasicMachine machine = machines();
        // With no machine in the slot there is no recipe map, and checkProcessing stops at once.
        return machine == null ? null : machine.getRecipeMap();
    }

    public boolean hasSufficientSuperheatedSteam(long needed) {
        List<MTEHatch> sources = new ArrayList<>(mPressureSteamInputs);
        // The stored superheated steam across the pressure steam hatches is measured; a need of
        // zero or less always passes.
        return needed <= 0 || stored(sources, GTModHandler.getSuperHeatedSteam(1L)) >= needed;
    }

    public boolean depleteSuperheatedSteam(long needed) {
        if (needed <= 0) return true;
        // The stored amount is checked first so a short supply drains nothing; success then
        // depends on drain reporting at least the amount asked.
        if (!hasSufficientSuperheatedSteam(needed)) return false;
        return drain(new ArrayList<>(mPressureSteamInputs), GTModHandler.getSuperHeatedSteam(1L), needed) >= needed;
    }

    /**
     * The first recipe of the machines' map within the energy hatches' voltage, at as many
     * parallels as the machines, the inputs, the EU and the steam allow, whose outputs fit.
     */
    @Override
    public CheckRecipeResult checkProcessing() {
        RecipeMap<?> map = getRecipeMap();
        if (map == null) return CheckRecipeResultRegistry.NO_RECIPE;
        // The slot is non-null here, because the map came from it. Example: a stack whose
        // field_77994_a is 40 at material tier 2 gives min(40, 32) = 32; a material tier of -1 or
        // 0 still allows up to 16.
        int maxParallel = Math.min(mInventory[1].field_77994_a, 16 * Math.max(1, mMaterialTier));
        // As many parallels as the steam probe says their hammers' steam is there for.
        while (maxParallel > 0 && !hasSufficientSuperheatedSteam((long) STEAM_PER_PARALLEL * maxParallel)) maxParallel--;
        if (maxParallel <= 0) return CheckRecipeResultRegistry.NO_RECIPE;
        // Stays NO_RECIPE unless some recipe fits its inputs but not its outputs, in which case
        // ITEM_OUTPUT_FULL is returned if nothing later succeeds.
        CheckRecipeResult result = CheckRecipeResultRegistry.NO_RECIPE;
        for (GTRecipe recipe : map.getAllRecipes()) {
            // Disabled, fake and over-voltage recipes are skipped, compared against the highest
            // voltage the energy hatches accept.
            if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mEUt > getMaxInputVoltage()) continue;
            // A dry run without consumption finds how many parallels the inputs and EU support.
            ParallelHelper probe = parallel(recipe, maxParallel, false);
            if (probe.getCurrentParallel() <= 0) continue;
            if (!canOutputAll(probe.getItemOutputs(), probe.getFluidOutputs())) {
                result = CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
                continue;
            }
            // Only after the outputs fit is the recipe run again with consumption, at the probed
            // count, so inputs are never taken for outputs that cannot leave.
            ParallelHelper run = parallel(recipe, probe.getCurrentParallel(), true);
            mParallel = run.getCurrentParallel();
            mOutputItems = run.getItemOutputs();
            mOutputFluids = run.getFluidOutputs();
            // Duration is floored at 1 tick.
            mMaxProgresstime = Math.max(1, recipe.mDuration);
            mProgresstime = 0;
            mEfficiency = 10000;
            mEfficiencyIncrease = 10000;
            // EU is stored negated, as consumption, scaled by the committed parallels.
            mEUt = (int) -(recipe.mEUt * mParallel);
            return CheckRecipeResultRegistry.SUCCESSFUL;
        }
        return result;
    }

    private ParallelHelper parallel(GTRecipe recipe, int maxParallel, boolean consume) {
        return new ParallelHelper().setRecipe(recipe)
            .setItemInputs(getStoredInputs().toArray(new ItemStack[0]))
            .setFluidInputs(getStoredFluids().toArray(new FluidStack[0]))
            .setMaxParallel(maxParallel)
            .setAvailableEUt(getMaxInputEu())
            .setConsumption(consume)
            .setOutputCalculation(true)
            .build();
    }

    /** The EU as GT pays it, and the hammers' superheated steam. */
    @Override
    public boolean onRunningTick(ItemStack aStack) {
        // Steam is drained before the base tick, so when it runs short the machine stops with
        // POWER_LOSS and the base tick does not run.
        if (!depleteSuperheatedSteam((long) STEAM_PER_PARALLEL * mParallel)) {
            stopMachine(ShutDownReasonRegistry.POWER_LOSS);
            return false;
        }
        return super.onRunningTick(aStack);
    }

    private int getCasingTextureIndex() {
        return CASING_TEXTURE;
    }

    public void updateAllHatchTextures() {
        // Every hatch kind, pressure steam ones included, gets the single casing texture.
        List<MTEHatch> hatches = new ArrayList<>(mPressureSteamInputs);
        hatches.addAll(mInputHatches);
        hatches.addAll(mOutputHatches);
        hatches.addAll(mInputBusses);
        hatches.addAll(mOutputBusses);
        hatches.addAll(mEnergyHatches);
        for (MTEHatch hatch : hatches) hatch.updateTexture(getCasingTextureIndex());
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
        return new MultiblockTooltipBuilder().addMachineType("Processing Array")
            .addInfo("Runs the recipes of the single-block machines in its controller, one parallel each")
            .addInfo("Up to 16 machines per material tier; 20 L/t of superheated steam per parallel")
            .addInfo("Energy hatches no higher than its voltage casings")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

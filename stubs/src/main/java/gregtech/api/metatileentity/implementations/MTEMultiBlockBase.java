// Stand-in for GregTech 5 (host, not served): the multiblock controller: hatch lists, structure check, recipe run, energy.
package gregtech.api.metatileentity.implementations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.api.compat.IGTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchLimitError;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.ExoticEnergyInputHelper;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.shutdown.ShutDownReason;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;
import gregtech.common.tileentities.machines.IDualInputHatch;
import gregtech.common.tileentities.machines.IRecipeProcessingAwareHatch;
import gregtech.common.tileentities.machines.MTEHatchInputME;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * A multiblock controller, as GT runs it on the server:
 * <ul>
 * <li>structure: {@link #checkStructure} clears the hatch lists and runs {@link #checkMachine},
 * whose hatch adders ({@link #addToMachineList} and the typed ones) fill the lists again; it runs
 * when {@code mStartUpCheck} or {@code mUpdate} count down to 0 ({@code mUpdated} asks for a
 * recheck), or when called;</li>
 * <li>work: with a formed structure each tick runs {@link #runMachine}: while a recipe runs,
 * {@link #onRunningTick} pays (or for generators gives) {@code lEUt} through the energy hatches
 * (or dynamos) and {@code mProgresstime} counts up to {@code mMaxProgresstime}; then
 * {@code mOutputItems}/{@code mOutputFluids} go to the output buses/hatches and the next recipe is
 * looked for at once; idle, a recipe is looked for every 100 ticks and when working was just
 * enabled;</li>
 * <li>recipe search ({@link #checkProcessing}): the first recipe of {@link #getRecipeMap} whose
 * inputs the buses and hatches hold and whose EU/t the energy hatches can give is started: its
 * inputs are taken from the buses and hatches and its outputs held until it ends;</li>
 * <li>a formed structure whose check fails, or a recipe that cannot be paid, stops the machine
 * ({@link #stopMachine}) and disables working.</li>
 * </ul>
 * Maintenance never breaks down in the stand-in. As GTSR's {@code MTEMultiBlockRedstoneLifecycleMixin}
 * makes it, every multiblock has a redstone hatch check: cleared with the hatch lists, and wrapped
 * around the structure check (the hatches it visited are bound when the check passes within the
 * limit; past the limit the check fails with the limit error).
 */
public abstract class MTEMultiBlockBase extends MetaTileEntity implements IGTSRRedstoneHatchCheck {
    public ArrayList<MTEHatchInput> mInputHatches = new ArrayList<>();
    public ArrayList<MTEHatchOutput> mOutputHatches = new ArrayList<>();
    public ArrayList<MTEHatchInputBus> mInputBusses = new ArrayList<>();
    public ArrayList<MTEHatchOutputBus> mOutputBusses = new ArrayList<>();
    public ArrayList<MTEHatchDynamo> mDynamoHatches = new ArrayList<>();
    public ArrayList<MTEHatchEnergy> mEnergyHatches = new ArrayList<>();
    public ArrayList<MTEHatchMaintenance> mMaintenanceHatches = new ArrayList<>();
    public ArrayList<MTEHatchMuffler> mMufflerHatches = new ArrayList<>();
    public ArrayList<IDualInputHatch> mDualInputHatches = new ArrayList<>();
    public List<MTEHatch> mExoticEnergyHatches = new ArrayList<>();
    public List<MTEHatch> mExoticDynamoHatches = new ArrayList<>();

    public boolean mMachine;
    public boolean mUpdated;
    public int mUpdate;
    public int mStartUpCheck = 100;
    public int mProgresstime;
    public int mMaxProgresstime;
    public int mEUt;
    public int mEfficiency;
    public int mEfficiencyIncrease;
    public long mTotalRunTime;
    public long mLastWorkingTick;
    public ItemStack[] mOutputItems;
    public FluidStack[] mOutputFluids;
    protected boolean mWorkJustEnabled;
    private CheckRecipeResult checkRecipeResult = CheckRecipeResultRegistry.NONE;
    private ShutDownReason lastShutDownReason = ShutDownReasonRegistry.NONE;
    private MultiblockTooltipBuilder tooltipBuilder;
    private GTSRRedstoneHatchCheck gtsr$redstoneHatchCheck;
    /** Why the last structure check failed; empty when it passed. */
    protected final List<StructureError> structureErrors = new ArrayList<>();

    public MTEMultiBlockBase(int id, String name, String regionalName) {
        super(id, name, regionalName, 2);
    }

    public MTEMultiBlockBase(String name) {
        super(name, 2);
    }

    // Structure

    /** The structure check: true when the structure is whole. Machines override this or the list form. */
    public boolean checkMachine(IGregTechTileEntity baseMetaTileEntity, ItemStack stack) { return false; }

    /** Adds to {@code errors} why the structure is not whole; by default from {@link #checkMachine(IGregTechTileEntity, ItemStack)}. */
    public void checkMachine(IGregTechTileEntity baseMetaTileEntity, ItemStack stack, List<StructureError> errors) {
        if (!checkMachine(baseMetaTileEntity, stack)) errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
    }

    /** Rechecks the structure (when forced or not formed); the hatch lists are rebuilt by the check. */
    public boolean checkStructure(boolean forceReset, IGregTechTileEntity baseMetaTileEntity) {
        if (baseMetaTileEntity == null || !baseMetaTileEntity.isServerSide()) return mMachine;
        if (!forceReset && mMachine) return true;
        clearHatches();
        List<StructureError> errors = new ArrayList<>();
        GTSRRedstoneHatchCheck check = getGTSRRedstoneHatchCheck();
        check.begin();
        boolean success = false;
        try {
            checkMachine(baseMetaTileEntity, mInventory[1], errors);
            if (check.isOverLimit() && errors.isEmpty()) errors.add(new GTSRRedstoneHatchLimitError(5));
            success = errors.isEmpty();
        } finally {
            check.finish(success);
        }
        structureErrors.clear();
        structureErrors.addAll(errors);
        boolean formed = errors.isEmpty();
        if (mMachine && !formed) {
            mMachine = false;
            if (baseMetaTileEntity.isAllowedToWork()) stopMachine(ShutDownReasonRegistry.STRUCTURE_INCOMPLETE);
        }
        mMachine = formed;
        return mMachine;
    }

    public boolean checkStructure(boolean forceReset) { return checkStructure(forceReset, getBaseMetaTileEntity()); }

    /** A block of the structure changed: the structure is checked again soon. */
    @Override public void onMachineBlockUpdate() { mUpdated = true; }

    @Override public GTSRRedstoneHatchCheck getGTSRRedstoneHatchCheck() {
        if (gtsr$redstoneHatchCheck == null) gtsr$redstoneHatchCheck = new GTSRRedstoneHatchCheck(this);
        return gtsr$redstoneHatchCheck;
    }

    public void clearHatches() {
        if (gtsr$redstoneHatchCheck != null) gtsr$redstoneHatchCheck.clear();
        mInputHatches.clear();
        mOutputHatches.clear();
        mInputBusses.clear();
        mOutputBusses.clear();
        mDynamoHatches.clear();
        mEnergyHatches.clear();
        mMaintenanceHatches.clear();
        mMufflerHatches.clear();
        mDualInputHatches.clear();
        mExoticEnergyHatches.clear();
        mExoticDynamoHatches.clear();
    }

    /** Sorts a hatch into its list by kind, giving it the casing texture; false for a non-hatch. */
    public boolean addToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        if (tile == null) return false;
        IMetaTileEntity mte = tile.getMetaTileEntity();
        if (mte == null) return false;
        if (mte instanceof IDualInputHatch) {
            if (mte instanceof MTEHatch) ((MTEHatch) mte).updateTexture(baseCasingIndex);
            return mDualInputHatches.add((IDualInputHatch) mte);
        }
        if (mte instanceof MTEHatchInput) return addInputHatchToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchInputBus) return addInputBusToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchOutput) return addOutputHatchToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchOutputBus) return addOutputBusToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchEnergy) return addEnergyInputToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchDynamo) return addDynamoToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchMaintenance) return addMaintenanceToMachineList(tile, baseCasingIndex);
        if (mte instanceof MTEHatchMuffler) return addMufflerToMachineList(tile, baseCasingIndex);
        if (ExoticEnergyInputHelper.isExoticEnergyInput(mte)) return addExoticEnergyInputToMachineList(tile, baseCasingIndex);
        if (ExoticEnergyInputHelper.isExoticDynamo(mte)) return addExoticDynamoToMachineList(tile, baseCasingIndex);
        return false;
    }

    private static <H extends MTEHatch> boolean add(IGregTechTileEntity tile, int casing, Class<H> type, List<? super H> list) {
        if (tile == null) return false;
        IMetaTileEntity mte = tile.getMetaTileEntity();
        if (!type.isInstance(mte)) return false;
        H hatch = type.cast(mte);
        hatch.updateTexture(casing);
        return list.add(hatch);
    }

    public boolean addInputHatchToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        if (tile != null && tile.getMetaTileEntity() instanceof MTEHatchInput) {
            ((MTEHatchInput) tile.getMetaTileEntity()).mRecipeMap = getRecipeMap();
        }
        return add(tile, baseCasingIndex, MTEHatchInput.class, mInputHatches);
    }

    public boolean addInputBusToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        if (tile != null && tile.getMetaTileEntity() instanceof MTEHatchInputBus) {
            ((MTEHatchInputBus) tile.getMetaTileEntity()).mRecipeMap = getRecipeMap();
        }
        return add(tile, baseCasingIndex, MTEHatchInputBus.class, mInputBusses);
    }

    /** An input hatch or an input bus. */
    public boolean addInputToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return addInputHatchToMachineList(tile, baseCasingIndex) || addInputBusToMachineList(tile, baseCasingIndex);
    }

    public boolean addOutputHatchToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return add(tile, baseCasingIndex, MTEHatchOutput.class, mOutputHatches);
    }

    public boolean addOutputBusToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return add(tile, baseCasingIndex, MTEHatchOutputBus.class, mOutputBusses);
    }

    /** An output hatch or an output bus. */
    public boolean addOutputToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return addOutputHatchToMachineList(tile, baseCasingIndex) || addOutputBusToMachineList(tile, baseCasingIndex);
    }

    public boolean addEnergyInputToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return add(tile, baseCasingIndex, MTEHatchEnergy.class, mEnergyHatches);
    }

    public boolean addDynamoToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return add(tile, baseCasingIndex, MTEHatchDynamo.class, mDynamoHatches);
    }

    public boolean addMaintenanceToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return add(tile, baseCasingIndex, MTEHatchMaintenance.class, mMaintenanceHatches);
    }

    public boolean addMufflerToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        return add(tile, baseCasingIndex, MTEHatchMuffler.class, mMufflerHatches);
    }

    /** A multi-amp (exotic) energy hatch. */
    public boolean addExoticEnergyInputToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        if (tile == null || !ExoticEnergyInputHelper.isExoticEnergyInput(tile.getMetaTileEntity())) return false;
        MTEHatch hatch = (MTEHatch) tile.getMetaTileEntity();
        hatch.updateTexture(baseCasingIndex);
        return mExoticEnergyHatches.add(hatch);
    }

    /** A multi-amp (exotic) dynamo. */
    public boolean addExoticDynamoToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        if (tile == null || !ExoticEnergyInputHelper.isExoticDynamo(tile.getMetaTileEntity())) return false;
        MTEHatch hatch = (MTEHatch) tile.getMetaTileEntity();
        hatch.updateTexture(baseCasingIndex);
        return mExoticDynamoHatches.add(hatch);
    }

    /** The live energy hatches, plain then exotic. */
    public List<MTEHatch> getExoticAndNormalEnergyHatchList() {
        List<MTEHatch> hatches = new ArrayList<>();
        for (MTEHatchEnergy hatch : mEnergyHatches) if (hatch.isValid()) hatches.add(hatch);
        for (MTEHatch hatch : mExoticEnergyHatches) if (hatch.isValid()) hatches.add(hatch);
        return hatches;
    }

    public List<MTEHatch> getExoticEnergyHatches() { return mExoticEnergyHatches; }

    // Ticking

    @Override public void onPostTick(IGregTechTileEntity baseMetaTileEntity, long tick) {
        if (!baseMetaTileEntity.isServerSide()) return;
        if (mEfficiency < 0) mEfficiency = 0;
        if (mUpdated) {
            if (mUpdate <= 0) mUpdate = 50;
            mUpdated = false;
        }
        if (--mUpdate == 0 || --mStartUpCheck == 0) checkStructure(true, baseMetaTileEntity);
        if (mStartUpCheck < 0) {
            if (mMachine) {
                runMachine(baseMetaTileEntity, tick);
                mTotalRunTime++;
            } else if (baseMetaTileEntity.isAllowedToWork()) {
                stopMachine(ShutDownReasonRegistry.STRUCTURE_INCOMPLETE);
            }
        }
        baseMetaTileEntity.setActive(mMaxProgresstime > 0);
    }

    /**
     * No pollution is given off here, unlike GregTech 5, whose running machine vents pollution
     * through its muffler hatches and stops when it cannot.
     */
    protected void runMachine(IGregTechTileEntity baseMetaTileEntity, long tick) {
        if (mMaxProgresstime > 0) {
            if (onRunningTick(mInventory[1])) {
                markDirty();
                if (mMaxProgresstime > 0 && ++mProgresstime >= mMaxProgresstime) {
                    endRecipe();
                    if (baseMetaTileEntity.isAllowedToWork()) checkRecipe();
                }
            }
        } else if (tick % 100 == 0 || mWorkJustEnabled) {
            mWorkJustEnabled = false;
            if (baseMetaTileEntity.isAllowedToWork() && checkRecipe()) markDirty();
            if (mMaxProgresstime <= 0) mEfficiency = Math.max(0, mEfficiency - 1000);
        }
    }

    /** The finished recipe's outputs go out; the progress resets. */
    protected void endRecipe() {
        if (mOutputItems != null) for (ItemStack stack : mOutputItems) if (stack != null) addOutput(stack);
        if (mOutputFluids != null) for (FluidStack fluid : mOutputFluids) if (fluid != null) addOutput(fluid);
        mEfficiency = Math.max(0, Math.min(mEfficiency + mEfficiencyIncrease, getMaxEfficiency(mInventory[1])));
        mOutputItems = null;
        mOutputFluids = null;
        mProgresstime = 0;
        mMaxProgresstime = 0;
        mEfficiencyIncrease = 0;
        mLastWorkingTick = mTotalRunTime;
    }

    /**
     * The recipe's energy for one tick: a consuming recipe ({@code mEUt} below 0) takes it from the
     * energy hatches, stopping the machine when they hold too little; a generating one puts it
     * into the dynamos, by efficiency.
     */
    public boolean onRunningTick(ItemStack stack) {
        return payEnergy(mEUt);
    }

    protected boolean payEnergy(long eut) {
        if (eut < 0) {
            if (!drainEnergyInput(-eut * 10000L / Math.max(1000, mEfficiency))) {
                stopMachine(ShutDownReasonRegistry.POWER_LOSS);
                return false;
            }
        } else if (eut > 0) {
            addEnergyOutput(eut * mEfficiency / 10000L);
        }
        return true;
    }

    public int getMaxEfficiency(ItemStack stack) { return 10000; }

    public boolean getDefaultHasMaintenanceChecks() { return true; }

    protected boolean supportsCraftingMEBuffer() { return true; }

    @Override public void onEnableWorking() { mWorkJustEnabled = true; }

    // Recipes

    public RecipeMap<?> getRecipeMap() { return null; }

    public Collection<RecipeMap<?>> getAvailableRecipeMaps() {
        return getRecipeMap() == null ? Collections.emptyList() : Collections.singletonList(getRecipeMap());
    }

    /** Looks for a recipe and starts it; true when one started. */
    public boolean checkRecipe() {
        startRecipeProcessing();
        CheckRecipeResult result = checkProcessing();
        if (!result.wasSuccessful()) {
            mOutputItems = null;
            mOutputFluids = null;
        }
        setCheckRecipeResult(result);
        endRecipeProcessing();
        return result.wasSuccessful();
    }

    /** The legacy recipe check: by default the recipe map search. */
    public boolean checkRecipe(ItemStack stack) { return checkRecipeMap().wasSuccessful(); }

    public CheckRecipeResult checkProcessing() {
        return checkRecipe(mInventory[1]) ? CheckRecipeResultRegistry.SUCCESSFUL : checkRecipeResultOrNoRecipe();
    }

    private CheckRecipeResult lastSearch = CheckRecipeResultRegistry.NO_RECIPE;

    private CheckRecipeResult checkRecipeResultOrNoRecipe() { return lastSearch; }

    /**
     * The recipe map search: the first enabled recipe the stored inputs satisfy, whose EU/t the
     * energy hatches can give (one amp of their highest voltage) and whose outputs fit, is
     * started; its inputs are taken now, its outputs given when it ends.
     */
    protected CheckRecipeResult checkRecipeMap() {
        RecipeMap<?> map = getRecipeMap();
        lastSearch = CheckRecipeResultRegistry.NO_RECIPE;
        if (map == null) return lastSearch;
        ItemStack[] items = getStoredInputs().toArray(new ItemStack[0]);
        FluidStack[] fluids = getStoredFluids().toArray(new FluidStack[0]);
        long voltage = getMaxInputVoltage();
        for (GTRecipe recipe : map.getAllRecipes()) {
            if (!recipe.mEnabled || recipe.mFakeRecipe) continue;
            if (recipe.mEUt > 0 && recipe.mEUt > voltage) continue;
            if (!recipe.isRecipeInputEqual(false, fluids, items)) continue;
            if (!canOutputAll(recipe.mOutputs, recipe.mFluidOutputs)) {
                lastSearch = CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
                continue;
            }
            for (ItemStack input : recipe.mInputs) if (input != null && input.field_77994_a > 0) depleteInput(input);
            for (FluidStack input : recipe.mFluidInputs) if (input != null && input.amount > 0) depleteInput(input);
            mEfficiency = 10000;
            mEfficiencyIncrease = 10000;
            // The recipe runs at its listed EU/t and duration, unlike GregTech 5, whose recipe
            // check overclocks it to the energy hatches' voltage.
            mEUt = (int) -recipe.mEUt;
            mMaxProgresstime = Math.max(1, recipe.mDuration);
            mProgresstime = 0;
            mOutputItems = copies(recipe.mOutputs);
            mOutputFluids = copies(recipe.mFluidOutputs);
            return lastSearch = CheckRecipeResultRegistry.SUCCESSFUL;
        }
        return lastSearch;
    }

    private static ItemStack[] copies(ItemStack[] stacks) {
        ItemStack[] result = new ItemStack[stacks == null ? 0 : stacks.length];
        for (int i = 0; i < result.length; i++) result[i] = stacks[i] == null ? null : stacks[i].func_77946_l();
        return result;
    }

    private static FluidStack[] copies(FluidStack[] stacks) {
        FluidStack[] result = new FluidStack[stacks == null ? 0 : stacks.length];
        for (int i = 0; i < result.length; i++) result[i] = stacks[i] == null ? null : stacks[i].copy();
        return result;
    }

    /** Whether all these outputs would fit in the output buses and hatches at once. */
    protected boolean canOutputAll(ItemStack[] items, FluidStack[] fluids) {
        List<gregtech.api.interfaces.IOutputBusTransaction> buses = new ArrayList<>();
        for (MTEHatchOutputBus bus : mOutputBusses) if (bus.isValid()) buses.add(bus.createTransaction());
        if (items != null) {
            for (ItemStack item : items) {
                if (item == null || item.field_77994_a <= 0) continue;
                ItemStack rest = item.func_77946_l();
                GTUtility.ItemId id = GTUtility.ItemId.create(item);
                for (gregtech.api.interfaces.IOutputBusTransaction transaction : buses) {
                    transaction.storePartial(id, rest, rest.field_77994_a, rest.field_77994_a);
                    if (rest.field_77994_a <= 0) break;
                }
                if (rest.field_77994_a > 0) return false;
            }
        }
        List<gregtech.api.interfaces.IOutputHatchTransaction> hatches = new ArrayList<>();
        for (MTEHatchOutput hatch : mOutputHatches) if (hatch.isValid()) hatches.add(hatch.createTransaction());
        if (fluids != null) {
            for (FluidStack fluid : fluids) {
                if (fluid == null || fluid.amount <= 0) continue;
                FluidStack rest = fluid.copy();
                GTUtility.FluidId id = GTUtility.FluidId.create(fluid);
                for (gregtech.api.interfaces.IOutputHatchTransaction transaction : hatches) {
                    transaction.storePartial(id, rest, rest.amount, rest.amount);
                    if (rest.amount <= 0) break;
                }
                if (rest.amount > 0) return false;
            }
        }
        return true;
    }

    /** ME hatches and buses show their stock while a recipe is looked for. */
    public void startRecipeProcessing() {
        for (Object hatch : recipeProcessingAware()) ((IRecipeProcessingAwareHatch) hatch).startRecipeProcessing();
    }

    /** ME hatches and buses take from the grid what recipes took; a shortfall stops the machine. */
    public void endRecipeProcessing() {
        for (Object hatch : recipeProcessingAware()) {
            CheckRecipeResult result = ((IRecipeProcessingAwareHatch) hatch).endRecipeProcessing(this);
            if (!result.wasSuccessful()) setCheckRecipeResult(result);
        }
    }

    private List<Object> recipeProcessingAware() {
        List<Object> hatches = new ArrayList<>();
        for (MTEHatchInput hatch : mInputHatches) if (hatch.isValid() && hatch instanceof IRecipeProcessingAwareHatch) hatches.add(hatch);
        for (MTEHatchInputBus bus : mInputBusses) if (bus.isValid() && bus instanceof IRecipeProcessingAwareHatch) hatches.add(bus);
        return hatches;
    }

    public void setCheckRecipeResult(CheckRecipeResult result) { checkRecipeResult = result; }

    public CheckRecipeResult getCheckRecipeResult() { return checkRecipeResult; }

    // Stopping

    public void stopMachine(ShutDownReason reason) {
        mOutputItems = null;
        mOutputFluids = null;
        mEUt = 0;
        mEfficiency = 0;
        mProgresstime = 0;
        mMaxProgresstime = 0;
        mEfficiencyIncrease = 0;
        lastShutDownReason = reason;
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile != null) {
            tile.disableWorking();
            tile.setShutdownStatus(true);
        }
    }

    public ShutDownReason getLastShutDownReason() { return lastShutDownReason; }

    // Inputs

    /** Every item in the input buses and dual hatches, not copied. */
    public ArrayList<ItemStack> getStoredInputs() {
        ArrayList<ItemStack> result = new ArrayList<>();
        for (MTEHatchInputBus bus : mInputBusses) {
            if (!bus.isValid()) continue;
            for (int i = 0; i < bus.func_70302_i_(); i++) {
                ItemStack stack = bus.func_70301_a(i);
                if (stack != null && stack.field_77994_a > 0) result.add(stack);
            }
        }
        return result;
    }

    /** Every fluid in the input hatches, not copied. */
    public ArrayList<FluidStack> getStoredFluids() {
        ArrayList<FluidStack> result = new ArrayList<>();
        for (MTEHatchInput hatch : mInputHatches) {
            if (!hatch.isValid()) continue;
            if (hatch instanceof MTEHatchInputME) {
                Collections.addAll(result, ((MTEHatchInputME) hatch).getStoredFluids());
                continue;
            }
            if (hatch instanceof MTEHatchMultiInput) {
                for (FluidStack fluid : ((MTEHatchMultiInput) hatch).getStoredFluid()) if (fluid != null) result.add(fluid);
                continue;
            }
            FluidStack fluid = hatch.getFillableStack();
            if (fluid != null && fluid.amount > 0) result.add(fluid);
        }
        return result;
    }

    /** Takes the whole fluid amount from one input hatch that holds it all; false when none does. */
    public boolean depleteInput(FluidStack fluid) {
        if (fluid == null) return false;
        for (MTEHatchInput hatch : mInputHatches) {
            if (!hatch.isValid()) continue;
            FluidStack held = hatch.drain(ForgeDirection.UNKNOWN, fluid, false);
            if (held != null && held.amount >= fluid.amount) {
                hatch.drain(ForgeDirection.UNKNOWN, fluid, true);
                return true;
            }
        }
        return false;
    }

    /** Takes the whole stack from the input buses, slot by slot; false (taking nothing) when they hold too few. */
    public boolean depleteInput(ItemStack stack) {
        if (stack == null) return false;
        int available = 0;
        for (MTEHatchInputBus bus : mInputBusses) {
            if (!bus.isValid()) continue;
            for (int i = 0; i < bus.func_70302_i_(); i++) {
                ItemStack held = bus.func_70301_a(i);
                if (held != null && GTUtility.areStacksEqual(held, stack)) available += held.field_77994_a;
            }
        }
        if (available < stack.field_77994_a) return false;
        int needed = stack.field_77994_a;
        for (MTEHatchInputBus bus : mInputBusses) {
            if (!bus.isValid()) continue;
            for (int i = 0; i < bus.func_70302_i_() && needed > 0; i++) {
                ItemStack held = bus.func_70301_a(i);
                if (held != null && GTUtility.areStacksEqual(held, stack)) {
                    int taken = Math.min(needed, held.field_77994_a);
                    bus.func_70298_a(i, taken);
                    needed -= taken;
                }
            }
            bus.updateSlots();
        }
        return true;
    }

    /** Tidies the input buses' slots after items were taken. */
    public void updateSlots() {
        for (MTEHatchInputBus bus : mInputBusses) if (bus.isValid()) bus.updateSlots();
    }

    // Outputs

    /** Puts what fits of the stack into the output buses; true when all of it went in. */
    public boolean addOutput(ItemStack stack) {
        if (stack == null || stack.field_77994_a <= 0) return true;
        ItemStack rest = stack.func_77946_l();
        for (MTEHatchOutputBus bus : mOutputBusses) {
            if (!bus.isValid()) continue;
            gregtech.api.interfaces.IOutputBusTransaction transaction = bus.createTransaction();
            transaction.storePartial(GTUtility.ItemId.create(rest), rest, rest.field_77994_a, rest.field_77994_a);
            transaction.commit();
            if (rest.field_77994_a <= 0) return true;
        }
        return false;
    }

    /** Puts the whole stack into the output buses, or nothing; true when it went in. */
    public boolean addOutputAtomic(ItemStack stack) {
        if (!canOutputAll(new ItemStack[] {stack}, null)) return false;
        return addOutput(stack);
    }

    /** Puts what fits of the fluid into the output hatches; true when all of it went in. */
    public boolean addOutput(FluidStack fluid) {
        if (fluid == null || fluid.amount <= 0) return true;
        FluidStack rest = fluid.copy();
        addOutputPartial(rest, getOutputHatches(new FluidStack[] {fluid}), true);
        return rest.amount <= 0;
    }

    /**
     * Puts what fits of the fluid into the hatches in order, lowering its amount by what went in
     * (only when {@code commit}; otherwise only counts).
     */
    public void addOutputPartial(FluidStack fluid, List<? extends MTEHatchOutput> hatches, boolean commit) {
        for (MTEHatchOutput hatch : hatches) {
            if (fluid.amount <= 0) return;
            if (!hatch.isValid() || !hatch.canStoreFluid(fluid)) continue;
            int filled = hatch.fill(fluid, commit);
            fluid.amount -= filled;
        }
    }

    /** The live output hatches for these fluids: those locked to one of them first, then the rest that can take one. */
    public List<MTEHatchOutput> getOutputHatches(FluidStack[] fluids) {
        List<MTEHatchOutput> locked = new ArrayList<>();
        List<MTEHatchOutput> open = new ArrayList<>();
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (!hatch.isValid()) continue;
            for (FluidStack fluid : fluids) {
                if (fluid != null && hatch.canStoreFluid(fluid)) {
                    (hatch.isFluidLocked() ? locked : open).add(hatch);
                    break;
                }
            }
        }
        locked.addAll(open);
        return locked;
    }

    // Energy

    /** Takes the EU from the energy hatches (plain, then exotic) in order; false when they hold too little. */
    public boolean drainEnergyInput(long eu) {
        if (eu <= 0) return true;
        List<MTEHatch> hatches = getExoticAndNormalEnergyHatchList();
        long stored = 0;
        for (MTEHatch hatch : hatches) stored += hatch.getBaseMetaTileEntity().getStoredEU();
        if (stored < eu) return false;
        return ExoticEnergyInputHelper.drainEnergy(eu, hatches);
    }

    /** Puts the EU into the dynamos, within each one's voltage × amperage and room; true when it all went in. */
    public boolean addEnergyOutput(long eu) {
        if (eu <= 0) return true;
        return addEnergyOutputMultipleDynamos(eu, true);
    }

    /** Splits the EU over the dynamos (plain, then exotic) in amps of each one's voltage; true when any went in. */
    protected boolean addEnergyOutputMultipleDynamos(long totalEU, boolean allowMixedVoltageDynamos) {
        long injected = 0;
        List<MTEHatch> dynamos = new ArrayList<>();
        for (MTEHatchDynamo dynamo : mDynamoHatches) if (dynamo.isValid()) dynamos.add(dynamo);
        for (MTEHatch dynamo : mExoticDynamoHatches) if (dynamo.isValid()) dynamos.add(dynamo);
        for (MTEHatch dynamo : dynamos) {
            long left = totalEU - injected;
            if (left <= 0) break;
            long voltage = dynamo.maxEUOutput();
            if (voltage <= 0) continue;
            long amps = Math.min(dynamo.maxAmperesOut(), left / voltage);
            long remainder = left - amps * voltage;
            IGregTechTileEntity tile = dynamo.getBaseMetaTileEntity();
            for (long i = 0; i < amps; i++) {
                if (!tile.increaseStoredEnergyUnits(voltage, false)) break;
                injected += voltage;
            }
            if (remainder > 0 && amps < dynamo.maxAmperesOut() && tile.increaseStoredEnergyUnits(remainder, false)) {
                injected += remainder;
            }
        }
        return injected > 0;
    }

    /** The highest voltage among the live energy hatches. */
    public long getMaxInputVoltage() {
        long voltage = 0;
        for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) voltage = Math.max(voltage, hatch.maxEUInput());
        return voltage;
    }

    /** What the live energy hatches can give in a tick: voltage × amperes summed. */
    public long getMaxInputEu() {
        long eu = 0;
        for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) {
            eu = GTUtility.addSafe(eu, hatch.maxEUInput() * hatch.maxWorkingAmperesIn());
        }
        return eu;
    }

    // Display and data

    public String[] getInfoData() {
        // Problems are always shown as 0 in this stub, while GregTech 5 counts the maintenance
        // problems the machine has.
        return new String[] {"Progress: " + mProgresstime / 20 + " s / " + mMaxProgresstime / 20 + " s",
                "Efficiency: " + mEfficiency / 100.0F + "%",
                "Problems: 0", mMachine ? "Structure: formed" : "Structure: incomplete"};
    }

    protected abstract MultiblockTooltipBuilder createTooltip();

    public MultiblockTooltipBuilder getTooltip() {
        if (tooltipBuilder == null) tooltipBuilder = createTooltip();
        return tooltipBuilder;
    }

    /** The tooltip's information (its structure part is GT's Shift view). */
    @Override
    public String[] getDescription() { return getTooltip().getInformation(); }

    protected MTEMultiBlockBaseGui<?> getGui() { return new MTEMultiBlockBaseGui<>(this); }

    @Override public boolean hasMui2Gui() { return true; }

    /** The controller's screen, built by its {@link #getGui()}. */
    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        return getGui().build(data, syncManager, uiSettings);
    }

    /** The progress line of the running recipe: progress and duration in seconds. */
    public String generateCurrentRecipeInfoString() {
        return StatCollector.func_74838_a("GT5U.gui.text.progress") + " " + seconds(mProgresstime) + " / "
                + seconds(mMaxProgresstime) + " s";
    }

    private static String seconds(int ticks) {
        return String.format(java.util.Locale.ROOT, "%.1f", ticks / 20.0);
    }

    @Override public boolean isFacingValid(ForgeDirection facing) { return true; }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74768_a("mEUt", mEUt);
        tag.func_74768_a("mProgresstime", mProgresstime);
        tag.func_74768_a("mMaxProgresstime", mMaxProgresstime);
        tag.func_74768_a("mEfficiencyIncrease", mEfficiencyIncrease);
        tag.func_74768_a("mEfficiency", mEfficiency);
        tag.func_74772_a("mTotalRunTime", mTotalRunTime);
        tag.func_74772_a("mLastWorkingTick", mLastWorkingTick);
        if (mOutputItems != null) {
            tag.func_74768_a("mOutputItemsLength", mOutputItems.length);
            for (int i = 0; i < mOutputItems.length; i++) {
                if (mOutputItems[i] != null) tag.func_74782_a("mOutputItem" + i, GTUtility.saveItem(mOutputItems[i]));
            }
        }
        if (mOutputFluids != null) {
            tag.func_74768_a("mOutputFluidsLength", mOutputFluids.length);
            for (int i = 0; i < mOutputFluids.length; i++) {
                if (mOutputFluids[i] != null) {
                    tag.func_74782_a("mOutputFluids" + i, mOutputFluids[i].writeToNBT(new NBTTagCompound()));
                }
            }
        }
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        mEUt = tag.func_74762_e("mEUt");
        mProgresstime = tag.func_74762_e("mProgresstime");
        mMaxProgresstime = tag.func_74762_e("mMaxProgresstime");
        mEfficiencyIncrease = tag.func_74762_e("mEfficiencyIncrease");
        mEfficiency = tag.func_74762_e("mEfficiency");
        mTotalRunTime = tag.func_74763_f("mTotalRunTime");
        mLastWorkingTick = tag.func_74763_f("mLastWorkingTick");
        int items = tag.func_74762_e("mOutputItemsLength");
        if (items > 0) {
            mOutputItems = new ItemStack[items];
            for (int i = 0; i < items; i++) mOutputItems[i] = GTUtility.loadItem(tag.func_74775_l("mOutputItem" + i));
        }
        int fluids = tag.func_74762_e("mOutputFluidsLength");
        if (fluids > 0) {
            mOutputFluids = new FluidStack[fluids];
            for (int i = 0; i < fluids; i++) {
                mOutputFluids[i] = FluidStack.loadFluidStackFromNBT(tag.func_74775_l("mOutputFluids" + i));
            }
        }
    }

    @Override public ITexture[] getTexture(IGregTechTileEntity baseMetaTileEntity, ForgeDirection side,
            ForgeDirection facing, int colorIndex, boolean active, boolean redstoneLevel) {
        return new ITexture[0];
    }
}

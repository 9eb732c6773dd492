/*
 * Lets GT++'s recipe search run on steam held in GT++ steam hatches and in input hatches. Piece
 * MAIN is built and checked at the subclass's controller offsets, and the walk records the casing
 * tier and counts the casings it passes. The EU/t the search may use is capped by the steam held.
 * The tier found also shortens every recipe. Each litre burned is passed to the cooling support as
 * plain or superheated steam, and that support keeps two totals on the machine through the gtsr$
 * accessors, which are saved with it. Machines that are also visual hosts feed their progress to a
 * shared visual state each tick.
 */
package com.velvelia.gtsr.common.machine.base;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.onElementPass;

import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.SteamCoolingSupport;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualState;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.HatchElementBuilder;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The GT++ steam multiblocks of GTSR. Their steam comes from GT++'s steam hatches and from any
 * input hatch (GTSR's steam and pressure steam hatches among them) holding a steam the machine
 * burns; what it burns cools into its steam cooling hatches (see {@link SteamCoolingSupport}).
 * {@code mCasingTier} is the structure's bronze (1) or steel (2) tier, {@code mCasingAmount} the
 * casings the last check counted. The structure is piece {@link #MAIN}, with the controller where
 * {@link #mainOffsets()} says.
 */
public abstract class MTEGTSRSteamMultiBlockBase<T extends MTEGTSRSteamMultiBlockBase<T>> extends MTESteamMultiBlockBase<T>
    implements ICoolingHatchHolder, ISurvivalConstructable {

    /**
     * Shape name shared by checkMain, construct and survivalConstruct; a subclass registers its
     * structure under it.
     */
    protected static final String MAIN = "main";

    /**
     * Set by the tiered casing element during a check and -1 until one is seen; checkProcessing
     * treats anything below 1 as tier 1.
     */
    public int mCasingTier = -1;
    /**
     * Raised once for each cell that ends up as a casing; reset by checkMain.
     */
    protected int mCasingAmount;
    /**
     * Read and written only through the gtsr$ accessors, and saved and loaded under their own NBT
     * keys.
     */
    private long accumulatedSteam;
    private long pendingSuperheatedSteam;
    /**
     * Fed from onPostTick, and only when the machine is a MachineVisualHost.
     */
    private final MachineVisualState visualState = new MachineVisualState();

    protected MTEGTSRSteamMultiBlockBase(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    protected MTEGTSRSteamMultiBlockBase(String aName) {
        super(aName);
    }

    /** The controller's offsets (horizontal, vertical, depth) in piece {@link #MAIN}. */
    protected abstract int[] mainOffsets();

    /**
     * A shell cell: one of these hatches, a redstone hatch, or a casing of the structure's tier,
     * which counts into {@code mCasingAmount}.
     */
    protected static <T extends MTEGTSRSteamMultiBlockBase<T>> IStructureElement<T> hatchOrCasing(
        HatchElementBuilder<T> hatches) {
        // Chain order matters: a cell is tried as one of the given hatches, then as a redstone
        // hatch, and only then as a tiered casing, so only casing cells add to mCasingAmount;
        // hatches take the bronze casing texture here whatever the tier.
        return ofChain(
            hatches.casingIndex(SteamCasings.BRONZE_TEXTURE).hint(1).build(),
            MTEGTSRRedstoneHatch.element(SteamCasings.BRONZE_TEXTURE),
            onElementPass(t -> t.mCasingAmount++, MTEGTSRSteamMultiBlockBase.<T>tiered(SteamCasings.CASINGS)));
    }

    /** Checks piece {@link #MAIN} afresh: the tier and the casing count start over. */
    protected boolean checkMain() {
        // Both are reset because the elements only ever set the tier and add to the count; without
        // this a recheck would carry the last check's values.
        mCasingTier = -1;
        mCasingAmount = 0;
        int[] offsets = mainOffsets();
        return checkPiece(MAIN, offsets[0], offsets[1], offsets[2]);
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        int[] offsets = mainOffsets();
        buildPiece(MAIN, stackSize, hintsOnly, offsets[0], offsets[1], offsets[2]);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        int[] offsets = mainOffsets();
        return survivalBuildPiece(MAIN, stackSize, offsets[0], offsets[1], offsets[2], elementBudget, env, false);
    }

    /**
     * The recipe runs as GT's search finds it, in 1 / tier of its time (steel twice as fast as bronze);
     * the search takes only a recipe whose first tick the steam held pays (see {@link #getMaxInputVoltage()}).
     */
    @Override
    public CheckRecipeResult checkProcessing() {
        CheckRecipeResult result = super.checkProcessing();
        // Example: a 200-tick recipe on a steel structure (tier 2) runs in 100 ticks; an unknown
        // tier (-1) is clamped to 1 and leaves the time unchanged, and the outer max keeps a
        // 1-tick recipe from dropping to 0.
        if (result.wasSuccessful()) mMaxProgresstime = Math.max(1, mMaxProgresstime / Math.max(1, mCasingTier));
        return result;
    }

    /** Steam is the power, a litre an EU: no more EU/t than the steam held pays for a tick. */
    @Override
    public long getMaxInputVoltage() {
        // Example: with 30 L held in burnable hatches the search sees at most 30 EU/t, so a recipe
        // needing more is refused until more steam arrives.
        return Math.min(super.getMaxInputVoltage(), getTotalSteamStored());
    }

    /** Starts a cycle of the ticks given that burns the steam given each tick. */
    protected CheckRecipeResult startCycle(int ticks, long steamPerTick) {
        mMaxProgresstime = ticks;
        mProgresstime = 0;
        // Full efficiency from the first tick with no ramp-up; the negative lEUt marks the steam
        // as used up each tick rather than produced.
        mEfficiency = 10000;
        mEfficiencyIncrease = 10000;
        lEUt = -steamPerTick;
        return CheckRecipeResultRegistry.SUCCESSFUL;
    }

    /** One of the blocks, on the structure's tier. */
    protected static <T extends MTEGTSRSteamMultiBlockBase<T>> IStructureElement<T> tiered(
        List<Pair<Block, Integer>> blocks) {
        return SteamCasings.tiered(blocks, (t, tier) -> t.mCasingTier = tier, t -> t.mCasingTier);
    }

    public MachineVisualState visualState() {
        return visualState;
    }

    /** The steams the machine burns: steam and superheated steam, litre for litre. */
    protected boolean burns(FluidStack fluid) {
        return GTModHandler.isAnySteam(fluid);
    }

    /**
     * GT++ steam hatches come before the input hatches, and drain walks this order, so the steam
     * hatches are emptied first.
     */
    private List<MTEHatch> steamSources() {
        List<MTEHatch> sources = new ArrayList<>(mSteamInputFluids);
        sources.addAll(mInputHatches);
        return sources;
    }

    @Override
    public long getTotalSteamStored() {
        // Counts only valid hatches holding a fluid that burns accepts, plain and superheated
        // alike.
        long total = 0;
        for (MTEHatch hatch : steamSources()) {
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held != null && burns(held)) total += held.amount;
        }
        return total;
    }

    /** Plain steam goes first, then superheated steam; nothing is taken when there is too little. */
    @Override
    public boolean tryConsumeSteam(int amount) {
        if (amount <= 0) return true;
        // Checked first so that a shortfall drains nothing at all.
        if (getTotalSteamStored() < amount) return false;
        int steam = drain(false, amount);
        // Superheated steam covers only what plain steam could not. Example: asked for 100 with 60
        // plain and 80 superheated held, 60 plain and 40 superheated are drained.
        int superheated = drain(true, amount - steam);
        // Each kind is reported on its own, so the cooling support gets the plain and the
        // superheated amounts apart.
        if (steam > 0) SteamCoolingSupport.pushCoolingProducts(this, steam, false);
        if (superheated > 0) SteamCoolingSupport.pushCoolingProducts(this, superheated, true);
        // The stock check above normally makes this true; it is false only when the hatches hand
        // over less than they showed.
        return steam + superheated >= amount;
    }

    private int drain(boolean superheated, int amount) {
        int left = amount;
        for (MTEHatch hatch : steamSources()) {
            if (left <= 0) break;
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            // Skips invalid or empty hatches, fluids that are not burned, and steam of the other
            // kind than this pass wants.
            if (held == null || !burns(held) || GTModHandler.isSuperHeatedSteam(held) != superheated) continue;
            // A real drain of at most what is still owed; a hatch that gives nothing leaves left
            // unchanged.
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, left, true);
            if (drained != null) left -= drained.amount;
        }
        return amount - left;
    }

    @Override
    public ArrayList<MTESteamCoolingHatch> gtsr$getCoolingHatches() {
        ArrayList<MTESteamCoolingHatch> hatches = new ArrayList<>();
        // Built afresh on every call from the current output hatches, keeping only the cooling
        // hatches.
        for (MTEHatchOutput hatch : mOutputHatches) if (hatch instanceof MTESteamCoolingHatch cooling) hatches.add(cooling);
        return hatches;
    }

    @Override
    public ArrayList<MTEPressureSteamCoolingHatch> gtsr$getPressureHatches() {
        ArrayList<MTEPressureSteamCoolingHatch> hatches = new ArrayList<>();
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (hatch instanceof MTEPressureSteamCoolingHatch cooling) hatches.add(cooling);
        }
        return hatches;
    }

    @Override
    public long gtsr$getAccumulatedSteam() {
        return accumulatedSteam;
    }

    @Override
    public void gtsr$setAccumulatedSteam(long value) {
        accumulatedSteam = value;
    }

    @Override
    public long gtsr$getPendingSuperheatedSteam() {
        return pendingSuperheatedSteam;
    }

    @Override
    public void gtsr$setPendingSuperheatedSteam(long value) {
        pendingSuperheatedSteam = value;
    }

    /** Steam shares the input hatches with the recipe fluids, so a formed machine's input hatches take any fluid. */
    @Override
    public boolean checkStructure(boolean aForceReset, IGregTechTileEntity aBaseMetaTileEntity) {
        boolean formed = super.checkStructure(aForceReset, aBaseMetaTileEntity);
        // Runs after the super check so it covers the hatches that check just added; with a null
        // recipe map a hatch no longer filters fluids by the machine's recipes.
        for (MTEHatchInput hatch : mInputHatches) hatch.mRecipeMap = null;
        return formed;
    }

    /** Gives every hatch of the machine the casing texture. */
    protected void retexture(int casingTextureId) {
        // Starts from the steam sources and adds every other hatch and bus list the machine keeps.
        List<MTEHatch> hatches = new ArrayList<>(steamSources());
        hatches.addAll(mOutputHatches);
        hatches.addAll(mInputBusses);
        hatches.addAll(mOutputBusses);
        hatches.addAll(mSteamInputs);
        hatches.addAll(mSteamOutputs);
        for (MTEHatch hatch : hatches) hatch.updateTexture(casingTextureId);
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // On the client the state hands the tick's observation to the client's visuals.
        if (this instanceof MachineVisualHost host) {
            // Progress is reported only while a recipe is loaded; the last observe argument tells
            // whether the host's visual definition has any groups.
            if (mMaxProgresstime > 0) visualState.advanced(aTick);
            visualState.observe(host, aTick, mMachine, mProgresstime, mMaxProgresstime,
                !host.visualDefinition().groups.isEmpty());
        }
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // Stored as longs under fixed keys that loadNBTData reads back; a missing key reads back
        // as 0.
        aNBT.func_74772_a("accumulatedSteam", accumulatedSteam);
        aNBT.func_74772_a("pendingSuperheatedSteam", pendingSuperheatedSteam);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        accumulatedSteam = aNBT.func_74763_f("accumulatedSteam");
        pendingSuperheatedSteam = aNBT.func_74763_f("pendingSuperheatedSteam");
    }
}

/*
 * Shared core of the singularity multiblocks. The structure definition builds a 3×3×3 shell whose
 * hatch adder collects steam inputs into mSteamInputs, and checkShell validates it and counts
 * casings. Every 20 ticks runMachine calls the subclass's workSecond; for the entangler-style
 * machines that is entanglementSecond. There, inputs() gathers one row per hatch position and
 * fluid kind, per-row limits cap what each row gives, EntanglementMath.forecast steps heat,
 * overlimit, instability and tear, and the hatches are drained. The terminal reads rows through
 * entanglementSnapshot and writes limits through applyEntanglementLimits, guarded by a revision
 * counter; state and limits persist in NBT.
 */
package com.velvelia.gtsr.common.machine.base;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.onElementPass;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.compat.IGTSRHatchCasingProvider;
import com.velvelia.gtsr.common.gui.MTESingularityMachineGui;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementInputs;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementMath;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementSnapshot;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.render.TextureFactory;
import gregtech.api.util.GTUtility;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;
import gregtech.common.tileentities.machines.IRecipeProcessingAwareHatch;
import gregtech.common.tileentities.machines.MTEHatchInputME;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * Base of the singularity machines (entangler, critical compressor, dense state manipulator and
 * crust matter aggregator). Their fluids come through steam input hatches ({@link
 * SingularityHatchElement#SteamInput}); they work once a second. The entangler and the compressor
 * hold a singularity in heat, overlimit, instability and tear ({@link EntanglementMath}), each
 * hatch giving at most its limit a second, which the entanglement terminal edits.
 */
public abstract class MTESingularityMachineBase extends MTESingularityModeMachineBase<MTESingularityMachineBase>
    implements IGTSRHatchCasingProvider {

    /** The shape of every singularity machine: a 3×3×3 shell around one air block, the controller in the front middle. */
    public static final int HORIZONTAL_OFF_SET = 1;
    /**
     * With HORIZONTAL_OFF_SET these place the controller '~' in SHAPE: middle column, middle row,
     * front slice.
     */
    public static final int VERTICAL_OFF_SET = 1;
    public static final int DEPTH_OFF_SET = 0;
    /**
     * SHAPE has 25 'C' positions (8 + 8 + 9), so with at least 12 plain casings no more than 13 of
     * them can be hatches.
     */
    public static final int MIN_CASINGS = 12;
    private static final String[][] SHAPE = {
        {"CCC", "C~C", "CCC"},
        {"CCC", "C-C", "CCC"},
        {"CCC", "CCC", "CCC"}};
    /**
     * Strength handed to the world's explosion in explode().
     */
    private static final float EXPLOSION_POWER = 4.0F;
    private static final int CASING_META = 0;
    /**
     * Texture index of the shell casing; it skins the hatches and every face of the controller.
     */
    public static final int CASING_INDEX = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings4, CASING_META);

    /** Heat from 0 to 1; the terminal shows it in percent. */
    public double mHeat;
    /** Overlimit, instability and tear in percent. */
    public double mOverlimit;
    public double mInstability;
    public double mTear;
    /**
     * Plain casings seen in the last structure check; checkShell resets it and the casing
     * element's onElementPass increments it.
     */
    public int mCasingAmount;
    /**
     * Filled by addSteamInputToMachineList during the structure check and emptied by both
     * checkShell and clearHatches.
     */
    protected final List<MTEHatch> mSteamInputs = new ArrayList<>();
    /**
     * Keyed by EntanglementInputs.key of a hatch position and kind; a row with no entry reads as
     * limit -1. Iteration follows insertion order, which is the order saveNBTData writes them.
     */
    private final Map<String, Long> entanglementLimits = new LinkedHashMap<>();
    /**
     * Bumped on every accepted limit change; an edit carrying any other value is refused, so a
     * terminal working from an older snapshot cannot overwrite newer limits.
     */
    private int entanglementRevision;

    public enum SingularityHatchElement implements IHatchElement<MTESingularityMachineBase> {
        SteamInput(MTEHatchInput.class) {
            @Override
            public long count(MTESingularityMachineBase machine) {
                return machine.mSteamInputs.size();
            }
        };

        private final List<Class<? extends IMetaTileEntity>> mteClasses;

        SingularityHatchElement(Class<? extends IMetaTileEntity> type) {
            this.mteClasses = Collections.singletonList(type);
        }

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return mteClasses;
        }

        @Override
        public IGTHatchAdder<? super MTESingularityMachineBase> adder() {
            // Any MTEHatchInput on a shell position goes to the steam input list rather than the
            // normal input hatches.
            return (machine, tile, casing) -> machine.addSteamInputToMachineList(tile, casing);
        }
    }

    protected MTESingularityMachineBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    protected MTESingularityMachineBase(String name) {
        super(name);
    }

    /**
     * The machine's structure: the shell is robust tungstensteel casing, any shell block may instead be one of
     * the hatches given (each at least once) or a steam input hatch.
     */
    @SafeVarargs
    protected static IStructureDefinition<MTESingularityMachineBase> definition(
        IHatchElement<? super MTESingularityMachineBase>... hatches) {
        // Each 'C' position first tries the hatch adder and only falls back to the casing block
        // when no hatch is accepted; only that fallback adds to mCasingAmount.
        return StructureDefinition.<MTESingularityMachineBase>builder()
            .addShape("main", SHAPE)
            .addElement('-', isAir())
            .addElement('C', buildHatchAdder(MTESingularityMachineBase.class)
                .atLeast(hatches)
                .casingIndex(CASING_INDEX)
                .dot(1)
                .buildAndChain(onElementPass(machine -> machine.mCasingAmount++,
                    ofBlock(GregTechAPI.sBlockCasings4, CASING_META))))
            .build();
    }

    /**
     * Checks the shell and counts its casings; the hatch lists fill as a side effect. The steam
     * inputs are cleared here too, as GTNL's pipeless-steam mixin replaces {@link #clearHatches}.
     */
    protected boolean checkShell() {
        mSteamInputs.clear();
        mCasingAmount = 0;
        // Both parts must hold: a shell that fits block by block but is mostly hatches still
        // fails.
        return checkPiece("main", HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET) && mCasingAmount >= MIN_CASINGS;
    }

    @Override
    public void construct(ItemStack trigger, boolean hintsOnly) {
        buildPiece("main", trigger, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack trigger, int elementBudget, ISurvivalBuildEnvironment env) {
        // Returns -1 once formed: nothing is left to place.
        if (mMachine) return -1;
        return survivalBuildPiece("main", trigger, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET, elementBudget,
            env, false);
    }

    /** Takes a fluid input hatch as a steam input; it lets in any fluid. */
    public boolean addSteamInputToMachineList(IGregTechTileEntity tile, int casingIndex) {
        // Anything other than an MTEHatchInput is refused, so the element falls through to the
        // casing check.
        if (tile == null || !(tile.getMetaTileEntity() instanceof MTEHatchInput)) return false;
        MTEHatchInput hatch = (MTEHatchInput) tile.getMetaTileEntity();
        hatch.updateTexture(casingIndex);
        // Clearing the recipe map drops any recipe-based narrowing of what the hatch admits.
        hatch.mRecipeMap = null;
        // ArrayList.add always returns true, so every hatch that reaches here is accepted.
        return mSteamInputs.add(hatch);
    }

    /** A new list of the steam input hatches each call. */
    public List<MTEHatch> getSteamInputHatches() {
        // Callers get a copy, so a structure check clearing mSteamInputs does not disturb a loop
        // over the result.
        return new ArrayList<>(mSteamInputs);
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        // The base class does not know the steam input list, so it is cleared here after the base
        // lists.
        mSteamInputs.clear();
    }

    /** Gives every hatch of the machine its casing texture. */
    public void updateAllHatchTextures() {
        int texture = getGTSRHatchCasingTextureIndex();
        // Steam inputs and the four standard hatch lists are merged so every hatch gets the same
        // texture index.
        List<MTEHatch> hatches = new ArrayList<>(mSteamInputs);
        hatches.addAll(mInputHatches);
        hatches.addAll(mInputBusses);
        hatches.addAll(mOutputHatches);
        hatches.addAll(mOutputBusses);
        for (MTEHatch hatch : hatches) hatch.updateTexture(texture);
    }

    @Override
    public int getGTSRHatchCasingTextureIndex() {
        return CASING_INDEX;
    }

    /** Whether the entanglement terminal opens for this machine. */
    public boolean hasEntanglementTerminal() {
        return false;
    }

    /** The compressor's critical state: dense steam, the lower saturation half and tear. */
    public boolean isCriticalEntanglement() {
        return false;
    }

    /** The singularity made when heat reaches 100 %. */
    protected ItemStack entanglementProduct() {
        return null;
    }

    /** One second of work; true while the machine is working. */
    protected abstract boolean workSecond(boolean allowed);

    @Override
    protected void runMachine(IGregTechTileEntity base, long tick) {
        // On the 19 ticks between work seconds only the progress bar moves, and only while a cycle
        // is running.
        if (tick % 20 != 0) {
            if (mMaxProgresstime > 0) mProgresstime++;
            return;
        }
        // workSecond runs even on an unformed machine; its result is applied to progress and
        // efficiency only when formed.
        boolean working = workSecond(base.isAllowedToWork());
        if (!mMachine) return;
        mProgresstime = 0;
        // A working second sets a 20-tick cycle: progress counts 1 to 19 in between and goes back
        // to 0 at the next second, so the bar fills once per second. An idle second sets both to
        // 0.
        mMaxProgresstime = working ? 20 : 0;
        mEfficiency = working ? 10000 : 0;
    }

    /**
     * The entangler's and compressor's second: the rows give what their limits allow (steam only
     * of the best grade), the state steps as {@link EntanglementMath#forecast} says, a singularity
     * goes out at 100 % heat and a machine past its limits explodes.
     */
    protected boolean entanglementSecond(boolean allowed) {
        boolean critical = isCriticalEntanglement();
        List<Input> inputs = inputs();
        // requested[k] sums, over every row of kind k, what EntanglementInputs.requested allows
        // for that row's stored amount and limit.
        long[] requested = new long[EntanglementInputs.KINDS];
        for (Input input : inputs) requested[input.kind] += EntanglementInputs.requested(input.stored, limit(input));
        ItemStack product = entanglementProduct();
        // Heat is kept as a fraction but EntanglementMath works in percent: mHeat 0.42 goes in as
        // 42 and comes back divided by 100.
        EntanglementMath.Forecast next = EntanglementMath.forecast(critical, allowed, hasOutputSpace(product),
            mHeat * 100, mOverlimit, mInstability, mTear, requested);
        // The forecast is taken even when work is not allowed, so the state can still change on a
        // stopped machine; only the draining is skipped.
        if (allowed) {
            for (Input input : inputs) {
                // Kinds 0 to 2 are steam grades: only the grade the forecast picked is drained and
                // the others stay in their hatches. Kinds 3 and up are always drained.
                if (input.kind < 3 && input.kind != next.grade) continue;
                // Recomputed per row, so each row gives exactly its own part of the sum passed to
                // the forecast.
                long amount = EntanglementInputs.requested(input.stored, limit(input));
                if (amount > 0) drain(input.hatch, input.fluid, amount);
            }
        }
        mHeat = next.heat / 100;
        mOverlimit = next.overlimit;
        mInstability = next.instability;
        mTear = next.tear;
        if (next.output) addOutput(product.func_77946_l());
        // The new state is written first, but explode() zeroes it again, so an explosion always
        // leaves heat, overlimit, instability and tear at 0.
        if (next.explodes()) {
            explode();
            return false;
        }
        // The machine counts as working only while heat rises.
        return next.heatGain > 0;
    }

    protected boolean hasOutputSpace(ItemStack product) {
        // A null product means no space; otherwise it asks whether one stack of it fits the
        // outputs.
        return product != null && canOutputAll(new ItemStack[] {product}, null);
    }

    /** The machine blows up: its state is lost, it stops and the blast breaks blocks around it. */
    protected void explode() {
        mHeat = 0;
        mOverlimit = 0;
        mInstability = 0;
        mTear = 0;
        // The state is already cleared when the machine stops; the blast that follows is centred
        // on the controller block, +0.5 on each axis.
        stopMachine(ShutDownReasonRegistry.CRITICAL_NONE);
        IGregTechTileEntity base = getBaseMetaTileEntity();
        base.getWorld().func_72876_a(null, base.getXCoord() + 0.5, base.getYCoord() + 0.5, base.getZCoord() + 0.5,
            EXPLOSION_POWER, true);
    }

    private long limit(Input input) {
        Long limit = entanglementLimits.get(input.key());
        // A missing entry reads as -1, the value applyEntanglementLimits uses to remove a limit.
        return limit == null ? -1L : limit;
    }

    /** The fluid a hatch holds: an ME hatch its grid stock, any other its tank. */
    protected static List<FluidStack> held(MTEHatch hatch) {
        List<FluidStack> fluids = new ArrayList<>();
        // An ME hatch can expose several fluids, and each with an amount above 0 is listed. A
        // plain hatch gives its single tank fluid, or nothing when empty.
        if (hatch instanceof MTEHatchInputME) {
            for (FluidStack fluid : ((MTEHatchInputME) hatch).getStoredFluids()) {
                if (fluid != null && fluid.amount > 0) fluids.add(fluid);
            }
        } else if (hatch.getFluid() != null && hatch.getFluid().amount > 0) {
            fluids.add(hatch.getFluid());
        }
        return fluids;
    }

    /** Takes up to {@code amount} of the fluid from the hatch; returns what it gave. */
    protected long drain(MTEHatch hatch, FluidStack fluid, long amount) {
        FluidStack wanted = fluid.copy();
        // FluidStack amounts are int: a request of 3,000,000,000 is cut to 2,147,483,647.
        wanted.amount = (int) Math.min(Integer.MAX_VALUE, amount);
        boolean aware = hatch instanceof IRecipeProcessingAwareHatch;
        // Recipe-aware hatches are drained between startRecipeProcessing and endRecipeProcessing,
        // the bracket they expect around recipe use.
        if (aware) ((IRecipeProcessingAwareHatch) hatch).startRecipeProcessing();
        FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, wanted, true);
        if (aware) ((IRecipeProcessingAwareHatch) hatch).endRecipeProcessing(this);
        // Returns 0 when the hatch gives nothing back.
        return drained == null ? 0 : drained.amount;
    }

    /** Every fluid the steam input hatches hold that the machine takes, one per hatch and kind. */
    protected List<Input> inputs() {
        boolean critical = isCriticalEntanglement();
        Map<String, Input> inputs = new LinkedHashMap<>();
        // Rows come in hatch order and then in each hatch's fluid order; entanglementSnapshot
        // pages by position in this list.
        for (MTEHatch hatch : getSteamInputHatches()) {
            IGregTechTileEntity tile = hatch.getBaseMetaTileEntity();
            // Invalid hatches and hatches without a base tile form no rows.
            if (!hatch.isValid() || tile == null) continue;
            for (FluidStack fluid : held(hatch)) {
                int kind = EntanglementInputs.kind(fluid, critical);
                // A negative kind marks a fluid the machine does not take; the kind depends on the
                // critical flag, so the compressor's critical state changes which fluids count.
                if (kind < 0) continue;
                Input input = new Input(hatch, tile.getXCoord(), tile.getYCoord(), tile.getZCoord(), kind, fluid);
                Input same = inputs.get(input.key());
                // The key is position plus kind, so two fluids of one kind in one hatch merge into
                // a single row: the first fluid stays as the drain template and the amounts add
                // up.
                if (same == null) inputs.put(input.key(), input);
                else same.stored += fluid.amount;
            }
        }
        return new ArrayList<>(inputs.values());
    }

    /** The terminal's view: the state and the rows of one page (clamped to the pages there are). */
    public EntanglementSnapshot entanglementSnapshot(int page) {
        List<Input> inputs = inputs();
        EntanglementSnapshot snapshot = new EntanglementSnapshot();
        IGregTechTileEntity base = getBaseMetaTileEntity();
        snapshot.critical = isCriticalEntanglement();
        snapshot.formed = mMachine;
        snapshot.allowed = base != null && base.isAllowedToWork();
        snapshot.cycling = mMaxProgresstime > 0;
        snapshot.outputSpace = hasOutputSpace(entanglementProduct());
        snapshot.heat = mHeat * 100;
        snapshot.overlimit = mOverlimit;
        snapshot.instability = mInstability;
        snapshot.tear = mTear;
        snapshot.revision = entanglementRevision;
        snapshot.totalRows = inputs.size();
        // A negative page becomes 0 and a page past the end becomes the last one.
        snapshot.page = Math.max(0, Math.min(snapshot.pages() - 1, page));
        int first = snapshot.page * EntanglementSnapshot.PAGE_ROWS;
        for (int i = 0; i < inputs.size(); i++) {
            Input input = inputs.get(i);
            // Per-kind totals cover every row, on this page or not.
            snapshot.amounts[input.kind] += input.stored;
            if (i >= first && i < first + EntanglementSnapshot.PAGE_ROWS) {
                snapshot.rows.add(new EntanglementSnapshot.Row(input.x, input.y, input.z, input.kind, input.stored,
                    limit(input)));
            } else {
                // Rows off the page are folded into per-kind sums, so the terminal can account for
                // rows it is not listing.
                snapshot.otherRequested[input.kind] += EntanglementInputs.requested(input.stored, limit(input));
                snapshot.otherDefault[input.kind] += input.stored;
            }
        }
        return snapshot;
    }

    /**
     * Sets the limits of the rows named (-1 for all); {@code reset} first puts every row back to
     * all. Refused, changing nothing, for a machine without the terminal, another revision than
     * the current one, a row the machine does not have or a limit below -1.
     */
    public boolean applyEntanglementLimits(Map<String, Long> changes, int revision, boolean reset) {
        // A stale revision means the terminal's rows may not match the current ones, so the whole
        // edit is dropped.
        if (!hasEntanglementTerminal() || revision != entanglementRevision) return false;
        Set<String> keys = new HashSet<>();
        // Valid keys are those of the rows present now; limits stored for rows that have since
        // vanished stay in the map.
        for (Input input : inputs()) keys.add(input.key());
        for (Map.Entry<String, Long> change : changes.entrySet()) {
            // Every change is checked before any is applied, so a refused edit leaves the limits
            // as they were.
            if (!keys.contains(change.getKey()) || change.getValue() == null || change.getValue() < -1) return false;
        }
        if (reset) entanglementLimits.clear();
        for (Map.Entry<String, Long> change : changes.entrySet()) {
            // A negative value, which can only be -1 after the check, deletes the entry so the row
            // reads as -1 again.
            if (change.getValue() < 0) entanglementLimits.remove(change.getKey());
            else entanglementLimits.put(change.getKey(), change.getValue());
        }
        // Any accepted edit, even an empty one, bumps the revision; markDirty flags the change for
        // saving.
        entanglementRevision++;
        markDirty();
        return true;
    }

    @Override
    protected MTEMultiBlockBaseGui<?> getGui() {
        return new MTESingularityMachineGui<>(this);
    }

    @Override
    public ITexture[] getTexture(IGregTechTileEntity base, ForgeDirection side, ForgeDirection facing, int colorIndex,
        boolean active, boolean redstoneLevel) {
        ITexture casing = Textures.BlockIcons.getCasingTextureForId(getGTSRHatchCasingTextureIndex());
        // Sides other than the front show only the casing; the front adds the compressor overlay,
        // lit while active.
        if (side != facing) return new ITexture[] {casing};
        return new ITexture[] {casing, TextureFactory.of(active
            ? Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR_ACTIVE
            : Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR)};
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74780_a("mHeat", mHeat);
        tag.func_74780_a("mOverlimit", mOverlimit);
        tag.func_74780_a("mInstability", mInstability);
        tag.func_74780_a("mTear", mTear);
        // Limits go into a child compound, one long per row key.
        NBTTagCompound limits = new NBTTagCompound();
        for (Map.Entry<String, Long> limit : entanglementLimits.entrySet()) {
            limits.func_74772_a(limit.getKey(), limit.getValue());
        }
        tag.func_74782_a("entanglementLimits", limits);
        tag.func_74768_a("entanglementRevision", entanglementRevision);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        mHeat = tag.func_74769_h("mHeat");
        mOverlimit = tag.func_74769_h("mOverlimit");
        mInstability = tag.func_74769_h("mInstability");
        mTear = tag.func_74769_h("mTear");
        // Cleared first so keys absent from the tag do not survive a load.
        entanglementLimits.clear();
        NBTTagCompound limits = tag.func_74775_l("entanglementLimits");
        for (Object key : limits.func_150296_c()) {
            entanglementLimits.put((String) key, limits.func_74763_f((String) key));
        }
        entanglementRevision = tag.func_74762_e("entanglementRevision");
    }

    /** One fluid of one kind in one hatch. */
    protected static final class Input {
        final MTEHatch hatch;
        final int x;
        final int y;
        final int z;
        final int kind;
        final FluidStack fluid;
        /**
         * Starts at the first fluid's amount and grows when inputs() merges another fluid of the
         * same kind into this row.
         */
        long stored;

        Input(MTEHatch hatch, int x, int y, int z, int kind, FluidStack fluid) {
            this.hatch = hatch;
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.fluid = fluid;
            this.stored = fluid.amount;
        }

        String key() {
            // No fluid is in the key, only position and kind, so a limit stays on its row when the
            // fluid in the hatch changes.
            return EntanglementInputs.key(x, y, z, kind);
        }
    }
}

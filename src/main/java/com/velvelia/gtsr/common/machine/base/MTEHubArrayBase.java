/*
 * Forms a stacked store for one fluid. The structure check walks the optional cap, the base and
 * then as many stack layers as match, collecting hub hatches and storage units, and the units'
 * summed capacity becomes the store's limit. The fluid's type and its long amount live on the
 * controller and change only through receiveFluid and extractFluid, and only while formed. Hub
 * hatches are bound to the controller after a check succeeds and unbound by clearHatches. Cache
 * nodes register by position and dimension into an ordered map that is saved along with the fluid.
 */
package com.velvelia.gtsr.common.machine.base;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.onElementPass;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;
import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.gui.HubStorageGuiHelper;
import com.velvelia.gtsr.common.structure.GTSRStructureUtility;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.render.TextureFactory;
import gregtech.api.util.GTUtility;
import gregtech.api.util.HatchElementBuilder;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A hub array: one fluid held in the storage units of its layers (a cap for the steam hub, a base
 * with the controller, and stacked layers above), filled and drained through its hub hatches and
 * its bound cache nodes. The casing tier (1 bronze, 2 steel, 3 tungstensteel) names the storage
 * unit grade it needs and the singularity chip its controller slot must hold. Besides its hatches,
 * units and at most four redstone hatches, {@link GTSRStructureUtility#minimumCasings} of its
 * positions must be casings.
 */
public abstract class MTEHubArrayBase<T extends MTEHubArrayBase<T>> extends MTEEnhancedMultiBlockBase<T>
    implements IHubController, ISurvivalConstructable {

    /**
     * Counts the cap, the base and every stack layer; checkMachine and getConstructTotalHeight
     * both hold the layers within it.
     */
    public static final int MAX_TOTAL_HEIGHT = 32;
    /**
     * Index i is casing tier i + 1, paired with the meta at the same index of CASING_METAS.
     */
    private static final Block[] CASING_BLOCKS = { GregTechAPI.sBlockCasings1, GregTechAPI.sBlockCasings2,
        GregTechAPI.sBlockCasings4 };
    private static final int[] CASING_METAS = { 10, 0, 0 };

    /** The casing tier the structure check found: 1 to 3, or -1 when unknown. */
    public int mSetTier = -1;
    /**
     * Stack layers found above the base by the last check; it also multiplies the stack piece's
     * cells in the casing minimum.
     */
    public int mStackCount;
    /** The casings the last check counted. */
    protected int mCasingAmount;
    /**
     * Filled by addHubHatch during the check, split by each hatch's input flag.
     */
    protected final ArrayList<MTEHubHatch> mHubInputs = new ArrayList<>();
    protected final ArrayList<MTEHubHatch> mHubOutputs = new ArrayList<>();
    protected final ArrayList<MTESteamStorageUnit> mStorageUnits = new ArrayList<>();
    /** Bound cache nodes by position and dimension; true for a node sending to the hub. */
    private final Map<List<Integer>, Boolean> nodes = new LinkedHashMap<>();
    /**
     * Only the fluid's identity, with amount 1; the real quantity is storedAmount, a long so the
     * hub can hold past the int range.
     */
    private FluidStack storedType;
    private long storedAmount;

    protected MTEHubArrayBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    protected MTEHubArrayBase(String name) {
        super(name);
    }

    /**
     * True for the steam hub: it adds the cap piece, raises the minimum height to 3 and takes only
     * hub hatches with mSteam set.
     */
    protected abstract boolean hasCap();

    /**
     * Used for every piece, so all layers line up under the controller.
     */
    protected abstract int horizontalOffset();

    /** Whether the hub stores this fluid. */
    protected abstract boolean acceptsFluid(FluidStack fluid);

    /** Writes the unit counts of the last check into the machine's public counters. */
    protected abstract void setUnitCounts(int normal, int reinforced, int overpressure);

    /** The public counter of the units of a grade (1 to 3). */
    protected abstract int getUnitCount(int grade);

    /** The sync value names of the three unit counters, by grade. */
    protected abstract String[] getUnitSyncNames();

    // Structure elements

    /** The hub's own hatch kinds: its hub hatches (of its kind) and its storage units. */
    public enum HubHatchElement implements IHatchElement<MTEHubArrayBase<?>> {

        HubHatch(MTEHubHatch.class, MTEHubArrayBase::addHubHatch) {
            @Override
            public long count(MTEHubArrayBase<?> hub) {
                // Count for this kind as the hatch element builder reads it: both hub hatch lists
                // together.
                return hub.mHubInputs.size() + hub.mHubOutputs.size();
            }
        },
        StorageUnit(MTESteamStorageUnit.class, MTEHubArrayBase::addStorageUnit) {
            @Override
            public long count(MTEHubArrayBase<?> hub) {
                return hub.mStorageUnits.size();
            }
        };

        private final Class<? extends IMetaTileEntity> type;
        private final IGTHatchAdder<MTEHubArrayBase<?>> adder;

        HubHatchElement(Class<? extends IMetaTileEntity> type, IGTHatchAdder<MTEHubArrayBase<?>> adder) {
            this.type = type;
            this.adder = adder;
        }

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return Collections.singletonList(type);
        }

        @Override
        public IGTHatchAdder<? super MTEHubArrayBase<?>> adder() {
            return adder;
        }
    }

    /**
     * The hub's shape: layers of {@code width} by {@code width + 2} cells, casings or hub hatches
     * around storage units (or casings); the base layer has the controller in the middle of its
     * front row, the steam hub a cap of casings or hatches under it.
     */
    protected static <T extends MTEHubArrayBase<T>> IStructureDefinition<T> hubDefinition(int width, boolean cap) {
        // Example for width 5: edge "CCCCC", inner "CUUUC", front "CC~CC" with the controller in
        // the middle.
        String edge = "C".repeat(width), inner = "C" + "U".repeat(width - 2) + "C";
        String front = "C".repeat(width / 2) + "~" + "C".repeat(width / 2);
        StructureDefinition.Builder<T> builder = StructureDefinition.builder();
        // The cap has no unit cells, only casings or hatches, and is added only for hubs that have
        // one.
        if (cap) builder.addShape("cap", layer(edge, edge, edge));
        return builder.addShape("base", layer(front, inner, edge))
            .addShape("stack", layer(edge, inner, edge))
            .addElement('C', hatchOrCasing())
            .addElement('U', unitOrCasing())
            .build();
    }

    /** One layer: the front row, as many inner rows as the row is wide, the back row. */
    private static String[][] layer(String front, String inner, String back) {
        // One row for the front, one for each character of the inner row, and one for the back;
        // for width 5 that is 7 rows.
        String[][] shape = new String[inner.length() + 2][];
        shape[0] = new String[] { front };
        for (int c = 1; c <= inner.length(); c++) shape[c] = new String[] { inner };
        shape[inner.length() + 1] = new String[] { back };
        return shape;
    }

    private static <T extends MTEHubArrayBase<T>> IStructureElement<T> casing() {
        List<Pair<Block, Integer>> tiers = new ArrayList<>();
        for (int i = 0; i < 3; i++) tiers.add(Pair.of(CASING_BLOCKS[i], CASING_METAS[i]));
        // The tier function maps each casing block and meta to 1 to 3 and rejects any other block;
        // the setter and getter let the tiered element keep the tier in mSetTier, and each casing
        // that passes adds to mCasingAmount.
        return onElementPass(t -> t.mCasingAmount++, withChannel("casing", ofBlocksTiered((block, meta) -> {
            for (int i = 0; i < 3; i++) if (block == CASING_BLOCKS[i] && meta == CASING_METAS[i]) return i + 1;
            return null;
        }, tiers, -1, (t, tier) -> t.mSetTier = tier, t -> t.mSetTier)));
    }

    /** A hub hatch of the hub's own kind, a redstone hatch, or the casing. */
    private static <T extends MTEHubArrayBase<T>> IStructureElement<T> hatchOrCasing() {
        // Tried in order: hub hatch, redstone hatch, tiered casing; hatches get the bronze texture
        // here, and checkMachine later gives hub hatches the found tier's texture.
        return ofChain(HatchElementBuilder.<T>builder()
            .anyOf(HubHatchElement.HubHatch)
            .casingIndex(GTUtility.getCasingTextureIndex(CASING_BLOCKS[0], CASING_METAS[0]))
            .dot(1)
            .build(), MTEGTSRRedstoneHatch.element(GTUtility.getCasingTextureIndex(CASING_BLOCKS[0], CASING_METAS[0])),
            casing());
    }

    /** A storage unit of any grade, or the casing. */
    private static <T extends MTEHubArrayBase<T>> IStructureElement<T> unitOrCasing() {
        // A unit cell may hold a casing instead, which then counts toward the casing minimum like
        // any other.
        return ofChain(HatchElementBuilder.<T>builder()
            .anyOf(HubHatchElement.StorageUnit)
            .casingIndex(GTUtility.getCasingTextureIndex(CASING_BLOCKS[0], CASING_METAS[0]))
            .dot(2)
            .build(), casing());
    }

    private boolean addHubHatch(IGregTechTileEntity tile, Short casing) {
        // A hatch whose mSteam flag differs from hasCap() is refused, so each hub takes only hub
        // hatches of its own kind.
        if (!(tile.getMetaTileEntity() instanceof MTEHubHatch hatch) || hatch.mSteam != hasCap()) return false;
        return (hatch.mInput ? mHubInputs : mHubOutputs).add(hatch);
    }

    private boolean addStorageUnit(IGregTechTileEntity tile, Short casing) {
        // Any grade is accepted here; checkMachine later requires one unit of the grade matching
        // the casing tier.
        return tile.getMetaTileEntity() instanceof MTESteamStorageUnit unit && mStorageUnits.add(unit);
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        // Hatches still pointing at this controller are unbound before the lists empty, so a hatch
        // dropped from the structure stops reaching this hub; hatches bound elsewhere are left
        // alone.
        for (MTEHubHatch hatch : mHubInputs) if (hatch.mController == this) hatch.mController = null;
        for (MTEHubHatch hatch : mHubOutputs) if (hatch.mController == this) hatch.mController = null;
        mHubInputs.clear();
        mHubOutputs.clear();
        mStorageUnits.clear();
    }

    /**
     * The cap (steam hub), the base and as many whole stacked layers as stand on it. A layer that
     * fails adds nothing: what its cells added is taken back. The needed storage unit grade and
     * the matching chip must be there, and the minimum of casings among the layers' positions.
     */
    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // All three are reset because the walk only sets the tier and adds to the counts.
        mSetTier = -1;
        mStackCount = 0;
        mCasingAmount = 0;
        int h = horizontalOffset();
        // The cap is checked one step below the base; if either piece fails no stack is tried,
        // though the unit counts are still written below.
        boolean formed = (!hasCap() || checkPiece("cap", h, -1, 0)) && checkPiece("base", h, 0, 0);
        if (formed) {
            // Example: 30 stack layers at most for a capped hub, 31 without a cap.
            int limit = MAX_TOTAL_HEIGHT - (hasCap() ? 2 : 1);
            while (mStackCount < limit) {
                // Sizes and casing count before the layer, so a failed layer's partial matches can
                // be taken back.
                int inputs = mHubInputs.size(), outputs = mHubOutputs.size(), units = mStorageUnits.size();
                int casings = mCasingAmount;
                if (checkPiece("stack", h, 1 + mStackCount, 0)) {
                    mStackCount++;
                    continue;
                }
                // Example: a layer that matched two hatches before failing raised mHubInputs from
                // 4 to 6; cutting back to 4 keeps those two from being counted or bound.
                mHubInputs.subList(inputs, mHubInputs.size()).clear();
                mHubOutputs.subList(outputs, mHubOutputs.size()).clear();
                mStorageUnits.subList(units, mStorageUnits.size()).clear();
                mCasingAmount = casings;
                break;
            }
        }
        int[] counts = new int[3];
        // Unit grades 1 to 3 index the counts.
        for (MTESteamStorageUnit unit : mStorageUnits) counts[unit.mGrade - 1]++;
        setUnitCounts(counts[0], counts[1], counts[2]);
        // Example: if the cap, base and stack pieces each have 35 cells and 3 stacks matched,
        // positions is 35 + 35 + 3 × 35 = 175.
        int positions = (hasCap() ? positions("cap") : 0) + positions("base") + mStackCount * positions("stack");
        // Needs a known tier, at least one unit of the grade equal to that tier, the right chip in
        // the controller slot, and enough casings; units of other grades do not count toward this.
        formed &= mSetTier >= 1 && counts[mSetTier - 1] > 0 && hasChip(stack)
            && mCasingAmount >= GTSRStructureUtility.minimumCasings(positions);
        if (!formed) return false;
        // Hub hatches get the tier's casing texture and this controller only after every condition
        // holds.
        int texture = GTUtility.getCasingTextureIndex(CASING_BLOCKS[mSetTier - 1], CASING_METAS[mSetTier - 1]);
        for (MTEHubHatch hatch : mHubInputs) bind(hatch, texture);
        for (MTEHubHatch hatch : mHubOutputs) bind(hatch, texture);
        return true;
    }

    /** The cells of a piece of the hub's shape. */
    private int positions(String piece) {
        int cells = 0;
        // Non-navigating elements are the piece's cells; navigating ones only move the cursor.
        for (IStructureElement<T> element : getStructureDefinition().getStructureFor(piece)) {
            if (!element.isNavigating()) cells++;
        }
        return cells;
    }

    private void bind(MTEHubHatch hatch, int texture) {
        hatch.mController = this;
        hatch.updateTexture(texture);
    }

    /** Bronze and steel hubs need the hub singularity chip, tungstensteel hubs the reinforced one. */
    private boolean hasChip(ItemStack stack) {
        // Reads mSetTier, so it is only meaningful after the walk has set the tier, as in
        // checkMachine.
        return (mSetTier == 3 ? GTSRItemList.ReinforcedHubSingularityChip : GTSRItemList.HubSingularityChip)
            .isStackEqual(stack, false, true);
    }

    /** The height the trigger asks for: its "height" channel, else its size, within the limits. */
    public int getConstructTotalHeight(ItemStack trigger) {
        // Example: with no height channel and a trigger stack of 5, a capped hub builds 5 layers;
        // a null trigger gives 0, which is raised to 3 with a cap or 2 without.
        int wanted = ChannelDataAccessor.hasSubChannel(trigger, "height")
            ? ChannelDataAccessor.getChannelData(trigger, "height")
            : trigger == null ? 0 : trigger.field_77994_a;
        int minimum = hasCap() ? 3 : 2;
        return Math.max(minimum, Math.min(MAX_TOTAL_HEIGHT, wanted));
    }

    @Override
    public void construct(ItemStack trigger, boolean hintsOnly) {
        int h = horizontalOffset();
        if (hasCap()) buildPiece("cap", trigger, hintsOnly, h, -1, 0);
        buildPiece("base", trigger, hintsOnly, h, 0, 0);
        // Total height less the cap and base, e.g. a total of 5 with a cap gives 3 stack layers.
        int stacks = getConstructTotalHeight(trigger) - (hasCap() ? 2 : 1);
        for (int n = 0; n < stacks; n++) buildPiece("stack", trigger, hintsOnly, h, 1 + n, 0);
    }

    @Override
    public int survivalConstruct(ItemStack trigger, int elementBudget, ISurvivalBuildEnvironment env) {
        // A formed hub returns -1 at once and builds nothing.
        if (mMachine) return -1;
        int h = horizontalOffset();
        int built = -1;
        // Pieces go in order, and the method returns as soon as one places something, so a call
        // advances at most one piece; built stays -1 while every piece returns -1.
        if (hasCap()) built = add(built, survivalBuildPiece("cap", trigger, h, -1, 0, elementBudget, env, false));
        if (built > 0) return built;
        built = add(built, survivalBuildPiece("base", trigger, h, 0, 0, elementBudget, env, false));
        int stacks = getConstructTotalHeight(trigger) - (hasCap() ? 2 : 1);
        for (int n = 0; n < stacks && built <= 0; n++) {
            built = add(built, survivalBuildPiece("stack", trigger, h, 1 + n, 0, elementBudget, env, false));
        }
        return built;
    }

    private static int add(int total, int built) {
        // A negative result leaves the total unchanged; otherwise it is added, with a -1 total
        // counted as 0. Example: add(-1, 3) = 3, add(3, -1) = 3, add(-1, 0) = 0.
        return built < 0 ? total : Math.max(0, total) + built;
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Hub Array").toolTipFinisher();
    }

    /**
     * The controller screen adds the set tier and the unit counters to its sync values, and under
     * the status lines the rows that warn of a missing storage unit.
     */
    @Override
    protected MTEMultiBlockBaseGui<?> getGui() {
        return new MTEMultiBlockBaseGui<>(this) {

            // Index 0 holds the set tier and 1 to 3 the unit counts by grade; the warning rows
            // read them back.
            private final IntSyncValue[] values = new IntSyncValue[4];

            @Override
            protected void registerSyncValues(PanelSyncManager syncManager) {
                super.registerSyncValues(syncManager);
                values[0] = new IntSyncValue(() -> mSetTier);
                syncManager.syncValue("hubSetTier", values[0]);
                for (int grade = 1; grade <= 3; grade++) {
                    // Copied so each lambda captures its own grade.
                    int g = grade;
                    values[g] = new IntSyncValue(() -> getUnitCount(g));
                    syncManager.syncValue(getUnitSyncNames()[g - 1], values[g]);
                }
            }

            @Override
            protected ListWidget<IWidget, ?> createTerminalTextWidget(PanelSyncManager syncManager, ModularPanel parent) {
                ListWidget<IWidget, ?> list = super.createTerminalTextWidget(syncManager, parent);
                HubStorageGuiHelper.appendWarningRows(list, values[0]::getIntValue, values[1]::getIntValue,
                    values[2]::getIntValue, values[3]::getIntValue);
                return list;
            }
        };
    }

    @Override
    public boolean getDefaultHasMaintenanceChecks() {
        // The hub tracks no maintenance problems.
        return false;
    }

    @Override
    public ITexture[] getTexture(IGregTechTileEntity base, ForgeDirection side, ForgeDirection facing,
        int colorIndex, boolean active, boolean redstoneLevel) {
        // An unknown tier (-1) falls back to tier 1, so an unformed controller shows the first
        // casing.
        int tier = Math.max(1, mSetTier);
        ITexture casing = TextureFactory.of(CASING_BLOCKS[tier - 1], CASING_METAS[tier - 1]);
        // Only the facing side gets the front overlay, active or idle by the active flag.
        if (side != facing) return new ITexture[] { casing };
        return new ITexture[] { casing, TextureFactory.of(active ? Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER_ACTIVE
            : Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER) };
    }

    // Storage

    @Override
    public boolean isFormed() {
        return mMachine;
    }

    @Override
    public long getTotalCapacity() {
        long total = 0;
        for (MTESteamStorageUnit unit : mStorageUnits) total += unit.getStorageCapacity();
        // Units from the last check stay listed, so the formed flag decides whether their sum
        // counts.
        return mMachine ? total : 0L;
    }

    @Override
    public long getStoredFluidAmount() {
        return storedAmount;
    }

    /** The held fluid with its amount capped to the int range, or null when empty. */
    @Override
    public FluidStack getStoredFluidStack() {
        // An empty hub reports null rather than a zero-amount stack.
        if (storedType == null || storedAmount <= 0) return null;
        FluidStack stack = storedType.copy();
        // Example: 3,000,000,000 L held is reported as 2,147,483,647.
        stack.amount = (int) Math.min(Integer.MAX_VALUE, storedAmount);
        return stack;
    }

    @Override
    public int receiveFluid(FluidStack fluid, boolean doFill) {
        // Refuses when unformed; for null, fluid-less or non-positive input; for fluids the hub
        // does not store; and for any fluid but the one already held.
        if (!mMachine || fluid == null || fluid.getFluid() == null || fluid.amount <= 0 || !acceptsFluid(fluid)
            || storedAmount > 0 && !storedType.isFluidEqual(fluid)) return 0;
        // Example: with 1,000 L capacity, 900 held and 250 offered, 100 is taken; the outer max
        // keeps the result at 0 when the held amount is above the current capacity.
        int taken = (int) Math.max(0, Math.min(fluid.amount, getTotalCapacity() - storedAmount));
        if (doFill && taken > 0) {
            // The first fill of an empty hub fixes its fluid type.
            if (storedAmount <= 0) {
                storedType = fluid.copy();
                storedType.amount = 1;
            }
            storedAmount += taken;
            markDirty();
        }
        return taken;
    }

    @Override
    public FluidStack extractFluid(int maxDrain, boolean doDrain) {
        // storedType is set whenever storedAmount is positive, so this check also guards the copy
        // below.
        if (!mMachine || storedAmount <= 0 || maxDrain <= 0) return null;
        FluidStack out = storedType.copy();
        // Example: 500 asked with 300 held gives 300 and empties the hub, and clearing the type
        // lets any accepted fluid fill it next.
        out.amount = (int) Math.min(maxDrain, storedAmount);
        if (doDrain) {
            storedAmount -= out.amount;
            if (storedAmount <= 0) storedType = null;
            markDirty();
        }
        return out;
    }

    // Cache nodes

    @Override
    public void registerCacheNode(int cacheX, int cacheY, int cacheZ, int dim, boolean isInput) {
        // Registering a known position again changes only its mode and keeps its place in the
        // order.
        nodes.put(Arrays.asList(cacheX, cacheY, cacheZ, dim), isInput);
    }

    @Override
    public void unregisterCacheNode(int cacheX, int cacheY, int cacheZ, int dim) {
        nodes.remove(Arrays.asList(cacheX, cacheY, cacheZ, dim));
    }

    @Override
    public void updateCacheNodeMode(int cacheX, int cacheY, int cacheZ, int dim, boolean isInput) {
        // Changes only a registered node; an unknown position is ignored.
        nodes.replace(Arrays.asList(cacheX, cacheY, cacheZ, dim), isInput);
    }

    @Override
    public boolean isReadyForRemoteRegistration() {
        return mMachine && getBaseMetaTileEntity().isAllowedToWork();
    }

    /** The bound nodes as {x, y, z, dim}, in the order they first registered. */
    public List<List<Integer>> getCacheNodePositions() {
        // A copy, so callers cannot change the bound set through it.
        return new ArrayList<>(nodes.keySet());
    }

    /**
     * A right click with a node item this hub accepts binds the item to the hub (server side) at the
     * cost of one steam entangled singularity; true when the click was a bind attempt.
     */
    public boolean tryHandleNodeBindClick(IGregTechTileEntity tile, EntityPlayer player, boolean serverSide) {
        // The filter passes only metas that are cache nodes of a type this hub accepts.
        return HubNodeLink.bindHeldNode(tile, player, serverSide,
            meta -> meta instanceof IHubCacheNode node && acceptsNodeType(node.getHubNodeType()));
    }

    /** A right click with a node item binds it; any other is GT's (the controller's screen opens). */
    @Override
    public boolean onRightclick(IGregTechTileEntity base, EntityPlayer player, ForgeDirection side, float x, float y,
        float z) {
        // A bind attempt uses up the click; GT's handling runs only when it was not one.
        return tryHandleNodeBindClick(base, player, base.isServerSide()) || super.onRightclick(base, player, side, x, y, z);
    }

    /** Status actions of the hub terminal need a real player the machine lets in. */
    public boolean canUseStatusAction(EntityPlayer player) {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // Refuses null and fake players and a missing or dead base, then leaves the choice to the
        // base's own use check for the player.
        return player != null && !(player instanceof FakePlayer) && base != null && !base.isDead()
            && base.func_70300_a(player);
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        // Name and amount are written only when something is held; an empty hub leaves both keys
        // out and loads back empty.
        if (storedAmount > 0) {
            tag.func_74778_a("gtsr.hubFluid", FluidRegistry.getFluidName(storedType.getFluid()));
            tag.func_74772_a("gtsr.hubAmount", storedAmount);
        }
        NBTTagList list = new NBTTagList();
        for (Map.Entry<List<Integer>, Boolean> node : nodes.entrySet()) {
            NBTTagCompound entry = new NBTTagCompound();
            // Each node is saved as its four-int position plus its mode.
            entry.func_74783_a("pos", node.getKey().stream().mapToInt(Integer::intValue).toArray());
            entry.func_74757_a("input", node.getValue());
            list.func_74742_a(entry);
        }
        tag.func_74782_a("gtsr.hubNodes", list);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        storedAmount = tag.func_74763_f("gtsr.hubAmount");
        // The fluid is rebuilt from its registered name with amount 1; when the name no longer
        // resolves, the amount is dropped too, so type and amount stay together.
        storedType = storedAmount > 0 ? FluidRegistry.getFluidStack(tag.func_74779_i("gtsr.hubFluid"), 1) : null;
        if (storedType == null) storedAmount = 0;
        // Nodes come from the save alone; entries whose position is not exactly four ints are
        // skipped.
        nodes.clear();
        NBTTagList list = tag.func_150295_c("gtsr.hubNodes", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            int[] pos = entry.func_74759_k("pos");
            if (pos.length == 4) registerCacheNode(pos[0], pos[1], pos[2], pos[3], entry.func_74767_n("input"));
        }
    }
}

/*
 * Controls a steam-driven cluster built from a base and up to MAX_EXTENSIONS extensions, each one
 * a segment with unit pads. checkMachine records pads and fluid inputs segment by segment and
 * keeps only the extensions that check whole. rebuildTopology then binds the units it found, and
 * refreshPads repeats that binding each second from the recorded coordinates, so placed or broken
 * units show up without a new check. Each server tick, tickCluster resets unit states, spends
 * steam on preheat and ticks the logistics units. Their batches draw steam and lubricant through
 * canSupply and supply, which carry fractional litres between ticks. Completed batches feed the
 * totals and statistics the terminal reads.
 */
package com.velvelia.gtsr.common.machine.cluster;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;

import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * The steam mineral logistics cluster's controller. Its structure (see {@link ClusterStructureDef})
 * holds the fluid inputs for steam and lubricant and the pads of its units; it binds the units it
 * finds there. While formed and switched on it preheats on steam and, once preheated, ticks its
 * logistics units, whose batches draw its steam and lubricant. It keeps the totals and the item
 * statistics the terminal shows.
 */
public class MTESteamMineralLogisticsCluster extends MTEGTSRMultiBlockBase<MTESteamMineralLogisticsCluster> {

    /** Preheat from cold to full, in ticks of steam. */
    static final int PREHEAT_TICKS = 1200;
    /** Steam per tick and segment while preheating. */
    static final double PREHEAT_STEAM_PER_TICK = 2.0;
    /**
     * The most item kinds one statistics ledger keeps; after that a new kind is not counted.
     */
    static final int STAT_KINDS = 64;

    Integer mCasingTier = -1;
    private final List<MTEHatchPressureSteamInput> pressureSteamHatches = new ArrayList<>();
    private ClusterTopology topology = ClusterTopology.EMPTY;
    /**
     * Pads of the accepted segments. checkedPads holds the segment being checked until
     * acceptSegment moves its pads over or rollbackHatches drops them.
     */
    private final List<PadRecord> pads = new ArrayList<>();
    private final List<PadRecord> checkedPads = new ArrayList<>();
    /**
     * The index of the segment whose elements are being checked; recordPad tags each pad with it.
     */
    private int checkingSegment;
    private final ClusterPreheatController preheat = new ClusterPreheatController();
    private MTEBasicLogisticsUnit selected;
    /**
     * Slot index of the selection, kept so the unit can be found again after the unit objects
     * change or the world reloads.
     */
    private int selectedSlot = -1;
    private long totalProcessed;
    private final List<Map<GTUtility.ItemId, Long>> stats =
        List.of(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    private final Set<ChainLink> lastBatchLinks = EnumSet.noneOf(ChainLink.class);
    /**
     * Bit 0 is steam and bit 1 lubricant; shortFlags gathers shortages during a tick and
     * supplyFlags publishes them at its end.
     */
    private int supplyFlags, shortFlags;
    /**
     * Fractions of a litre already charged but not yet drained.
     */
    private double steamOwed, lubeOwed;
    /**
     * steamThisSecond and lubeThisSecond count the litres drawn; every 20 ticks they move into the
     * rates and restart at zero.
     */
    private int steamThisSecond, lubeThisSecond, steamRate, lubeRate;
    private int throughput;

    /** A pad the structure check saw, in world coordinates. */
    private record PadRecord(int segment, int pad, MTEClusterUnitBase unit, int x, int y, int z) {}

    public MTESteamMineralLogisticsCluster(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTESteamMineralLogisticsCluster(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTESteamMineralLogisticsCluster(mName);
    }

    @Override
    public IStructureDefinition<MTESteamMineralLogisticsCluster> getStructureDefinition() {
        return ClusterStructureDef.definition();
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType(StatCollector.func_74838_a("gtsr.cluster.type"))
            .addInfo(StatCollector.func_74838_a("gtsr.cluster.info"))
            .beginStructureBlock(ClusterStructureDef.WIDTH, ClusterStructureDef.HEIGHT, ClusterStructureDef.DEPTH, true)
            .toolTipFinisher();
    }

    /** Builds the base and, for a trigger of n items, n - 1 extensions. */
    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        buildPiece("main", stackSize, hintsOnly, ClusterStructureDef.mainOffsetA(), ClusterStructureDef.mainOffsetB(),
            ClusterStructureDef.mainOffsetC());
        // Example: a stack of 3 builds the base and extensions 0 and 1; a stack of 1 or 0, or a
        // null stack, builds the base only, and the count never exceeds MAX_EXTENSIONS.
        int extensions = stackSize == null ? 0 : Math.min(ClusterStructureDef.MAX_EXTENSIONS, stackSize.field_77994_a - 1);
        for (int i = 0; i < extensions; i++) {
            buildPiece("ext", stackSize, hintsOnly, ClusterStructureDef.extOffsetA(i), ClusterStructureDef.extOffsetB(),
                ClusterStructureDef.extOffsetC(i));
        }
    }

    /** Builds, from the player's items, what is missing of the base, then of each extension in turn. */
    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        if (mMachine) return -1;
        int built = survivalBuildPiece("main", stackSize, ClusterStructureDef.mainOffsetA(),
            ClusterStructureDef.mainOffsetB(), ClusterStructureDef.mainOffsetC(), elementBudget, env, false);
        int extensions = stackSize == null ? 0 : Math.min(ClusterStructureDef.MAX_EXTENSIONS, stackSize.field_77994_a - 1);
        // A negative result means the piece before is complete, so each call builds only into the
        // first unfinished piece and the extensions fill in order.
        for (int i = 0; built < 0 && i < extensions; i++) {
            built = survivalBuildPiece("ext", stackSize, ClusterStructureDef.extOffsetA(i), ClusterStructureDef.extOffsetB(),
                ClusterStructureDef.extOffsetC(i), elementBudget, env, false);
        }
        return built;
    }

    // Structure

    /**
     * The base must check; extensions count from the first one on while each checks whole. A
     * failing extension adds none of its hatches or pads. At least one fluid input is needed.
     */
    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // Everything the elements fill during the check starts empty, and checkingSegment 0 is the
        // base.
        mCasingTier = -1;
        checkedPads.clear();
        pads.clear();
        checkingSegment = 0;
        int segments = 0, broken = 0;
        if (checkPiece("main", ClusterStructureDef.mainOffsetA(), ClusterStructureDef.mainOffsetB(),
            ClusterStructureDef.mainOffsetC())) {
            segments = acceptSegment();
            for (int i = 0; i < ClusterStructureDef.MAX_EXTENSIONS; i++) {
                // Marks the hatch lists before the extension so a failed extension's hatches can
                // be cut off again; pads need no mark because they sit in checkedPads until
                // accepted.
                int[] mark = markHatches();
                checkingSegment = i + 1;
                if (!checkPiece("ext", ClusterStructureDef.extOffsetA(i), ClusterStructureDef.extOffsetB(),
                    ClusterStructureDef.extOffsetC(i))) {
                    rollbackHatches(mark);
                    // An extension whose cells outside the pad row are all air counts as absent,
                    // not broken. Example: the base and extension 0 check and extension 1 has
                    // casings but fails, so segments is 2 and broken is 2, the segment index of
                    // the failed extension.
                    if (extensionStarted(i)) broken = i + 1;
                    break;
                }
                segments = acceptSegment();
            }
        }
        // Pressure steam hatches count toward the one fluid input needed. A failed check passes 0
        // segments, so rebuildTopology skips every pad and unbinds all units.
        boolean formed = segments > 0 && mCasingTier >= 0 && mInputHatches.size() + pressureSteamHatches.size() > 0;
        rebuildTopology(formed ? segments : 0, broken);
        updateAllHatchTextures();
        return formed;
    }

    private int acceptSegment() {
        pads.addAll(checkedPads);
        checkedPads.clear();
        // Segments are numbered from 0, so this is the count of segments accepted so far.
        return checkingSegment + 1;
    }

    private int[] markHatches() {
        checkedPads.clear();
        return new int[] { mInputHatches.size(), pressureSteamHatches.size() };
    }

    private void rollbackHatches(int[] mark) {
        checkedPads.clear();
        while (mInputHatches.size() > mark[0]) mInputHatches.remove(mInputHatches.size() - 1);
        while (pressureSteamHatches.size() > mark[1]) pressureSteamHatches.remove(pressureSteamHatches.size() - 1);
    }

    /** Whether any cell of the extension other than its pads holds a block. */
    private boolean extensionStarted(int index) {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        boolean[] started = { false };
        getStructureDefinition().iterate("ext", base.getWorld(), getExtendedFacing(), base.getXCoord(),
            base.getYCoord(), base.getZCoord(), ClusterStructureDef.extOffsetA(index), ClusterStructureDef.extOffsetB(),
            ClusterStructureDef.extOffsetC(index), (element, world, x, y, z, a, b, c) -> {
                // Skips the cells whose height matches the first pad's, marks the extension
                // started at the first non-air cell, and returning false then ends the iteration.
                if (b + ClusterStructureDef.extOffsetB() != ClusterStructureDef.PADS[0][1] && !world.func_147437_c(x, y, z)) started[0] = true;
                return !started[0];
            });
        return started[0];
    }

    void recordPad(int pad, MTEClusterUnitBase unit, int x, int y, int z) {
        // Called by pad elements during checkPiece; the pad is kept only if its segment is later
        // accepted.
        checkedPads.add(new PadRecord(checkingSegment, pad, unit, x, y, z));
    }

    /** A pressure steam hatch goes to its own list, any other single fluid input to the input hatches. */
    boolean addClusterInput(IGregTechTileEntity tile, int casing) {
        // A null tile or a dual-input hatch is rejected before any list changes.
        if (!MTEClusterUnitBase.singleInput(tile)) return false;
        if (tile.getMetaTileEntity() instanceof MTEHatchPressureSteamInput hatch) {
            hatch.updateTexture(casing);
            return pressureSteamHatches.add(hatch);
        }
        // Other fluid inputs go through the base class into mInputHatches, so rollbackHatches can
        // cut them off too.
        return tile.getMetaTileEntity() instanceof MTEHatchInput && addInputHatchToMachineList(tile, casing);
    }

    List<MTEHatchPressureSteamInput> getPressureSteamHatches() {
        return pressureSteamHatches;
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        // Keeps the pressure steam list in step whenever the base class clears its hatch lists.
        pressureSteamHatches.clear();
    }

    /** Every fluid input the controller draws steam and lubricant from. */
    public List<MTEHatch> getClusterFluidInputHatches() {
        List<MTEHatch> hatches = new ArrayList<>(mInputHatches);
        hatches.addAll(pressureSteamHatches);
        return hatches;
    }

    private int getCasingTextureID() {
        return MTEClusterUnitBase.casingTexture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        for (MTEHatch hatch : getClusterFluidInputHatches()) hatch.updateTexture(getCasingTextureID());
    }

    /** Binds the units on the recorded pads (those of another live cluster or on a pad of another kind stay foreign). */
    private void rebuildTopology(int segments, int broken) {
        List<ClusterTopology.SlotSnapshot> slots = new ArrayList<>();
        for (PadRecord pad : pads) {
            // Pads of segments that were not accepted, such as those past a broken extension, get
            // no slot.
            if (pad.segment >= segments) continue;
            MTEClusterUnitBase unit = pad.unit;
            // A unit whose tile is gone or invalid is treated as an empty pad.
            if (unit != null && unit.getBaseMetaTileEntity() != null && !unit.isValid()) unit = null;
            MTESteamMineralLogisticsCluster owner = unit == null ? null : unit.getCluster();
            // A unit is bound only if it is free or already this cluster's and matches the pad
            // kind; otherwise it is kept as foreign, so the terminal can show why.
            boolean own = unit != null && (owner == null || owner == this) && fitsPad(pad.pad, unit);
            slots.add(new ClusterTopology.SlotSnapshot(pad.segment, pad.pad, own ? unit : null,
                own ? null : unit));
        }
        ClusterTopology next = new ClusterTopology(slots, segments, broken);
        // Units of the old topology that are missing from the new one are released first; units
        // bound to another cluster are untouched, because unbind checks the owner.
        for (MTEClusterUnitBase unit : topology.getUnits()) if (next.slotOf(unit) == null) unit.unbind(this);
        // The new topology is set before binding so that holds, and with it each unit's
        // getCluster, already sees the new slots.
        topology = next;
        for (ClusterTopology.SlotSnapshot slot : next.getSlots()) if (slot.unit != null) slot.unit.bind(this, slot.segment);
    }

    private static boolean fitsPad(int pad, MTEClusterUnitBase unit) {
        return switch (pad) {
            // Work pads take working units, booster pads take amplifier units, and every other pad
            // code takes a logistics unit.
            case ClusterTopology.PAD_WORK -> unit instanceof MTEBasicProcessingUnit;
            case ClusterTopology.PAD_BOOSTER -> unit instanceof MTEBasicAmplifierUnit;
            default -> unit instanceof MTEBasicLogisticsUnit;
        };
    }

    /** Units placed or removed since the check are picked up by looking at the recorded pads again. */
    private void refreshPads() {
        World world = getBaseMetaTileEntity().getWorld();
        List<PadRecord> seen = new ArrayList<>();
        for (PadRecord pad : pads) {
            // Reads the tile at each recorded coordinate; anything that is not a cluster unit
            // becomes an empty pad record.
            TileEntity tile = world.func_147438_o(pad.x, pad.y, pad.z);
            MTEClusterUnitBase unit = tile instanceof IGregTechTileEntity base
                && base.getMetaTileEntity() instanceof MTEClusterUnitBase found ? found : null;
            seen.add(new PadRecord(pad.segment, pad.pad, unit, pad.x, pad.y, pad.z));
        }
        pads.clear();
        pads.addAll(seen);
        // Keeps the segment count and broken segment from the last structure check; only the units
        // change.
        rebuildTopology(topology.getSegmentCount(), topology.getBrokenSegment());
    }

    boolean holds(MTEClusterUnitBase unit) {
        return isValid() && topology.slotOf(unit) != null;
    }

    public ClusterTopology getTopology() {
        return topology;
    }

    public boolean isClusterStructureFormed() {
        return mMachine;
    }

    /** The casing tier 0..3 while formed, else -1. */
    public int getStructureTierIndex() {
        // Returns -1 while unformed, even if a casing tier was seen.
        return mMachine && mCasingTier != null ? mCasingTier : -1;
    }

    // Working

    @Override
    public void onPostTick(IGregTechTileEntity base, long tick) {
        super.onPostTick(base, tick);
        if (!base.isServerSide()) return;
        // While unformed, no flags are shown and nothing ticks.
        if (!mMachine) {
            supplyFlags = 0;
            return;
        }
        // Once a second the pads are looked at again, and the litre counts of the past 20 ticks
        // become the shown rates.
        if (tick % 20 == 0) {
            refreshPads();
            steamRate = steamThisSecond;
            lubeRate = lubeThisSecond;
            steamThisSecond = lubeThisSecond = 0;
        }
        tickCluster();
    }

    private void tickCluster() {
        shortFlags = 0;
        boolean ready = preheat.isReady();
        // Logistics units keep their own state; the others show what this tick's batches make of them.
        for (MTEClusterUnitBase unit : topology.getUnits()) {
            // Working and amplifier units start each tick as IDLE or PREHEATING; the batch loop
            // below raises the ones in use to WORKING or STARVED.
            if (!(unit instanceof MTEBasicLogisticsUnit)) unit.status = ready ? ClusterUnitStatus.IDLE : ClusterUnitStatus.PREHEATING;
        }
        if (!getBaseMetaTileEntity().isAllowedToWork()) {
            // While switched off, preheat cools at half the heating rate and no unit ticks.
            // Example: a full preheat falls to half after 1200 ticks off.
            preheat.setProgress(preheat.getProgress() - 0.5 / PREHEAT_TICKS);
            supplyFlags = 0;
            return;
        }
        if (preheat.getProgress() < 1.0) {
            // Steam scales with segments at 2.0 per tick each, so a two-segment cluster needs 4
            // per tick, or 4800 litres over 1200 uninterrupted heating ticks.
            double steam = PREHEAT_STEAM_PER_TICK * topology.getSegmentCount();
            if (canSupply(steam, 0)) {
                supply(steam, 0);
                preheat.setProgress(preheat.getProgress() + 1.0 / PREHEAT_TICKS);
            } else {
                // Without enough steam, preheat cools instead of holding, and canSupply has
                // already set the shortage bit.
                preheat.setProgress(preheat.getProgress() - 0.5 / PREHEAT_TICKS);
            }
        }
        for (MTEBasicLogisticsUnit unit : topology.getLogisticsUnits()) {
            // Units that are unbound, unformed, of too low a tier or switched off do not tick.
            if (!unit.usable()) continue;
            unit.tickChain(this);
            ClusterBatch batch = unit.getRunningBatch();
            if (batch == null) continue;
            // The logistics unit's own status decides whether its providers and boosters show
            // WORKING or STARVED for this tick.
            ClusterUnitStatus state = unit.status == ClusterUnitStatus.STARVED ? ClusterUnitStatus.STARVED
                : ClusterUnitStatus.WORKING;
            // Every usable provider of each link in the chain is marked, so for a working unit
            // shared by two chains, the last logistics unit in the list with a running batch
            // decides its state.
            for (ChainLink link : unit.getChain().getLinks()) for (MTEBasicProcessingUnit worker : providers(link)) worker.status = state;
            for (MTEBasicAmplifierUnit booster : batch.boosters) booster.status = state;
        }
        for (MTEBasicAmplifierUnit booster : topology.getBoosters()) {
            // An amplifier left IDLE whose last batch precheck failed shows STARVED; one already
            // marked by a running batch keeps that state.
            if (booster.isLastBatchPrecheckFailed() && booster.status == ClusterUnitStatus.IDLE) {
                booster.status = ClusterUnitStatus.STARVED;
            }
        }
        // Published after every draw of the tick, so the terminal sees the shortages of the whole
        // tick.
        supplyFlags = shortFlags;
    }

    /** Usable working units that run this link. */
    List<MTEBasicProcessingUnit> providers(ChainLink link) {
        List<MTEBasicProcessingUnit> result = new ArrayList<>();
        for (MTEClusterUnitBase unit : topology.getUnits()) {
            // Only usable units count, so switching a working unit off or breaking its casing
            // takes it out of every link it runs.
            if (unit instanceof MTEBasicProcessingUnit worker && worker.provides(link) && worker.usable()) {
                result.add(worker);
            }
        }
        return result;
    }

    /** How many usable working units run this link; they share its time. */
    public int providerCount(ChainLink link) {
        return providers(link).size();
    }

    /** 0 when a usable unit runs the link, 2 when its units are not usable, 1 when none is mounted. */
    public int lockKind(ChainLink link) {
        // Example: a link whose only working unit is switched off gives 2, and a link that no
        // mounted working unit runs gives 1.
        if (!providers(link).isEmpty()) return 0;
        for (MTEClusterUnitBase unit : topology.getUnits()) {
            if (unit instanceof MTEBasicProcessingUnit worker && worker.provides(link)) return 2;
        }
        return 1;
    }

    /** The first link of a valid chain no usable unit runs; for an invalid chain its first link, or CRUSH. */
    ChainLink firstUnavailableLink(LogisticsChain chain) {
        // An unformed cluster or an invalid chain still reports a link; CRUSH is returned when the
        // chain is empty or its first link is null. A null result means every link has a usable
        // provider.
        if (!mMachine || !chain.isValidStructure()) {
            return chain.size() > 0 && chain.getLinks().get(0) != null ? chain.getLinks().get(0) : ChainLink.CRUSH;
        }
        for (ChainLink link : chain.getLinks()) if (providers(link).isEmpty()) return link;
        return null;
    }

    /** Whether the fluid inputs hold this tick's steam and lubricant; a shortage is flagged. */
    boolean canSupply(double steam, double lube) {
        boolean enough = true;
        // Needs whole litres for what is owed plus this tick's share, and the 1e-9 keeps rounding
        // error from asking one litre too many. Example: 0.5 owed and 2.0 asked needs 3 stored; a
        // sum of 1.0000000001 needs 1, not 2.
        if (steam > 0 && storedSteam() < Math.ceil(steamOwed + steam - 1e-9)) {
            shortFlags |= 1;
            enough = false;
        }
        // Lubricant is checked on its own and flagged in bit 1; both checks always run, so both
        // bits can be set by one call.
        if (lube > 0 && stored(Materials.Lubricant.getFluid(1L)) < Math.ceil(lubeOwed + lube - 1e-9)) {
            shortFlags |= 2;
            enough = false;
        }
        return enough;
    }

    /** Draws this tick's steam and lubricant; fractions are carried to the next tick. */
    void supply(double steam, double lube) {
        steamOwed += steam;
        // Only whole litres leave the hatches and the rest waits. Example: 0.4 per tick drains
        // nothing, nothing, then 1 litre on the third tick, leaving 0.2 owed.
        int litres = (int) Math.floor(steamOwed + 1e-9);
        if (litres > 0) {
            drainSteam(litres);
            steamOwed -= litres;
            steamThisSecond += litres;
        }
        lubeOwed += lube;
        litres = (int) Math.floor(lubeOwed + 1e-9);
        if (litres > 0) {
            drain(Materials.Lubricant.getFluid(litres), litres);
            lubeOwed -= litres;
            lubeThisSecond += litres;
        }
    }

    /** Steam the inputs hold; superheated steam counts twice. */
    private long storedSteam() {
        // Matches drainSteam, where one litre of superheated steam covers two of steam.
        return stored(GTModHandler.getSteam(1L)) + 2 * stored(GTModHandler.getSuperHeatedSteam(1L));
    }

    private long stored(FluidStack kind) {
        long amount = 0;
        if (kind == null) return 0;
        for (MTEHatch hatch : getClusterFluidInputHatches()) {
            // Invalid hatches are skipped, and only fluid equal to the asked kind adds up.
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held != null && held.isFluidEqual(kind)) amount += held.amount;
        }
        return amount;
    }

    private void drainSteam(int litres) {
        int left = drain(GTModHandler.getSteam(litres), litres);
        // Plain steam is taken first, and the shortfall is taken from superheated steam at half,
        // rounded up. Example: 5 litres missing takes 3 superheated.
        if (left > 0) drain(GTModHandler.getSuperHeatedSteam((left + 1) / 2), (left + 1) / 2);
    }

    /** Drains up to this much of the fluid across the inputs; returns what was missing. */
    private int drain(FluidStack kind, int litres) {
        int left = litres;
        for (MTEHatch hatch : getClusterFluidInputHatches()) {
            if (left <= 0) break;
            // Drains each hatch in list order, plain input hatches before pressure steam hatches,
            // asking only for what is still missing.
            FluidStack taken = hatch.drain(ForgeDirection.UNKNOWN, new FluidStack(kind.getFluid(), left), true);
            if (taken != null) left -= taken.amount;
        }
        return left;
    }

    void batchCompleted(ClusterBatch batch) {
        totalProcessed += batch.size;
        count(0, batch.input);
        for (ItemStack stack : batch.outputs) count(1, stack);
        for (ItemStack stack : batch.bonus) count(2, stack);
        lastBatchLinks.clear();
        lastBatchLinks.addAll(batch.links);
        // Items per minute, as the batch size times 1200 ticks divided by maxProgress, which is
        // taken as at least 1 so the division never fails. Example: 16 items over 400 ticks give
        // 48.
        throughput = (int) Math.min(Integer.MAX_VALUE, batch.size * 1200L / Math.max(1, batch.maxProgress));
    }

    private void count(int ledger, ItemStack stack) {
        if (stack == null || stack.field_77994_a <= 0) return;
        GTUtility.ItemId id = GTUtility.ItemId.create(stack);
        Map<GTUtility.ItemId, Long> counts = stats.get(ledger);
        // A ledger that already holds STAT_KINDS kinds keeps adding to those but takes no new
        // kind.
        if (counts.containsKey(id) || counts.size() < STAT_KINDS) counts.merge(id, (long) stack.field_77994_a, Long::sum);
    }

    // What the terminal reads and sets

    public ClusterPreheatController getPreheat() {
        return preheat;
    }

    /** Preheat in percent. */
    public double getPreheatProgress() {
        return preheat.getProgress() * 100.0;
    }

    public boolean isPreheatReady() {
        return preheat.isReady();
    }

    public long getTotalProcessedOre() {
        return totalProcessed;
    }

    /** Bit 0: short of steam; bit 1: short of lubricant, in the last tick. */
    public int getSupplyFlags() {
        return supplyFlags;
    }

    /** Steam and lubricant drawn in the last second, in litres. */
    public int getSteamRate() {
        return steamRate;
    }

    public int getLubeRate() {
        return lubeRate;
    }

    /** Items per minute of the last batch. */
    public int getThroughput() {
        return throughput;
    }

    private Set<ChainLink> getLastBatchLinks() {
        return Collections.unmodifiableSet(lastBatchLinks);
    }

    /** The in, out and bonus item counts, by item. */
    public List<Map<GTUtility.ItemId, Long>> getStatistics() {
        return Collections.unmodifiableList(stats);
    }

    public void clearStatistics() {
        for (Map<GTUtility.ItemId, Long> ledger : stats) ledger.clear();
    }

    public boolean isMachineEnabled() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        return base != null && base.isAllowedToWork();
    }

    public void setMachineEnabled(boolean enabled) {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        if (base == null) return;
        if (enabled) base.enableWorking();
        else base.disableWorking();
    }

    /** The selected logistics unit; the first one when none was chosen or it is gone. */
    public MTEBasicLogisticsUnit getSelectedLogisticsUnit() {
        List<MTEBasicLogisticsUnit> units = topology.getLogisticsUnits();
        // A missing selection is looked up by its remembered slot, which lets it survive reloads
        // and refreshed unit objects; failing that, the first unit is taken.
        if (selected == null || !units.contains(selected)) {
            selected = null;
            for (MTEBasicLogisticsUnit unit : units) {
                ClusterTopology.SlotSnapshot slot = topology.slotOf(unit);
                if (slot != null && slot.slot() == selectedSlot) selected = unit;
            }
            if (selected == null && !units.isEmpty()) selected = units.get(0);
        }
        return selected;
    }

    /** Selects the logistics unit at this index of the topology's list; false when there is none. */
    public boolean selectLogisticsUnit(int index) {
        List<MTEBasicLogisticsUnit> units = topology.getLogisticsUnits();
        if (index < 0 || index >= units.size()) return false;
        selected = units.get(index);
        // Stores the slot as well as the unit, because after a rebuild only the slot identifies
        // the same position.
        selectedSlot = topology.slotOf(selected).slot();
        return true;
    }

    /**
     * Five bytes per slot (60 slots): unit type (0 empty), unit tier (255 none), formed (1),
     * error (1 another cluster's, 2 below the cluster tier, 3 not formed, 4 wrong pad), link (a
     * working unit's first link ordinal, a logistics unit's index, else 255).
     */
    public byte[] buildTopologySnapshot() {
        // Three slots per segment at five bytes each; a slot whose offset falls outside the array
        // is left out.
        byte[] bytes = new byte[ClusterTopology.MAX_SEGMENTS * 3 * 5];
        List<MTEBasicLogisticsUnit> logistics = topology.getLogisticsUnits();
        for (ClusterTopology.SlotSnapshot slot : topology.getSlots()) {
            int at = slot.slot() * 5;
            if (at < 0 || at + 5 > bytes.length) continue;
            // Foreign units are drawn as well, together with their error code.
            MTEClusterUnitBase unit = slot.unit != null ? slot.unit : slot.foreign;
            if (unit == null) continue;
            bytes[at] = (byte) unit.getTopologyType();
            // 255 is stored as the byte -1.
            bytes[at + 1] = (byte) (unit.getUnitStructureTier() < 0 ? 255 : unit.getUnitStructureTier());
            bytes[at + 2] = (byte) (unit.isUnitStructureFormed() ? 1 : 0);
            // Example: an own unit that is formed but below the cluster tier gets 2; a foreign
            // unit bound to another cluster gets 1, and a free one on the wrong pad kind gets 4.
            bytes[at + 3] = (byte) (slot.unit == null ? (unit.getCluster() != null ? 1 : 4)
                : !unit.isUnitStructureFormed() ? 3 : !unit.isTierValidForConnection() ? 2 : 0);
            // A foreign logistics unit gets 255, since only own logistics units have an index in
            // the topology's list.
            int link = unit instanceof MTEBasicProcessingUnit worker ? worker.getLinks().get(0).ordinal()
                : unit instanceof MTEBasicLogisticsUnit logi && slot.unit != null ? logistics.indexOf(logi) : 255;
            bytes[at + 4] = (byte) link;
        }
        return bytes;
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        preheat.save(tag);
        tag.func_74772_a("totalProcessed", totalProcessed);
        MTEBasicLogisticsUnit unit = getSelectedLogisticsUnit();
        ClusterTopology.SlotSnapshot slot = unit == null ? null : topology.slotOf(unit);
        // Saves the slot of the current selection, or the remembered slot when no unit resolves,
        // so loadNBTData can restore it for getSelectedLogisticsUnit.
        tag.func_74768_a("selectedSlot", slot == null ? selectedSlot : slot.slot());
        for (int ledger = 0; ledger < stats.size(); ledger++) {
            NBTTagList list = new NBTTagList();
            for (Map.Entry<GTUtility.ItemId, Long> entry : stats.get(ledger).entrySet()) {
                // Each ledger becomes a list of saved items, each carrying its count under
                // "count".
                NBTTagCompound item = GTUtility.saveItem(entry.getKey().getItemStack());
                item.func_74772_a("count", entry.getValue());
                list.func_74742_a(item);
            }
            tag.func_74782_a("stats" + ledger, list);
        }
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        preheat.load(tag);
        totalProcessed = tag.func_74763_f("totalProcessed");
        // A missing tag gives -1, which matches no slot, so the first logistics unit gets chosen.
        selectedSlot = tag.func_74764_b("selectedSlot") ? tag.func_74762_e("selectedSlot") : -1;
        for (int ledger = 0; ledger < stats.size(); ledger++) {
            stats.get(ledger).clear();
            // Reads a list of compound tags, and an entry whose item no longer loads is dropped.
            NBTTagList list = tag.func_150295_c("stats" + ledger, 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                ItemStack stack = GTUtility.loadItem(list.func_150305_b(i));
                if (stack != null) stats.get(ledger).put(GTUtility.ItemId.create(stack), list.func_150305_b(i).func_74763_f("count"));
            }
        }
    }
}

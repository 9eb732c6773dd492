/*
 * Runs ore batches for the cluster. The cluster calls tickChain once per tick. Each call first
 * pushes held outputs, then advances the running ClusterBatch. When nothing is running, and only
 * after preheat and a cooldown, it asks ClusterBatch.plan for a new batch. A finished batch's
 * outputs move to pending, the cluster is told through batchCompleted, and the outputs are pushed
 * all-or-nothing. The chain, the mode, pending items, the running batch and the last-batch figures
 * are all saved to NBT, so a reload resumes in the middle of a batch.
 */
package com.velvelia.gtsr.common.machine.cluster;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureElementChain;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTUtility;
import gregtech.common.blocks.ItemMachines;
import gregtech.common.tileentities.machines.IDualInputHatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * A logistics unit on a cluster's logistics pad. It holds a chain of links and runs batches
 * through it: it takes items from its input buses, pays washing fluids from its input hatches,
 * and puts the chain's products into its output buses once the batch has run. The cluster ticks
 * it, supplies its steam, lubricant and preheat, and lends it the working units and boosters.
 */
public class MTEBasicLogisticsUnit extends MTEClusterUnitBase {

    /**
     * The chain is never null: setChain and loading both replace null with a real chain.
     */
    private LogisticsChain chain = new LogisticsChain();
    private boolean batchMode = true;
    private ClusterBatch batch;
    /**
     * Holds the products of a finished batch that have not yet fit into the output buses. While
     * this list is non-empty, no other work happens.
     */
    private final List<ItemStack> pending = new ArrayList<>();
    /**
     * Counts the ticks to wait before the next planning attempt. It is set to 20 after a failed
     * attempt and to 0 by setChain.
     */
    private int cooldown;
    /**
     * These last-batch figures are copied when a batch is planned, so they describe the batch that
     * is running.
     */
    private long lastRounds;
    private int lastParallel;
    private int lastSize;
    private String lastFluidSummary = "";
    /**
     * Holds the links of the last completed batch, filled in at finish.
     */
    private final Set<ChainLink> lastLinks = EnumSet.noneOf(ChainLink.class);

    public MTEBasicLogisticsUnit(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    protected MTEBasicLogisticsUnit(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEBasicLogisticsUnit(mName);
    }

    @Override
    protected IStructureElementChain<MTEClusterUnitBase> tieredCasingElement() {
        return ofChain(buildHatchAdder(MTEClusterUnitBase.class)
            .atLeast(HatchElement.InputBus, HatchElement.OutputBus, HatchElement.InputHatch, HatchElement.OutputHatch)
            .shouldSkip((unit, tile) -> singleInput(tile) && (tile.getMetaTileEntity() instanceof MTEHatchInput
                || tile.getMetaTileEntity() instanceof MTEHatchInputBus || tile.getMetaTileEntity() instanceof MTEHatchOutput
                || tile.getMetaTileEntity() instanceof MTEHatchOutputBus))
            .hatchItemFilterAnd(unit -> stack -> !(ItemMachines.getMetaTileEntity(stack) instanceof IDualInputHatch))
            .adder((unit, tile, casing) -> singleInput(tile) && unit.addToMachineList(tile, casing))
            .casingIndex(casingTexture(0)).dot(1).build(), casing());
    }

    @Override
    protected boolean hasRequiredPorts() {
        // The unit needs at least one input bus and one output bus; fluid hatches are optional.
        return !mInputBusses.isEmpty() && !mOutputBusses.isEmpty();
    }

    @Override
    public int getTopologyType() {
        return 13;
    }

    public LogisticsChain getChain() {
        return chain;
    }

    /** A new chain replaces the old one; a running batch keeps the links it was planned with. */
    public void setChain(LogisticsChain chain) {
        this.chain = chain == null ? new LogisticsChain() : chain;
        // Clearing the cooldown lets the next tick try the new chain instead of waiting out the
        // idle delay.
        cooldown = 0;
    }

    /** Only a formed unit on a cluster can switch batch mode. */
    public boolean supportsBatchMode() {
        return mMachine && getCluster() != null;
    }

    public boolean isBatchModeEnabled() {
        return batchMode;
    }

    public void setBatchMode(boolean enabled) {
        batchMode = enabled;
    }

    public boolean hasPendingOutputs() {
        return !pending.isEmpty();
    }

    public List<MTEHatchOutputBus> getLogisticsOutputBusses() {
        return Collections.unmodifiableList(mOutputBusses);
    }

    public boolean isWorkInProgress() {
        return batch != null;
    }

    public long getLastBatchChargedRounds() {
        return lastRounds;
    }

    /** The fluids the last batch paid, as "fluid:litres" entries. */
    public String getLastBatchFluidSummary() {
        return lastFluidSummary;
    }

    public int getLastBatchParallel() {
        return lastParallel;
    }

    public int getLastBatchSize() {
        return lastSize;
    }

    Set<ChainLink> getLastBatchLinks() {
        return lastLinks;
    }

    ClusterBatch getRunningBatch() {
        return batch;
    }

    /** Whether a batch could start now: a valid chain whose every link has a working unit ready. */
    public boolean isChainExecutableNow() {
        MTESteamMineralLogisticsCluster cluster = getCluster();
        return cluster != null && cluster.firstUnavailableLink(chain) == null;
    }

    public int getChainCooldownTicks() {
        return cooldown;
    }

    /** One cluster tick: flush what is pending, run the batch, or plan the next one. */
    void tickChain(MTESteamMineralLogisticsCluster cluster) {
        // Pending outputs come first, so no batch advances or starts while earlier products wait.
        // A failed push leaves the status BLOCKED.
        if (!pending.isEmpty() && !flush()) {
            status = ClusterUnitStatus.BLOCKED;
            return;
        }
        if (batch != null) {
            // A failed batch step leaves the batch in place to resume on a later tick; only the
            // status changes.
            if (!batch.tick(cluster, this)) {
                status = ClusterUnitStatus.STARVED;
                return;
            }
            status = ClusterUnitStatus.WORKING;
            // The batch is finished in the same tick as its last step.
            if (batch.done()) finish(cluster);
            return;
        }
        // Preheat only gates new batches; a batch that is already running continues while the
        // cluster cools.
        if (!cluster.isPreheatReady()) {
            status = ClusterUnitStatus.PREHEATING;
            return;
        }
        // While counting down, the status from the earlier tick is kept. After a failed plan, 20
        // ticks pass before the next attempt.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        if (!isChainExecutableNow()) {
            status = ClusterUnitStatus.IDLE;
            cooldown = 20;
            return;
        }
        // plan may return a status with no batch. That status is shown and the 20-tick wait
        // starts; on success the status is overridden with WORKING.
        ClusterBatch.Result planned = ClusterBatch.plan(cluster, this, chain, batchMode);
        status = planned.status;
        if (planned.batch == null) {
            cooldown = 20;
            return;
        }
        batch = planned.batch;
        lastRounds = batch.rounds;
        lastParallel = batch.lanes;
        lastSize = batch.size;
        lastFluidSummary = batch.fluidSummary;
        status = ClusterUnitStatus.WORKING;
    }

    private void finish(MTESteamMineralLogisticsCluster cluster) {
        // The batch is cleared before the cluster is notified, so isWorkInProgress already reads
        // false during batchCompleted. If the final push does not fit, the outputs stay pending
        // and the next tick reports BLOCKED.
        ClusterBatch done = batch;
        batch = null;
        pending.addAll(done.outputs);
        lastLinks.clear();
        lastLinks.addAll(done.links);
        cluster.batchCompleted(done);
        flush();
    }

    /** Puts every pending stack into the output buses when all of them fit. */
    private boolean flush() {
        // The push is all-or-nothing: if three stacks wait and only two fit, nothing moves.
        if (!canOutputAll(pending.toArray(new ItemStack[0]), null)) return false;
        for (ItemStack stack : pending) addOutput(stack);
        pending.clear();
        return true;
    }

    /** Whether these products fit into the output buses at once. */
    boolean fits(ItemStack[] outputs) {
        // This uses the same all-at-once room test as flush, applied to the given stacks.
        return canOutputAll(outputs, null);
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        // The chain is stored as ordinals, with null links as -1, which load back as null links.
        tag.func_74783_a("chain", chain.toOrdinalArray());
        tag.func_74768_a("peak", chain.getPeak());
        tag.func_74757_a("batchMode", batchMode);
        NBTTagList items = new NBTTagList();
        for (ItemStack stack : pending) items.func_74742_a(GTUtility.saveItem(stack));
        tag.func_74782_a("pending", items);
        // The batch is written only while one is running; when the key is absent on load, the unit
        // loads as idle.
        if (batch != null) tag.func_74782_a("batch", batch.save());
        tag.func_74772_a("lastRounds", lastRounds);
        tag.func_74768_a("lastParallel", lastParallel);
        tag.func_74768_a("lastSize", lastSize);
        tag.func_74778_a("lastFluids", lastFluidSummary);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        // The peak is applied after the links are loaded, so the clamp uses the loaded chain's
        // length. An absent chain loads as empty with peak 0.
        chain = LogisticsChain.fromOrdinalArray(tag.func_74759_k("chain")).setPeak(tag.func_74762_e("peak"));
        // A save without the key loads with batch mode on, matching the field's default.
        batchMode = !tag.func_74764_b("batchMode") || tag.func_74767_n("batchMode");
        pending.clear();
        // Type 10 is the NBT compound tag. Entries that fail to load as stacks are dropped.
        NBTTagList items = tag.func_150295_c("pending", 10);
        for (int i = 0; i < items.func_74745_c(); i++) {
            ItemStack stack = GTUtility.loadItem(items.func_150305_b(i));
            if (stack != null) pending.add(stack);
        }
        batch = tag.func_74764_b("batch") ? ClusterBatch.load(tag.func_74775_l("batch")) : null;
        lastRounds = tag.func_74763_f("lastRounds");
        lastParallel = tag.func_74762_e("lastParallel");
        lastSize = tag.func_74762_e("lastSize");
        lastFluidSummary = tag.func_74779_i("lastFluids");
    }
}

/*
 * Runs one automated lab check of a steam or water hub array against real world machines, choosing
 * water mode and tier (1 to 3) from the target ID's name. start places the hub controller, and
 * tick then advances a phase counter one step per call: build the structure, install storage,
 * input hatch, output hatch, then verify the structure and a 100,000-unit input-to-output
 * roundtrip. For cache node or compartment targets, bindNode links a real node through a
 * fake-player click and seeds fluid, and phase 4 polls until fluid has moved between hub and node.
 * resumeExisting instead adopts an already built hub and jumps straight to phase 4.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.IHubController;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;
import com.mojang.authlib.GameProfile;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.FluidEjectionHelper;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class TestLabHubTask implements TestLabTask {
    private final MetaTileEntityID target;
    private final boolean water;
    /**
     * 1 for plain hubs, 2 for REINFORCED names and 3 for OVERPRESSURE names; it picks the storage
     * unit, the chip and the builder's item count.
     */
    private final int tier;
    private IGregTechTileEntity tile;
    private IGregTechTileEntity input;
    private IGregTechTileEntity output;
    private IGregTechTileEntity node;
    private MTEHubArrayBase<?> machine;
    private IHubController hub;
    private TestLabStructure builder;
    /**
     * Step counter for tick: 0 building, 1 storage, 2 input hatch, 3 output hatch and roundtrip, 4
     * waiting for the final verdict.
     */
    private int phase;
    /**
     * Elapsed tick at which phase 4 began, used to give the node 40 ticks before transfer is
     * judged.
     */
    private int started;
    /**
     * Amount the input hatch accepted in the roundtrip; it is later reused as the amount seeded
     * for node transfer.
     */
    private long inserted;
    private long drained;
    /**
     * The origin is kept so bindNode can place the node at a fixed offset from the same point as
     * the controller.
     */
    private int originX;
    private int originY;
    private int originZ;
    /**
     * Stays empty unless the output compartment needed a fluid lock before it would accept water;
     * any text here turns a working transfer into a FAIL.
     */
    private String nativeIssue = "";
    private String supplyPath = "hub_input";
    private String fluidModeRegression = "NOT_APPLICABLE";

    TestLabHubTask(MetaTileEntityID target) {
        this.target = target;
        // Any name containing WATER or FLUID_ runs the water path, so SINGULARITY_FLUID_ targets
        // are tested on a water hub.
        water = target.name().contains("WATER") || target.name().contains("FLUID_");
        // OVERPRESSURE is checked first, so OVERPRESSURE_HUB_STORAGE_UNIT gives tier 3,
        // REINFORCED_HUB_STORAGE_UNIT gives 2 and other names give 1.
        tier = target.name().contains("OVERPRESSURE") ? 3 : target.name().contains("REINFORCED") ? 2 : 1;
    }

    static boolean handles(MetaTileEntityID id) {
        String name = id.name();
        // Because && binds tighter than ||, SINGULARITY_STEAM_ names match only when they also
        // contain COMPARTMENT, while every SINGULARITY_FLUID_ name matches.
        return id == MetaTileEntityID.STEAM_HUB_ARRAY || id == MetaTileEntityID.WATER_HUB_ARRAY
            || name.contains("CACHE_NODE") || name.contains("HUB_STORAGE_UNIT")
            || name.startsWith("SINGULARITY_STEAM_") && name.contains("COMPARTMENT")
            || name.startsWith("SINGULARITY_FLUID_") || name.startsWith("STEAM_HUB_")
            || name.startsWith("WATER_HUB_");
    }

    @Override
    public String id() {
        return target.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String displayName() {
        return target.name() + " real hub integration";
    }

    @Override
    public int timeoutTicks() {
        return 1600;
    }

    @Override
    public void start(WorldServer world, int x, int y, int z) throws Exception {
        originX = x;
        originY = y;
        originZ = z;
        // The controller is always a hub array of the matching fluid, placed at origin plus (80,
        // 12, 64), whatever the target is.
        tile = TestLabFixtures.machine(
            world,
            x + 80,
            y + 12,
            z + 64,
            (water ? MetaTileEntityID.WATER_HUB_ARRAY : MetaTileEntityID.STEAM_HUB_ARRAY).ID
        );
        machine = (MTEHubArrayBase<?>) tile.getMetaTileEntity();
        hub = (IHubController) machine;
        // The builder gets an item stack whose count equals the tier.
        builder = new TestLabStructure(world, machine, new ItemStack(Items.field_151055_y, tier));
    }

    boolean supportsExisting() {
        // Node targets need a fresh node bound during phase 3, which resumeExisting never does, so
        // they cannot reuse an existing hub.
        return !isNodeTarget();
    }

    void resumeExisting(
        WorldServer world,
        IGregTechTileEntity existing,
        List<IGregTechTileEntity> existingTiles
    ) {
        tile = existing;
        machine = (MTEHubArrayBase<?>) tile.getMetaTileEntity();
        hub = (IHubController) machine;
        // The existing structure must pass the hub's own check before its ports are trusted.
        if (!TestLabStructure.checkStructure(machine, tile)) {
            throw new IllegalStateException("Existing hub native structure rejected");
        }
        int inputId = (water ? MetaTileEntityID.WATER_HUB_INPUT_HATCH : MetaTileEntityID.STEAM_HUB_INPUT_HATCH).ID;
        int outputId = (water ? MetaTileEntityID.WATER_HUB_OUTPUT_HATCH : MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH).ID;
        // Scans all candidates without stopping, so if several hatches share an ID, the last one
        // in the list is used.
        for (IGregTechTileEntity candidate : existingTiles) {
            if (candidate.getMetaTileID() == inputId) input = candidate;
            if (candidate.getMetaTileID() == outputId) output = candidate;
        }
        if (input == null || output == null) throw new IllegalStateException("Existing hub ports missing");
        FluidStack resource = water ? Materials.Water.getFluid(100_000L) : Materials.Steam.getGas(100_000L);
        inserted = ((MTEBasicTank) input.getMetaTileEntity()).fill(resource, true);
        FluidStack extracted = ((MTEBasicTank) output.getMetaTileEntity()).drain((int) inserted, true);
        drained = extracted == null ? 0L : (long) extracted.amount;
        // The roundtrip passes only if all 100,000 units went in and the same amount of the same
        // fluid came out; a null drain counts as 0 and fails.
        if (inserted != 100_000L || drained != inserted || !resource.isFluidEqual(extracted)) {
            throw new IllegalStateException("Existing hub storage/port roundtrip failed inserted="
                + inserted + " drained=" + drained);
        }
        tile.enableWorking();
        supplyPath = "existing_ports_only_no_rebuild";
        // Phase 4 with node still null makes the next tick report PASS immediately.
        phase = 4;
    }

    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception {
        if (phase == 0) {
            // buildTick is called once per tick until it reports completion, which spreads
            // construction across ticks.
            if (!builder.buildTick()) return null;
            phase = 1;
            return null;
        }
        if (phase == 1) {
            // Storage tier follows the target tier, for example tier 2 installs
            // REINFORCED_HUB_STORAGE_UNIT.
            MetaTileEntityID storage = tier == 3 ? MetaTileEntityID.OVERPRESSURE_HUB_STORAGE_UNIT
                : tier == 2 ? MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT : MetaTileEntityID.HUB_STORAGE_UNIT;
            if (builder.install(storage.ID) == null) {
                return result(TestLabReport.Status.FAIL, "structure=FAIL no storage position accepted by native element");
            }
            phase = 2;
            return null;
        }
        if (phase == 2) {
            // A null input is not rejected here; phase 3 checks both ports together.
            input = builder.install((water ? MetaTileEntityID.WATER_HUB_INPUT_HATCH : MetaTileEntityID.STEAM_HUB_INPUT_HATCH).ID);
            phase = 3;
            return null;
        }
        if (phase == 3) {
            output = builder.install((water ? MetaTileEntityID.WATER_HUB_OUTPUT_HATCH : MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH).ID);
            if (input == null || output == null) return result(TestLabReport.Status.FAIL, "structure=FAIL real hub ports unavailable");
            // The chip placed in controller slot 1 is the reinforced singularity chip for tier 3
            // and the base chip otherwise.
            tile.func_70299_a(
                1,
                (tier == 3 ? GTSRItemList.ReinforcedHubSingularityChip : GTSRItemList.HubSingularityChip).get(1)
            );
            // The native structure check runs only after the chip and all parts are in place, and
            // on failure it reports the builder's own description and diagnosis.
            if (!TestLabStructure.checkStructure(machine, tile)) {
                return result(TestLabReport.Status.FAIL, "structure=FAIL native hub check rejected " + builder.describe()
                    + " " + builder.diagnoseFailure());
            }
            FluidStack resource = water ? Materials.Water.getFluid(100_000L) : Materials.Steam.getGas(100_000L);
            inserted = ((MTEBasicTank) input.getMetaTileEntity()).fill(resource, true);
            FluidStack extracted = ((MTEBasicTank) output.getMetaTileEntity()).drain((int) inserted, true);
            drained = extracted == null ? 0L : (long) extracted.amount;
            // The hub must also hold 0 afterwards, proving the fluid passed through storage rather
            // than staying in it.
            if (inserted != 100_000L || drained != inserted || !resource.isFluidEqual(extracted) || hub.getStoredFluidAmount() != 0L) {
                return result(TestLabReport.Status.FAIL, "structure=PASS function=FAIL storage/port roundtrip inserted="
                    + inserted + " extracted=" + extracted + " stored=" + hub.getStoredFluidAmount());
            }
            // The node is bound before working is enabled and before started is recorded, so the
            // 40-tick wait counts from after the node was seeded.
            if (isNodeTarget()) bindNode(world);
            tile.enableWorking();
            started = elapsedTicks;
            phase = 4;
            return null;
        }
        if (node == null) {
            // A plain hub or storage target finishes here; the successful roundtrip is its whole
            // test.
            return result(TestLabReport.Status.PASS, "structure=PASS function=PASS real_input_storage_output_roundtrip="
                + inserted + " capacity=" + hub.getTotalCapacity() + " production=NOT_APPLICABLE");
        }
        IHubCacheNode cache = (IHubCacheNode) node.getMetaTileEntity();
        // Returning null keeps the task running, and the task fails only if timeoutTicks runs out
        // first.
        if (elapsedTicks - started < 40) return null;
        boolean received = cache.isOutputMode();
        long nodeStored = cache.getStoredFluidAmount();
        long hubStored = hub.getStoredFluidAmount();
        // For hub_to_node, the node must hold some fluid and the hub less than the seeded amount;
        // for node_to_hub, the reverse. Example with inserted 100,000: hub 60,000 and node 40,000
        // in output mode passes.
        if ((received && nodeStored > 0L && hubStored < inserted)
            || (!received && nodeStored < inserted && hubStored > 0L)) {
            return result(
                nativeIssue.isEmpty() ? TestLabReport.Status.PASS : TestLabReport.Status.FAIL,
                "structure=PASS function=" + (nativeIssue.isEmpty() ? "PASS" : "FAIL secondary_locked_transfer=PASS")
                    + " binding=real_item_interaction natural_transfer=true mode="
                    + (received ? "hub_to_node" : "node_to_hub") + " sourceInitial=" + inserted
                    + " hubStored=" + hubStored + " nodeStored=" + nodeStored
                    + " supplyPath=" + supplyPath
                    + " nativeIssue=" + nativeIssue
                    + " fluidModeRegression=" + fluidModeRegression + " production=NOT_APPLICABLE"
            );
        }
        return null;
    }

    private boolean isNodeTarget() {
        // Cache nodes and compartments need a bound node; other targets stop after the roundtrip.
        return target.name().contains("CACHE_NODE") || target.name().contains("COMPARTMENT");
    }

    private void bindNode(WorldServer world) throws Exception {
        // The fake player is created under the fixtures' owner profile so the bind click acts as a
        // real interaction.
        FakePlayer player = FakePlayerFactory.get(world, new GameProfile(TestLabFixtures.OWNER, "GTSR Test Lab"));
        player.func_70107_b(tile.getXCoord() + 0.5, tile.getYCoord(), tile.getZCoord() - 2);
        // Hotbar slot 0 is selected and holds one node item, while slot 1 holds 16
        // SteamEntangledSingularity items for the bind to use.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.field_70462_a[0] = GregTechAPI.METATILEENTITIES[target.ID].getStackForm(1L);
        player.field_71071_by.field_70462_a[1] = GTSRItemList.SteamEntangledSingularity.get(16);
        // The bind click is accepted or rejected by the host; success alone is not enough, so the
        // held item is inspected next.
        if (!machine.tryHandleNodeBindClick(tile, player, true)) throw new IllegalStateException("Host rejected node type");
        ItemStack bound = player.func_70694_bm();
        // Binding counts only if the held item now carries a gtsr.hubPos tag; that tag is then
        // copied into the placed node.
        if (bound != null && bound.func_77942_o() && bound.func_77978_p().func_74764_b("gtsr.hubPos")) {
            // The node is placed 16 blocks further along x than the controller, at origin plus
            // (96, 12, 64).
            node = TestLabFixtures.machine(world, originX + 96, originY + 12, originZ + 64, target.ID);
            // The node's NBT is saved, patched with the copied hub position and a
            // consumed-singularity flag, then loaded back, which binds it the way a placed item
            // would.
            NBTTagCompound saved = new NBTTagCompound();
            node.getMetaTileEntity().saveNBTData(saved);
            saved.func_74782_a("gtsr.hubPos", bound.func_77978_p().func_74775_l("gtsr.hubPos").func_74737_b());
            saved.func_74757_a("gtsr.singularity_consumed", true);
            node.getMetaTileEntity().loadNBTData(saved);
            if (target == MetaTileEntityID.SINGULARITY_FLUID_OUTPUT_COMPARTMENT) {
                // Only the fluid output compartment runs the any-fluid and lock checks, and they
                // run before it is seeded.
                verifyAnyFluidOutput((MTEHatchOutput) node.getMetaTileEntity());
            }
            IHubCacheNode cache = (IHubCacheNode) node.getMetaTileEntity();
            // Auto output is turned off, and output mode is forced on unless the node locks its
            // own mode.
            cache.setAutoOutput(false);
            if (!cache.isOutputModeLocked()) cache.setOutputMode(true);
            node.enableWorking();
            FluidStack resource = water
                ? Materials.Water.getFluid((int) inserted)
                : Materials.Steam.getGas((int) inserted);
            // In output mode the hub gets a second charge of inserted units through its input
            // hatch; otherwise the node itself is filled directly.
            if (cache.isOutputMode()) {
                ((MTEBasicTank) input.getMetaTileEntity()).fill(resource, true);
            } else {
                MTEHatchOutput hatch = (MTEHatchOutput) node.getMetaTileEntity();
                // A simulated fill from outside must be refused, so a sending compartment can only
                // be filled through the GT output transaction below.
                if (hatch.fill(ForgeDirection.NORTH, resource, false) != 0) {
                    throw new IllegalStateException("Sending compartment unexpectedly accepts external pipe input");
                }
                int filled = ejectIntoOutput(hatch, resource);
                supplyPath = "real_GT_output_transaction";
                // If the unlocked output compartment refuses water, the problem is recorded, a
                // lock to the same fluid is applied and the ejection is retried once.
                if (filled == 0 && target == MetaTileEntityID.SINGULARITY_FLUID_OUTPUT_COMPARTMENT) {
                    nativeIssue = "default_unlocked_any_fluid_output_rejected_water_by_native_transaction; canStoreFluid="
                        + hatch.canStoreFluid(resource) + "; outputsSteam=" + hatch.outputsSteam()
                        + "; outputsLiquids=" + hatch.outputsLiquids();
                    if (!hatch.setFilter(resource)) {
                        throw new IllegalStateException("Native output fluid-lock configuration rejected water");
                    }
                    filled = ejectIntoOutput(hatch, resource);
                    supplyPath += "_secondary_real_water_lock_configuration";
                }
                // The seeded amount must match inserted exactly, or the node is rejected.
                if (filled != inserted) throw new IllegalStateException("Sending node rejected fixture fluid " + filled);
            }
            // Both hotbar slots are cleared after binding so the shared fake player carries no
            // items into later use.
            player.field_71071_by.field_70462_a[0] = null;
            player.field_71071_by.field_70462_a[1] = null;
        } else {
            throw new IllegalStateException("Real node binding failed");
        }
    }

    /**
     * Checks that the output hatch migrates a stored mode of 3 to mode 0 with any fluid accepted,
     * holds one fluid at a time, honours explicit locks through NBT and can be unlocked. It throws
     * on the first failed check and records a summary in fluidModeRegression.
     */
    private void verifyAnyFluidOutput(MTEHatchOutput hatch) {
        NBTTagCompound legacy = new NBTTagCompound();
        hatch.saveNBTData(legacy);
        // Mode 3 is written into the hatch's own saved NBT and reloaded; saving again must yield
        // mode 0.
        legacy.func_74774_a("mMode", (byte) 3);
        hatch.loadNBTData(legacy);
        NBTTagCompound migrated = new NBTTagCompound();
        hatch.saveNBTData(migrated);
        if (migrated.func_74771_c("mMode") != 0 || !hatch.isEmptyAndAcceptsAnyFluid()) {
            throw new IllegalStateException("Legacy steam-only default did not migrate to any-fluid mode");
        }
        FluidStack waterProbe = Materials.Water.getFluid(1L);
        FluidStack lavaProbe = new FluidStack(FluidRegistry.LAVA, 1);
        FluidStack steamProbe = Materials.Steam.getGas(1L);
        // Each probe is 1 unit, so an accepted probe leaves exactly 1 unit that must drain back to
        // 0 before the next probe.
        for (FluidStack probe : new FluidStack[] { waterProbe, lavaProbe, steamProbe }) {
            if (ejectIntoOutput(hatch, probe) != 1 || hatch.getFluid() == null
                || hatch.getFluid().amount != 1 || !probe.isFluidEqual(hatch.getFluid())) {
                throw new IllegalStateException("Any-fluid native output transaction failed for " + probe);
            }
            // Lava serves as the mismatching fluid for water, and water for lava and steam; it
            // must be refused while the probe's 1 unit is still in the hatch.
            FluidStack incompatible = probe.isFluidEqual(waterProbe) ? lavaProbe : waterProbe;
            if (ejectIntoOutput(hatch, incompatible) != 0 || hatch.getFluid().amount != 1) {
                throw new IllegalStateException("Native output mixed incompatible fluids");
            }
            FluidStack drainedProbe = hatch.drain(1, true);
            if (!probe.isFluidEqual(drainedProbe) || drainedProbe.amount != 1 || hatch.getFluidAmount() != 0) {
                throw new IllegalStateException("Native output regression did not drain exact fixture amount");
            }
        }
        // The NBT is saved once after locking to water, so each mode in the loop reuses the same
        // lock data with only mMode changed.
        if (!hatch.setFilter(waterProbe)) throw new IllegalStateException("Native water lock refused");
        NBTTagCompound locked = new NBTTagCompound();
        hatch.saveNBTData(locked);
        // Both explicit fluid-lock modes must survive an NBT roundtrip
        for (byte mode : new byte[] { 8, 9 }) {
            locked.func_74774_a("mMode", mode);
            hatch.loadNBTData(locked);
            NBTTagCompound roundtrip = new NBTTagCompound();
            hatch.saveNBTData(roundtrip);
            hatch.loadNBTData(roundtrip);
            if (roundtrip.func_74771_c("mMode") != mode || !hatch.isFluidLocked()
                || hatch.getLockedFluid() != waterProbe.getFluid()) {
                throw new IllegalStateException("Explicit fluid lock mode/name did not survive NBT: " + mode);
            }
            if (ejectIntoOutput(hatch, lavaProbe) != 0 || ejectIntoOutput(hatch, steamProbe) != 0
                || hatch.getFluidAmount() != 0) {
                throw new IllegalStateException("Explicit water lock accepted another fluid: " + mode);
            }
            if (ejectIntoOutput(hatch, waterProbe) != 1) {
                throw new IllegalStateException("Explicit water lock refused matching fluid: " + mode);
            }
            // The matching unit is drained so the next mode starts empty.
            hatch.drain(1, true);
        }
        if (!hatch.setFilter(null) || !hatch.isEmptyAndAcceptsAnyFluid()) {
            throw new IllegalStateException("Native fluid unlock did not restore any-fluid mode");
        }
        fluidModeRegression = "PASS legacy_3_to_0; water_lava_steam_native_transactions; mixed_fluid_rejection; locked_8_9_NBT_and_matching_only; native_unlock";
    }

    private static int ejectIntoOutput(MTEHatchOutput hatch, FluidStack resource) {
        // Each call builds a fresh ejection helper over this single hatch, ejects a copy of the
        // resource and commits; it returns the amount ejectStack reports.
        FluidEjectionHelper ejection = new FluidEjectionHelper(Collections.singletonList(hatch), true);
        int filled = ejection.ejectStack(resource.copy());
        ejection.commit();
        return filled;
    }

    @Override
    public void stop(WorldServer world) {
        // Shutdown order is controller first, then node cleanup, which unregisters the node at its
        // position and dimension, zeroes its transfer rate and unbinds it.
        if (tile != null) tile.disableWorking();
        if (machine != null) machine.stopMachine(ShutDownReasonRegistry.NONE);
        if (node != null) {
            machine.unregisterCacheNode(node.getXCoord(), node.getYCoord(), node.getZCoord(), world.field_73011_w.field_76574_g);
            ((IHubCacheNode) node.getMetaTileEntity()).setHubTransferRate(0L);
            TestLabFixtures.unbindNode(node);
        }
    }

    @Override
    public String debug(WorldServer world) {
        // -1 stands in for the hub's stored amount when start has not yet set the hub.
        return "phase=" + phase + " tier=" + tier + " hubStored="
            + (hub == null ? -1L : hub.getStoredFluidAmount()) + " supplyPath="
            + supplyPath + " nativeIssue=" + nativeIssue + " "
            + TestLabFixtures.snapshot(tile) + " node{" + TestLabFixtures.snapshot(node) + "}";
    }

    private TestLabReport.Result result(TestLabReport.Status status, String detail) {
        // Every result names the controller coordinates, which requires tile to have been set by
        // start or resumeExisting.
        return new TestLabReport.Result(status, detail + " controller=" + tile.getXCoord() + ","
            + tile.getYCoord() + "," + tile.getZCoord());
    }
}

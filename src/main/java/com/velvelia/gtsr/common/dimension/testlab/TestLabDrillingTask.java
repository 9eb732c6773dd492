/*
 * Runs a test-lab scene that builds or reuses a singularity drilling hub, binds a node to it
 * through the hub's own bind-click handler using a fake player, feeds superheated steam and waits
 * for real output. start places the hub and a structure builder, and tick then moves through build
 * phases 0–3 before polling for success. resumeExisting instead adopts a saved layout and jumps
 * straight to polling. In fluid mode the node drains an isolated chunk deposit; otherwise a miner
 * node must remove a seeded ore block. stop undoes the supply, bindings, chunk loading and deposit
 * changes that either path set up.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.mojang.authlib.GameProfile;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class TestLabDrillingTask implements TestLabTask {
    private final MetaTileEntityID target;
    /**
     * True only for SINGULARITY_DRILLING_NODE; every other target runs the item scene with a miner
     * node.
     */
    private final boolean fluid;
    private IGregTechTileEntity tile, node, steamInput, itemOutput, fluidOutput;
    private MTESingularityDrillingHub hub;
    private TestLabStructure structure;
    private TestLabUnderground deposit;
    /**
     * phase counts 0–3 through the build steps and stays at 4 or more while polling; the origin is
     * kept so seedAndBind can place the node relative to it.
     */
    private int phase, originX, originY, originZ;
    private long initialDeposit;
    /**
     * oreSeeded gates the item PASS so output cannot count before the ore block exists;
     * savedBindingPresent records whether the resumed node already carried a hub binding.
     */
    private boolean oreSeeded, existingLayout, savedBindingPresent;
    private int existingPipesAdded, bindingSingularitiesConsumed;

    TestLabDrillingTask(MetaTileEntityID target) { this.target = target; this.fluid = target == MetaTileEntityID.SINGULARITY_DRILLING_NODE; }

    /**
     * Locale.ROOT keeps the lower-cased enum name the same whatever the server's default locale
     * is.
     */
    public String id() { return target.name().toLowerCase(Locale.ROOT); }
    public String displayName() { return target.name() + " real bound mining scene"; }
    public int timeoutTicks() { return 2400; }

    public void start(WorldServer world, int x, int y, int z) throws Exception {
        originX = x; originY = y; originZ = z;
        // The hub sits at offset (80, 12, 48) from the scene origin, and the node later goes to
        // (112, 12, 64).
        tile = TestLabFixtures.machine(world, x + 80, y + 12, z + 48, MetaTileEntityID.SINGULARITY_DRILLING_HUB.ID);
        hub = (MTESingularityDrillingHub) tile.getMetaTileEntity();
        structure = new TestLabStructure(world, hub, new ItemStack(Items.field_151055_y));
    }

    /**
     * Adopts an already built hub without placing or replacing any blocks, and leaves the task in
     * the polling phase.
     */
    void resumeExisting(WorldServer world, IGregTechTileEntity existing, List<IGregTechTileEntity> existingTiles)
            throws Exception {
        // Only the fluid scene can be resumed, because the item scene would have to place a fresh
        // ore block.
        if (!fluid) throw new IllegalStateException(
            "The one-shot mined-ore scene cannot reseed ore without modifying blocks; "
                + "use the saved drilling-node host scene");
        tile = existing;
        hub = (MTESingularityDrillingHub) existing.getMetaTileEntity();
        existingLayout = true;
        // Each port is the first entry of its hatch list, so all three lists must be non-empty.
        if (hub.mInputHatches.isEmpty() || hub.mOutputBusses.isEmpty()
            || hub.mOutputHatches.isEmpty())
            throw new IllegalStateException("Saved drilling hub ports are incomplete");
        steamInput = hub.mInputHatches.get(0).getBaseMetaTileEntity();
        itemOutput = hub.mOutputBusses.get(0).getBaseMetaTileEntity();
        fluidOutput = hub.mOutputHatches.get(0).getBaseMetaTileEntity();
        // If several saved tiles match the drilling node ID, the last one in the list wins.
        for (IGregTechTileEntity candidate : existingTiles)
            if (candidate.getMetaTileID() == MetaTileEntityID.SINGULARITY_DRILLING_NODE.ID)
                node = candidate;
        if (node == null) throw new IllegalStateException("Saved drilling fluid node is missing");
        // The bedrock under the node must already be there; its absence aborts the resume rather
        // than writing a block.
        if (world.func_147439_a(
            node.getXCoord(), node.getYCoord() - 1, node.getZCoord()) != Blocks.field_150357_h)
            throw new IllegalStateException(
                "Saved drilling fixture bedrock is absent; refusing to rebuild it");
        // Reading the node's saved NBT is the only way this code learns whether it already holds a
        // hub position.
        NBTTagCompound nodeState = new NBTTagCompound();
        node.getMetaTileEntity().saveNBTData(nodeState);
        savedBindingPresent = nodeState.func_74764_b("gtsr.hubPos");
        if (!savedBindingPresent) {
            // Performs the same bind transaction as a player: the node item is in the selected
            // slot 0 and one singularity is in slot 1.
            FakePlayer player = FakePlayerFactory.get(world,
                new GameProfile(TestLabFixtures.OWNER, "GTSR Test Lab"));
            player.func_70107_b(tile.getXCoord(), tile.getYCoord(), tile.getZCoord() - 2);
            player.field_71071_by.field_70461_c = 0;
            player.field_71071_by.field_70462_a[0] = GregTechAPI
                .METATILEENTITIES[MetaTileEntityID.SINGULARITY_DRILLING_NODE.ID]
                .getStackForm(1);
            player.field_71071_by.field_70462_a[1] =
                GTSRItemList.SteamEntangledSingularity.get(1);
            try {
                if (!hub.tryHandleNodeBindClick(tile, player, true))
                    throw new IllegalStateException(
                        "Existing drilling hub rejected real binding item transaction");
                // A successful bind leaves the held node item carrying a gtsr.hubPos tag, which is
                // then copied into the node's state.
                ItemStack bound = player.func_70694_bm();
                if (bound == null || !bound.func_77942_o()
                    || !bound.func_77978_p().func_74764_b("gtsr.hubPos"))
                    throw new IllegalStateException("Real drilling binding item has no target");
                nodeState.func_74782_a("gtsr.hubPos",
                    bound.func_77978_p().func_74775_l("gtsr.hubPos").func_74737_b());
                // Saving first and loading the modified compound changes only the binding and
                // keeps the node's other saved fields.
                node.getMetaTileEntity().loadNBTData(nodeState);
                ItemStack remaining = player.field_71071_by.field_70462_a[1];
                // The singularity stack starts at 1, so an empty slot gives 1 consumed and an
                // untouched slot gives 0.
                bindingSingularitiesConsumed = 1
                    - (remaining == null ? 0 : remaining.field_77994_a);
            } finally {
                // Clearing the slots in finally keeps the fake player's items from leaking into
                // later scenes, even when the bind throws.
                player.field_71071_by.field_70462_a[0] = null;
                player.field_71071_by.field_70462_a[1] = null;
            }
        }
        // Pipes are added only when slot 0 is empty, so miningPipesAdded stays 0 when the saved
        // node still has them.
        ItemStack pipes = node.func_70301_a(0);
        if (pipes == null) {
            pipes = GTModHandler.getIC2Item("miningPipe", 16L);
            if (pipes == null)
                throw new IllegalStateException("Missing registered IC2 mining pipe item");
            node.func_70299_a(0, pipes);
            existingPipesAdded = pipes.field_77994_a;
        }
        // Emptying every saved port removes output left by an earlier run, which could otherwise
        // satisfy the PASS check at once.
        for (IGregTechTileEntity port : existingTiles)
            TestLabExistingLayoutTask.emptyOutput(port);
        // The shift by 4 gives chunk coordinates and floors negative values, so x = -17 maps to
        // chunk -2.
        deposit = new TestLabUnderground(world,
            node.getXCoord() >> 4, node.getZCoord() >> 4);
        initialDeposit = deposit.amount();
        TestLabSupply.add(world, steamInput,
            FluidRegistry.getFluidStack("ic2superheatedsteam", 1));
        tile.enableWorking();
        node.enableWorking();
        // The saved layout is already assembled, so skip the build phases.
        phase = 4;
    }

    /**
     * A LinkedHashMap keeps the evidence keys in insertion order for the report. Most flags come
     * from savedBindingPresent, and worldBlockWrites is reported as a fixed 0 for this resume
     * path.
     */
    Map<String, Object> existingFixtureEvidence() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hostMetaTileId", MetaTileEntityID.SINGULARITY_DRILLING_HUB.ID);
        result.put("hostClass", MTESingularityDrillingHub.class.getName());
        result.put("oldStopExplicitlyUnboundNode", !savedBindingPresent);
        result.put("savedBindingPresentBeforeResume", savedBindingPresent);
        result.put("newBindingViaRealItemTransaction", !savedBindingPresent);
        result.put("bindingFixtureSingularitiesConsumed", bindingSingularitiesConsumed);
        result.put("miningPipesAdded", existingPipesAdded);
        result.put("isolatedGtDepositInitialAmount", initialDeposit);
        result.put("bindingConservationEstablished", savedBindingPresent);
        result.put("worldBlockWrites", 0);
        return result;
    }

    /**
     * Returns null to keep the scene running and a Result to end it. Each build step takes one
     * tick, except phase 0, which repeats until the structure builder reports done.
     */
    public TestLabReport.Result tick(WorldServer world, int elapsed) throws Exception {
        if (phase == 0) { if (structure.buildTick()) phase++; return null; }
        if (phase == 1) { steamInput = structure.install(ItemList.Hatch_Input_HV.get(1).func_77960_j()); phase++; return null; }
        if (phase == 2) { itemOutput = structure.install(ItemList.Hatch_Output_Bus_HV.get(1).func_77960_j()); phase++; return null; }
        if (phase == 3) {
            fluidOutput = structure.install(ItemList.Hatch_Output_HV.get(1).func_77960_j());
            // install can return null when no matching port is found, so all three are checked
            // only after the last install.
            if (steamInput == null
                    || itemOutput == null
                    || fluidOutput == null) return result(TestLabReport.Status.FAIL, "structure=FAIL native-compatible hub ports not found");
            if (!TestLabStructure.checkStructure(hub, tile)) return result(TestLabReport.Status.FAIL, "structure=FAIL native checkStructure rejected " + structure.diagnoseFailure());
            TestLabSupply.add(world, steamInput, FluidRegistry.getFluidStack("ic2superheatedsteam", 1));
            // Binding and seeding happen only after the structure passes, and the machines are
            // enabled only after the node is bound and stocked.
            seedAndBind(world); tile.enableWorking(); node.enableWorking(); phase++; return null;
        }
        // A non-zero top-up from the supply is the evidence that steam was actually drawn. It is
        // sampled on every polling tick before the output checks.
        boolean consumed = TestLabSupply.replenished(steamInput) > 0;
        if (fluid) {
            FluidStack output = ((MTEHatchOutput) fluidOutput.getMetaTileEntity()).getFluid();
            // All three conditions must hold on the same tick. For example, a deposit that falls
            // from 1000 to 990 reports real_deposit_consumed=10.
            if (output != null && output.amount > 0 && deposit.amount() < initialDeposit && consumed) return result(TestLabReport.Status.PASS,
                    "structure=PASS production=PASS real_binding=true real_deposit_consumed="
                            + (initialDeposit - deposit.amount()) + " observed="
                            + output.getFluid().getName() + "=" + output.amount
                            + " steamConsumed=true existingLayout=" + existingLayout
                            + " savedBindingPresent=" + savedBindingPresent
                            + " bindingFixture=" + (existingLayout && !savedBindingPresent
                                    ? "real_item_rebind_after_old_task_explicit_unbind"
                                    : "unchanged")
                            + " depositFixture=isolated_GT_chunk_resource_no_worldblock_writes initialAmount="
                            + initialDeposit + " miningPipesAdded=" + existingPipesAdded
                            + " bindingSingularitiesConsumed="
                            + bindingSingularitiesConsumed);
        } else {
            // Every slot of the output bus is scanned, and the first non-empty stack that meets
            // the remaining conditions ends the scene.
            for (int i = 0; i < itemOutput.func_70302_i_(); i++) {
                ItemStack stack = itemOutput.func_70301_a(i);
                // The block check at the seeded ore position, one block east and one below the
                // node, is what the PASS text reports as seeded_ore_removed.
                if (stack != null && stack.field_77994_a > 0 && oreSeeded
                        && world.func_147437_c(node.getXCoord() + 1, node.getYCoord() - 1, node.getZCoord())
                        && consumed) return result(TestLabReport.Status.PASS, "structure=PASS production=PASS real_binding=true seeded_ore_removed=true real_pipe_inventory=true observed=" + stack + " steamConsumed=true");
            }
        }
        return null;
    }

    /**
     * Binds first, while the node exists only as an item, and then places the real node and writes
     * the copied hub position into it. Afterwards it stocks pipes, tracks the column below the
     * node and seeds either bedrock plus a deposit or an ore block.
     */
    private void seedAndBind(WorldServer world) throws Exception {
        MetaTileEntityID nodeId = fluid ? MetaTileEntityID.SINGULARITY_DRILLING_NODE : MetaTileEntityID.SINGULARITY_MINER_NODE;
        FakePlayer player = FakePlayerFactory.get(world, new GameProfile(TestLabFixtures.OWNER, "GTSR Test Lab"));
        player.func_70107_b(tile.getXCoord(), tile.getYCoord(), tile.getZCoord() - 2);
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.field_70462_a[0] = GregTechAPI.METATILEENTITIES[nodeId.ID].getStackForm(1);
        player.field_71071_by.field_70462_a[1] = GTSRItemList.SteamEntangledSingularity.get(1);
        // The handler's return value is not checked here; the tag check on the held item decides
        // whether binding worked.
        hub.tryHandleNodeBindClick(tile, player, true);
        ItemStack bound = player.func_70694_bm();
        if (bound == null || !bound.func_77942_o() || !bound.func_77978_p().func_74764_b("gtsr.hubPos")) throw new IllegalStateException("Real drilling-hub binding failed");
        node = TestLabFixtures.machine(world, originX + 112, originY + 12, originZ + 64, nodeId.ID);
        NBTTagCompound state = new NBTTagCompound(); node.getMetaTileEntity().saveNBTData(state);
        state.func_74782_a("gtsr.hubPos", bound.func_77978_p().func_74775_l("gtsr.hubPos").func_74737_b());
        node.getMetaTileEntity().loadNBTData(state);
        ItemStack pipe = GTModHandler.getIC2Item("miningPipe", 16L);
        if (pipe == null) throw new IllegalStateException("Missing IC2 mining pipes");
        node.func_70299_a(0, pipe);
        player.field_71071_by.field_70462_a[0] = null; player.field_71071_by.field_70462_a[1] = null;
        // Tracks the 16 blocks straight below the node, the depth of the 16 supplied pipes.
        for (int y = 1; y <= 16; y++) TestLabFixtures.track(world, node.getXCoord(), node.getYCoord() - y, node.getZCoord());
        if (fluid) {
            TestLabFixtures.track(world, node.getXCoord(), node.getYCoord() - 1, node.getZCoord());
            // The fluid scene places bedrock directly under the node and then snapshots the chunk
            // deposit, so later decreases can be measured against initialDeposit.
            world.func_147465_d(node.getXCoord(), node.getYCoord() - 1, node.getZCoord(), Blocks.field_150357_h, 0, 2);
            deposit = new TestLabUnderground(world, node.getXCoord() >> 4, node.getZCoord() >> 4);
            initialDeposit = deposit.amount();
        } else {
            TestLabFixtures.track(world, node.getXCoord() + 1, node.getYCoord() - 1, node.getZCoord());
            // The ore goes one block east of the pipe column, at the position the item PASS check
            // inspects.
            world.func_147465_d(node.getXCoord() + 1, node.getYCoord() - 1, node.getZCoord(), Blocks.field_150366_p, 0, 2);
            oreSeeded = true;
        }
    }

    /**
     * Each step is null-guarded, because stop can run after a start or resume that failed part
     * way.
     */
    public void stop(WorldServer world) {
        if (steamInput != null) TestLabSupply.remove(steamInput);
        if (tile != null) tile.disableWorking();
        if (hub != null) hub.stopMachine(ShutDownReasonRegistry.NONE);
        if (node != null) {
            // Removes the node from the hub's cache, keyed by its position and dimension ID,
            // before the node is disabled and unbound. The node's chunks are then released.
            if (hub != null) hub.unregisterCacheNode(node.getXCoord(), node.getYCoord(), node.getZCoord(), world.field_73011_w.field_76574_g);
            node.disableWorking();
            TestLabFixtures.unbindNode(node);
            ((MTERemoteWorkerNode) node.getMetaTileEntity()).releaseAllChunks();
        }
        // Puts the chunk deposit back to its recorded state, undoing the drain a PASS depends on.
        if (deposit != null) deposit.restore();
    }

    /**
     * Snapshots the output port that matches the scene: the fluid hatch or the item bus.
     */
    public String debug(WorldServer world) { return "phase=" + phase + " scene=" + (fluid ? "seeded_lab_chunk_deposit" : "seeded_iron_ore") + " " + TestLabFixtures.snapshot(tile) + " node{" + TestLabFixtures.snapshot(node) + "} output{" + TestLabFixtures.snapshot(fluid ? fluidOutput : itemOutput) + "} supply=" + TestLabSupply.describe(world); }
    private TestLabReport.Result result(TestLabReport.Status status, String detail) {
        // node is null until binding finishes, so early failures report node=null.
        return new TestLabReport.Result(status, detail + " controller=" + tile.getXCoord() + "," + tile.getYCoord() + "," + tile.getZCoord() + " node=" + (node == null ? "null" : node.getXCoord() + "," + node.getYCoord() + "," + node.getZCoord()));
    }
}

/*
 * Drives a heavy steam turbine controller through ten test phases, taking one sample per server
 * tick, and either returns a pass summary string or throws IllegalStateException at the first
 * failed check. Each call to tick compares the controller's saved NBT and the hatch contents
 * against the snapshot taken at the end of the previous call, and checks that steam, energy and
 * coolant are conserved. It then applies the current phase's rules. Before snapshotting again,
 * prepareNextTick resets the real input, dynamo and output hatches to the fixture the new phase
 * needs, so the constructor and tick both run prepareNextTick before snapshot. This class never
 * ticks the machine itself; it only observes state between calls.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.machine.MTEHeavySteamTurbine;
import com.velvelia.gtsr.common.machine.turbine.HeavySteamTurbineCycle;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;

import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTModHandler;

import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;

final class TestLabHeavySteamTurbineProbe {

    private final MTEHeavySteamTurbine machine;
    /**
     * Tile entities scanned by meta tile entity type on every pass, so input hatches, dynamos and
     * output hatches are picked out each time.
     */
    private final List<IGregTechTileEntity> ports;
    private final boolean heated;
    /**
     * Steam per tick fed in the full-flow phases; phase 2 feeds half of it, and any sample
     * consuming more than this fails.
     */
    private final int rated;
    /**
     * Rotor efficiency that phase 1 must reach and never pass; phase 2 requires the rotor to stay
     * exactly at it.
     */
    private final int limit;

    /**
     * Current phase, 0 to 9; both the switch in tick and prepareNextTick read it, and any other
     * value throws.
     */
    private int phase;
    /**
     * Tick at which the current phase began; elapsed, the basis of every timeout and decay check,
     * is measured from it.
     */
    private int started;
    private int samples;
    /**
     * Counts phase-1 samples with the rotor at the limit; it is never reset, so the 21 samples
     * need not be consecutive.
     */
    private int atLimitTicks;
    /**
     * Rotor efficiency recorded when a decay window opens; 20 ticks later the rotor must be 10
     * points lower, floored at 0.
     */
    private int stoppedEfficiency;
    /**
     * Tier-1 pulse counters: ticks since the low feed first consumed steam, and how many of those
     * ticks actually consumed steam.
     */
    private int pulseTicks;
    private int pulseWorkTicks;
    /**
     * Values captured by snapshot at the end of the previous call, so each sample measures the
     * deltas of a single tick.
     */
    private long energyBefore;
    private long steamBefore;
    private long coolantBefore;
    private long measuredEnergy;
    private long consumedSteam;
    private NBTTagCompound before;
    /**
     * Set once phase 4 sees exactly one EU generated from less than rated steam, and it stays set.
     */
    private boolean partialOutputSeen;
    /**
     * Set on the first phase-0 tick with any consumption; it gates the pulse window and the
     * running check.
     */
    private boolean lowFlowStarted;
    private boolean pulseComplete;

    TestLabHeavySteamTurbineProbe(MTEHeavySteamTurbine machine, List<IGregTechTileEntity> ports,
        int tick, boolean heated) {
        this.machine = machine;
        this.ports = ports;
        for (IGregTechTileEntity port : ports) {
            if (port.getMetaTileEntity() instanceof MTEHatchInput) {
                TestLabSupply.remove(port);
            }
        }
        this.heated = heated;
        // Only tier-1 turbines run the pulsed warm-up check.
        this.pulseComplete = machine.mMaterialTier != 1;
        this.rated = HeavySteamTurbineCycle.ratedSteam(machine.mMaterialTier, heated);
        this.limit = HeavySteamTurbineCycle.efficiencyLimit(machine.mMaterialTier, heated);
        this.started = tick;
        // The first fixture is applied before the snapshot, so steamBefore and energyBefore
        // already include this tick's fill and the emptied dynamo buffers.
        prepareNextTick();
        snapshot();
    }

    String tick(int tick) {
        // The constructor took its snapshot on this same tick, so a call here before any sample
        // has nothing to measure.
        if (samples == 0 && tick == started) return null;
        final NBTTagCompound after = state();
        // Steam debited is the hatch steam lost minus the growth of the controller's paidSteam;
        // e.g. hatch 1600 to 0 with paidSteam 0 to 100 counts 1500.
        final long consumed = steamBefore - inputSteam()
            + before.func_74762_e("paidSteam") - after.func_74762_e("paidSteam");
        // Sums the increase across all dynamo buffers; outside phases 3 and 4 prepareNextTick
        // empties the buffers, so this is their whole new content.
        final long generated = energy() - energyBefore;
        // Coolant produced is the output hatch gain plus the growth of the pending counter,
        // pendingSteam when heated and pendingWater otherwise.
        final long coolant = coolant() - coolantBefore
            + after.func_74762_e(heated ? "pendingSteam" : "pendingWater")
            - before.func_74762_e(heated ? "pendingSteam" : "pendingWater");
        final int effective = (int) machine.getEntryValue("steam_efficiency");
        require(consumed >= 0 && consumed <= rated, "actual fuel exceeds rated throughput");
        // Energy is steam weighted by efficiency and doubled for superheated steam, at 200 units
        // per EU, with energyCredit holding the remainder; e.g. 1600 ordinary steam at 100 gives
        // 160000, which is 800 EU if the credit is unchanged.
        require(
            consumed * effective * (heated ? 2 : 1)
                == generated * 200 + after.func_74762_e("energyCredit") - before.func_74762_e("energyCredit"),
            "weighted native energy/credit conservation failed");
        // Superheated steam must become the same amount of steam; ordinary steam yields one water
        // per 160 steam, with excessWater carrying the remainder, e.g. 1600 consumed gives 10
        // water.
        require(
            heated ? coolant == consumed
                : coolant * 160 + after.func_74762_e("excessWater")
                    - before.func_74762_e("excessWater") == consumed,
            "native coolant conservation failed");
        // The controller's reported actual_output and steam_rate must equal this tick's measured
        // EU and steam debit exactly.
        require(generated == (long) machine.getEntryValue("actual_output"),
            "displayed output differs from real dynamo");
        require(
            consumed == (long) machine.getEntryValue("steam_rate"),
            "displayed steam differs from actual debit");
        measuredEnergy += generated;
        consumedSteam += consumed;
        samples++;

        // rotor is the saved turbineEfficiency, while effective is the reported steam_efficiency
        // that this tick's energy was weighted by.
        final int rotor = after.func_74762_e("turbineEfficiency");
        final int elapsed = tick - started;
        switch (phase) {
            // Phase 0 feeds 16 per tick: the rotor must start from zero, consumption must begin
            // within 150 ticks, and the rotor must climb to 100 within 1400 ticks.
            case 0 -> {
                require(consumed <= 16 && effective <= 100 && rotor <= 100,
                    "low steam exceeded its efficiency cap");
                if (!lowFlowStarted && consumed > 0) {
                    require(before.func_74762_e("turbineEfficiency") == 0 && effective == 0,
                        "bounded low feed did not start from zero efficiency");
                    lowFlowStarted = true;
                }
                require(elapsed <= 150 || lowFlowStarted,
                    "low feed never started after native initialization");
                // In the tier-1 pulse window steam arrives only every fifth tick, and the rotor
                // must read 0 until 20 consuming ticks have passed and exactly 2 afterwards, all
                // within 200 ticks.
                if (lowFlowStarted && !pulseComplete) {
                    pulseTicks++;
                    if (consumed > 0) pulseWorkTicks++;
                    require(pulseTicks <= 200,
                        "five-tick pulse feed did not accumulate 20 actual working ticks");
                    require(rotor == (pulseWorkTicks < 20 ? 0 : 2),
                        "pulse feed lost cumulative warm-up: workTicks=" + pulseWorkTicks
                            + " rotor=" + rotor);
                    if (pulseWorkTicks == 20) pulseComplete = true;
                }
                if (lowFlowStarted && pulseComplete) require(
                    machine.getBaseMetaTileEntity().isActive(),
                    "low feed interrupted native running");
                require(elapsed <= 1400, "16L/t failed to warm naturally from zero to 100 percent");
                // Reaching 100 advances only after 60 ticks in phase 0, and only if some energy
                // and steam have been measured.
                if (rotor == 100 && elapsed >= 60) {
                    require(measuredEnergy > 0 && consumedSteam > 0,
                        "lowSteamProportionalOutput=FAIL");
                    advance(1, tick);
                }
            }
            // Phase 1 feeds rated steam until the rotor sits at the limit, failing if that takes
            // more than 2400 ticks.
            case 1 -> {
                require(rotor <= limit, "material/fuel efficiency limit exceeded");
                require(elapsed <= 2400, "rated flow did not reach the efficiency limit");
                if (rotor == limit && ++atLimitTicks >= 21) advance(2, tick);
            }
            // Phase 2 feeds rated/2 for 40 ticks; effective efficiency may not pass 100 while the
            // rotor keeps its saved limit.
            case 2 -> {
                require(consumed <= rated / 2 && effective <= 100,
                    "half feed generated above 100 percent efficiency");
                require(rotor == limit, "partial feed destroyed saved rotor efficiency");
                if (elapsed >= 40) {
                    stoppedEfficiency = rotor;
                    advance(3, tick);
                }
            }
            // Phase 3 fills every dynamo to capacity, so nothing may be consumed or generated and
            // the controller must stay allowed to work; the rotor must also lose 10 points in 20
            // ticks, e.g. 80 becomes 70 at elapsed 20.
            case 3 -> {
                require(consumed == 0 && generated == 0,
                    "full dynamo consumed fuel or overflowed");
                require(machine.getBaseMetaTileEntity().isAllowedToWork(),
                    "backpressure disabled automatic restart");
                if (elapsed == 20) require(rotor == Math.max(0, stoppedEfficiency - 10),
                    "idle decay is not 10 points/second");
                if (elapsed >= 40) advance(4, tick);
            }
            // Phase 4 leaves the first dynamo one EU short of full, so at most one EU fits per
            // tick; it advances after 40 ticks once that EU came from less than rated steam, and
            // fails after 150.
            case 4 -> {
                require(generated <= 1 && effective <= 100,
                    "fragmentary output room exceeded its real capacity");
                partialOutputSeen |= generated == 1 && consumed < rated;
                require(elapsed <= 150, "one-EU output room never resumed proportional generation");
                if (elapsed >= 40 && partialOutputSeen) advance(5, tick);
            }
            // Phase 5 floods the output hatches with coolant, so consumption must stop while the
            // controller stays allowed to work.
            case 5 -> {
                // Allow a short settling window before requiring the stop.
                if (elapsed > 10) require(consumed == 0, "full liquid output kept consuming fuel");
                require(machine.getBaseMetaTileEntity().isAllowedToWork(),
                    "coolant blockage disabled automatic restart");
                if (elapsed >= 40) advance(6, tick);
            }
            // Phase 6 drains the outputs again and advances on the first consuming tick, recording
            // the rotor for phase 7's decay check.
            case 6 -> {
                require(elapsed <= 150, "drained liquid output did not recover automatically");
                if (consumed > 0) {
                    stoppedEfficiency = rotor;
                    advance(7, tick);
                }
            }
            // Phase 7 feeds nothing; after 40 ticks the controller is disabled, and phase 8 checks
            // decay while it is disabled before re-enabling it.
            case 7 -> {
                require(consumed == 0, "fuel disappeared after supply was disconnected");
                if (elapsed == 20) require(rotor == Math.max(0, stoppedEfficiency - 10),
                    "fuel starvation decay mismatch");
                if (elapsed >= 40) {
                    stoppedEfficiency = rotor;
                    machine.getBaseMetaTileEntity().disableWorking();
                    advance(8, tick);
                }
            }
            case 8 -> {
                require(consumed == 0 && generated == 0, "disabled controller kept generating");
                if (elapsed == 20) require(rotor == Math.max(0, stoppedEfficiency - 10),
                    "disabled decay mismatch");
                if (elapsed >= 40) {
                    machine.getBaseMetaTileEntity().enableWorking();
                    advance(9, tick);
                }
            }
            // Phase 9 ends the run on the first consuming tick after re-enabling; it returns
            // before prepareNextTick, so no further fixture is applied.
            case 9 -> {
                require(elapsed <= 150, "enabled controller did not recover");
                if (consumed > 0) {
                    // Prove the controller NBT contract before reporting success.
                    verifyNbtRoundTrip(after);
                    return "nativeLowFeed=16L/t lowFlowWarmup=100% "
                        + "fullFlowLimit=" + limit + "% halfFlowEffectiveCap=100% "
                        + "fractionalOutputRoom=1EU PASS fullDynamo=PASS "
                        + "coolantBlockRecovery=PASS starvationDecay=10pp/s "
                        + "disabledDecay=10pp/s automaticRestart=PASS "
                        + "controllerNbtRoundTrip=PASS measuredEnergy=" + measuredEnergy
                        + "EU actualSteam=" + consumedSteam + "L samples=" + samples
                        + " steam=" + (heated ? "superheated" : "ordinary")
                        + " pulsedWarmup=" + (machine.mMaterialTier == 1
                            ? "5tick_period_20_actual_workticks_0to2_PASS" : "not_applicable")
                        + " fixture=real_input_hatch_fill_and_output_drain"
                        + "_real_dynamo_buffer_only manualMachineTicks=0";
                }
            }
            default -> throw new IllegalStateException("Unknown heavy probe phase " + phase);
        }
        // Runs after the switch, so a phase just changed by advance gets its own fixture on the
        // very next tick.
        prepareNextTick();
        snapshot();
        return null;
    }

    /**
     * Changes only the phase and restarts the elapsed clock; the per-phase counters are not reset.
     */
    private void advance(int nextPhase, int tick) {
        phase = nextPhase;
        started = tick;
    }

    private void prepareNextTick() {
        // Inside the pulse window the hatches keep leftover steam; otherwise each tick starts from
        // empty input hatches.
        final boolean pulseWindow = phase == 0 && lowFlowStarted && !pulseComplete;
        if (!pulseWindow) {
            for (IGregTechTileEntity port : ports) {
                final IMetaTileEntity meta = port.getMetaTileEntity();
                if (meta instanceof MTEHatchInput hatch) hatch.drain(Integer.MAX_VALUE, true);
            }
        }
        // Steam per tick is 16 in phase 0, rated/2 in phase 2, none in phase 7 and rated in every
        // other phase; e.g. rated 1600 gives 800 in phase 2.
        int remaining = phase == 0 ? 16 : phase == 2 ? rated / 2 : phase == 7 ? 0 : rated;
        // The pulse feed adds 16 only on every fifth pulse tick and only when the hatches hold no
        // matching steam; otherwise it adds nothing.
        if (pulseWindow) remaining = pulseTicks % 5 == 0 && inputSteam() == 0 ? 16 : 0;
        // Fills the hatches in order until the amount is placed; the whole amount must fit or the
        // fixture fails.
        for (IGregTechTileEntity port : ports) {
            if (remaining <= 0) break;
            final IMetaTileEntity meta = port.getMetaTileEntity();
            if (meta instanceof MTEHatchInput hatch) {
                final FluidStack fluid = heated ? GTModHandler.getSuperHeatedSteam(remaining)
                    : GTModHandler.getSteam(remaining);
                remaining -= hatch.fill(ForgeDirection.UNKNOWN, fluid, true);
            }
        }
        require(remaining == 0, "real hatch rejected the bounded fuel fixture");
        // first marks the first dynamo found, and its staying true afterwards shows that no dynamo
        // exists.
        boolean first = true;
        for (IGregTechTileEntity port : ports) {
            if (!isDynamo(port)) continue;
            // Phase 3 fills every dynamo, phase 4 leaves the first one EU short, and every other
            // phase empties them so that generated counts only new EU.
            if (phase == 3) ((BaseMetaTileEntity) port).setStoredEU(port.getEUCapacity());
            else if (phase == 4) ((BaseMetaTileEntity) port)
                .setStoredEU(port.getEUCapacity() - (first ? 1 : 0));
            else require(port.decreaseStoredEnergyUnits(port.getStoredEU(), false),
                "native dynamo load refused EU");
            first = false;
        }
        require(!first, "real dynamo fixture missing");
        // Output hatches are flooded with Integer.MAX_VALUE coolant in phase 5 and drained in
        // every other phase.
        for (IGregTechTileEntity port : ports) {
            final IMetaTileEntity meta = port.getMetaTileEntity();
            if (meta instanceof MTEHatchOutput hatch) {
                if (phase == 5) hatch.fill(ForgeDirection.UNKNOWN,
                    heated ? Materials.Steam.getGas((long) Integer.MAX_VALUE)
                        : GTModHandler.getDistilledWater((long) Integer.MAX_VALUE), true);
                else hatch.drain(Integer.MAX_VALUE, true);
            }
        }
    }

    /**
     * Must run after prepareNextTick, so the next sample's deltas start from the fixture state.
     */
    private void snapshot() {
        before = state();
        energyBefore = energy();
        steamBefore = inputSteam();
        coolantBefore = coolant();
    }

    /**
     * Fresh copy of the controller's saved NBT, read for counters such as paidSteam, energyCredit
     * and turbineEfficiency.
     */
    private NBTTagCompound state() {
        final NBTTagCompound nbt = new NBTTagCompound();
        machine.saveNBTData(nbt);
        return nbt;
    }

    private long energy() {
        long total = 0;
        for (IGregTechTileEntity port : ports) if (isDynamo(port)) total += port.getStoredEU();
        return total;
    }

    /**
     * Both dynamo hatch classes count toward energy and receive the dynamo fixture.
     */
    private boolean isDynamo(IGregTechTileEntity port) {
        return port.getMetaTileEntity() instanceof MTEHatchDynamo
            || port.getMetaTileEntity() instanceof MTEHatchDynamoMulti;
    }

    /**
     * Only steam of this run's type counts, so other fluids in the input hatches never enter
     * consumed.
     */
    private long inputSteam() {
        long total = 0;
        for (IGregTechTileEntity port : ports) {
            final IMetaTileEntity meta = port.getMetaTileEntity();
            if (meta instanceof MTEHatchInput hatch) {
                final FluidStack fluid = hatch.getFluid();
                if (SteamTurbineSteamTypes.classifyFluid(fluid)
                    == (heated ? SteamTurbineSteamTypes.SteamType.SH_STEAM
                        : SteamTurbineSteamTypes.SteamType.STEAM)) {
                    total += fluid.amount;
                }
            }
        }
        return total;
    }

    /**
     * Counts only the expected coolant: steam gas for superheated runs and distilled water
     * otherwise.
     */
    private long coolant() {
        long total = 0;
        for (IGregTechTileEntity port : ports) {
            final IMetaTileEntity meta = port.getMetaTileEntity();
            if (meta instanceof MTEHatchOutput hatch) {
                final FluidStack fluid = hatch.getFluid();
                final FluidStack want = heated ? Materials.Steam.getGas(1L)
                    : GTModHandler.getDistilledWater(1L);
                if (fluid != null && fluid.isFluidEqual(want)) total += fluid.amount;
            }
        }
        return total;
    }

    /**
     * Loads the saved NBT into a fresh controller with the same meta tile ID placed 16 blocks
     * above, saves it again, and compares ten integer keys plus the superheated flag.
     */
    private void verifyNbtRoundTrip(NBTTagCompound saved) {
        final IGregTechTileEntity original = machine.getBaseMetaTileEntity();
        final WorldServer world = (WorldServer) original.getWorld();
        final int x = original.getXCoord(), y = original.getYCoord() + 16, z = original.getZCoord();
        // The spot 16 blocks up must be air before the temporary machine is placed there.
        require(world.func_147437_c(x, y, z), "NBT fixture position is occupied");
        final IGregTechTileEntity temporary =
            TestLabFixtures.machine(world, x, y, z, original.getMetaTileID());
        try {
            final MTEHeavySteamTurbine restored =
                (MTEHeavySteamTurbine) temporary.getMetaTileEntity();
            restored.loadNBTData(saved);
            final NBTTagCompound roundTrip = new NBTTagCompound();
            restored.saveNBTData(roundTrip);
            for (String key : new String[] {
                "energyCredit", "paidSteam", "excessWater", "pendingWater", "pendingSteam",
                "materialTier", "turbineEfficiency", "workingTicks", "idleTicks", "fullFlowTicks" }) {
                require(
                    saved.func_74762_e(key) == roundTrip.func_74762_e(key),
                    "NBT changed " + key);
            }
            require(saved.func_74767_n("superheated") == roundTrip.func_74767_n("superheated"),
                "NBT changed fuel type");
        } finally {
            // Cleanup runs even when a comparison throws: the temporary machine is disabled and
            // must still be at that spot with the fixture owner, then its tile entity and block
            // are removed and the spot must be air again.
            temporary.disableWorking();
            require(world.func_147438_o(x, y, z) == temporary
                    && TestLabFixtures.OWNER.equals(temporary.getOwnerUuid()),
                "NBT fixture ownership changed before cleanup");
            world.func_147475_p(x, y, z);
            world.func_147468_f(x, y, z);
            require(world.func_147437_c(x, y, z) && world.func_147438_o(x, y, z) == null,
                "NBT fixture cleanup failed");
        }
    }

    /**
     * Failure messages carry the phase and sample count, to show which check broke and when.
     */
    private void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(
            "Heavy phase=" + phase + " sample=" + samples + " " + message);
    }
}

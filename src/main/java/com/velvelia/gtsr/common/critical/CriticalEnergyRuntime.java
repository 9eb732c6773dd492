/*
 * Runs fixed-length closed batches for three machine kinds. Each batch is funded up front by
 * debiting a snapshot of input fluids (and, for solar, items), then counted for CYCLE_TICKS ticks,
 * then delivered by committing the planned outputs and crediting any EU to the owner's wireless
 * network. tick is the entry point: it picks startTurbine, startChemical or startSolar to fund a
 * batch, and each path ends in fund or fundCompoundPayment, which write the batch ledger into the
 * state's energy runtime NBT. Steps that touch stock or the wireless network set the "uncertain"
 * flag first and clear it only after success, so a failure leaves the machine locked instead of
 * repeating a debit or credit. Turbines also carry a warm-up counter that tick raises and idleTick
 * lowers. Chemical batteries keep a multi-tick escrow of paid fluids, which settleChemicalEscrow
 * can pay out.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.api.compat.GTSRHatchFluidAccess;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.items.IrradiatedDust;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputME;

import goodgenerator.items.GGMaterial;

import gregtech.api.enums.Materials;
import gregtech.api.enums.Mods;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import gregtech.common.misc.WirelessNetworkManager;

import gtPlusPlus.core.material.MaterialMisc;

import gtnhintergalactic.config.IGConfig;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Closed-batch runtime for critical turbines, chemical batteries and solar boilers. */
public final class CriticalEnergyRuntime {
    /**
     * Length of one batch in ticks, and also the ceiling of the turbine warm-up counter after
     * migration.
     */
    public static final int CYCLE_TICKS = 400;
    /**
     * Highest chemical ledger schema the runtime accepts. tick and the start path refuse anything
     * above it or below zero, and startChemicalConfirmed upgrades older ledgers to it.
     */
    public static final int CHEMICAL_COMPOUND_SCHEMA = 5;
    /**
     * Stored chemical payment policy numbers. compoundPaymentPolicy accepts only these four, and
     * compoundPaymentMatch picks its recipe matcher by them. Values 2 and 3 are also read as
     * turbinePolicy values by the turbine warm-up code.
     */
    private static final int CHEMICAL_POLICY_LEGACY_V2 = 2;
    private static final int CHEMICAL_POLICY_COMPOUND_V3 = 3;
    private static final int CHEMICAL_POLICY_CIRCUIT_V4 = 4;
    private static final int CHEMICAL_POLICY_REACTION_V5 = 5;
    /**
     * Marker for the current turbine warm-up scale. It is written to turbineWarmthScale and
     * turbinePolicy once a ledger uses the 0..CYCLE_TICKS range.
     */
    private static final int TURBINE_POLICY = 4;
    /**
     * Warm-up range of older turbine ledgers, which migrateTurbineWarmth rescales onto
     * CYCLE_TICKS.
     */
    private static final int LEGACY_TURBINE_WARMUP_TICKS = 3600;
    /**
     * Shared empty arrays for calls that have no item or fluid part.
     */
    private static final ItemStack[] NO_ITEMS = new ItemStack[0];
    private static final FluidStack[] NO_FLUIDS = new FluidStack[0];

    private CriticalEnergyRuntime() {}

    /**
     * Cools an idle turbine by one warm-up tick per world tick; other machine kinds return at
     * once. The lastIdleTick guard makes a second call in the same world tick do nothing. A
     * machine that worked in the previous tick (lastWorkTick == now - 1) only has idleTicks reset
     * instead of cooling. Example: turbineRunTicks 120 becomes 119 and efficiency is recomputed
     * from 119; at 0 it stays 0.
     */
    public static void idleTick(CriticalMachineState state) {
        if (!adaptive(state)) return;
        NBTTagCompound data = state.energyRuntimeData();
        // Runs before the guards, so a ledger written under an older warm-up scale is rescaled
        // before it is read here.
        migrateTurbineWarmth(state, data);
        long now = state.worldObj.func_82737_E();
        if (data.func_74764_b("lastIdleTick") && data.func_74763_f("lastIdleTick") == now) return;
        data.func_74772_a("lastIdleTick", now);
        if (data.func_74764_b("lastWorkTick")
            && data.func_74763_f("lastWorkTick") == now - 1L) {
            if (data.func_74762_e("idleTicks") != 0) {
                data.func_74768_a("idleTicks", 0);
                state.func_70296_d();
            }
            return;
        }
        // Clamped at zero, so repeated idle ticks cannot drive the counter negative.
        int ticks = Math.max(0, data.func_74762_e("turbineRunTicks") - 1);
        data.func_74768_a("turbineRunTicks", ticks);
        data.func_74768_a("efficiency", CriticalEnergyMath.runningEfficiency(ticks));
        state.func_70296_d();
    }

    /**
     * Only turbines use the warm-up counter and efficiency.
     */
    private static boolean adaptive(CriticalMachineState state) {
        return state.getMachineKind() == CriticalMachineKind.TURBINE;
    }

    /**
     * Rescales turbineRunTicks and turbineTargetWarmupTicks onto the 0..CYCLE_TICKS range once per
     * ledger; turbineWarmthScale equal to TURBINE_POLICY marks it done. For turbinePolicy 2 the
     * target is the full legacy range, and for 3 it is the stored target. Both are clamped to
     * LEGACY_TURBINE_WARMUP_TICKS and scaled by 400/3600. Example: 1800 run ticks become
     * 1800*400/3600 = 200, and a stored target of 900 becomes 100. Policy 4 values are only
     * clamped to 0..400, and any other policy resets both to zero.
     */
    private static void migrateTurbineWarmth(CriticalMachineState state, NBTTagCompound data) {
        if (data.func_74762_e("turbineWarmthScale") == TURBINE_POLICY) return;
        int policy = data.func_74762_e("turbinePolicy"), ticks = 0, target = 0;
        if (policy == CHEMICAL_POLICY_LEGACY_V2 || policy == CHEMICAL_POLICY_COMPOUND_V3) {
            ticks = Math.max(0, Math.min(LEGACY_TURBINE_WARMUP_TICKS, data.func_74762_e("turbineRunTicks")));
            target = policy == CHEMICAL_POLICY_LEGACY_V2 ? LEGACY_TURBINE_WARMUP_TICKS
                : Math.max(0, Math.min(LEGACY_TURBINE_WARMUP_TICKS, data.func_74762_e("turbineTargetWarmupTicks")));
            // The long product keeps ticks*400 from overflowing before the division. toIntExact
            // cannot fail here because the result is at most 400.
            ticks = Math.toIntExact((long) ticks * CYCLE_TICKS / LEGACY_TURBINE_WARMUP_TICKS);
            target = Math.toIntExact((long) target * CYCLE_TICKS / LEGACY_TURBINE_WARMUP_TICKS);
        } else if (policy == TURBINE_POLICY) {
            ticks = Math.max(0, Math.min(CYCLE_TICKS, data.func_74762_e("turbineRunTicks")));
            target = Math.max(0, Math.min(CYCLE_TICKS, data.func_74762_e("turbineTargetWarmupTicks")));
        }
        data.func_74768_a("turbineRunTicks", ticks);
        data.func_74768_a("turbineTargetWarmupTicks", target);
        data.func_74768_a("turbineWarmthScale", TURBINE_POLICY);
        // Efficiency is recomputed from the rescaled counter so that it matches the new range.
        data.func_74768_a("efficiency", CriticalEnergyMath.runningEfficiency(ticks));
        state.func_70296_d();
    }

    /**
     * Maps a steam mode to a 1 L stack of one of six steam fluids. floorMod folds any int into
     * 0..5, so -1 selects case 5 and 7 selects case 1; the default branch is not reached.
     */
    public static FluidStack steam(int mode) {
        switch (Math.floorMod(mode, 6)) {
            case 0:
                return GTModHandler.getSteam(1L);
            case 1:
                return GTModHandler.getSuperHeatedSteam(1);
            case 2:
                // Forge's registry lookup returns null when no fluid is registered under this
                // name, so this case can yield null.
                return FluidRegistry.getFluidStack("supercriticalsteam", 1);
            case 3:
                return Materials.DenseSteam.getGas(1L);
            case 4:
                return Materials.DenseSuperheatedSteam.getGas(1L);
            case 5:
                return Materials.DenseSupercriticalSteam.getGas(1L);
            default:
                return null;
        }
    }

    /**
     * Power multiplier for the world the machine is in. A provider whose class name matches the
     * fixed string gets the private-dimension factor, and without Galacticraft the factor is 1.0.
     * With Galacticraft, an orbit provider is looked up by the string form of the planet it
     * orbits, found through reflection. Any other provider is looked up by its dimension id as a
     * string. Both lookups go through the dyson swarm config.
     */
    public static double dimensionFactor(World world) {
        WorldProvider provider = world.field_73011_w;
        if (provider.getClass().getName()
            .equals("me.eigenraven.personalspace.world.PersonalWorldProvider")) return CriticalSolarPolicy.PRIVATE_DIMENSION_FACTOR;
        if (!Mods.GalacticraftCore.isModLoaded()) return 1.0D;
        try {
            Class<?> orbit = Class.forName("micdoodle8.mods.galacticraft.api.world.IOrbitDimension");
            if (orbit.isInstance(provider))
                return IGConfig.dysonSwarm.getPowerFactor(
                    String.valueOf(
                        orbit.getMethod("getPlanetToOrbit")
                            .invoke(provider)));
        } catch (ReflectiveOperationException e) {
            // A reflection failure while Galacticraft is loaded is thrown instead of returning a
            // factor.
            throw new IllegalStateException("Cannot resolve loaded Galacticraft orbit provider", e);
        }
        return IGConfig.dysonSwarm.getPowerFactor(String.valueOf(provider.field_76574_g));
    }

    /**
     * Advances one batch by one tick. The order is: refuse without a host; for solar, claim the
     * dimension's night slot for this structure; refuse unknown battery schemas and any ledger
     * still marked uncertain; migrate turbine warmth; fund a new batch if none is funded; count
     * progress up to CYCLE_TICKS; then deliver. Delivery runs in the same tick that progress
     * reaches 400. It runs again on later ticks while outputs are blocked, because progress stays
     * at 400.
     */
    public static void tick(CriticalMachineState state, MTECriticalMachine host) {
        if (host == null) {
            state.fail("没有真实工作仓口");
            return;
        }
        boolean solar = state.getMachineKind() == CriticalMachineKind.SOLAR;
        // The claim is made on every solar tick, funded or not, and a failed claim stops here
        // before any stock is read.
        if (solar && !CriticalWorldData.get(state.worldObj)
            .claimNight(state.worldObj, state.getStructureId())) {
            state.failRuntime("runtime.night_conflict", "本维度已有先启动的辐照锅炉");
            return;
        }
        NBTTagCompound data = state.energyRuntimeData();
        // Checked here as well as at chemical start, so a battery whose schema is out of range
        // stops even with a batch already funded.
        if (state.getMachineKind() == CriticalMachineKind.BATTERY && (data.func_74762_e("chemicalSchema") > CHEMICAL_COMPOUND_SCHEMA
            || data.func_74762_e("chemicalSchema") < 0)) {
            state.fail("化学燃料账本版本未知，已冻结等待核验");
            return;
        }
        // An uncertain ledger means a debit or credit may have partly happened. tick stops here
        // while it is set and does not clear it.
        if (data.func_74767_n("uncertain")) {
            state.failRuntime("runtime.uncertain", "批次提交结果不确定，已锁定以保护原料和无线电量");
            return;
        }
        if (adaptive(state)) migrateTurbineWarmth(state, data);
        // Unsupported dual input hatches are checked before each funding attempt, so no stock is
        // snapshotted through them.
        if (!data.func_74767_n("funded")) {
            if (GTSRHatchFluidAccess.hasUnsupportedDuals(
                host.getCriticalDualInputHatches())) {
                state.fail("不支持的工作流体输入实现；当前仅支持GT205原生样板仓与Slave");
                return;
            }
            boolean started = solar ? startSolar(state, host, data)
                : state.getMachineKind() == CriticalMachineKind.BATTERY
                    ? startChemical(state, host, data)
                    : startTurbine(state, host, data);
            if (!started) return;
        }
        // progress counts completed work ticks of the funded batch, from 0 to CYCLE_TICKS.
        int progress = data.func_74762_e("progress");
        if (progress < CYCLE_TICKS) {
            progress++;
            data.func_74768_a("progress", progress);
            data.func_74772_a("lastWorkTick", state.worldObj.func_82737_E());
            // Only ledgers with a known turbinePolicy move their warm-up here, by one step per
            // work tick toward the target.
            if (adaptive(state)
                && (data.func_74762_e("turbinePolicy") == CHEMICAL_POLICY_LEGACY_V2
                    || data.func_74762_e("turbinePolicy") == CHEMICAL_POLICY_COMPOUND_V3
                    || data.func_74762_e("turbinePolicy") == TURBINE_POLICY)) {
                int ticks = Math.max(0, Math.min(CYCLE_TICKS, data.func_74762_e("turbineRunTicks")));
                // Policy 2 ledgers warm toward the full cycle, and newer ones toward the stored
                // target.
                int target = data.func_74762_e("turbinePolicy") == CHEMICAL_POLICY_LEGACY_V2 ? CYCLE_TICKS
                    : Math.max(0, Math.min(CYCLE_TICKS, data.func_74762_e("turbineTargetWarmupTicks")));
                // Integer.compare gives -1, 0 or 1, so the counter moves one step toward the
                // target and then holds. Example: target 300 with ticks 120 gives 121; target 100
                // with ticks 150 gives 149.
                ticks += Integer.compare(target, ticks);
                data.func_74768_a("turbineRunTicks", ticks);
                data.func_74768_a(
                    "efficiency",
                    CriticalEnergyMath.runningEfficiency(ticks));
            }
            state.setRuntimeBatch(progress, CYCLE_TICKS, 0L, "工作 " + progress + "/" + CYCLE_TICKS);
            state.func_70296_d();
            // Returns unless this increment completed the cycle, so the last work tick falls
            // through into delivery.
            if (progress < CYCLE_TICKS) return;
        }

        // Delivery reads the ledger written at funding time rather than current stock, so the
        // outputs match what was paid for.
        List<CriticalEnergyPorts.FluidAmount> fluids = readFluids(data.func_150295_c("outputs", 10));
        ItemStack[] items = readItems(data.func_150295_c("items", 10));
        CriticalEnergyPorts.OutputPlan output = CriticalEnergyPorts.outputs(host, fluids, items);
        // A null plan means the outputs do not fit yet. The batch stays funded at full progress
        // and is retried next tick.
        if (output == null) {
            state.failRuntime("runtime.output_blocked", "等待批次输出空间");
            return;
        }
        try {
            // uncertain is set and saved before outputs are committed and EU is added. An
            // exception between those steps therefore leaves the batch locked instead of delivered
            // twice.
            data.func_74757_a("uncertain", true);
            state.func_70296_d();
            output.commit();
            BigInteger eu = number(data, "eu");
            if (eu.signum() > 0) {
                // owner was written at funding time, and it is parsed only when there is EU to
                // credit.
                UUID owner = UUID.fromString(data.func_74779_i("owner"));
                WirelessNetworkManager.strongCheckOrAddUser(owner);
                // A false return from the wireless add is treated like an exception and locks the
                // batch.
                if (!WirelessNetworkManager.addEUToGlobalEnergyMap(owner, eu))
                    throw new IllegalStateException("Wireless increment rejected");
            }
            // Remainders computed at funding become current only now, so a batch that never
            // delivers does not advance them.
            data.func_74768_a("waterRemainder", data.func_74762_e("nextWaterRemainder"));
            data.func_74768_a("generationRemainder", data.func_74762_e("nextGenerationRemainder"));
            data.func_74757_a("funded", false);
            data.func_74757_a("uncertain", false);
            data.func_74768_a("progress", 0);
            // Clearing the ledger keys and funded lets the next tick fund a fresh batch.
            data.func_82580_o("outputs");
            data.func_82580_o("items");
            data.func_82580_o("inputs");
            // lastGeneratedEU keeps the delivered amount after eu is reset to "0".
            data.func_74778_a("lastGeneratedEU", eu.toString());
            data.func_74778_a("eu", "0");
            state.setRuntimeBatch(0, 0, 0L, "批次交付完成");
            state.func_70296_d();
        } catch (RuntimeException e) {
            // Only the exception class name is stored. uncertain stays set and the batch keys stay
            // in place.
            data.func_74778_a("commitFailure", e.getClass()
                .getSimpleName());
            state.failRuntime("runtime.uncertain", "批次提交结果不确定，已锁定以保护原料和无线电量");
            state.func_70296_d();
        }
    }

    /**
     * Funds a turbine batch from the entire steam stock: for each of the six steam modes it totals
     * the snapshot and plans a debit of all of it. CriticalEnergyMath.turbine turns the six
     * volumes and the carried water remainder into raw heat, distilled water and a new remainder.
     * Nothing is removed until fundAdaptive, so every earlier exit keeps the steam. The volumes,
     * heat, water and efficiency are stored only after funding succeeds.
     */
    private static boolean startTurbine(
        CriticalMachineState state, MTECriticalMachine host, NBTTagCompound data) {
        List<CriticalEnergyPorts.Input> snapshot = CriticalEnergyPorts.snapshot(host);
        List<CriticalEnergyPorts.Debit> debits = new ArrayList<>();
        BigInteger[] volumes = new BigInteger[6];
        for (int i = 0; i < 6; i++) {
            FluidStack type = steam(i);
            volumes[i] = CriticalEnergyPorts.total(snapshot, type);
            if (volumes[i].signum() > 0)
                debits.addAll(CriticalEnergyPorts.take(snapshot, type, volumes[i]));
        }
        CriticalEnergyMath.TurbineBatch batch = CriticalEnergyMath
            .turbine(volumes, data.func_74762_e("waterRemainder"));
        // Zero raw heat means the steam present does not add up to a whole batch. This only sets a
        // status and does not call fail.
        if (batch.rawHeat.signum() == 0) {
            state.setRuntimeBatch(0, 0, 0L, "没有完整可执行批次");
            return false;
        }
        List<CriticalEnergyPorts.FluidAmount> outputs = new ArrayList<>();
        if (batch.water.signum() > 0)
            outputs.add(
                new CriticalEnergyPorts.FluidAmount(
                    GTModHandler.getDistilledWater(1L),
                    batch.water));
        // Output space for the water is checked before any debit, so a full output leaves the
        // steam untouched.
        if (CriticalEnergyPorts.outputs(host, outputs, NO_ITEMS) == null) {
            state.fail("批次输出空间不足，蒸汽已保留");
            return false;
        }
        // The wireless owner is resolved now and stored, so delivery credits the same identity.
        UUID owner = WirelessNetworkManager.processInitialSettings(host.getBaseMetaTileEntity());
        if (owner == null) {
            state.fail("无线网络缺少控制器owner身份");
            return false;
        }
        data.func_74778_a("owner", owner.toString());
        if (!fundAdaptive(state, data, debits, outputs, batch.rawHeat, batch.remainder)) return false;
        for (int i = 0; i < 6; i++)
            data.func_74778_a("turbineVolume" + i, volumes[i].toString());
        data.func_74778_a("turbineRawHeat", batch.rawHeat.toString());
        data.func_74778_a("turbineWater", batch.water.toString());
        // Records the efficiency that fundAdaptive just wrote for this batch.
        data.func_74768_a("turbineEfficiency", data.func_74762_e("efficiency"));
        state.func_70296_d();
        return true;
    }

    /**
     * Wraps the chemical start so that any runtime exception, such as a malformed ledger number or
     * a validation throw, sets uncertain, stores the exception class and fails. The paid fluids
     * and any debit intent stay in place.
     */
    private static boolean startChemical(CriticalMachineState state, MTECriticalMachine host,
        NBTTagCompound data) {
        try {
            return startChemicalConfirmed(state, host, data);
        } catch (RuntimeException failure) {
            data.func_74757_a("uncertain", true);
            data.func_74778_a("commitFailure", failure.getClass()
                .getSimpleName());
            state.func_70296_d();
            return state.fail("化学燃料账本或实扣结果异常，已锁定等待核验");
        }
    }

    /**
     * Funds a chemical battery batch through a two-stage escrow. First it freezes a payment: the
     * whole stock of every fluid seen, with the recipe picked by the programmed circuit. Then,
     * over one or more ticks, it debits whatever is still missing of each entry and adds each
     * confirmed amount to the payment. Only when every entry is fully confirmed does
     * fundCompoundPayment turn the payment into a funded batch; until then the paid part stays in
     * escrow.
     */
    private static boolean startChemicalConfirmed(CriticalMachineState state, MTECriticalMachine host,
        NBTTagCompound data) {
        int schema = data.func_74762_e("chemicalSchema");
        if (schema > CHEMICAL_COMPOUND_SCHEMA || schema < 0) return state
            .fail("化学燃料账本版本未知，已冻结等待核验");
        // Hatches whose class is exactly MTEHatchCriticalInputME are left out of the
        // unsupported-source check; subclasses are still checked.
        if (GTSRHatchFluidAccess.hasUnsupportedWorkingFluidSources(
            host.getCriticalInputHatches()
                .stream()
                .filter(h -> h.getClass() != MTEHatchCriticalInputME.class)
                .collect(Collectors.toList()),
            host.getCriticalDualInputHatches())) {
            return state.fail("不支持的化学流体输入实现，原料保留");
        }
        // Legacy per-spectrum credits must be paid out before a compound payment can start, and a
        // failed settlement stops the start.
        if (data.func_150295_c("chemicalCredits", 10)
            .func_74745_c() != 0 && !settleChemicalEscrow(state, host)) return false;
        // Called for its checks and for writing the default policy on schema 2 ledgers; the
        // returned policy is not needed here.
        if (data.func_74764_b("chemicalCompoundPayment")) compoundPaymentPolicy(data, schema);
        // Upgrades the ledger to the current schema and drops chemicalWindow, after any existing
        // payment has been checked against the old schema.
        if (schema != CHEMICAL_COMPOUND_SCHEMA || data.func_74764_b("chemicalWindow")) {
            data.func_74768_a("chemicalSchema", CHEMICAL_COMPOUND_SCHEMA);
            data.func_82580_o("chemicalWindow");
            state.func_70296_d();
        }
        List<CriticalEnergyPorts.Input> snapshot = CriticalEnergyPorts.snapshot(host);
        UUID owner = WirelessNetworkManager.processInitialSettings(host.getBaseMetaTileEntity());
        if (owner == null) return state.fail("无线网络缺少控制器owner身份");
        // With no frozen payment yet, the circuit picks the recipe. Each circuit problem fails
        // with the stock left alone.
        if (!data.func_74764_b("chemicalCompoundPayment")) {
            int circuit = CriticalChemicalCircuit.read(host.getCriticalInputBusses());
            if (circuit == CriticalChemicalCircuit.MISSING) return state.fail("输入总线缺少编程电路，需设置编号2至9");
            if (circuit == CriticalChemicalCircuit.INVALID) return state.fail("编程电路编号必须为2至9，原料保留");
            if (circuit == CriticalChemicalCircuit.CONFLICT) return state.fail("输入总线存在不同编号的编程电路，原料保留");
            if (!captureCompoundPayment(state, data, snapshot, owner, circuit)) return false;
        } else if (!owner.toString()
            .equals(data.func_74779_i("chemicalEscrowOwner"))) {
            // A payment in progress is bound to its owner, so a different owner stops funding
            // until the escrow is settled.
            return state.fail("化学已付燃料收款人变化，需先核验托管");
        }
        NBTTagList payment = data.func_150295_c("chemicalCompoundPayment", 10);
        // Both checks throw on a malformed or unmatched payment, and the wrapper turns that into a
        // lock.
        validateCompoundPayment(payment);
        if (compoundPaymentMatch(data, false) == null) {
            throw new IllegalStateException("Invalid frozen compound selection");
        }
        // One Allocation over the snapshot serves every entry, so the debits for all fluids are
        // planned from the same stock view.
        CriticalEnergyPorts.Allocation allocation = new CriticalEnergyPorts.Allocation(snapshot);
        List<CriticalEnergyPorts.Debit> debits = new ArrayList<>();
        // Maps each planned debit back to its payment entry by identity, so the confirm callback
        // credits the right entry.
        Map<CriticalEnergyPorts.Debit, NBTTagCompound> paidEntries = new IdentityHashMap<>();
        for (int i = 0; i < payment.func_74745_c(); i++) {
            NBTTagCompound entry = payment.func_150305_b(i);
            FluidStack fluid = FluidStack.loadFluidStackFromNBT(entry);
            // missing is what is still owed for this fluid: target minus confirmed. Example: a
            // target of 1000 L with 600 confirmed asks for 400 L, and the start waits unless the
            // snapshot holds at least 400 L.
            BigInteger missing = number(entry, "targetLitres").subtract(number(entry, "confirmedLitres"));
            if (CriticalEnergyPorts.total(snapshot, fluid)
                .compareTo(missing) < 0) return state.fail("全仓批次实收未齐；已付流体托管，等待剩余原料");
            for (CriticalEnergyPorts.Debit debit : allocation.take(fluid, missing)) {
                debits.add(debit);
                paidEntries.put(debit, entry);
            }
        }
        // A recheck right before debiting: stock that changed since the snapshot stops the start
        // with nothing taken.
        if (!CriticalEnergyPorts.canDebit(debits)) return state.fail("燃料库存已变化，等待重新收款");
        // The intent lists every planned debit with a zero confirmed amount. It is saved, with a
        // fresh debit id and uncertain set, before anything is removed.
        NBTTagList intent = new NBTTagList();
        Map<CriticalEnergyPorts.Debit, NBTTagCompound> receipts = new IdentityHashMap<>();
        for (CriticalEnergyPorts.Debit debit : debits) {
            NBTTagCompound entry = debit.source.fluid.writeToNBT(new NBTTagCompound());
            entry.func_74778_a("requestedLitres", Long.toString(debit.amount));
            entry.func_74778_a("confirmedLitres", "0");
            intent.func_74742_a(entry);
            receipts.put(debit, entry);
        }
        data.func_74782_a("chemicalDebitIntent", intent);
        data.func_74778_a("chemicalDebitId", UUID.randomUUID().toString());
        data.func_74757_a("uncertain", true);
        state.func_70296_d();
        CriticalEnergyPorts.DebitResult result = CriticalEnergyPorts
            .debitConfirmed(debits, (debit, confirmed) -> {
                NBTTagCompound entry = paidEntries.get(debit);
                NBTTagCompound receipt = receipts.get(debit);
                BigInteger amount = BigInteger.valueOf(confirmed);
                entry.func_74778_a(
                    "confirmedLitres",
                    number(entry, "confirmedLitres").add(amount)
                        .toString());
                receipt.func_74778_a(
                    "confirmedLitres",
                    number(receipt, "confirmedLitres").add(amount)
                        .toString());
                state.func_70296_d();
            });
        // An uncertain result keeps uncertain set and leaves both the payment and the intent in
        // place.
        if (result.uncertain) return state
            .fail("化学燃料实扣结果不确定，已付明细与扣款意图保留待核验");
        // A certain result, complete or not, clears the intent and the lock, while confirmed
        // litres stay on the payment.
        data.func_82580_o("chemicalDebitIntent");
        data.func_74757_a("uncertain", false);
        state.func_70296_d();
        // Partial debits stay in escrow, and a later tick asks only for the remainder.
        if (!result.complete) {
            return state.fail("全仓批次实收未齐；已付流体托管，等待剩余原料");
        }
        return fundCompoundPayment(state, data, owner);
    }

    /**
     * Freezes a payment from the current snapshot. Stock is summed per fluid id in snapshot order,
     * keeping the first FluidStack seen for each id. If the best recipe for the circuit is
     * eligible, one entry is written per fluid with positive stock, targeting its whole summed
     * volume. It is priced from the first fuel definition for that fluid, or at 0 EU/L with
     * spectrum -1 when there is none. The recipe id, circuit, owner and a fresh payment id are
     * stored under policy 5; nothing is debited here.
     */
    private static boolean captureCompoundPayment(CriticalMachineState state, NBTTagCompound data,
        List<CriticalEnergyPorts.Input> snapshot, UUID owner, int circuit) {
        Map<GTUtility.FluidId, BigInteger> volumes = new LinkedHashMap<>();
        Map<GTUtility.FluidId, FluidStack> fluids = new LinkedHashMap<>();
        for (CriticalEnergyPorts.Input input : snapshot) {
            GTUtility.FluidId id = GTUtility.FluidId.create(input.fluid);
            volumes.merge(id, BigInteger.valueOf(input.amount), BigInteger::add);
            fluids.putIfAbsent(id, input.fluid);
        }
        List<CriticalGTRecipes.ChemicalFuel> fuels = CriticalGTRecipes.chemicalFuels();
        CriticalChemicalRecipes.Match best = CriticalChemicalRecipes.best(fuels, volumes, circuit);
        // No eligible recipe only sets a status and does not call fail, so a later tick can try
        // again once the fluids change.
        if (best == null || !best.evaluation.eligible) {
            state.setRuntimeBatch(0, 0, 0L, "未匹配复合配方：缺少所需流体或流体配比不符；请按NEI比例投料，原料保留");
            return false;
        }
        Map<GTUtility.FluidId, CriticalGTRecipes.ChemicalFuel> definitions = new LinkedHashMap<>();
        // putIfAbsent keeps the first definition when several fuels share a fluid.
        for (CriticalGTRecipes.ChemicalFuel fuel : fuels) definitions.putIfAbsent(GTUtility.FluidId.create(fuel.fluid), fuel);
        NBTTagList payment = new NBTTagList();
        for (Map.Entry<GTUtility.FluidId, BigInteger> volume : volumes.entrySet()) {
            if (volume.getValue()
                .signum() <= 0) continue;
            NBTTagCompound entry = fluids.get(volume.getKey())
                .writeToNBT(new NBTTagCompound());
            CriticalGTRecipes.ChemicalFuel fuel = definitions.get(volume.getKey());
            entry.func_74778_a("targetLitres", volume.getValue().toString());
            entry.func_74778_a("confirmedLitres", "0");
            entry.func_74778_a(
                "euPerL",
                fuel == null ? "0" : fuel.euPerL.toString());
            entry.func_74768_a("spectrum", fuel == null ? -1 : fuel.spectrum);
            payment.func_74742_a(entry);
        }
        data.func_74782_a("chemicalCompoundPayment", payment);
        data.func_74768_a("chemicalPaymentPolicy", CHEMICAL_POLICY_REACTION_V5);
        data.func_74768_a("chemicalPaymentCircuit", circuit);
        data.func_74778_a("chemicalPaymentRecipe", best.recipe.id);
        data.func_74778_a("chemicalEscrowOwner", owner.toString());
        data.func_74778_a("chemicalPaymentId", UUID.randomUUID().toString());
        state.func_70296_d();
        return true;
    }

    /**
     * Throws unless the payment is non-empty and each entry has a readable fluid not used by an
     * earlier entry, a positive target, a confirmed amount between 0 and the target, and a
     * non-negative price. The spectrum must be -1 for a zero price and 0 to 2 otherwise. Example:
     * price 0 with spectrum 1 is rejected, and price 40 with spectrum -1 is rejected.
     */
    private static void validateCompoundPayment(NBTTagList payment) {
        if (payment.func_74745_c() == 0) throw new IllegalStateException("Empty compound payment");
        Set<GTUtility.FluidId> seen = new HashSet<>();
        for (int i = 0; i < payment.func_74745_c(); i++) {
            NBTTagCompound entry = payment.func_150305_b(i);
            FluidStack fluid = FluidStack.loadFluidStackFromNBT(entry);
            BigInteger target = number(entry, "targetLitres"), paid = number(entry, "confirmedLitres"),
                price = number(entry, "euPerL");
            int spectrum = entry.func_74762_e("spectrum");
            if (fluid == null || !seen.add(GTUtility.FluidId.create(fluid)) || target.signum() <= 0
                || paid.signum() < 0
                || paid.compareTo(target) > 0
                || price.signum() < 0
                || (price.signum() == 0 ? spectrum != -1 : spectrum < 0 || spectrum > 2)) {
                throw new IllegalStateException("Invalid compound payment");
            }
        }
    }

    /**
     * Returns the payment policy after checking it against the ledger schema. A missing policy is
     * accepted only on a schema 2 ledger, where 2 is written as the default. The policy must be 2
     * to 5 and not above the schema, and the schema must be at least 2. Example: schema 5 with
     * policy 4 passes; schema 3 with policy 4 throws.
     */
    private static int compoundPaymentPolicy(NBTTagCompound data, int schema) {
        if (!data.func_74764_b("chemicalPaymentPolicy")) {
            if (schema != CHEMICAL_POLICY_LEGACY_V2) {
                throw new IllegalStateException("Missing compound payment policy");
            }
            data.func_74768_a("chemicalPaymentPolicy", CHEMICAL_POLICY_LEGACY_V2);
        }
        int policy = data.func_74762_e("chemicalPaymentPolicy");
        if (policy != CHEMICAL_POLICY_LEGACY_V2 && policy != CHEMICAL_POLICY_COMPOUND_V3
            && policy != CHEMICAL_POLICY_CIRCUIT_V4 && policy != CHEMICAL_POLICY_REACTION_V5) {
            throw new IllegalStateException("Unknown compound payment policy");
        }
        if (schema < CHEMICAL_POLICY_LEGACY_V2 || policy > schema) {
            throw new IllegalStateException("Compound payment policy does not match schema");
        }
        return policy;
    }

    /**
     * Turns a fully confirmed payment into a funded batch. It revalidates the payment and
     * rematches it with requireFullyPaid, so any short entry throws. It then writes the recipe,
     * efficiency, heat, litres and generated EU into the ledger. The payment is copied to
     * chemicalBatchCredits and its keys are removed, so the escrow closes once the batch is
     * funded. Battery batches have empty outputs and items; their only result is the EU credited
     * at delivery.
     */
    private static boolean fundCompoundPayment(CriticalMachineState state, NBTTagCompound data, UUID owner) {
        NBTTagList payment = data.func_150295_c("chemicalCompoundPayment", 10);
        validateCompoundPayment(payment);
        int policy = compoundPaymentPolicy(data, data.func_74762_e("chemicalSchema"));
        CriticalChemicalRecipes.Match best = compoundPaymentMatch(data, true);
        if (best == null || !best.evaluation.eligible) {
            return state.fail("实付组成缺少完整复合方案，已付原料托管");
        }
        CriticalChemicalMath.Evaluation evaluation = best.evaluation;
        data.func_74778_a("owner", owner.toString());
        data.func_74778_a("chemicalRecipe", best.recipe.id);
        // The circuit is stored only for policies that froze one; older policies record 0.
        data.func_74768_a(
            "chemicalBatchCircuit",
            policy >= CHEMICAL_POLICY_CIRCUIT_V4
                ? data.func_74762_e("chemicalPaymentCircuit") : 0);
        data.func_74768_a("chemicalBatchRule", policy);
        data.func_74768_a("chemicalEfficiencyHundredths", evaluation.efficiencyHundredths());
        data.func_74778_a("chemicalBatchHeat", best.rawHeat.toString());
        data.func_74778_a("chemicalBatchLitres", best.totalLitres.toString());
        data.func_74778_a("lastRawHeat", best.rawHeat.toString());
        data.func_74782_a("chemicalBatchCredits", payment.func_74737_b());
        data.func_82580_o("chemicalCompoundPayment");
        data.func_82580_o("chemicalPaymentPolicy");
        data.func_82580_o("chemicalPaymentCircuit");
        data.func_82580_o("chemicalPaymentRecipe");
        data.func_82580_o("chemicalEscrowOwner");
        data.func_74782_a("outputs", new NBTTagList());
        data.func_74782_a("items", new NBTTagList());
        data.func_74778_a("eu", evaluation.generatedEU.toString());
        // Remainders are carried over unchanged, so the promotion at delivery leaves them as they
        // were.
        data.func_74768_a("nextWaterRemainder", data.func_74762_e("waterRemainder"));
        data.func_74768_a(
            "nextGenerationRemainder",
            data.func_74762_e("generationRemainder"));
        data.func_74768_a("progress", 0);
        data.func_74757_a("funded", true);
        data.func_74778_a("batchId", UUID.randomUUID().toString());
        state.func_70296_d();
        return true;
    }

    /**
     * Rebuilds the recipe match from a frozen payment. Paid amounts use the target litres, and
     * only entries with a positive price become fuels. Policies 2 and 3 use their own best-match
     * rules without a circuit. Policies 4 and 5 must match exactly the frozen circuit (2 to 9) and
     * recipe id, or it throws. With requireFullyPaid, any entry whose confirmed litres differ from
     * its target throws.
     */
    private static CriticalChemicalRecipes.Match compoundPaymentMatch(
        NBTTagCompound data, boolean requireFullyPaid) {
        NBTTagList payment = data.func_150295_c("chemicalCompoundPayment", 10);
        final int policy = compoundPaymentPolicy(data, data.func_74762_e("chemicalSchema"));
        final List<CriticalGTRecipes.ChemicalFuel> fuels = new ArrayList<>();
        Map<GTUtility.FluidId, BigInteger> paid = new LinkedHashMap<>();
        for (int i = 0; i < payment.func_74745_c(); i++) {
            NBTTagCompound entry = payment.func_150305_b(i);
            BigInteger litres = number(entry, "targetLitres");
            if (requireFullyPaid && !litres.equals(number(entry, "confirmedLitres"))) {
                throw new IllegalStateException("Compound batch not fully paid");
            }
            FluidStack fluid = FluidStack.loadFluidStackFromNBT(entry);
            paid.put(GTUtility.FluidId.create(fluid), litres);
            BigInteger price = number(entry, "euPerL");
            if (price.signum() > 0) fuels.add(
                new CriticalGTRecipes.ChemicalFuel(fluid, price, entry.func_74762_e("spectrum")));
        }
        if (policy == CHEMICAL_POLICY_LEGACY_V2) {
            return CriticalChemicalRecipes.bestLegacyV2(fuels, paid);
        }
        if (policy == CHEMICAL_POLICY_COMPOUND_V3) {
            return CriticalChemicalRecipes.bestLegacyV3(fuels, paid);
        }
        int circuit = data.func_74762_e("chemicalPaymentCircuit");
        String recipe = data.func_74779_i("chemicalPaymentRecipe");
        if (circuit < 2 || circuit > 9 || recipe.isEmpty())
            throw new IllegalStateException("Missing frozen compound selection");
        return policy == CHEMICAL_POLICY_CIRCUIT_V4
            ? CriticalChemicalRecipes.matchExactLegacyV4(fuels, paid, circuit, recipe)
            : CriticalChemicalRecipes.matchExact(fuels, paid, circuit, recipe);
    }

    /**
     * Escrow exists while either legacy credits or a frozen compound payment remain.
     */
    public static boolean hasChemicalEscrow(NBTTagCompound data) {
        return data.func_150295_c("chemicalCredits", 10)
            .func_74745_c() != 0 || data.func_74764_b("chemicalCompoundPayment");
    }

    /**
     * Sums the remaining heat of legacy chemical credits into three spectrum slots. Each credit
     * needs spectrum 0 to 2, positive heat, price and litres, rule version 1 and a readable fluid.
     * Its remaining heat must be no more than price times litres, or it throws. Example: 100 L at
     * 40 EU/L allows at most 4000 remaining heat.
     */
    public static BigInteger[] chemicalPaidHeat(NBTTagCompound data) {
        BigInteger[] heat = { BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO };
        NBTTagList credits = data.func_150295_c("chemicalCredits", 10);
        for (int i = 0; i < credits.func_74745_c(); i++) {
            NBTTagCompound credit = credits.func_150305_b(i);
            int spectrum = credit.func_74762_e("spectrum");
            BigInteger remaining = number(credit, "remainingHeat"), price = number(credit, "euPerL"),
                litres = number(credit, "paidLitres");
            if (spectrum < 0 || spectrum > 2 || remaining.signum() <= 0
                || price.signum() <= 0
                || litres.signum() <= 0
                || remaining.compareTo(price.multiply(litres)) > 0 || credit.func_74762_e("ruleVersion") != 1
                || FluidStack.loadFluidStackFromNBT(credit) == null) throw new IllegalStateException("Invalid chemical escrow");
            heat[spectrum] = heat[spectrum].add(remaining);
        }
        return heat;
    }

    /**
     * Pays out escrow as wireless EU instead of running a batch. It returns false with no message
     * while a batch is funded or uncertain, and true when there is nothing to settle. The amount
     * is the legacy credits' remaining heat plus, for each compound entry, confirmed litres times
     * price; for example 250 L confirmed at 40 EU/L adds 10,000. The closeout id and amount are
     * saved with uncertain set before the wireless add, and the escrow keys are removed after it.
     * Any exception leaves the lock set.
     */
    public static boolean settleChemicalEscrow(CriticalMachineState state,
        MTECriticalMachine host) {
        NBTTagCompound data = state.energyRuntimeData();
        if (data.func_74767_n("funded") || data.func_74767_n("uncertain")) return false;
        if (!hasChemicalEscrow(data)) return true;
        int schema = data.func_74762_e("chemicalSchema");
        if (schema < 0 || schema > CHEMICAL_COMPOUND_SCHEMA)
            return state.fail("化学燃料账本版本未知，不能结清托管");
        try {
            BigInteger eu = CriticalChemicalMath.sum(chemicalPaidHeat(data));
            if (data.func_74764_b("chemicalCompoundPayment")) {
                compoundPaymentPolicy(data, schema);
                NBTTagList payment = data.func_150295_c("chemicalCompoundPayment", 10);
                validateCompoundPayment(payment);
                for (int i = 0; i < payment.func_74745_c(); i++) {
                    NBTTagCompound entry = payment.func_150305_b(i);
                    eu = eu.add(
                        number(entry, "confirmedLitres")
                            .multiply(number(entry, "euPerL")));
                }
            }
            // A malformed owner string throws into the catch before anything is credited.
            UUID owner = UUID.fromString(data.func_74779_i("chemicalEscrowOwner"));
            data.func_74778_a("chemicalCloseoutId", UUID.randomUUID().toString());
            data.func_74778_a("chemicalCloseoutEU", eu.toString());
            data.func_74757_a("uncertain", true);
            state.func_70296_d();
            WirelessNetworkManager.strongCheckOrAddUser(owner);
            // Zero EU skips the wireless add but still clears the escrow.
            if (eu.signum() > 0 && !WirelessNetworkManager.addEUToGlobalEnergyMap(owner, eu))
                throw new IllegalStateException("Wireless chemical closeout rejected");
            data.func_82580_o("chemicalCredits");
            data.func_82580_o("chemicalCompoundPayment");
            data.func_82580_o("chemicalPaymentPolicy");
            data.func_82580_o("chemicalPaymentCircuit");
            data.func_82580_o("chemicalPaymentRecipe");
            data.func_82580_o("chemicalEscrowOwner");
            data.func_74757_a("uncertain", false);
            state.func_70296_d();
            return true;
        } catch (RuntimeException failure) {
            data.func_74757_a("uncertain", true);
            data.func_74778_a("commitFailure", failure.getClass()
                .getSimpleName());
            state.func_70296_d();
            return state.fail("化学余热结清结果不确定，已锁定等待核验");
        }
    }

    /**
     * Computes the turbine batch's EU from raw heat and the current warm-up, then funds it.
     * Efficiency comes from turbineRunTicks when turbinePolicy is 2 to 4, and from 0 run ticks
     * otherwise. EU is heat times efficiency plus the carried generation remainder, divided by
     * 200. The remainder of that division goes to nextGenerationRemainder, for delivery to
     * promote. Example: heat 1000, efficiency 150 and remainder 50 give 150050 / 200 = 750 EU with
     * remainder 50.
     */
    private static boolean fundAdaptive(CriticalMachineState state, NBTTagCompound data,
        List<CriticalEnergyPorts.Debit> debits, List<CriticalEnergyPorts.FluidAmount> outputs, BigInteger heat,
        int waterRemainder) {
        // Rescales any older warm-up first, so runTicks below is on the 0..CYCLE_TICKS scale.
        migrateTurbineWarmth(state, data);
        int policy = data.func_74762_e("turbinePolicy");
        int runTicks = policy >= CHEMICAL_POLICY_LEGACY_V2 && policy <= TURBINE_POLICY
            ? data.func_74762_e("turbineRunTicks")
            : 0;
        int efficiency = CriticalEnergyMath.runningEfficiency(runTicks);
        BigInteger[] energy = heat.multiply(BigInteger.valueOf(efficiency))
            .add(
                BigInteger.valueOf(
                    data.func_74762_e("generationRemainder")))
            .divideAndRemainder(BigInteger.valueOf(200L));
        // Turbine fields are updated only once the debit has succeeded; a failed fund leaves the
        // warm-up fields as they were.
        if (!fund(state, data, debits, outputs, NO_ITEMS, energy[0], waterRemainder)) return false;
        data.func_74768_a("turbinePolicy", TURBINE_POLICY);
        // The new target comes from this batch's heat, and tick then steps the counter toward it
        // during the cycle.
        data.func_74768_a(
            "turbineTargetWarmupTicks",
            CriticalEnergyMath.targetWarmupTicks(heat));
        data.func_74768_a(
            "turbineRunTicks",
            Math.max(0, Math.min(CYCLE_TICKS, runTicks)));
        // The remainder's magnitude is below 200, so intValue keeps it exactly.
        data.func_74768_a("nextGenerationRemainder", energy[1].intValue());
        data.func_74768_a("efficiency", efficiency);
        data.func_74768_a("idleTicks", 0);
        data.func_74778_a("lastRawHeat", heat.toString());
        state.func_70296_d();
        return true;
    }

    /**
     * Funds a solar boiler batch. It reads the dimension factor, the steam mode and the salt and
     * plasma switches, and notes whether any irradiated dust source item is stocked in physical or
     * ME inputs. It plans the best fluid selection, checks output space, and allocates working
     * fluid, coolant and exciter debits from one snapshot. Up to IRRADIATION_PARALLEL dust items
     * are then added as item inputs and outputs if their outputs fit. Item inputs go through
     * state.fundCriticalInputs before fund debits the fluids, and the batch credits no wireless
     * EU.
     */
    private static boolean startSolar(CriticalMachineState state, MTECriticalMachine host,
        NBTTagCompound data) {
        List<CriticalEnergyPorts.Input> snapshot = CriticalEnergyPorts.snapshot(host);
        List<CriticalEnergyPorts.Debit> debits = new ArrayList<>();
        List<CriticalEnergyPorts.FluidAmount> outputs = new ArrayList<>();
        double factor = dimensionFactor(state.worldObj);
        BigInteger paidWater = BigInteger.ZERO;
        BigInteger paidSalt = BigInteger.ZERO;
        String waterStatus = "no_input", saltStatus = "no_input";
        // floorMod keeps a negative or large stored mode within 0..5, matching steam().
        int mode = Math.floorMod(data.func_74762_e("steamMode"), 6);
        boolean saltMode = data.func_74767_n("solarSaltMode");
        boolean plasmaMode = data.func_74767_n("solarPlasmaMode");
        List<ItemStack> stock = new ArrayList<>();
        Collections.addAll(stock, host.criticalPhysicalItemsSnapshot());
        Collections.addAll(stock, host.criticalMEItemsSnapshot());
        boolean irradiation = stock.stream().anyMatch(
            stocked -> stocked != null && stocked.field_77994_a > 0 && (same(
                    stocked,
                    IrradiatedDust.source(true)) || same(stocked, IrradiatedDust.source(false)))
        );
        // Plasma mode takes precedence over salt mode.
        SolarSelection selection = plasmaMode
            ? selectPlasma(snapshot, factor, irradiation)
            : selectSolar(snapshot, factor, mode, saltMode, irradiation);
        // With no workable selection, failSolarInputs reports which input is missing without
        // taking anything.
        if (selection == null)
            return failSolarInputs(state, snapshot, plasmaMode, saltMode, irradiation);
        if (selection.outputLitres.signum() > 0) outputs.add(
            new CriticalEnergyPorts.FluidAmount(selection.output, selection.outputLitres));
        // The fluid output is checked alone here; dust outputs are checked together with it
        // further down.
        if (CriticalEnergyPorts.outputs(host, outputs, NO_ITEMS) == null)
            return state.failRuntime("runtime.output_blocked", "批次输出空间不足，工作流体和增效料已保留");
        CriticalEnergyPorts.Allocation allocation = new CriticalEnergyPorts.Allocation(snapshot);
        if (selection.inputLitres.signum() > 0)
            debits.addAll(allocation.take(selection.input, selection.inputLitres));
        // Coolant is debited for every selection, while input and exciter debits are skipped at
        // zero litres.
        debits.addAll(allocation.take(solarCoolant(selection.coolant), selection.coolantLitres));
        if (selection.exciterLitres.signum() > 0)
            debits.addAll(allocation.take(solarExciter(selection.exciter), selection.exciterLitres));
        // The statuses record which working fluid this batch paid for; plasma batches pay neither
        // water nor salt.
        if (plasmaMode) {
            waterStatus = "inactive_mode";
            saltStatus = "inactive_mode";
        } else if (saltMode) {
            paidSalt = selection.inputLitres;
            saltStatus = "paid";
            waterStatus = "inactive_mode";
        } else {
            paidWater = selection.inputLitres;
            waterStatus = "paid";
            saltStatus = "inactive_mode";
        }
        List<ItemStack> materialInputs = new ArrayList<>(), materialOutputs = new ArrayList<>();
        // Both dust sources share one parallel limit, moon dust first. Example: with a limit of
        // 64, 40 moon and 50 stone sources give 40 moon and 24 stone outputs, provided each fits.
        int remaining = CriticalEnergyMath.IRRADIATION_PARALLEL;
        for (int i = 0; i < 2; i++) {
            ItemStack input = IrradiatedDust.source(i == 0);
            if (input == null) continue;
            long available = 0L;
            // Counts matching stacks across both the physical and the ME item snapshot.
            for (ItemStack item : stock) if (same(item, input)) available += item.field_77994_a;
            int count = (int) Math.min(remaining, available);
            if (count <= 0) continue;
            ItemStack result = i == 0 ? GTSRItemList.IrradiatedMoonDust.get(1)
                : GTSRItemList.IrradiatedStoneDust.get(1);
            result.field_77994_a = count;
            List<ItemStack> candidate = new ArrayList<>(materialOutputs);
            candidate.add(result);
            // A dust output that does not fit alongside those already accepted is skipped rather
            // than failed, and its share of the limit stays for the next source.
            if (CriticalEnergyPorts.outputs(host, outputs, candidate.toArray(NO_ITEMS)) == null)
                continue;
            input.field_77994_a = count;
            materialInputs.add(input);
            materialOutputs = candidate;
            remaining -= count;
        }
        // With nothing to produce, only a status is set, so the next tick tries again.
        if (outputs.isEmpty() && materialInputs.isEmpty()) {
            state.setRuntimeBatch(0, 0, 0L, "没有完整可执行批次或输出空间不足");
            return false;
        }
        // Checked here because fund skips its own canDebit when dust outputs are passed to it.
        if (!CriticalEnergyPorts.canDebit(debits)) {
            return state.fail("输入仓库存已变化，等待下一批快照");
        }
        // Item inputs are taken first, so if that fails no fluid has been debited.
        if (!materialInputs.isEmpty() && !state.fundCriticalInputs(
            materialInputs.toArray(NO_ITEMS),
            NO_FLUIDS
        )) return false;
        // EU is zero: a solar batch's result is the steam, salt or plasma output plus the dust
        // items.
        boolean funded = fund(
            state,
            data,
            debits,
            outputs,
            materialOutputs.toArray(NO_ITEMS),
            BigInteger.ZERO,
            data.func_74762_e("waterRemainder")
        );
        if (!funded) return false;
        // Batch copies of the factor, the mode switches and the chosen entries, kept apart from
        // the live switches that the next start reads.
        data.func_74780_a("solarFactor", factor);
        data.func_74768_a("solarPolicy", CriticalSolarPolicy.VERSION);
        data.func_74757_a("solarBatchSaltMode", saltMode);
        data.func_74757_a("solarBatchPlasmaMode", plasmaMode);
        data.func_74778_a(
            "solarPlasma",
            plasmaMode ? selection.plasma.id : "");
        data.func_74778_a(
            "solarPlasmaLitres",
            plasmaMode ? selection.inputLitres.toString() : "0");
        data.func_74778_a("solarCoolant", selection.coolant.id);
        data.func_74778_a("solarExciter", selection.exciter.id);
        data.func_74778_a(
            "solarCoolantLitres",
            selection.coolantLitres.toString());
        data.func_74778_a(
            "solarExciterLitres",
            selection.exciterLitres.toString());
        data.func_74778_a(
            "solarEquivalentEU",
            selection.equivalentEU.toString());
        // Spreads the rated batch EU over CYCLE_TICKS with integer division; for example,
        // 4,000,000 rated gives 10,000 per tick.
        data.func_74778_a(
            "solarRatedEUt",
            selection.ratedEU.divide(BigInteger.valueOf(CYCLE_TICKS))
                .toString());
        data.func_74780_a("solarLoad", selection.load);
        data.func_74778_a("solarWater", paidWater.toString());
        data.func_74778_a("solarSalt", paidSalt.toString());
        data.func_74778_a("solarWaterStatus", waterStatus);
        data.func_74778_a("solarSaltStatus", saltStatus);
        data.func_74757_a("solarNightClaimed", true);
        data.func_74768_a("solarBatchSteamMode", mode);
        data.func_74768_a("solarMoonDust", 0);
        data.func_74768_a("solarStoneDust", 0);
        // Records how many of each dust source this batch used; both counts start at 0.
        for (ItemStack item : materialInputs) {
            if (same(item, IrradiatedDust.source(true))) data.func_74768_a(
                "solarMoonDust",
                item.field_77994_a
            );
            if (same(item, IrradiatedDust.source(false))) data.func_74768_a(
                "solarStoneDust",
                item.field_77994_a
            );
        }
        state.func_70296_d();
        return true;
    }

    /**
     * Maps a coolant policy entry id to a 1 L fluid stack; unknown ids give null.
     */
    public static FluidStack solarCoolant(CriticalSolarPolicy.Entry entry) {
        return switch (entry.id) {
            case "supercoolant" -> Materials.SuperCoolant.getFluid(1L);
            case "cryotheum" -> FluidRegistry.getFluidStack("cryotheum", 1);
            case "tachyon" -> Materials.Time.getMolten(1L);
            default -> null;
        };
    }

    /**
     * Same mapping for exciter entries; unknown ids give null.
     */
    public static FluidStack solarExciter(CriticalSolarPolicy.Entry entry) {
        return switch (entry.id) {
            case "helium_gas" -> Materials.Helium.getGas(1L);
            case "helium" -> Materials.Helium.getPlasma(1L);
            case "iron" -> Materials.Iron.getPlasma(1L);
            case "americium" -> Materials.Americium.getPlasma(1L);
            case "atomic" -> GGMaterial.atomicSeparationCatalyst.getMolten(1);
            case "spatial" -> Materials.Space.getMolten(1L);
            default -> null;
        };
    }

    /**
     * Runs only when no selection was workable, and reports the first missing class of input in
     * the order working fluid, coolant, exciter. Stocked irradiated dust counts as working fluid.
     * If all three are present, the stock is just short of one full batch. Each branch returns the
     * failRuntime result with nothing debited.
     */
    private static boolean failSolarInputs(CriticalMachineState state,
        List<CriticalEnergyPorts.Input> snapshot, boolean plasmaMode,
        boolean saltMode, boolean irradiation) {
        boolean workingFluid = irradiation;
        if (plasmaMode) {
            for (CriticalPlasmaCatalog.Entry entry : CriticalPlasmaCatalog.entries())
                workingFluid |= CriticalEnergyPorts.total(snapshot, entry.input)
                    .signum() > 0;
        } else {
            workingFluid |= CriticalEnergyPorts
                .total(snapshot, saltMode ? MaterialMisc.SOLAR_SALT_COLD.getFluidStack(1)
                    : GTModHandler.getDistilledWater(1L))
                .signum() > 0;
        }
        if (!workingFluid) return state.failRuntime("runtime.solar.missing_working_fluid",
            "本批工作流体不足；未扣料");
        boolean coolant = false;
        for (CriticalSolarPolicy.Entry entry : CriticalSolarPolicy.COOLANTS)
            coolant |= CriticalEnergyPorts.total(snapshot, solarCoolant(entry))
                .signum() > 0;
        if (!coolant) return state.failRuntime("runtime.solar.missing_coolant",
            "本批缺少冷却剂；未扣料");
        boolean exciter = false;
        for (CriticalSolarPolicy.Entry entry : CriticalSolarPolicy.EXCITERS)
            exciter |= CriticalEnergyPorts.total(snapshot, solarExciter(entry))
                .signum() > 0;
        if (!exciter) return state.failRuntime("runtime.solar.missing_exciter",
            "本批缺少激活剂；未扣料");
        return state.failRuntime(
            "runtime.solar.insufficient_batch",
            "本批工质、冷却剂或激活剂不足整批用量；未扣料"
        );
    }

    /**
     * One candidate plan: the chosen coolant, exciter and plasma entries, the input and output
     * fluids and the litres of each, the equivalent and rated EU, and load as workload over rated
     * EU.
     */
    private static final class SolarSelection {
        CriticalSolarPolicy.Entry coolant, exciter;
        CriticalPlasmaCatalog.Entry plasma;
        FluidStack input, output;
        BigInteger inputLitres, outputLitres, coolantLitres, exciterLitres, equivalentEU, ratedEU;
        double load;
    }

    /**
     * Tries every coolant, exciter and plasma combination that has some coolant and exciter stock
     * and a positive water budget. Each plasma is sized by its batchLitres capped by stock, with
     * output litres equal to input litres. A zero equivalent EU is usable only with irradiated
     * dust present, and is then costed at the irradiation budget. Coolant and exciter costs follow
     * the workload, and candidates that cannot pay for them are dropped. The highest equivalent EU
     * wins, and ties keep the earlier combination.
     */
    private static SolarSelection selectPlasma(List<CriticalEnergyPorts.Input> snapshot,
        double factor, boolean irradiation) {
        SolarSelection best = null;
        for (CriticalSolarPolicy.Entry coolant : CriticalSolarPolicy.COOLANTS) {
            BigInteger coolantStock = CriticalEnergyPorts
                .total(snapshot, solarCoolant(coolant));
            if (coolantStock.signum() <= 0) continue;
            for (CriticalSolarPolicy.Entry exciter : CriticalSolarPolicy.EXCITERS) {
                BigInteger exciterStock = CriticalEnergyPorts
                    .total(snapshot, solarExciter(exciter));
                if (exciterStock.signum() <= 0) continue;
                BigInteger waterBudget = CriticalSolarPolicy.batchBudgetEU(factor, coolant, exciter, false);
                if (waterBudget.signum() <= 0) continue;
                for (CriticalPlasmaCatalog.Entry plasma : CriticalPlasmaCatalog.entries()) {
                    SolarSelection candidate = new SolarSelection();
                    candidate.coolant = coolant;
                    candidate.exciter = exciter;
                    candidate.plasma = plasma;
                    candidate.input = plasma.input;
                    candidate.output = plasma.output;
                    BigInteger available = CriticalEnergyPorts.total(snapshot, candidate.input);
                    candidate.inputLitres = plasma.batchLitres(available, factor, coolant, exciter)
                        .min(available);
                    candidate.outputLitres = candidate.inputLitres;
                    candidate.equivalentEU = plasma.equivalentEU(candidate.outputLitres);
                    BigInteger workload = candidate.equivalentEU;
                    if (workload.signum() == 0) {
                        if (!irradiation) continue;
                        workload = CriticalSolarPolicy.irradiationBudgetEU(waterBudget);
                    }
                    candidate.coolantLitres = CriticalSolarPolicy.costLitres(coolant, workload);
                    candidate.exciterLitres = CriticalSolarPolicy.costLitres(exciter, workload);
                    if (coolantStock.compareTo(candidate.coolantLitres) < 0 || exciterStock
                        .compareTo(candidate.exciterLitres) < 0) continue;
                    candidate.ratedEU = plasma.ratedEquivalentEU(factor, coolant, exciter);
                    candidate.load = workload.doubleValue() / candidate.ratedEU.doubleValue();
                    if (best == null || candidate.equivalentEU.compareTo(best.equivalentEU) > 0) best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Same search for water or salt mode, without a plasma loop. Salt mode multiplies the budget
     * by SALT_POWER_MULTIPLIER, heats cold salt into hot salt litre for litre, and values each
     * litre at 30,000 EU; for example, 500 L gives 15,000,000. Water mode converts stock into heat
     * for the steam mode and values the batch at ten times that heat. Exciter stock is checked
     * only once the cost is known. Ties keep the earlier pair.
     */
    private static SolarSelection selectSolar(List<CriticalEnergyPorts.Input> snapshot,
        double factor, int mode, boolean saltMode, boolean irradiation) {
        SolarSelection best = null;
        for (CriticalSolarPolicy.Entry coolant : CriticalSolarPolicy.COOLANTS) {
            BigInteger coolantStock = CriticalEnergyPorts
                .total(snapshot, solarCoolant(coolant));
            if (coolantStock.signum() <= 0) continue;
            for (CriticalSolarPolicy.Entry exciter : CriticalSolarPolicy.EXCITERS) {
                BigInteger waterBudget = CriticalSolarPolicy.batchBudgetEU(factor, coolant, exciter, false);
                BigInteger budget = waterBudget.multiply(BigInteger.valueOf(saltMode ? CriticalSolarPolicy.SALT_POWER_MULTIPLIER : 1L));
                if (budget.signum() <= 0) continue;
                SolarSelection candidate = new SolarSelection();
                candidate.coolant = coolant;
                candidate.exciter = exciter;
                candidate.input = saltMode ? MaterialMisc.SOLAR_SALT_COLD.getFluidStack(1)
                    : GTModHandler.getDistilledWater(1L);
                candidate.output = saltMode
                    ? MaterialMisc.SOLAR_SALT_HOT.getFluidStack(1)
                    : steam(mode);
                // steam() can be null when the registry lacks a steam fluid, and such a mode
                // yields no candidate.
                if (candidate.output == null) continue;
                BigInteger available = CriticalEnergyPorts.total(snapshot, candidate.input);
                if (saltMode) {
                    candidate.inputLitres = CriticalSolarPolicy
                        .batchHotSaltLitres(available, factor, coolant, exciter)
                        .min(available);
                    candidate.outputLitres = candidate.inputLitres;
                    candidate.equivalentEU = candidate.outputLitres
                        .multiply(BigInteger.valueOf(30_000L));
                } else {
                    BigInteger heat = CriticalSolarPolicy
                        .batchWaterHalfHeat(available, factor, coolant, exciter, mode);
                    candidate.outputLitres = CriticalSolarPolicy.steamLitres(heat, mode);
                    candidate.inputLitres = CriticalSolarPolicy.batchWaterLitres(heat, mode);
                    candidate.equivalentEU = heat.multiply(BigInteger.TEN);
                }
                BigInteger workload = candidate.equivalentEU;
                if (workload.signum() == 0) {
                    if (!irradiation) continue;
                    workload = CriticalSolarPolicy.irradiationBudgetEU(waterBudget);
                }
                candidate.coolantLitres = CriticalSolarPolicy.costLitres(coolant, workload);
                candidate.exciterLitres = CriticalSolarPolicy.costLitres(exciter, workload);
                if (coolantStock.compareTo(candidate.coolantLitres) < 0 || CriticalEnergyPorts
                    .total(snapshot, solarExciter(exciter))
                    .compareTo(candidate.exciterLitres) < 0) continue;
                candidate.ratedEU = CriticalSolarPolicy
                    .ratedBatchEquivalentEU(factor, coolant, exciter, saltMode);
                candidate.load = workload.doubleValue() / candidate.ratedEU.doubleValue();
                if (best == null || candidate.equivalentEU.compareTo(best.equivalentEU) > 0) best = candidate;
            }
        }
        return best;
    }

    /**
     * Shared funding step for turbine and solar batches. It writes the full ledger (debited
     * inputs, outputs, items, EU and the next water remainder) with uncertain set, and saves it
     * before calling CriticalEnergyPorts.debit. If the debit reports failure the flag stays set,
     * and tick refuses to run while it is set. On success the same values are written again with
     * progress 0, funded, a fresh batch id and uncertain cleared.
     */
    private static boolean fund(CriticalMachineState state, NBTTagCompound data,
        List<CriticalEnergyPorts.Debit> debits, List<CriticalEnergyPorts.FluidAmount> outputs, ItemStack[] items,
        BigInteger eu, int remainder) {
        // Skipped when items are given, because startSolar has already run canDebit before funding
        // its item inputs.
        if (items.length == 0 && !CriticalEnergyPorts.canDebit(debits)) return state
            .fail("输入仓库存已变化，等待下一批快照");
        List<CriticalEnergyPorts.FluidAmount> inputs = new ArrayList<>();
        for (CriticalEnergyPorts.Debit debit : debits) inputs.add(
            new CriticalEnergyPorts.FluidAmount(
                debit.source.fluid,
                BigInteger.valueOf(debit.amount)
            )
        );
        data.func_74782_a("inputs", writeFluids(inputs));
        data.func_74782_a("outputs", writeFluids(outputs));
        data.func_74782_a("items", writeItems(items));
        data.func_74778_a("eu", eu.toString());
        data.func_74768_a("nextWaterRemainder", remainder);
        data.func_74757_a("uncertain", true);
        state.func_70296_d();
        if (!CriticalEnergyPorts.debit(debits)) {
            state.fail("输入仓提交结果不确定，批次已锁定");
            return false;
        }
        data.func_74782_a("outputs", writeFluids(outputs));
        data.func_74782_a("items", writeItems(items));
        data.func_74778_a("eu", eu.toString());
        data.func_74768_a("nextWaterRemainder", remainder);
        data.func_74768_a("progress", 0);
        data.func_74757_a("funded", true);
        data.func_74757_a("uncertain", false);
        data.func_74778_a("batchId", UUID.randomUUID().toString());
        state.func_70296_d();
        return true;
    }

    /**
     * Compares item, damage and NBT; a null on either side is never equal.
     */
    private static boolean same(ItemStack a, ItemStack b) {
        return a != null && b != null && a.func_77973_b() == b.func_77973_b() && a.func_77960_j() == b.func_77960_j()
            && ItemStack.func_77970_a(a, b);
    }

    /**
     * Big numbers are stored as decimal strings. A missing key reads as zero, and a non-numeric
     * string throws NumberFormatException.
     */
    private static BigInteger number(NBTTagCompound data, String key) {
        return data.func_74764_b(key) ? new BigInteger(data.func_74779_i(key)) : BigInteger.ZERO;
    }

    /**
     * exactAmount keeps the BigInteger amount as a string, because FluidStack's own amount is an
     * int; readFluids takes the amount from it.
     */
    private static NBTTagList writeFluids(List<CriticalEnergyPorts.FluidAmount> fluids) {
        NBTTagList list = new NBTTagList();
        for (CriticalEnergyPorts.FluidAmount fluid : fluids) {
            NBTTagCompound entry = fluid.fluid.writeToNBT(new NBTTagCompound());
            entry.func_74778_a("exactAmount", fluid.amount.toString());
            list.func_74742_a(entry);
        }
        return list;
    }

    /**
     * Reads back what writeFluids wrote, taking each amount from exactAmount.
     */
    private static List<CriticalEnergyPorts.FluidAmount> readFluids(NBTTagList list) {
        List<CriticalEnergyPorts.FluidAmount> result = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            result.add(
                new CriticalEnergyPorts.FluidAmount(
                    FluidStack.loadFluidStackFromNBT(entry),
                    new BigInteger(entry.func_74779_i("exactAmount"))
                )
            );
        }
        return result;
    }

    /**
     * exactCount keeps the full int count next to the stack's own saved count, which vanilla item
     * NBT stores as a byte.
     */
    private static NBTTagList writeItems(ItemStack[] items) {
        NBTTagList list = new NBTTagList();
        for (ItemStack item : items) {
            NBTTagCompound n = item.func_77955_b(new NBTTagCompound());
            n.func_74768_a("exactCount", item.field_77994_a);
            list.func_74742_a(n);
        }
        return list;
    }

    /**
     * Counts are restored from exactCount, replacing the byte-sized count loaded with the stack.
     */
    private static ItemStack[] readItems(NBTTagList list) {
        ItemStack[] result = new ItemStack[list.func_74745_c()];
        for (int i = 0; i < result.length; i++) {
            NBTTagCompound n = list.func_150305_b(i);
            result[i] = ItemStack.func_77949_a(n);
            result[i].field_77994_a = n.func_74762_e("exactCount");
        }
        return result;
    }
}

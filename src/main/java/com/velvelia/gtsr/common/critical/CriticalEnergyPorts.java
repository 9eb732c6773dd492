/*
 * Reads the fluid held by a critical machine's input hatches into Input records, turns requested
 * amounts into Debit lists, drains the hatches, and stages fluid and item outputs across its
 * output hatches and busses. snapshot builds the input list. total and quantities sum it. take or
 * Allocation split a request into Debits, which canDebit, debit or debitConfirmed then drain
 * through Input.extractAmount. outputs opens a transaction or batch on each distinct valid output
 * hatch and bus, places every output, and returns an OutputPlan whose commit commits them all.
 * Per-source amounts are longs, while sums are BigInteger so totals across sources cannot
 * overflow.
 */
package com.velvelia.gtsr.common.critical;

import appeng.me.GridAccessException;

import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputME;

import gregtech.api.interfaces.IOutputBusTransaction;
import gregtech.api.interfaces.IOutputHatchTransaction;
import gregtech.api.interfaces.IOutputTransaction;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTUtility.FluidId;
import gregtech.api.util.GTUtility.ItemId;
import gregtech.common.tileentities.machines.IDualInputHatch;
import gregtech.common.tileentities.machines.IDualInputInventory;
import gregtech.common.tileentities.machines.IRecipeProcessingAwareHatch;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputME;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputSlave;
import gregtech.common.tileentities.machines.MTEHatchInputME;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

public final class CriticalEnergyPorts {

    /**
     * Caps each fluid batch handed to a regular output transaction, since FluidStack amounts are
     * ints.
     */
    private static final BigInteger INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);
    /**
     * Clamps the request passed to a long output batch, whose insert takes a long.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private CriticalEnergyPorts() {}

    /**
     * Critical ME hatches expose one of these per slot. extract returns the amount moved, and
     * Input.extractAmount throws if that receipt is negative or above the request. networkIdentity
     * is the key addNetworkInput groups entries by.
     */
    public interface LongFluidSource {
        Object networkIdentity();
        FluidStack prototype();
        long available();
        long extract(long amount, boolean commit);
    }

    public interface LongItemSource {
        Object networkIdentity();
        ItemStack prototype();
        long available();
        long extract(long amount, boolean commit);
    }

    /**
     * One debitable source: either a hatch (optionally backed by a network and a LongFluidSource)
     * or a single fluid stack inside a crafting pattern slot.
     */
    public static final class Input {
        public final MTEHatchInput hatch;
        // Unit-sized prototype; the real quantity is held in amount.
        public final FluidStack fluid;
        /**
         * Amount seen at snapshot time. The plain-hatch branch of snapshot adds into it for
         * repeated fluids, but extraction never lowers it, so it can exceed what remains after a
         * debit.
         */
        public long amount;
        /**
         * Identity key shared by inputs on the same network; null for plain hatches and pattern
         * stacks, which is how quantities tells networked inputs from local ones.
         */
        private final Object network;
        private final LongFluidSource longSource;
        private final MTEHatchCraftingInputME patternOwner;
        private final FluidStack patternStack;

        private Input(MTEHatchInput hatch, FluidStack fluid, long amount, Object network,
            LongFluidSource longSource) {
            this.hatch = hatch;
            this.fluid = fluid.copy();
            this.fluid.amount = 1;
            this.amount = amount;
            this.network = network;
            this.longSource = longSource;
            this.patternOwner = null;
            this.patternStack = null;
        }

        /**
         * Keeps the live pattern stack by reference so extractAmount decrements it in place, while
         * fluid is a unit-sized copy used only for matching.
         */
        private Input(MTEHatchCraftingInputME patternOwner,
            FluidStack patternStack) {
            this.hatch = null;
            this.fluid = patternStack.copy();
            this.fluid.amount = 1;
            this.amount = patternStack.amount;
            this.network = null;
            this.longSource = null;
            this.patternOwner = patternOwner;
            this.patternStack = patternStack;
        }

        private void markDirty() {
            // The pattern owner takes precedence; plain and ME hatches mark their own base tile.
            if (patternOwner != null) patternOwner.getBaseMetaTileEntity()
                .func_70296_d();
            else if (hatch != null) hatch.getBaseMetaTileEntity()
                .func_70296_d();
        }

        /**
         * A simulation asks for the whole request in one call and passes only on an exact match.
         * Execution loops in chunks: non-long sources are capped at Integer.MAX_VALUE, so a
         * 3,000,000,000 L request drains 2,147,483,647 L and then 852,516,353 L. It stops false on
         * a zero receipt, and chunks already drained are not restored.
         */
        private boolean extract(long request, boolean execute) {
            if (!execute) return extractAmount(request, false) == request;
            long remaining = request;
            while (remaining > 0) {
                long chunk = longSource != null ? remaining : Math.min(remaining, Integer.MAX_VALUE);
                long extracted = extractAmount(chunk, true);
                if (extracted <= 0) return false;
                remaining -= extracted;
                markDirty();
            }
            return true;
        }

        /**
         * Returns how much was, or in a simulation would be, taken from the backing source, trying
         * pattern stack, long source, tank scan and drain in that order.
         */
        private long extractAmount(long request, boolean execute) {
            if (patternOwner != null) {
                // A removed owner or a stack whose fluid has changed yields zero. Math.max keeps a
                // negative stack amount from producing a negative receipt.
                if (!patternOwner.isValid() || !patternStack.isFluidEqual(fluid)) return 0;
                int extracted = (int) Math.min(request, Math.max(0, patternStack.amount));
                if (execute) patternStack.amount -= extracted;
                return extracted;
            }
            if (!hatch.isValid()) return 0;
            if (longSource != null) {
                long extracted = longSource.extract(request, execute);
                // Any receipt outside 0..request is rejected by throwing; debitConfirmed catches
                // this and reports the result as uncertain.
                if (extracted < 0 || extracted > request) {
                    throw new IllegalStateException("Invalid long hatch debit receipt");
                }
                return extracted;
            }
            // Simulated drains on plain hatches are computed from tank contents instead.
            if (!execute && !(hatch instanceof MTEHatchInputME)) {
                long available = 0;
                for (FluidTankInfo info : hatch.getTankInfo(ForgeDirection.UNKNOWN)) {
                    if (info == null || info.fluid == null || !info.fluid.isFluidEqual(fluid)) continue;
                    available = Math.addExact(available, info.fluid.amount);
                }
                return Math.min(available, request);
            }
            // Sizes a copy of the unit prototype to the request so the drain asks for this fluid
            // only.
            FluidStack requested = fluid.copy();
            requested.amount = (int) Math.min(request, Integer.MAX_VALUE);
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, requested, execute);
            if (drained == null || drained.amount == 0) return 0;
            // The receipt must be the same fluid and no more than was asked, or the state of the
            // hatch is treated as unknown.
            if (!drained.isFluidEqual(requested) || drained.amount < 0 || drained.amount > requested.amount) {
                throw new IllegalStateException("Invalid hatch debit receipt");
            }
            return drained.amount;
        }
    }

    /**
     * A planned draw of a positive amount from one Input; take and Allocation never produce
     * zero-sized entries.
     */
    public static final class Debit {
        public final Input source;
        public final long amount;

        private Debit(Input source, long amount) {
            this.source = source;
            this.amount = amount;
        }
    }

    /**
     * complete is true only when every debit was fully drained. uncertain means a source threw or
     * returned an out-of-range receipt, so its real state is unknown. confirmedLitres counts only
     * extractions reported before stopping.
     */
    public static final class DebitResult {
        public final boolean complete;
        public final boolean uncertain;
        public final BigInteger confirmedLitres;

        private DebitResult(boolean complete, boolean uncertain, BigInteger confirmedLitres) {
            this.complete = complete;
            this.uncertain = uncertain;
            this.confirmedLitres = confirmedLitres;
        }
    }

    /**
     * Output fluid held as a unit-sized copy plus a BigInteger amount; a null fluid or negative
     * amount is rejected.
     */
    public static final class FluidAmount {
        public final FluidStack fluid;
        public final BigInteger amount;

        public FluidAmount(FluidStack fluid, BigInteger amount) {
            if (fluid == null || amount.signum() < 0) throw new IllegalArgumentException("Invalid fluid output");
            this.fluid = fluid.copy();
            this.fluid.amount = 1;
            this.amount = amount;
        }
    }

    /**
     * Filled only by outputs after every output was placed. commit runs long fluid batches, then
     * long item batches, then regular fluid transactions, then item transactions.
     */
    public static final class OutputPlan {
        private final List<IOutputHatchTransaction> fluids = new ArrayList<>();
        private final List<IOutputBusTransaction> items = new ArrayList<>();
        private final List<MTEHatchCriticalOutputME.Batch> longFluids = new ArrayList<>();
        private final List<MTEHatchCriticalOutputBusME.Batch> longItems = new ArrayList<>();

        public void commit() {
            for (MTEHatchCriticalOutputME.Batch batch : longFluids) batch.commit();
            for (MTEHatchCriticalOutputBusME.Batch batch : longItems) batch.commit();
            for (IOutputHatchTransaction transaction : fluids) transaction.commit();
            for (IOutputBusTransaction transaction : items) transaction.commit();
        }
    }

    /**
     * Each hatch is visited once by identity. Critical ME hatches contribute per-slot long
     * sources, ME hatches contribute tank contents keyed by their fluid inventory, and other
     * hatches that are not recipe-processing-aware contribute merged tank totals. The resulting
     * order is local hatches, then networked entries, then pattern stacks, which is the order take
     * and Allocation draw from.
     */
    public static List<Input> snapshot(MTECriticalMachine machine) {
        List<Input> inputs = new ArrayList<>();
        Set<MTEHatchInput> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Object, Map<FluidId, Input>> networks = new IdentityHashMap<>();
        for (MTEHatchInput hatch : machine.getCriticalInputHatches()) {
            if (!hatch.isValid() || !seen.add(hatch)) continue;
            if (hatch instanceof MTEHatchCriticalInputME critical) {
                // Sixteen slots are probed; a null source or an empty or zero-amount slot adds
                // nothing.
                for (int slot = 0; slot < 16; slot++) {
                    LongFluidSource source = critical.getLongInputSource(slot);
                    if (source == null) continue;
                    FluidStack prototype = source.prototype();
                    long amount = source.available();
                    if (prototype != null && amount > 0)
                        addNetworkInput(
                            networks,
                            new Input(hatch, prototype, amount, source.networkIdentity(), source));
                }
            } else if (hatch instanceof MTEHatchInputME me) {
                // An ME hatch that is not allowed to work is left out entirely, as is one whose
                // grid cannot be reached.
                if (!me.isAllowedToWork()) continue;
                try {
                    // The inventory object itself is the network key, so ME hatches returning the
                    // same object share one entry per fluid instead of counting the same storage
                    // twice.
                    Object network = me.getProxy()
                        .getStorage()
                        .getFluidInventory();
                    for (FluidTankInfo info : me.getTankInfo(ForgeDirection.UNKNOWN)) {
                        if (info != null && info.fluid != null && info.fluid.amount > 0)
                            addNetworkInput(networks, new Input(hatch, info.fluid, info.fluid.amount, network, null));
                    }
                } catch (GridAccessException ignored) {}
            } else if (!(hatch instanceof IRecipeProcessingAwareHatch)) {
                // Tanks holding the same fluid merge into one Input; Math.addExact throws if the
                // long total would overflow.
                Map<FluidId, Input> types = new LinkedHashMap<>();
                for (FluidTankInfo info : hatch.getTankInfo(ForgeDirection.UNKNOWN)) {
                    if (info == null || info.fluid == null || info.fluid.amount <= 0) continue;
                    FluidId key = FluidId.create(info.fluid);
                    Input source = types.get(key);
                    if (source == null) types.put(key, new Input(hatch, info.fluid, info.fluid.amount, null, null));
                    else source.amount = Math.addExact(source.amount, info.fluid.amount);
                }
                inputs.addAll(types.values());
            }
        }
        for (Map<FluidId, Input> network : networks.values())
            inputs.addAll(network.values());

        // Identity sets ensure a pattern slot reached through both a master and its slave hatches,
        // and each stack within it, is added once.
        Set<IDualInputInventory> patternInventories = Collections
            .newSetFromMap(new IdentityHashMap<>());
        Set<FluidStack> patternStacks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IDualInputHatch hatch : machine.getCriticalDualInputHatches()) {
            MTEHatchCraftingInputME patternHatch = null;
            // Exact class checks exclude subclasses; a slave is resolved to its master, and a
            // missing or invalid master skips the hatch.
            if (hatch != null && hatch.getClass() == MTEHatchCraftingInputME.class) {
                patternHatch = (MTEHatchCraftingInputME) hatch;
            } else if (hatch != null && hatch
                .getClass() == MTEHatchCraftingInputSlave.class) {
                patternHatch = ((MTEHatchCraftingInputSlave) hatch).getMaster();
            }
            if (patternHatch == null
                || patternHatch.getClass() != MTEHatchCraftingInputME.class
                || !patternHatch.isValid()) continue;
            // Iteration uses the visited hatch's own inventories, but each Input is attributed to
            // the resolved master so markDirty reaches it.
            Iterator<? extends IDualInputInventory> iterator = hatch
                .inventories();
            while (iterator.hasNext()) {
                IDualInputInventory inventory = iterator.next();
                if (!(inventory instanceof MTEHatchCraftingInputME.PatternSlot)
                    || !patternInventories.add(inventory)) continue;
                for (FluidStack fluid : inventory.getFluidInputs()) {
                    if (fluid != null && fluid.amount > 0 && patternStacks.add(fluid))
                        inputs.add(new Input(patternHatch, fluid));
                }
            }
        }
        return inputs;
    }

    // Per network and fluid, only the input reporting the largest amount is kept.
    private static void addNetworkInput(Map<Object, Map<FluidId, Input>> networks, Input source) {
        // Entries without a network identity are dropped. For example, if two hatches on one
        // network report 500 L and 800 L of water, only the 800 L entry is kept, so the total is
        // 800 L rather than 1300 L.
        if (source.network == null) return;
        Map<FluidId, Input> types = networks.computeIfAbsent(source.network, ignored -> new LinkedHashMap<>());
        FluidId key = FluidId.create(source.fluid);
        Input previous = types.get(key);
        if (previous == null || previous.amount < source.amount) types.put(key, source);
    }

    /**
     * Sums every matching input, networked and local alike; a null fluid gives zero.
     */
    public static BigInteger total(List<Input> inputs, FluidStack fluid) {
        BigInteger result = BigInteger.ZERO;
        if (fluid == null) return result;
        for (Input input : inputs) if (input.fluid.isFluidEqual(fluid))
            result = result.add(BigInteger.valueOf(input.amount));
        return result;
    }

    /**
     * networks=true keeps only networked inputs, false only local ones. Equal fluids merge in
     * first-seen order, so local water of 100 L and 50 L yields one 150 L entry.
     */
    public static List<FluidAmount> quantities(List<Input> inputs, boolean networks) {
        Map<FluidId, FluidAmount> result = new LinkedHashMap<>();
        for (Input input : inputs) {
            if ((input.network != null) != networks) continue;
            FluidId key = FluidId.create(input.fluid);
            FluidAmount previous = result.get(key);
            BigInteger amount = BigInteger.valueOf(input.amount);
            result.put(
                key,
                new FluidAmount(input.fluid, previous == null ? amount : previous.amount.add(amount)));
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Greedy in list order and unaware of earlier calls. With water inputs of 300 L and 500 L, a
     * 600 L request yields debits of 300 L and 300 L. Any unmet remainder throws.
     */
    public static List<Debit> take(List<Input> inputs, FluidStack fluid, BigInteger amount) {
        List<Debit> result = new ArrayList<>();
        for (Input input : inputs) {
            if (amount.signum() == 0) break;
            if (fluid == null || !input.fluid.isFluidEqual(fluid)) continue;
            long act = amount.min(BigInteger.valueOf(input.amount))
                .longValueExact();
            if (act > 0) result.add(new Debit(input, act));
            amount = amount.subtract(BigInteger.valueOf(act));
        }
        if (amount.signum() != 0) throw new IllegalArgumentException("Snapshot shortage");
        return result;
    }

    /**
     * Same greedy split, but reservations per Input persist across calls. With one 500 L input, a
     * first take of 300 L reserves 300 L and a second take of 300 L finds only 200 L and throws.
     */
    public static final class Allocation {

        private final List<Input> inputs;
        private final Map<Input, Long> reserved = new IdentityHashMap<>();

        public Allocation(List<Input> inputs) {
            this.inputs = inputs;
        }

        public List<Debit> take(FluidStack fluid, BigInteger amount) {
            List<Debit> result = new ArrayList<>();
            for (Input input : inputs) {
                if (amount.signum() == 0) break;
                if (fluid == null || !input.fluid.isFluidEqual(fluid)) continue;
                long used = reserved.getOrDefault(input, 0L);
                long act = amount.min(BigInteger.valueOf(input.amount - used))
                    .longValueExact();
                // Inputs already fully reserved are skipped without emitting a debit.
                if (act <= 0) continue;
                reserved.put(input, used + act);
                result.add(new Debit(input, act));
                amount = amount.subtract(BigInteger.valueOf(act));
            }
            if (amount.signum() != 0) throw new IllegalArgumentException("Snapshot allocation shortage");
            return result;
        }
    }

    /**
     * Executes debits in order and reports each confirmed extraction to onConfirmed before
     * continuing. A short receipt stops with uncertain false, while an out-of-range receipt or a
     * thrown exception stops with uncertain true.
     */
    public static DebitResult debitConfirmed(List<Debit> debits, BiConsumer<Debit, Long> onConfirmed) {
        BigInteger confirmed = BigInteger.ZERO;
        for (Debit debit : debits) {
            long remaining = debit.amount;
            try {
                while (remaining > 0) {
                    // Same chunking as Input.extract, since non-long drains take int amounts.
                    long chunk = debit.source.longSource != null ? remaining
                        : Math.min(remaining, Integer.MAX_VALUE);
                    long extracted = debit.source.extractAmount(chunk, true);
                    if (extracted < 0 || extracted > chunk)
                        return new DebitResult(false, true, confirmed);
                    if (extracted > 0) {
                        confirmed = confirmed.add(BigInteger.valueOf(extracted));
                        onConfirmed.accept(debit, extracted);
                        debit.source.markDirty();
                        remaining -= extracted;
                    }
                    // A short extraction means the source ran dry.
                    if (extracted != chunk) return new DebitResult(false, false, confirmed);
                }
            } catch (RuntimeException ignored) {
                return new DebitResult(false, true, confirmed);
            }
        }
        return new DebitResult(true, false, confirmed);
    }

    /**
     * All sources are simulated first. A failure during execution still returns false, and earlier
     * debits stay drained.
     */
    public static boolean debit(List<Debit> debits) {
        if (!canDebit(debits)) return false;
        for (Debit debit : debits) if (!debit.source.extract(debit.amount, true)) return false;
        return true;
    }

    public static boolean canDebit(List<Debit> debits) {
        Map<Input, Long> totals = new IdentityHashMap<>();
        // Merging per Input checks the combined draw: debits of 300 L and 300 L on one 500 L
        // source simulate 600 L and fail.
        for (Debit debit : debits) totals.merge(debit.source, debit.amount, Math::addExact);
        for (Map.Entry<Input, Long> entry : totals.entrySet())
            if (!entry.getKey().extract(entry.getValue(), false)) return false;
        return true;
    }

    /**
     * Merges fluid outputs by FluidId, then fills regular hatches before long ME batches, and
     * busses the same way for items. It returns null if any output cannot be fully placed;
     * otherwise the plan must be committed by the caller.
     */
    public static OutputPlan outputs(MTECriticalMachine machine, List<FluidAmount> fluids, ItemStack[] items) {
        OutputPlan transactions = new OutputPlan();
        Map<FluidId, FluidAmount> packaged = new LinkedHashMap<>();
        for (FluidAmount output : fluids) {
            if (output.amount.signum() == 0) continue;
            FluidId key = FluidId.create(output.fluid);
            FluidAmount previous = packaged.get(key);
            packaged.put(
                key,
                previous == null ? output : new FluidAmount(output.fluid, previous.amount.add(output.amount)));
        }
        Set<MTEHatchOutput> seenHatches = Collections.newSetFromMap(new IdentityHashMap<>());
        List<IOutputHatchTransaction> fluidWrites = new ArrayList<>();
        List<MTEHatchCriticalOutputME.Batch> longFluidWrites = new ArrayList<>();
        for (MTEHatchOutput hatch : machine.getCriticalOutputHatches()) {
            if (!hatch.isValid() || !seenHatches.add(hatch)) continue;
            if (hatch instanceof MTEHatchCriticalOutputME critical) {
                longFluidWrites.add(critical.beginLongOutput());
            } else {
                IOutputHatchTransaction transaction = hatch.createTransaction();
                // Transactions that accept the recipe-check flag are switched into that mode
                // before any store.
                if (transaction instanceof IOutputTransaction.IRecipeCheckAware aware) aware.setRecipeCheck(true);
                fluidWrites.add(transaction);
            }
        }
        for (FluidAmount output : packaged.values()) {
            BigInteger remaining = output.amount;
            FluidId key = FluidId.create(output.fluid);
            for (IOutputHatchTransaction transaction : fluidWrites) {
                // storePartial is read through batch.amount: the drop in it is what was stored,
                // and no progress moves on to the next hatch. A 5,000,000,000 L output is fed in
                // batches of at most 2,147,483,647 L.
                while (remaining.signum() > 0 && transaction.hasAvailableSpace()) {
                    FluidStack batch = output.fluid.copy();
                    batch.amount = remaining.min(INT_MAX)
                        .intValue();
                    int before = batch.amount;
                    transaction.storePartial(key, batch, 1, 1);
                    int inserted = before - batch.amount;
                    if (inserted <= 0) break;
                    remaining = remaining.subtract(BigInteger.valueOf(inserted));
                }
                if (remaining.signum() == 0) break;
            }
            for (MTEHatchCriticalOutputME.Batch batch : longFluidWrites) {
                if (remaining.signum() == 0) break;
                long requested = remaining.min(LONG_MAX)
                    .longValueExact();
                // insert returns how much the ME batch accepted; any rest passes on to the next
                // batch.
                long inserted = batch.insert(output.fluid, requested);
                remaining = remaining.subtract(BigInteger.valueOf(inserted));
            }
            // Returning null leaves the opened transactions and batches uncommitted.
            if (remaining.signum() != 0) return null;
        }

        Set<MTEHatchOutputBus> seenBusses = Collections.newSetFromMap(new IdentityHashMap<>());
        List<IOutputBusTransaction> itemWrites = new ArrayList<>();
        List<MTEHatchCriticalOutputBusME.Batch> longItemWrites = new ArrayList<>();
        for (MTEHatchOutputBus bus : machine.getCriticalOutputBusses()) {
            if (!bus.isValid() || !seenBusses.add(bus)) continue;
            if (bus instanceof MTEHatchCriticalOutputBusME critical) {
                longItemWrites.add(critical.beginLongOutput());
            } else {
                IOutputBusTransaction transaction = bus.createTransaction();
                if (transaction instanceof IOutputTransaction.IRecipeCheckAware aware) aware.setRecipeCheck(true);
                itemWrites.add(transaction);
            }
        }
        // Every element of items is dereferenced, so a null entry throws.
        for (ItemStack output : items) {
            ItemStack remaining = output.func_77946_l();
            ItemId key = ItemId.create(output);
            for (IOutputBusTransaction transaction : itemWrites) {
                while (remaining.field_77994_a > 0 && transaction.hasAvailableSpace()) {
                    int before = remaining.field_77994_a;
                    transaction.storePartial(key, remaining, 1, 1);
                    // An unchanged field_77994_a means the bus took nothing this round.
                    if (before == remaining.field_77994_a) break;
                }
                if (remaining.field_77994_a == 0) break;
            }
            for (MTEHatchCriticalOutputBusME.Batch batch : longItemWrites) {
                if (remaining.field_77994_a == 0) break;
                // Long batches receive the original output with the remaining field_77994_a as the
                // amount to accept.
                remaining.field_77994_a -= (int) batch.insert(output, remaining.field_77994_a);
            }
            if (remaining.field_77994_a != 0) return null;
        }
        // The plan is filled only here, after every fluid and item fit.
        transactions.longItems.addAll(longItemWrites);
        transactions.longFluids.addAll(longFluidWrites);
        transactions.fluids.addAll(fluidWrites);
        transactions.items.addAll(itemWrites);
        return transactions;
    }
}

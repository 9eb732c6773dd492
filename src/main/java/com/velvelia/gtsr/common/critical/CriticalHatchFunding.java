/*
 * Removes items and fluids from a multiblock's input buses and hatches in two phases. First it
 * walks each distinct, valid bus or hatch and records debits without changing anything. Then it
 * hands the remainder to CriticalNativeMEFunding, and only when that returns SUCCESS does it take
 * the recorded amounts out. Throughout, it skips buses and hatches implementing
 * IRecipeProcessingAwareHatch, entries that repeat the same object, and circuit slots. Each commit
 * step checks that the slot still holds the stack seen during the scan, and it returns
 * COMMIT_FAILED on a mismatch or a RuntimeException, in which case host.updateSlots() is not
 * reached.
 */
package com.velvelia.gtsr.common.critical;

import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchInputBusDebug;
import gregtech.api.metatileentity.implementations.MTEHatchInputDebug;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.common.tileentities.machines.IRecipeProcessingAwareHatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

public final class CriticalHatchFunding {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private CriticalHatchFunding() {
    }

    /**
     * The circuit slot takes part in neither funding nor snapshots. For a debug bus it is taken to
     * be the last slot (func_70302_i_() - 1), and otherwise it is getCircuitSlot(). For example, a
     * debug bus whose func_70302_i_ returns 17 skips slot 16.
     */
    private static boolean isCircuitSlot(MTEHatchInputBus bus, int slot) {
        return slot == (bus instanceof MTEHatchInputBusDebug ? bus.func_70302_i_() - 1 : bus.getCircuitSlot());
    }

    /**
     * Takes every matching item from the buses plus whatever
     * CriticalNativeMEFunding.consumeAllItem supplies, and reports the combined total as a long.
     * Matching slots are recorded first and the CriticalNativeMEFunding call runs next. A result
     * other than SUCCESS from that call is returned unchanged, before any bus is touched.
     */
    public static CriticalNativeMEFunding.ItemConsumption consumeAllItem(
        MTEMultiBlockBase host,
        List<MTEHatchInputBus> busses,
        ItemStack wanted) {

        List<ItemDebit> debits = new ArrayList<>();
        // The identity map makes a bus listed twice get scanned once, because put returns non-null
        // on the second encounter.
        Map<MTEHatchInputBus, Boolean> seen = new IdentityHashMap<>();
        for (MTEHatchInputBus bus : busses) {
            if (!bus.isValid() || bus instanceof IRecipeProcessingAwareHatch
                || seen.put(bus, true) != null) {
                continue;
            }
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                if (isCircuitSlot(bus, slot)) {
                    continue;
                }
                ItemStack ref = bus.func_70301_a(slot);
                if (ref == null || ref.field_77994_a <= 0 || !same(ref, wanted)) {
                    continue;
                }
                // Keeps the stack object itself and its count at scan time, so the commit can tell
                // whether the slot changed in between.
                debits.add(new ItemDebit(bus, slot, ref, ref.field_77994_a));
            }
        }

        CriticalNativeMEFunding.ItemConsumption network = CriticalNativeMEFunding.consumeAllItem(host, busses, wanted);
        if (network.result != CriticalNativeMEFunding.Result.SUCCESS) {
            return network;
        }
        long amount = network.amount;
        try {
            for (ItemDebit debit : debits) {
                // Caps the request so the running long total cannot pass Long.MAX_VALUE. The int
                // cast keeps the value because the min never exceeds debit.amount, which is an
                // int. Once amount reaches Long.MAX_VALUE the request is 0 and the loop stops.
                int request = (int) Math.min(debit.amount, Long.MAX_VALUE - amount);
                if (request == 0) {
                    break;
                }
                // Debug buses are counted but not emptied, so their stock stays in place for later
                // calls.
                if (debit.bus instanceof MTEHatchInputBusDebug) {
                    amount += request;
                    continue;
                }
                // Stops if the slot now holds a different object or its count changed since the
                // scan. The amount returned includes the CriticalNativeMEFunding part and whatever
                // was already removed from earlier slots.
                if (debit.bus.func_70301_a(debit.slot) != debit.ref || debit.ref.field_77994_a != debit.amount) {
                    return new CriticalNativeMEFunding.ItemConsumption(
                        CriticalNativeMEFunding.Result.COMMIT_FAILED, amount);
                }
                // The stack returned by func_70298_a must match wanted and hold exactly request
                // items, or the commit fails.
                ItemStack removed = debit.bus.func_70298_a(debit.slot, request);
                if (!same(removed, wanted) || removed.field_77994_a != request) {
                    return new CriticalNativeMEFunding.ItemConsumption(
                        CriticalNativeMEFunding.Result.COMMIT_FAILED, amount);
                }
                amount += removed.field_77994_a;
                debit.bus.getBaseMetaTileEntity()
                    .func_70296_d();
            }
            // Runs once, and only after every debit has gone through.
            host.updateSlots();
            return new CriticalNativeMEFunding.ItemConsumption(
                CriticalNativeMEFunding.Result.SUCCESS,
                amount);
        } catch (RuntimeException failure) {
            return new CriticalNativeMEFunding.ItemConsumption(
                CriticalNativeMEFunding.Result.COMMIT_FAILED,
                amount);
        }
    }

    /**
     * Lists the func_70298_a-free view of each non-empty, non-circuit slot in the distinct valid
     * buses, adding func_77946_l of each stack rather than the live stack, in bus order and then
     * slot order. Debug buses report their real stack sizes here.
     */
    public static ItemStack[] snapshotItems(List<MTEHatchInputBus> busses) {
        List<ItemStack> result = new ArrayList<>();
        Map<MTEHatchInputBus, Boolean> seen = new IdentityHashMap<>();
        for (MTEHatchInputBus bus : busses) {
            if (!bus.isValid() || bus instanceof IRecipeProcessingAwareHatch
                || seen.put(bus, true) != null) {
                continue;
            }
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                if (isCircuitSlot(bus, slot)) {
                    continue;
                }
                ItemStack stack = bus.func_70301_a(slot);
                if (stack != null && stack.field_77994_a > 0) {
                    result.add(stack.func_77946_l());
                }
            }
        }
        return result.toArray(new ItemStack[0]);
    }

    public static FluidStack[] snapshotFluids(List<MTEHatchInput> hatches) {
        List<FluidStack> result = new ArrayList<>();
        Map<MTEHatchInput, Boolean> seen = new IdentityHashMap<>();
        for (MTEHatchInput hatch : hatches) {
            if (!hatch.isValid() || hatch instanceof IRecipeProcessingAwareHatch || seen.put(hatch, true) != null) {
                continue;
            }
            // Debug hatches report each listed fluid with amount Integer.MAX_VALUE, so callers see
            // them as unlimited. Null entries are skipped.
            if (hatch instanceof MTEHatchInputDebug) {
                MTEHatchInputDebug debug = (MTEHatchInputDebug) hatch;
                for (FluidStack fluid : debug.getFluidList()) {
                    if (fluid != null) {
                        FluidStack copy = fluid.copy();
                        copy.amount = Integer.MAX_VALUE;
                        result.add(copy);
                    }
                }
                continue;
            }
            // Other hatches report a copy of each tank's fluid whose amount is positive. Empty or
            // null tanks add nothing.
            for (FluidTankInfo tank : hatch.getTankInfo(ForgeDirection.UNKNOWN)) {
                if (tank != null && tank.fluid != null && tank.fluid.amount > 0) {
                    result.add(tank.fluid.copy());
                }
            }
        }
        return result.toArray(new FluidStack[0]);
    }

    /**
     * Funds a whole recipe. Items and fluids are first reserved from the local buses and hatches.
     * Whatever cannot be covered is passed as missing stacks to CriticalNativeMEFunding.fund. Only
     * if that returns SUCCESS are the local reservations removed. A negative requested amount
     * returns SHORTAGE before anything is removed, and null or zero entries are ignored.
     */
    public static CriticalNativeMEFunding.Result fund(
        MTEMultiBlockBase host,
        List<MTEHatchInputBus> busses,
        List<MTEHatchInput> hatches,
        ItemStack[] items,
        FluidStack[] fluids) {

        List<ItemDebit> itemDebits = new ArrayList<>();
        List<FluidDebit> fluidDebits = new ArrayList<>();
        List<ItemStack> missingItems = new ArrayList<>();
        List<FluidStack> missingFluids = new ArrayList<>();

        // Keyed by the live ItemStack object, so two wanted entries matching the same stack cannot
        // both claim its full count. Example: a slot holds 10 and items lists the same item twice
        // with 6 each. The first entry takes 6; the second sees 6 reserved, takes 4, and 2 go to
        // missingItems.
        Map<ItemStack, Integer> reservedItems = new IdentityHashMap<>();
        // For debug buses the reservation that limits a claim is counted per slot number instead
        // of per stack object.
        Map<MTEHatchInputBus, Map<Integer, Integer>> debugReservations = new IdentityHashMap<>();
        Map<MTEHatchInput, List<FluidStack>> reservedFluids = new IdentityHashMap<>();

        for (ItemStack wanted : items) {
            if (wanted == null || wanted.field_77994_a == 0) {
                continue;
            }
            if (wanted.field_77994_a < 0) {
                return CriticalNativeMEFunding.Result.SHORTAGE;
            }
            int left = wanted.field_77994_a;
            Map<MTEHatchInputBus, Boolean> seen = new IdentityHashMap<>();
            for (MTEHatchInputBus bus : busses) {
                if (!bus.isValid() || bus instanceof IRecipeProcessingAwareHatch
                    || seen.put(bus, true) != null) {
                    continue;
                }
                // The loop stops once left reaches 0, so later slots are not reserved.
                for (int slot = 0; slot < bus.func_70302_i_() && left > 0; slot++) {
                    if (isCircuitSlot(bus, slot)) {
                        continue;
                    }
                    ItemStack ref = bus.func_70301_a(slot);
                    if (!same(ref, wanted)) {
                        continue;
                    }
                    boolean debug = bus instanceof MTEHatchInputBusDebug;
                    Map<Integer, Integer> slots = debugReservations.computeIfAbsent(bus, ignored -> new HashMap<>());
                    int reserved = debug ? slots.getOrDefault(slot, 0) : reservedItems.getOrDefault(ref, 0);
                    // Claims the smaller of what is still needed and what the stack holds beyond
                    // earlier reservations. For example, left 5, count 8 and reserved 6 give
                    // min(5, 2) = 2.
                    int amount = Math.min(left, Math.max(0, ref.field_77994_a - reserved));
                    if (amount == 0) {
                        continue;
                    }
                    itemDebits.add(new ItemDebit(bus, slot, ref, amount));
                    reservedItems.put(ref, reserved + amount);
                    if (debug) {
                        slots.put(slot, reserved + amount);
                    }
                    left -= amount;
                }
            }
            // The uncovered remainder is sent on as a copy of wanted whose count is left.
            if (left > 0) {
                ItemStack missing = wanted.func_77946_l();
                missing.field_77994_a = left;
                missingItems.add(missing);
            }
        }

        for (FluidStack wanted : fluids) {
            if (wanted == null || wanted.amount == 0) {
                continue;
            }
            if (wanted.amount < 0) {
                return CriticalNativeMEFunding.Result.SHORTAGE;
            }
            int left = wanted.amount;
            Map<MTEHatchInput, Boolean> seen = new IdentityHashMap<>();
            for (MTEHatchInput hatch : hatches) {
                if (left == 0) {
                    break;
                }
                if (!hatch.isValid() || hatch instanceof IRecipeProcessingAwareHatch || seen.put(hatch, true) != null) {
                    continue;
                }
                // A simulated drain (doDrain false) asking for Integer.MAX_VALUE shows how much of
                // this fluid the hatch holds, without removing any.
                FluidStack query = wanted.copy();
                query.amount = Integer.MAX_VALUE;
                FluidStack available = hatch.drain(ForgeDirection.UNKNOWN, query, false);
                if (available == null || !available.isFluidEqual(wanted)) {
                    continue;
                }
                // This is the per-hatch list of earlier claims. Summing the entries equal to
                // wanted gives what other requests for the same fluid already took from this
                // hatch. For example, available 1000, reserved 600 and left 500 give 400.
                List<FluidStack> reservations = reservedFluids.computeIfAbsent(hatch, key -> new ArrayList<>());
                int reserved = 0;
                for (FluidStack reservation : reservations) {
                    if (reservation.isFluidEqual(wanted)) {
                        reserved += reservation.amount;
                    }
                }
                int amount = Math.min(left, Math.max(0, available.amount - reserved));
                if (amount == 0) {
                    continue;
                }
                FluidStack debit = wanted.copy();
                debit.amount = amount;
                reservations.add(debit);
                fluidDebits.add(new FluidDebit(hatch, debit));
                left -= amount;
            }
            if (left > 0) {
                FluidStack missing = wanted.copy();
                missing.amount = left;
                missingFluids.add(missing);
            }
        }

        // If this does not return SUCCESS, its result is passed back, and no bus or hatch has been
        // changed at that point.
        CriticalNativeMEFunding.Result result = CriticalNativeMEFunding.fund(
            host,
            busses,
            hatches,
            missingItems.toArray(new ItemStack[0]),
            missingFluids.toArray(new FluidStack[0]));
        if (result != CriticalNativeMEFunding.Result.SUCCESS) {
            return result;
        }

        try {
            for (ItemDebit debit : itemDebits) {
                // Debug bus debits are skipped, so those slots keep their contents.
                if (debit.bus instanceof MTEHatchInputBusDebug) {
                    continue;
                }
                // Several debits can point at one stack, so each debit only requires its own
                // amount to be present rather than the exact count. The check fails if the stack
                // was replaced or its count fell below the debit.
                if (debit.bus.func_70301_a(debit.slot) != debit.ref || debit.ref.field_77994_a < debit.amount) {
                    return CriticalNativeMEFunding.Result.COMMIT_FAILED;
                }
                ItemStack removed = debit.bus.func_70298_a(debit.slot, debit.amount);
                if (!same(removed, debit.ref) || removed.field_77994_a != debit.amount) {
                    return CriticalNativeMEFunding.Result.COMMIT_FAILED;
                }
                debit.bus.getBaseMetaTileEntity()
                    .func_70296_d();
            }
            // Fluids are drained only after every item debit has gone through.
            for (FluidDebit debit : fluidDebits) {
                // A real drain of exactly the reserved amount. Any other fluid or amount coming
                // back fails the commit.
                FluidStack drained = debit.hatch.drain(ForgeDirection.UNKNOWN, debit.request, true);
                if (drained == null || !drained.isFluidEqual(debit.request) || drained.amount != debit.request.amount) {
                    return CriticalNativeMEFunding.Result.COMMIT_FAILED;
                }
                debit.hatch.getBaseMetaTileEntity()
                    .func_70296_d();
            }
            host.updateSlots();
            return CriticalNativeMEFunding.Result.SUCCESS;
        } catch (RuntimeException failure) {
            return CriticalNativeMEFunding.Result.COMMIT_FAILED;
        }
    }

    /**
     * Two stacks match when neither is null, their func_77973_b results are the same object, their
     * func_77960_j values are equal, and ItemStack.func_77970_a accepts the pair. Stack sizes are
     * not compared.
     */
    private static boolean same(ItemStack left, ItemStack right) {
        return left != null && right != null && left.func_77973_b() == right.func_77973_b()
            && left.func_77960_j() == right.func_77960_j()
            && ItemStack.func_77970_a(left, right);
    }

    /**
     * Describes one planned removal: the bus, the slot, the stack object seen there at scan time,
     * and how many to take. The ref is compared by identity at commit.
     */
    private static final class ItemDebit {

        private final MTEHatchInputBus bus;
        private final int slot;
        private final int amount;
        private final ItemStack ref;

        private ItemDebit(MTEHatchInputBus bus, int slot, ItemStack ref, int amount) {
            this.bus = bus;
            this.slot = slot;
            this.ref = ref;
            this.amount = amount;
        }
    }

    /**
     * Describes one planned drain from a hatch. The request is a copy of the wanted fluid whose
     * amount is the reserved share, and the same object also sits in reservedFluids for that
     * hatch.
     */
    private static final class FluidDebit {

        private final MTEHatchInput hatch;
        private final FluidStack request;

        private FluidDebit(MTEHatchInput hatch, FluidStack request) {
            this.hatch = hatch;
            this.request = request;
        }
    }
}

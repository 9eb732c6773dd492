/*
 * Draws required items and fluids out of ME-backed input busses and hatches of a multiblock, and
 * builds read-only snapshots of what they hold. fund and consumeAllItem share one pattern: each
 * plain ME bus or hatch they touch is put in recipe-processing mode with startRecipeProcessing,
 * its slot stacks are read and reduced in place, and every opened part is closed with
 * endRecipeProcessing(host) in a finally block, where any failure turns the outcome into
 * COMMIT_FAILED. In consumeAllItem, critical ME busses are read through long item sources and are
 * not opened. Where several busses can show the same storage, the snapshots and consumeAllItem
 * keep the largest amount seen rather than a sum.
 */
package com.velvelia.gtsr.common.critical;

import appeng.me.GridAccessException;

import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputBusME;

import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.common.tileentities.machines.MTEHatchInputBusME;
import gregtech.common.tileentities.machines.MTEHatchInputME;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

public final class CriticalNativeMEFunding {
    /**
     * Outcome codes: SHORTAGE is returned only by fund, while consumeAllItem reports only SUCCESS
     * or COMMIT_FAILED.
     */
    public enum Result {
        SUCCESS,
        SHORTAGE,
        COMMIT_FAILED
    }

    private CriticalNativeMEFunding() {}

    /**
     * Pairs the outcome of consumeAllItem with the total number of items it took, which can be
     * non-zero even when the result is COMMIT_FAILED.
     */
    public static final class ItemConsumption {
        public final Result result;
        public final long amount;

        public ItemConsumption(Result result, long amount) {
            this.result = result;
            this.amount = amount;
        }
    }

    /**
     * Takes every available unit of wanted, drawing on the best single source per storage. Pass
     * one gathers candidates: each of a critical bus's 16 long sources that holds wanted is keyed
     * by its network identity, and each other ME bus is opened and its matching slot stacks are
     * keyed by the bus's grid item inventory object. Only the largest amount survives under each
     * key, so two busses on one network that each show 64 give one entry of 64, not 128. Pass two
     * then takes from each choice.
     */
    public static ItemConsumption consumeAllItem(
            MTEMultiBlockBase host,
            List<MTEHatchInputBus> inputBusses,
            ItemStack wanted) {
        List<MTEHatchInputBusME> opened = new ArrayList<>();
        // Identity map, so whether two busses share a network or inventory is decided by
        // reference, not by equals.
        Map<Object, ItemChoice> selected = new IdentityHashMap<>();
        long amount = 0;
        boolean settled = true;
        // Set once any long source is asked to extract; after that, a zero total no longer counts
        // as a harmless success.
        boolean longExtractionAttempted = false;
        try {
            for (MTEHatchInputBus bus : inputBusses) {
                if (!(bus instanceof MTEHatchInputBusME) || !bus.isValid()) {
                    continue;
                }
                MTEHatchInputBusME me = (MTEHatchInputBusME) bus;
                // opened.contains guards against the same plain bus appearing twice in the list;
                // critical busses are never added to opened.
                if (!me.isAllowedToWork() || opened.contains(me)) {
                    continue;
                }
                if (me instanceof MTEHatchCriticalInputBusME) {
                    MTEHatchCriticalInputBusME critical = (MTEHatchCriticalInputBusME) me;
                    for (int slot = 0; slot < 16; slot++) {
                        CriticalEnergyPorts.LongItemSource source =
                                critical.getLongInputSource(slot);
                        // Skips slots with no source or with a prototype that does not match.
                        if (source == null || !sameItem(source.prototype(), wanted)) {
                            continue;
                        }
                        long available = source.available();
                        ItemChoice previous = selected.get(source.networkIdentity());
                        // A source with nothing available is never chosen, and a later source
                        // replaces an earlier one on the same network only when it offers strictly
                        // more.
                        if (available > 0
                                && (previous == null || previous.amount < available)) {
                            selected.put(
                                    source.networkIdentity(),
                                    new ItemChoice(source, available));
                        }
                    }
                    // Critical busses are not opened here, so they need no endRecipeProcessing.
                    continue;
                }
                Object inventory;
                try {
                    // A bus without grid access is skipped before it is opened, so it never
                    // reaches the finally block.
                    inventory = me.getProxy().getStorage().getItemInventory();
                } catch (GridAccessException unavailable) {
                    continue;
                }
                // Recorded before startRecipeProcessing so that the finally block closes the bus
                // even if startRecipeProcessing or a later step throws.
                opened.add(me);
                me.startRecipeProcessing();
                for (int slot = 0; slot < 16; slot++) {
                    ItemStack ref = me.func_70301_a(slot);
                    // Empty slots and other items are ignored; the live slot stack itself is
                    // stored so that pass two can reduce it.
                    if (ref == null || ref.field_77994_a <= 0 || !sameItem(ref, wanted)) {
                        continue;
                    }
                    ItemChoice previous = selected.get(inventory);
                    if (previous == null || previous.amount < ref.field_77994_a) {
                        selected.put(inventory, new ItemChoice(ref));
                    }
                }
            }
            for (ItemChoice choice : selected.values()) {
                // Clamps the request so the running total cannot pass Long.MAX_VALUE; once the
                // total reaches it, request becomes 0 and the loop stops, so addExact cannot
                // overflow.
                long request = Math.min(choice.amount, Long.MAX_VALUE - amount);
                if (request == 0) {
                    break;
                }
                if (choice.source == null) {
                    // A plain slot is debited in place by shrinking its stack; request fits in an
                    // int because it came from that stack's int size.
                    amount = Math.addExact(amount, request);
                    choice.ref.field_77994_a -= (int) request;
                    continue;
                }
                longExtractionAttempted = true;
                long extracted = choice.source.extract(request, true);
                // The amount extracted must lie between 0 and the request; a value outside that
                // range, or a partial take, marks the run unsettled and stops at once, and the
                // amounts already counted are kept.
                if (extracted >= 0 && extracted <= request) {
                    amount = Math.addExact(amount, extracted);
                } else {
                    settled = false;
                    break;
                }
                if (extracted != request) {
                    settled = false;
                    break;
                }
            }
        } catch (Exception ignored) {
            // Any exception, including ArithmeticException from addExact, ends pass two early; the
            // total so far is still returned.
            settled = false;
        } finally {
            // Every opened bus is closed even after an exception; a null or failed result, or a
            // throw, from any one of them makes the run unsettled without skipping the others.
            for (MTEHatchInputBusME me : opened) {
                try {
                    CheckRecipeResult result = me.endRecipeProcessing(host);
                    if (result == null || !result.wasSuccessful()) {
                        settled = false;
                    }
                } catch (RuntimeException ignored) {
                    settled = false;
                }
            }
        }
        // A run that took nothing and never touched a long source counts as success even when
        // unsettled. For example, if wanted is absent everywhere, the result is SUCCESS with
        // amount 0, while a long source that extracts 0 of a positive request gives COMMIT_FAILED.
        return new ItemConsumption(
                settled || (amount == 0 && !longExtractionAttempted)
                        ? Result.SUCCESS
                        : Result.COMMIT_FAILED,
                amount);
    }

    /**
     * Reports what each usable ME bus currently shows, refreshing its 16 information slots first.
     * Each bus is visited once by identity. Equal items from different busses are merged by
     * keeping the larger count, not the sum, so 40 and 64 of one item give 64. A bus that throws
     * GridAccessException contributes nothing further.
     */
    public static ItemStack[] snapshotItems(List<MTEHatchInputBus> inputBusses) {
        List<ItemStack> result = new ArrayList<>();
        Set<MTEHatchInputBus> seen =
                Collections.newSetFromMap(new IdentityHashMap<MTEHatchInputBus, Boolean>());
        for (MTEHatchInputBus bus : inputBusses) {
            if (!(bus instanceof MTEHatchInputBusME)) {
                continue;
            }
            MTEHatchInputBusME me = (MTEHatchInputBusME) bus;
            if (!bus.isValid() || !seen.add(bus) || !me.isAllowedToWork()) {
                continue;
            }
            try {
                for (int slot = 0; slot < 16; slot++) {
                    me.updateInformationSlot(slot);
                }
                for (ItemStack stack : me.getItemsForHoloGlasses()) {
                    if (stack == null || stack.field_77994_a <= 0) {
                        continue;
                    }
                    boolean found = false;
                    for (ItemStack existing : result) {
                        if (sameItem(existing, stack)) {
                            existing.field_77994_a =
                                    Math.max(existing.field_77994_a, stack.field_77994_a);
                            found = true;
                            break;
                        }
                    }
                    // Only the first matching stack is added; later matches can only raise its
                    // count.
                    if (!found) {
                        result.add(stack.func_77946_l());
                    }
                }
            } catch (GridAccessException ignored) {
                // Bus is not connected to a grid; skip it.
            }
        }
        return result.toArray(new ItemStack[result.size()]);
    }

    /**
     * Fluid counterpart of snapshotItems, read from getTankInfo without refreshing or opening the
     * hatch. Equal fluids are merged by maximum, and new ones are copied, so the returned stacks
     * are separate from the hatch's tank stacks.
     */
    public static FluidStack[] snapshotFluids(List<MTEHatchInput> inputHatches) {
        List<FluidStack> result = new ArrayList<>();
        for (MTEHatchInput hatch : inputHatches) {
            if (!(hatch instanceof MTEHatchInputME) || !hatch.isValid()) {
                continue;
            }
            MTEHatchInputME me = (MTEHatchInputME) hatch;
            if (!me.isAllowedToWork()) {
                continue;
            }
            for (FluidTankInfo tank : me.getTankInfo(ForgeDirection.UNKNOWN)) {
                if (tank == null || tank.fluid == null || tank.fluid.amount <= 0) {
                    continue;
                }
                FluidStack stack = tank.fluid;
                boolean found = false;
                for (FluidStack existing : result) {
                    if (existing.isFluidEqual(stack)) {
                        existing.amount = Math.max(existing.amount, stack.amount);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    result.add(stack.copy());
                }
            }
        }
        return result.toArray(new FluidStack[result.size()]);
    }

    /**
     * Reserves all required items and fluids at once, or none of them. A negative or
     * int-overflowing requirement gives SHORTAGE, and an empty request gives SUCCESS without
     * opening anything. Busses are opened only when items are needed, and hatches only when fluids
     * are needed. Each requirement must be met by a single slot stack or stored fluid: wanting 100
     * with matching stacks of 60 and 70 is a SHORTAGE, not a split of 60 plus 40.
     */
    public static Result fund(
            MTEMultiBlockBase host,
            List<MTEHatchInputBus> inputBusses,
            List<MTEHatchInput> inputHatches,
            ItemStack[] requiredItems,
            FluidStack[] requiredFluids) {
        List<ItemStack> items = normalizeItems(requiredItems);
        List<FluidStack> fluids = normalizeFluids(requiredFluids);
        if (items == null || fluids == null) {
            return Result.SHORTAGE;
        }
        if (items.isEmpty() && fluids.isEmpty()) {
            return Result.SUCCESS;
        }
        List<MTEHatchInputBusME> openedBusses = new ArrayList<>();
        List<MTEHatchInputME> openedHatches = new ArrayList<>();
        List<ItemStack> itemRefs = new ArrayList<>();
        List<FluidStack> fluidRefs = new ArrayList<>();
        List<ItemDebit> itemDebits = new ArrayList<>();
        List<FluidDebit> fluidDebits = new ArrayList<>();
        // reserved decides between SHORTAGE and the other outcomes; settled only picks between
        // SUCCESS and COMMIT_FAILED once reserved is true.
        boolean reserved = false;
        boolean settled = true;
        try {
            if (!items.isEmpty()) {
                for (MTEHatchInputBus bus : inputBusses) {
                    if (!(bus instanceof MTEHatchInputBusME)) {
                        continue;
                    }
                    MTEHatchInputBusME me = (MTEHatchInputBusME) bus;
                    if (!bus.isValid() || !me.isAllowedToWork()
                            || openedBusses.contains(me)) {
                        continue;
                    }
                    // Added before startRecipeProcessing so that the finally block closes the bus
                    // even if startRecipeProcessing throws.
                    openedBusses.add(me);
                    me.startRecipeProcessing();
                    for (int slot = 0; slot < 16; slot++) {
                        ItemStack ref = me.func_70301_a(slot);
                        if (ref != null && ref.field_77994_a > 0) {
                            // The live slot stack is kept so that a debit reduces what the bus
                            // holds.
                            itemRefs.add(ref);
                        }
                    }
                }
            }
            if (!fluids.isEmpty()) {
                for (MTEHatchInput hatch : inputHatches) {
                    if (!(hatch instanceof MTEHatchInputME)) {
                        continue;
                    }
                    MTEHatchInputME me = (MTEHatchInputME) hatch;
                    if (!hatch.isValid() || !me.isAllowedToWork()
                            || openedHatches.contains(me)) {
                        continue;
                    }
                    openedHatches.add(me);
                    me.startRecipeProcessing();
                    for (FluidStack ref : me.getStoredFluids()) {
                        if (ref != null && ref.amount > 0) {
                            fluidRefs.add(ref);
                        }
                    }
                }
            }
            // Every requirement is checked before any debit is made, so a shortage anywhere leaves
            // all refs untouched; the loop continues after a miss only to finish the scan.
            boolean sufficient = true;
            for (ItemStack wanted : items) {
                ItemStack best = null;
                for (ItemStack ref : itemRefs) {
                    // Picks the largest matching stack; on a tie the first one seen wins, because
                    // the comparison is strict.
                    if (sameItem(ref, wanted)
                            && (best == null || ref.field_77994_a > best.field_77994_a)) {
                        best = ref;
                    }
                }
                if (best == null || best.field_77994_a < wanted.field_77994_a) {
                    sufficient = false;
                    continue;
                }
                itemDebits.add(new ItemDebit(best, wanted.field_77994_a));
            }
            for (FluidStack wanted : fluids) {
                FluidStack best = null;
                for (FluidStack ref : fluidRefs) {
                    if (ref.isFluidEqual(wanted)
                            && (best == null || ref.amount > best.amount)) {
                        best = ref;
                    }
                }
                if (best == null || best.amount < wanted.amount) {
                    sufficient = false;
                    continue;
                }
                fluidDebits.add(new FluidDebit(best, wanted.amount));
            }
            // Debits are applied only here, after every requirement has passed.
            if (sufficient) {
                for (ItemDebit debit : itemDebits) {
                    debit.ref.field_77994_a -= debit.amount;
                }
                for (FluidDebit debit : fluidDebits) {
                    debit.ref.amount -= debit.amount;
                }
                reserved = true;
            }
        } catch (RuntimeException ignored) {
            // An exception while scanning leaves reserved false, so it is reported as SHORTAGE,
            // after the finally block has closed every opened part.
            settled = false;
        } finally {
            // Busses and then hatches are each closed, and a failure only marks the result
            // COMMIT_FAILED.
            for (MTEHatchInputBusME me : openedBusses) {
                try {
                    CheckRecipeResult result = me.endRecipeProcessing(host);
                    if (result == null || !result.wasSuccessful()) {
                        settled = false;
                    }
                } catch (RuntimeException ignored) {
                    settled = false;
                }
            }
            for (MTEHatchInputME me : openedHatches) {
                try {
                    CheckRecipeResult result = me.endRecipeProcessing(host);
                    if (result == null || !result.wasSuccessful()) {
                        settled = false;
                    }
                } catch (RuntimeException ignored) {
                    settled = false;
                }
            }
        }
        if (!reserved) {
            return Result.SHORTAGE;
        }
        return settled ? Result.SUCCESS : Result.COMMIT_FAILED;
    }

    /**
     * Combines duplicate requirements into one entry per distinct item so that fund can compare
     * totals against single stacks. Null entries and zero counts are dropped, and a null array
     * yields an empty list. A negative count, or a sum above Integer.MAX_VALUE, returns null:
     * Integer.MAX_VALUE plus 1 of the same item gives null.
     */
    private static List<ItemStack> normalizeItems(ItemStack[] source) {
        List<ItemStack> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (ItemStack stack : source) {
            if (stack == null || stack.field_77994_a == 0) {
                continue;
            }
            if (stack.field_77994_a < 0) {
                return null;
            }
            ItemStack combined = null;
            for (ItemStack existing : result) {
                if (sameItem(existing, stack)) {
                    combined = existing;
                    break;
                }
            }
            if (combined == null) {
                result.add(stack.func_77946_l());
            } else {
                // Summed in long so that the limit check sees the true total.
                long amount = (long) combined.field_77994_a + stack.field_77994_a;
                if (amount > Integer.MAX_VALUE) {
                    return null;
                }
                combined.field_77994_a = (int) amount;
            }
        }
        return result;
    }

    /**
     * Fluid counterpart of normalizeItems with the same rules: first occurrences are copied, later
     * equal fluids add to them, and a negative amount or a total past Integer.MAX_VALUE returns
     * null.
     */
    private static List<FluidStack> normalizeFluids(FluidStack[] source) {
        List<FluidStack> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (FluidStack stack : source) {
            if (stack == null || stack.amount == 0) {
                continue;
            }
            if (stack.amount < 0) {
                return null;
            }
            FluidStack combined = null;
            for (FluidStack existing : result) {
                if (existing.isFluidEqual(stack)) {
                    combined = existing;
                    break;
                }
            }
            if (combined == null) {
                result.add(stack.copy());
            } else {
                long amount = (long) combined.amount + stack.amount;
                if (amount > Integer.MAX_VALUE) {
                    return null;
                }
                combined.amount = (int) amount;
            }
        }
        return result;
    }

    /**
     * A null on either side never matches; otherwise the item, the func_77960_j value and
     * ItemStack.func_77970_a must all agree.
     */
    private static boolean sameItem(ItemStack left, ItemStack right) {
        return left != null
                && right != null
                && left.func_77973_b() == right.func_77973_b()
                && left.func_77960_j() == right.func_77960_j()
                && ItemStack.func_77970_a(left, right);
    }

    /**
     * A pending reduction of a live stored fluid, held until fund knows that every requirement is
     * covered.
     */
    private static final class FluidDebit {
        private final FluidStack ref;
        private final int amount;

        private FluidDebit(FluidStack ref, int amount) {
            this.ref = ref;
            this.amount = amount;
        }
    }

    /**
     * A pending reduction of a live slot stack, held until fund knows that every requirement is
     * covered.
     */
    private static final class ItemDebit {
        private final ItemStack ref;
        private final int amount;

        private ItemDebit(ItemStack ref, int amount) {
            this.ref = ref;
            this.amount = amount;
        }
    }

    /**
     * A candidate for consumeAllItem: either a plain slot stack, which is debited in place, or a
     * long source, which is extracted from. The constructor used leaves the other field null, and
     * pass two tells the two apart by whether source is null. amount is the slot size or the
     * source's available count at selection time.
     */
    private static final class ItemChoice {
        final ItemStack ref;
        final CriticalEnergyPorts.LongItemSource source;
        final long amount;

        ItemChoice(ItemStack ref) {
            this.ref = ref;
            source = null;
            amount = ref.field_77994_a;
        }

        ItemChoice(CriticalEnergyPorts.LongItemSource source, long amount) {
            ref = null;
            this.source = source;
            this.amount = amount;
        }
    }
}

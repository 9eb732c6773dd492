/*
 * Turns a unit's buffered items into a timed job and runs that job tick by tick against the
 * cluster's shared steam and lubricant. Only plan builds a fresh batch. It settles the amplifiers,
 * size and rounds, and checks that the output fits; only then does it charge the amplifiers, take
 * the input and pay the first round's fluid, so a refused plan consumes nothing. The owner then
 * calls tick until done returns true. save and load carry progress, paid rounds and the fixed
 * per-tick costs across a reload.
 */
package com.velvelia.gtsr.common.machine.cluster;

import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * One batch of a logistics unit: planned from the first item in its input buses, run for the
 * chain's time, then handed back as products.
 * <p>
 * The plan follows one item through the chain: at each link the link's recipe map is searched
 * for the item (with the fluids the unit's input hatches hold; washing takes water or distilled
 * water; the furnace smelts only the ore forms {@link ClusterItemForms} sorts); a link without a
 * recipe for the item lets it pass. The first output goes on to the next
 * link; the other outputs are byproducts (crushing ones scaled by the cluster tier). At the
 * chain's peak step the primary amplifiers add to the first output and the secondary ones to the
 * byproducts. The batch then takes as many items as its lanes allow (four rounds in batch mode,
 * one otherwise), fewer when one hatch cannot afford the washing fluid of a first round, and only
 * when all its products fit the output buses. Each round takes the sum of the links' times (tier
 * factor, shared by the units that run a link, sped up by speed amplifiers); while it runs the
 * batch draws the links' steam (less the steam savers) and lubricant from the cluster, the powered
 * links' EU from their units and, as each round begins, that round's washing fluid from the hatch
 * holding the most, and stands still for any tick one of them is short.
 */
final class ClusterBatch {

    /** Lubricant per link per second while a batch runs. */
    static final int LUBE_LPS_PER_LINK = 2;
    private static final Random RANDOM = new Random();

    /**
     * What plan returns: a batch only with WORKING, and null with IDLE, STARVED or BLOCKED.
     */
    static final class Result {
        final ClusterBatch batch;
        final ClusterUnitStatus status;

        Result(ClusterBatch batch, ClusterUnitStatus status) {
            this.batch = batch;
            this.status = status;
        }
    }

    /** Gains the active amplifiers add up to. */
    static final class Boost {
        /**
         * Percent gains summed per booster type. units keeps every contributing amplifier so plan
         * can precheck and charge each one.
         */
        int speed, parallel, primary, secondary, saver;
        final List<MTEBasicAmplifierUnit> units = new ArrayList<>();

        void add(MTEBasicAmplifierUnit unit) {
            units.add(unit);
            // Each unit's value depends on both its type and its own structure tier.
            int value = unit.getBoosterType().getBoosterValue(unit.getUnitStructureTier());
            switch (unit.getBoosterType()) {
                case SPEED -> speed += value;
                case PARALLEL -> parallel += value;
                case PRIMARY -> primary += value;
                case SECONDARY -> secondary += value;
                case STEAM_SAVER -> saver += value;
            }
        }

        int saverPercent() {
            // Steam savings stop at STEAM_SAVER_CAP however many savers are active.
            return Math.min(ClusterParams.STEAM_SAVER_CAP, saver);
        }
    }

    /** One item followed through the chain. */
    private static final class Trace {
        /**
         * Boosted products per input item: the final form plus all byproducts, as fractional
         * amounts.
         */
        final Map<GTUtility.ItemId, Double> outputs = new LinkedHashMap<>();
        /**
         * The same per-item products without the amplifiers' primary and secondary gains; the
         * tier's crushing factor still applies here.
         */
        final Map<GTUtility.ItemId, Double> baseline = new LinkedHashMap<>();
        /**
         * Links that found a recipe. An empty set means the item has nothing to do in this chain.
         */
        final Set<ChainLink> hits = EnumSet.noneOf(ChainLink.class);
        /**
         * Parallel lists: for each link that takes fluid, the fluid kind (amount 1) and the litres
         * it needs per input item.
         */
        final List<FluidStack> fluidKinds = new ArrayList<>();
        final List<Double> fluidPerItem = new ArrayList<>();
        /**
         * EU/t per powered link; if one link appears twice, the larger recipe value is kept.
         */
        final Map<ChainLink, Long> eut = new LinkedHashMap<>();
    }

    /**
     * size items are split over lanes, so rounds is size divided by lanes, rounded up.
     */
    final int size, lanes;
    final long rounds;
    final int maxProgress;
    /**
     * Ticks done out of maxProgress; only tick advances it.
     */
    int progress;
    final ItemStack input;
    final List<ItemStack> outputs;
    /**
     * The part of outputs above the unboosted baseline; outputs already includes it.
     */
    final List<ItemStack> bonus;
    final Set<ChainLink> links;
    /** The washing fluids the whole batch pays, kind and litres, and their "fluid:litres" summary. */
    final List<FluidStack> fluids;
    final String fluidSummary;
    /**
     * Rounds whose washing fluid has already been drained; payRounds raises it as progress reaches
     * each new round.
     */
    long paidRounds;
    final double steamPerTick, lubePerTick;
    final Map<ChainLink, Long> eut;
    /**
     * Amplifiers charged for this batch; a loaded batch starts with an empty list.
     */
    final List<MTEBasicAmplifierUnit> boosters;

    private ClusterBatch(int size, int lanes, long rounds, int maxProgress, ItemStack input, List<ItemStack> outputs,
        List<ItemStack> bonus, Set<ChainLink> links, List<FluidStack> fluids, double steamPerTick, double lubePerTick,
        Map<ChainLink, Long> eut, List<MTEBasicAmplifierUnit> boosters) {
        this.size = size;
        this.lanes = lanes;
        this.rounds = rounds;
        this.maxProgress = maxProgress;
        this.input = input;
        this.outputs = outputs;
        this.bonus = bonus;
        this.links = links;
        this.fluids = fluids;
        this.fluidSummary = fluids.stream().map(f -> f.getFluid().getName() + ":" + f.amount).collect(Collectors.joining(","));
        this.steamPerTick = steamPerTick;
        this.lubePerTick = lubePerTick;
        this.eut = eut;
        this.boosters = boosters;
    }

    static Result plan(MTESteamMineralLogisticsCluster cluster, MTEBasicLogisticsUnit unit, LogisticsChain chain,
        boolean batchMode) {
        ItemStack template = null;
        long available = 0;
        for (MTEHatchInputBus bus : unit.mInputBusses) {
            if (!bus.isValid()) continue;
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                ItemStack stack = bus.func_70301_a(slot);
                if (stack == null || stack.field_77994_a <= 0) continue;
                // The first non-empty stack found across the valid buses becomes the template.
                // available totals it and every equal stack, so any other item in the buses waits
                // for a later batch.
                if (template == null) template = stack.func_77946_l();
                if (GTUtility.areStacksEqual(stack, template)) available += stack.field_77994_a;
            }
        }
        if (template == null) return new Result(null, ClusterUnitStatus.IDLE);
        template.field_77994_a = 1;
        // A negative tier index is treated as 0.
        int tier = Math.max(0, cluster.getStructureTierIndex());
        // Amplifiers that cannot pay drop out, which may cost lanes and so add rounds; the others
        // are checked again at the new price until the set holds.
        List<MTEBasicAmplifierUnit> candidates = new ArrayList<>(cluster.getTopology().getBoosters());
        Boost boost = new Boost();
        Trace trace = null;
        int size = 0, lanes = 0;
        long rounds = 0;
        // At most eight passes. Each pass rebuilds the gains from the remaining candidates that
        // report themselves usable.
        for (int pass = 0; pass < 8; pass++) {
            boost = new Boost();
            for (MTEBasicAmplifierUnit booster : candidates) if (booster.usable()) boost.add(booster);
            // Lanes are the tier's base parallel, with the tier clamped to the table, plus the
            // parallel gains.
            lanes = ClusterParams.TIER_PARALLEL[Math.min(tier, ClusterParams.TIER_PARALLEL.length - 1)] + boost.parallel;
            // The item is traced again on every pass, because the gains change the products.
            trace = trace(cluster, unit, chain, template, boost, tier);
            if (trace.hits.isEmpty()) return new Result(null, ClusterUnitStatus.IDLE);
            // The cap is what is buffered, and at most four rounds of lanes in batch mode. With 3
            // lanes and 20 items buffered, batch mode allows 12 and plain mode 3.
            long limit = Math.min(available, batchMode ? lanes * 4L : lanes);
            for (int i = 0; i < trace.fluidKinds.size(); i++) {
                MTEHatchInput hatch = bestHatch(unit, trace.fluidKinds.get(i));
                long held = hatch == null ? 0 : hatch.getFluidAmount();
                long afford = (long) Math.floor(held / trace.fluidPerItem.get(i));
                // A hatch lowers the limit only when it cannot pay a full first round. With 4
                // lanes and 16 items planned, affording 10 keeps 16 (later rounds are paid in
                // tick), affording 3 cuts the batch to 3, and affording 0 starves it.
                if (afford < Math.min(limit, lanes)) limit = afford;
            }
            if (limit <= 0) return new Result(null, ClusterUnitStatus.STARVED);
            size = (int) limit;
            rounds = (size + lanes - 1) / lanes;
            List<MTEBasicAmplifierUnit> paying = new ArrayList<>();
            // Every amplifier is asked whether it can pay for this many rounds; if all of them
            // can, the plan holds.
            for (MTEBasicAmplifierUnit booster : boost.units) if (booster.precheck(rounds)) paying.add(booster);
            if (paying.size() == boost.units.size()) break;
            // Amplifiers that cannot pay leave the candidate list, and the next pass recomputes
            // lanes and rounds without them.
            for (MTEBasicAmplifierUnit booster : boost.units) if (!paying.contains(booster)) candidates.remove(booster);
        }
        // Products use the boosted amounts with random rounding of fractions; bonus subtracts the
        // baseline and is only floored.
        List<ItemStack> products = stacks(trace.outputs, size, null);
        List<ItemStack> bonus = stacks(trace.outputs, size, trace.baseline);
        // Only the products are checked against the output buses. A refusal here comes before any
        // input, fluid or amplifier cost is taken.
        if (!unit.fits(products.toArray(new ItemStack[0]))) return new Result(null, ClusterUnitStatus.BLOCKED);

        for (MTEBasicAmplifierUnit booster : boost.units) booster.pay(rounds);
        ItemStack taken = template.func_77946_l();
        taken.field_77994_a = size;
        unit.depleteInput(taken);
        List<FluidStack> fluids = new ArrayList<>();
        for (int i = 0; i < trace.fluidKinds.size(); i++) {
            FluidStack held = bestHatch(unit, trace.fluidKinds.get(i)).getFluid();
            // Each bill is the item count times the litres per item, rounded up. The epsilon stops
            // floating error just above a whole number from adding a litre. The kind is whatever
            // the best hatch holds, so a water bill becomes distilled water when that hatch holds
            // distilled water.
            fluids.add(new FluidStack(held.getFluid(), (int) Math.ceil(size * trace.fluidPerItem.get(i) - 1e-9)));
        }
        double seconds = 0, steamLps = 0;
        // Every link of the chain counts toward time and steam, even a link the item passed
        // through without a recipe. Each link's time is divided by the number of units that
        // provide it.
        for (ChainLink link : chain.getLinks()) {
            seconds += link.getBaseSecondsPrecise() * ClusterParams.TIER_TIME_FACTOR[tier]
                / Math.max(1, cluster.providers(link).size());
            steamLps += link.getBaseSteamLps();
        }
        // Ticks are seconds × 20 × rounds, scaled by 100 / (100 + speed), and never fewer than 1.
        // For example, 7 s, 3 rounds and speed 50 give 280 ticks.
        int ticks = (int) Math.max(1, Math.round(seconds * 20.0 * rounds * 100.0 / (100 + boost.speed)));
        // Steam per tick is the summed L/s less the saver percent, divided by 20: 70 L/s with 20%
        // saved gives 2.8. Lubricant is 2 L/s per link, so three links use 0.3 L per tick.
        ClusterBatch batch = new ClusterBatch(size, lanes, rounds, ticks, taken, products, bonus, trace.hits,
            fluids, steamLps * (100 - boost.saverPercent()) / 100.0 / 20.0,
            LUBE_LPS_PER_LINK * chain.size() / 20.0, trace.eut, boost.units);
        // Pays the first round's fluid before the first tick; the return value is not used here.
        batch.payRounds(unit);
        return new Result(batch, ClusterUnitStatus.WORKING);
    }

    /** Follows one item through the chain with these gains, and once without them for the baseline. */
    private static Trace trace(MTESteamMineralLogisticsCluster cluster, MTEBasicLogisticsUnit unit,
        LogisticsChain chain, ItemStack template, Boost boost, int tier) {
        Trace trace = new Trace();
        // Pass 0 applies the gains and records hits, fluids and power. Pass 1 repeats the walk
        // without gains and writes only to baseline.
        for (int pass = 0; pass < 2; pass++) {
            boolean boosted = pass == 0;
            Map<GTUtility.ItemId, Double> out = boosted ? trace.outputs : trace.baseline;
            ItemStack current = template;
            double count = 1.0;
            List<ChainLink> links = chain.getLinks();
            for (int step = 0; step < links.size() && current != null; step++) {
                ChainLink link = links.get(step);
                FluidStack[] paid = new FluidStack[1];
                GTRecipe recipe = find(unit, link, current, paid);
                // With no recipe, the item goes on unchanged to the next link.
                if (recipe == null) continue;
                // A recipe can take several items: a count of 1 against a recipe needing 2 gives
                // 0.5 crafts.
                double crafts = count / Math.max(1, recipe.mInputs[0].field_77994_a);
                if (boosted) {
                    trace.hits.add(link);
                    if (link.requiresContinuousPower()) trace.eut.merge(link, Math.max(1L, recipe.mEUt), Math::max);
                    if (paid[0] != null) {
                        trace.fluidKinds.add(paid[0]);
                        trace.fluidPerItem.add(crafts * recipe.mFluidInputs[0].amount);
                    }
                }
                // Gains apply only at the chain's peak index, and only in the boosted pass.
                boolean peak = boosted && step == chain.getPeak();
                ItemStack primary = null;
                for (int i = 0; i < recipe.mOutputs.length; i++) {
                    ItemStack output = recipe.getOutput(i);
                    if (output == null) continue;
                    // Chance is in hundredths of a percent, so 10000 is certain. For example, 0.5
                    // crafts of a 2-item output at 5000 gives 0.5.
                    double amount = crafts * output.field_77994_a * recipe.getOutputChance(i) / 10000.0;
                    // The first non-null output is the one carried on. Its amount becomes the
                    // count for the next link, raised by the primary gain at the peak.
                    if (primary == null) {
                        primary = output;
                        count = amount * (peak ? 1 + boost.primary / 100.0 : 1.0);
                        continue;
                    }
                    if (link == ChainLink.SIMPLE_WASH) continue;
                    if (link == ChainLink.CRUSH || link == ChainLink.HAMMER) {
                        // Crushing and hammering byproducts scale with the cluster tier, in both
                        // passes.
                        amount *= ClusterParams.TIER_CRUSH_BYPRODUCT[Math.min(tier, ClusterParams.TIER_CRUSH_BYPRODUCT.length - 1)];
                    }
                    if (peak) amount *= 1 + boost.secondary / 100.0;
                    out.merge(GTUtility.ItemId.create(output), amount, Double::sum);
                }
                current = primary;
            }
            // Whatever the item ends as joins the products at its final count. If every output of
            // a recipe is null, the walk ends and nothing is added for the item.
            if (current != null) out.merge(GTUtility.ItemId.create(current), count, Double::sum);
        }
        return trace;
    }

    /**
     * The link's recipe for the item: without fluid, then with each fluid the unit's hatches hold,
     * then (washing) with water, which distilled water also pays. {@code paid[0]} gets the fluid
     * kind the batch pays, or null.
     */
    private static GTRecipe find(MTEBasicLogisticsUnit unit, ChainLink link, ItemStack item, FluidStack[] paid) {
        // The furnace handles only items that ClusterItemForms classifies as an ore form.
        if (link == ChainLink.FURNACE && ClusterItemForms.classify(item) == ClusterItemForms.OreForm.OTHER) return null;
        List<FluidStack> candidates = new ArrayList<>();
        // null comes first, so a recipe that needs no fluid wins over one that does.
        candidates.add(null);
        for (MTEHatchInput hatch : unit.mInputHatches) {
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            // Hatch fluids are offered at Integer.MAX_VALUE, so the lookup never fails on amount;
            // plan checks the real amounts later.
            if (held != null && held.amount > 0) candidates.add(new FluidStack(held.getFluid(), Integer.MAX_VALUE));
        }
        // Water is tried last for washing even when no hatch holds it, because bestHatch accepts
        // distilled water for a water bill.
        if (link.isWash()) candidates.add(new FluidStack(FluidRegistry.WATER, Integer.MAX_VALUE));
        for (FluidStack fluid : candidates) {
            GTRecipe recipe = fluid == null ? link.getRecipeMap().findRecipeQuery().items(item).find()
                : link.getRecipeMap().findRecipeQuery().items(item).fluids(fluid).find();
            if (recipe == null || recipe.mInputs == null || recipe.mInputs.length == 0 || recipe.mInputs[0] == null) {
                continue;
            }
            boolean needsFluid = recipe.mFluidInputs != null && recipe.mFluidInputs.length > 0
                && recipe.mFluidInputs[0] != null && recipe.mFluidInputs[0].amount > 0;
            // A match must agree with how it was found. A fluid recipe returned by the fluid-free
            // query, or a fluid-free recipe returned by a fluid query, is skipped.
            if (needsFluid == (fluid == null)) continue;
            // Only the kind is recorded here; the litres come from the recipe in trace.
            paid[0] = needsFluid ? new FluidStack(recipe.mFluidInputs[0].getFluid(), 1) : null;
            return recipe;
        }
        return null;
    }

    /** The input hatch holding the most of this fluid kind; water is also paid in distilled water. */
    private static MTEHatchInput bestHatch(MTEBasicLogisticsUnit unit, FluidStack kind) {
        MTEHatchInput best = null;
        for (MTEHatchInput hatch : unit.mInputHatches) {
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held == null || held.amount <= 0) continue;
            boolean match = held.getFluid() == kind.getFluid() || kind.getFluid() == FluidRegistry.WATER
                && held.getFluid() == GTModHandler.getDistilledWater(1L).getFluid();
            // The comparison is strictly greater, so among hatches holding equal amounts the first
            // one listed wins.
            if (match && (best == null || held.amount > best.getFluidAmount())) best = hatch;
        }
        return best;
    }

    /**
     * Whole products for this many items: the expected amount, the fraction left to chance. With a
     * baseline, only what exceeds it (the amplifiers' bonus).
     */
    private static List<ItemStack> stacks(Map<GTUtility.ItemId, Double> perItem, int size,
        Map<GTUtility.ItemId, Double> baseline) {
        List<ItemStack> result = new ArrayList<>();
        for (Map.Entry<GTUtility.ItemId, Double> entry : perItem.entrySet()) {
            double amount = entry.getValue() * size;
            if (baseline != null) amount -= baseline.getOrDefault(entry.getKey(), 0.0) * size;
            // The epsilon keeps 2.9999999 from flooring to 2. For example, 2.5 per item × 3 items
            // = 7.5 gives 7, plus 1 more half the time, but only when there is no baseline.
            long whole = (long) Math.floor(amount + 1e-9);
            if (baseline == null && RANDOM.nextDouble() < amount - whole - 1e-9) whole++;
            // The amount is split into stacks of at most 64; a zero or negative amount adds
            // nothing.
            while (whole > 0) {
                ItemStack stack = entry.getKey().getItemStack();
                stack.field_77994_a = (int) Math.min(64, whole);
                whole -= stack.field_77994_a;
                result.add(stack);
            }
        }
        return result;
    }

    /**
     * Pays the washing fluids of each round begun by the end of the next tick, a round whole from the
     * hatch holding the most of each fluid; false when one falls short.
     */
    private boolean payRounds(MTEBasicLogisticsUnit unit) {
        // begun is (progress + 1) × rounds / maxProgress, rounded up. With 4 rounds over 400
        // ticks, progress 0–99 gives 1 and progress 100 gives 2, so each round is paid on the tick
        // it starts.
        for (long begun = ((progress + 1L) * rounds + maxProgress - 1) / maxProgress; paidRounds < begun; paidRounds++) {
            // The items of this round: lanes per round, with the last round clipped to size.
            long from = Math.min(size, paidRounds * lanes), to = Math.min(size, (paidRounds + 1) * lanes);
            List<MTEHatchInput> hatches = new ArrayList<>();
            for (FluidStack bill : fluids) {
                MTEHatchInput hatch = bestHatch(unit, bill);
                // Every bill is checked before any is drained, so one short hatch leaves all
                // hatches untouched for this round.
                if (hatch == null || hatch.getFluidAmount() < share(bill, to) - share(bill, from)) return false;
                hatches.add(hatch);
            }
            for (int i = 0; i < fluids.size(); i++) {
                hatches.get(i).drain(ForgeDirection.UNKNOWN, share(fluids.get(i), to) - share(fluids.get(i), from), true);
            }
        }
        return true;
    }

    /** The litres of the bill the batch's first items pay. */
    private int share(FluidStack bill, long items) {
        // The bill times items divided by size, rounded up, so the round shares add up exactly to
        // the bill: 1,000 L over 3 items pays 334, 333 and 333.
        return (int) ((bill.amount * items + size - 1) / size);
    }

    /** One tick of work; false when steam, lubricant, washing fluid or power fell short and nothing moved. */
    boolean tick(MTESteamMineralLogisticsCluster cluster, MTEBasicLogisticsUnit unit) {
        // Steam and lubricant are checked first, then any round now beginning is paid.
        if (!cluster.canSupply(steamPerTick, lubePerTick) || !payRounds(unit)) return false;
        for (Map.Entry<ChainLink, Long> draw : eut.entrySet()) {
            List<MTEBasicProcessingUnit> providers = cluster.providers(draw.getKey());
            // EU comes only from the first unit providing each powered link; a link with no
            // provider stalls the batch.
            if (providers.isEmpty() || !providers.get(0).drawPower(draw.getValue())) return false;
        }
        // Steam and lubricant are taken only after every check has passed, and then progress moves
        // on by one tick.
        cluster.supply(steamPerTick, lubePerTick);
        progress++;
        return true;
    }

    boolean done() {
        return progress >= maxProgress;
    }

    NBTTagCompound save() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("size", size);
        tag.func_74768_a("lanes", lanes);
        tag.func_74772_a("rounds", rounds);
        tag.func_74768_a("max", maxProgress);
        tag.func_74768_a("progress", progress);
        tag.func_74782_a("input", GTUtility.saveItem(input));
        tag.func_74782_a("outputs", list(outputs));
        tag.func_74782_a("bonus", list(bonus));
        int[] hit = new int[links.size()];
        int i = 0;
        // Links are saved as ordinals, so ChainLink's order must stay fixed; power is keyed by
        // link name instead.
        for (ChainLink link : links) hit[i++] = link.ordinal();
        tag.func_74783_a("links", hit);
        NBTTagList bills = new NBTTagList();
        for (FluidStack bill : fluids) bills.func_74742_a(bill.writeToNBT(new NBTTagCompound()));
        tag.func_74782_a("fluids", bills);
        tag.func_74772_a("paidRounds", paidRounds);
        tag.func_74780_a("steam", steamPerTick);
        tag.func_74780_a("lube", lubePerTick);
        NBTTagCompound power = new NBTTagCompound();
        for (Map.Entry<ChainLink, Long> draw : eut.entrySet()) power.func_74772_a(draw.getKey().name(), draw.getValue());
        tag.func_74782_a("eut", power);
        return tag;
    }

    static ClusterBatch load(NBTTagCompound tag) {
        Set<ChainLink> links = EnumSet.noneOf(ChainLink.class);
        for (int ordinal : tag.func_74759_k("links")) {
            // Ordinals outside the enum are dropped rather than failing the load.
            if (ordinal >= 0 && ordinal < ChainLink.values().length) links.add(ChainLink.values()[ordinal]);
        }
        Map<ChainLink, Long> eut = new LinkedHashMap<>();
        NBTTagCompound power = tag.func_74775_l("eut");
        for (ChainLink link : ChainLink.values()) {
            if (power.func_74764_b(link.name())) eut.put(link, power.func_74763_f(link.name()));
        }
        List<FluidStack> bills = new ArrayList<>();
        NBTTagList fluids = tag.func_150295_c("fluids", 10);
        for (int i = 0; i < fluids.func_74745_c(); i++) bills.add(FluidStack.loadFluidStackFromNBT(fluids.func_150305_b(i)));
        ClusterBatch batch = new ClusterBatch(tag.func_74762_e("size"), tag.func_74762_e("lanes"),
            tag.func_74763_f("rounds"), tag.func_74762_e("max"), GTUtility.loadItem(tag.func_74775_l("input")),
            unlist(tag.func_150295_c("outputs", 10)), unlist(tag.func_150295_c("bonus", 10)), links,
            bills, tag.func_74769_h("steam"), tag.func_74769_h("lube"), eut, new ArrayList<>());
        batch.progress = tag.func_74762_e("progress");
        batch.paidRounds = tag.func_74763_f("paidRounds");
        return batch;
    }

    private static NBTTagList list(List<ItemStack> stacks) {
        NBTTagList list = new NBTTagList();
        for (ItemStack stack : stacks) list.func_74742_a(GTUtility.saveItem(stack));
        return list;
    }

    private static List<ItemStack> unlist(NBTTagList list) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            ItemStack stack = GTUtility.loadItem(list.func_150305_b(i));
            // Entries that load as null are skipped.
            if (stack != null) stacks.add(stack);
        }
        return stacks;
    }
}

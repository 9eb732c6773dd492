/*
 * Builds lists of multi-fluid combustion recipes from a list of priced fuels and picks the recipe
 * that best fits a set of input volumes. catalog resolves 24 fuel fluids plus a promoter and
 * ozone, and keeps only the fuels with a positive price. From these it builds four lists: V2 and
 * V3 from fixed pair, blend and additive patterns, V4 from two base fuels plus a chain, and the
 * current list by unranking fuel combinations per size. All lists are cached in static fields,
 * keyed on prices and resolved fluids; every accessor calls catalog first so it reads a build for
 * the same fuels. select totals the input volume and heat, filters recipes by circuit or id,
 * scores them with CriticalChemicalMath.evaluate, and keeps the highest generated fraction.
 */
package com.velvelia.gtsr.common.critical;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import com.velvelia.gtsr.common.critical.CompoundRecipe.Component;
import com.velvelia.gtsr.common.critical.CriticalChemicalMath.Evaluation;
import com.velvelia.gtsr.common.critical.CriticalGTRecipes.ChemicalFuel;

import gregtech.api.enums.Materials;
import gregtech.api.util.GTUtility.FluidId;

import gtPlusPlus.core.fluids.GTPPFluids;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalChemicalRecipes {

    /**
     * Cache key of the last build: fluid id to EU per litre. Together with cachedIdentities,
     * cachedPromoter and cachedOzone it decides whether catalog can return cachedCatalog
     * unchanged. All of these are written only inside synchronized catalog.
     */
    private static Map<FluidId, BigInteger> cachedPrices = ImmutableMap.of();
    private static List<CompoundRecipe> cachedCatalog = ImmutableList.of();
    private static List<CompoundRecipe> cachedLegacyV4Catalog = ImmutableList.of();
    private static List<CompoundRecipe> cachedLegacyV3Catalog = ImmutableList.of();
    private static List<CompoundRecipe> cachedLegacyV2Catalog = ImmutableList.of();
    private static List<FluidId> cachedIdentities = ImmutableList.of();
    private static Fluid cachedPromoter;
    private static Fluid cachedOzone;
    /**
     * Read by byId without a lock, hence volatile. A map is replaced only by one at least as
     * large, so a rebuild with fewer usable fuels does not drop ids that could be looked up
     * before.
     */
    private static volatile Map<String, CompoundRecipe> displayCatalog = ImmutableMap.of();
    private static volatile Map<String, CompoundRecipe> legacyDisplayCatalog = ImmutableMap.of();

    private CriticalChemicalRecipes() {}

    /**
     * One scored candidate from select: the recipe, its evaluation, and the input totals it was
     * scored against.
     */
    public static final class Match {

        public final CompoundRecipe recipe;

        public final Evaluation evaluation;

        /**
         * Sum of every input volume, including fluids that have no price.
         */
        public final BigInteger totalLitres;

        /**
         * Sum of litres times EU per litre, taken over priced inputs only.
         */
        public final BigInteger rawHeat;

        private Match(CompoundRecipe recipe, Evaluation evaluation, BigInteger totalLitres, BigInteger rawHeat) {
            this.recipe = recipe;
            this.evaluation = evaluation;
            this.totalLitres = totalLitres;
            this.rawHeat = rawHeat;
        }
    }

    public static synchronized List<CompoundRecipe> catalog(List<ChemicalFuel> fuels) {
        // Slot positions matter because the legacy patterns address fuels by index: slots 0-7 feed
        // the "liquid" loops, 8-11 the "gas" loops and 12-15 the "rocket" loops. Slots 16-23 are
        // used only by the V4 and circuit builders.
        FluidStack[] identities = {
            fluid(Materials.Diesel), fluid(Materials.LightFuel), fluid(Materials.HeavyFuel), fluid(Materials.NitroFuel),
            fluid(Materials.GasolineRegular), fluid(Materials.GasolinePremium), fluid(Materials.Ethanol),
            fluid(Materials.Methanol), fluid(Materials.Hydrogen), fluid(Materials.Methane), fluid(Materials.Benzene),
            fluid(Materials.NefariousGas), stack(GTPPFluids.RP1RocketFuel), stack(GTPPFluids.DenseHydrazineFuelMixture),
            stack(GTPPFluids.CN3H7O3RocketFuel),
            stack(GTPPFluids.H8N4C2O4RocketFuel), fluid(Materials.Ethylene),
            fluid(Materials.Propene), fluid(Materials.Butene), fluid(Materials.Butadiene), fluid(Materials.Ethane),
            fluid(Materials.Propane), fluid(Materials.Butane), fluid(Materials.Toluene)};
        // A slot stays null when its fluid is missing, absent from the price list, or priced at
        // zero or below; add then drops every recipe that needs that slot.
        ChemicalFuel[] selected = new ChemicalFuel[identities.length];
        Map<FluidId, ChemicalFuel> prices = prices(fuels);
        Map<FluidId, BigInteger> signature = new LinkedHashMap<>();
        for (ChemicalFuel fuel : prices.values())
            signature.put(FluidId.create(fuel.fluid), fuel.euPerL);
        Fluid promoterFluid = FluidRegistry.getFluid("combustionpromotor");
        FluidStack ozoneStack = fluid(Materials.Ozone);
        Fluid ozoneFluid = ozoneStack == null ? null : ozoneStack.getFluid();
        List<FluidId> identitySignature = new ArrayList<>();
        for (FluidStack identity : identities) identitySignature.add(identity == null ? null : FluidId.create(identity));
        // Map.equals ignores order, so a reordered fuel list with the same prices hits the cache.
        // A changed price, a fluid gained or lost, or a different Fluid instance for promoter or
        // ozone rebuilds every list.
        if (signature.equals(cachedPrices) && identitySignature.equals(cachedIdentities)
            && promoterFluid == cachedPromoter && ozoneFluid == cachedOzone)
            return cachedCatalog;
        for (int i = 0; i < identities.length; i++)
            if (identities[i] != null) {
                ChemicalFuel fuel = prices.get(FluidId.create(identities[i]));
                if (fuel != null && fuel.euPerL.signum() > 0) selected[i] = fuel;
            }
        List<CompoundRecipe> result = new ArrayList<>(512);
        List<CompoundRecipe> legacy = new ArrayList<>(256);
        // All 120 pairs of slots 0-15, each with a V3 peak and a separate V2 peak.
        for (int i = 0; i < 16; i++)
            for (int j = i + 1; j < 16; j++) {
                // Pairs that cross the 0-7/8-15 halves add 12, and a second slot of 12 or more
                // adds 12 again. For example, i=2, j=13 gives family 24 and V2 peak 12+24+6+1=43,
                // while V3 gets tierPeak(2,45)=2+45%19=9.
                int family = (i / 8 == j / 8 ? 0 : 12) + (j >= 12 ? 12 : 0);
                addLegacy(
                    result,
                    legacy,
                    "pair." + i + "." + j,
                    tierPeak(2, i * 16 + j),
                    12 + family + (i % 4) * 3 + j % 4,
                    component(selected[i], 1 + i % 4),
                    component(selected[j], 1 + j % 3));
            }
        // 128 three-part blends; the V3 peak falls in 21-40. The V2 peak grows with each slot,
        // e.g. liquid 7, gas 3, rocket 3 gives 48+21+12+15=96.
        for (int liquid = 0; liquid < 8; liquid++)
            for (int gas = 0; gas < 4; gas++)
                for (int rocket = 0; rocket < 4; rocket++) addLegacy(
                    result,
                    legacy,
                    "blend." + liquid + "." + gas + "." + rocket,
                    tierPeak(3, liquid * 16 + gas * 4 + rocket),
                    48 + liquid * 3 + gas * 4 + rocket * 5,
                    component(selected[liquid], 4 + liquid % 3),
                    component(selected[8 + gas], 2 + gas),
                    component(selected[12 + rocket], 1 + rocket));
        // auxiliary yields a zero-priced placeholder for a registered fluid missing from the price
        // list. So promoter and ozone null out recipes only when their fluid is not found at all.
        ChemicalFuel promoter = auxiliary("combustionpromotor", prices), ozone = auxiliary(fluid(Materials.Ozone),
            prices);
        // Fixed-peak additive recipes: slot 5 with the promoter, slot 11 with ozone, each paired
        // with one of the four rocket slots.
        for (int rocket = 0; rocket < 4; rocket++) {
            addLegacy(
                result,
                legacy,
                "promoted." + rocket,
                37 + rocket,
                94 + rocket * 2,
                component(selected[5], 8),
                component(selected[12 + rocket], 2 + rocket),
                component(promoter, 1));
            addLegacy(
                result,
                legacy,
                "ozonated." + rocket,
                34 + rocket,
                88 + rocket * 3,
                component(selected[11], 6),
                component(selected[12 + rocket], 2 + rocket),
                component(ozone, 1));
        }
        for (int liquid = 0; liquid < 8; liquid++)
            for (int gas = 0; gas < 4; gas++)
                for (int rocket = 0; rocket < 4; rocket++) {
                    int variant = gas * 4 + rocket;
                    // rocket < 3 limits the quaternary set to 96 recipes, with peaks 41-60.
                    if (rocket < 3) add(
                        result,
                        "quaternary." + liquid + "." + gas + "." + rocket,
                        tierPeak(4, liquid * 12 + gas * 3 + rocket),
                        component(selected[liquid], 4 + liquid % 3),
                        component(selected[8 + gas], 2 + gas),
                        component(selected[12 + rocket], 1 + rocket),
                        component(promoter, 1));
                    // variant < 10 keeps gas 0 and 1 with every rocket and gas 2 with rockets 0-1.
                    // That gives 80 quinary (peaks 61-80) and 80 senary (81-100) recipes.
                    if (variant < 10) {
                        add(
                            result,
                            "quinary." + liquid + "." + gas + "." + rocket,
                            tierPeak(5, liquid * 10 + variant),
                            component(selected[liquid], 4 + liquid % 3),
                            component(selected[8 + gas], 2 + gas),
                            component(selected[12 + rocket], 1 + rocket),
                            component(promoter, 1),
                            component(ozone, 1));
                        // Wraps 7 to 0, so the second liquid slot always differs from the first.
                        int secondLiquid = (liquid + 1) % 8;
                        add(
                            result,
                            "senary." + liquid + "." + gas + "." + rocket,
                            tierPeak(6, liquid * 10 + variant),
                            component(selected[liquid], 4 + liquid % 3),
                            component(selected[secondLiquid], 2 + secondLiquid % 3),
                            component(selected[8 + gas], 2 + gas),
                            component(selected[12 + rocket], 1 + rocket),
                            component(promoter, 1),
                            component(ozone, 1));
                    }
                }
        // Snapshot of V3 is taken before result is reassigned to the circuit catalog.
        List<CompoundRecipe> legacyV3 = ImmutableList.copyOf(result);
        List<CompoundRecipe> legacyV4 = ImmutableList.copyOf(buildLegacyV4Catalog(selected, promoter));
        result = buildCircuitCatalog(selected, promoter, ozone);
        List<CompoundRecipe> immutable = ImmutableList.copyOf(result);
        cachedLegacyV2Catalog = ImmutableList.copyOf(legacy);
        cachedLegacyV3Catalog = legacyV3;
        cachedLegacyV4Catalog = legacyV4;
        // Only V3 and V4 ids are indexed here; the V2 ids repeat V3 ids, so byId resolves them to
        // the V3 recipe and its V3 peak.
        if (legacyV3.size() + legacyV4.size() >= legacyDisplayCatalog.size()) {
            Map<String, CompoundRecipe> labels = new LinkedHashMap<>();
            for (CompoundRecipe recipe : legacyV3) labels.put(recipe.id, recipe);
            for (CompoundRecipe recipe : legacyV4) labels.put(recipe.id, recipe);
            legacyDisplayCatalog = ImmutableMap.copyOf(labels);
        }
        cachedPrices = ImmutableMap.copyOf(signature);
        cachedCatalog = immutable;
        cachedIdentities = identitySignature;
        cachedPromoter = promoterFluid;
        cachedOzone = ozoneFluid;
        if (immutable.size() >= displayCatalog.size()) {
            Map<String, CompoundRecipe> index = new LinkedHashMap<>();
            for (CompoundRecipe recipe : immutable) index.put(recipe.id, recipe);
            displayCatalog = ImmutableMap.copyOf(index);
        }
        return immutable;
    }

    /**
     * Two-part recipes get 2-20; k parts get (k-2)*20+1 plus variant%20. For example, 4 parts with
     * variant 45 gives 41+5=46.
     */
    private static int tierPeak(int components, int variant) {
        return components == 2 ? 2 + variant % 19 : (components - 2) * 20 + 1 + variant % 20;
    }

    /**
     * Builds with CriticalGTRecipes.chemicalFuels() only while the current map is empty. Otherwise
     * it reads the volatile maps without locking, trying current ids before legacy ones.
     */
    public static CompoundRecipe byId(String id) {
        if (displayCatalog.isEmpty()) catalog(CriticalGTRecipes.chemicalFuels());
        CompoundRecipe current = displayCatalog.get(id);
        return current != null ? current : legacyDisplayCatalog.get(id);
    }

    /**
     * Scores the V3 list with circuit 0, so neither a selector circuit nor exactly proportional
     * inputs are required.
     */
    public static Match best(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres) {
        return bestLegacyV3(fuels, litres);
    }

    /**
     * Outside 2-9 there is no match. Inside that range only recipes whose selectorCircuit equals
     * circuit are scored, and the inputs must match the recipe ratios exactly.
     */
    public static Match best(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres, int circuit) {
        if (circuit < 2 || circuit > 9) return null;
        return select(fuels, litres, catalog(fuels), circuit, null);
    }

    /**
     * Same circuit filter, but only the recipe with this id is scored and proportions are not
     * checked; evaluate alone decides eligibility.
     */
    public static Match matchExact(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres, int circuit, String id) {
        if (circuit < 2 || circuit > 9 || id == null || id.isEmpty()) return null;
        return select(fuels, litres, catalog(fuels), circuit, id);
    }

    public static Match matchExactLegacyV4(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres, int circuit, String id) {
        if (circuit < 2 || circuit > 9 || id == null || id.isEmpty()) return null;
        return select(fuels, litres, catalogLegacyV4(fuels), circuit, id);
    }

    /**
     * Shares the class lock with catalog, so no rebuild can slip between the build and the read of
     * the cached list.
     */
    public static synchronized List<CompoundRecipe> catalogLegacyV4(List<ChemicalFuel> fuels) {
        catalog(fuels);
        return cachedLegacyV4Catalog;
    }

    public static Match bestLegacyV2(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres) {
        return select(fuels, litres, catalogLegacyV2(fuels), 0, null);
    }

    public static Match bestLegacyV3(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres) {
        return select(fuels, litres, catalogLegacyV3(fuels), 0, null);
    }

    public static synchronized List<CompoundRecipe> catalogLegacyV2(List<ChemicalFuel> fuels) {
        catalog(fuels);
        return cachedLegacyV2Catalog;
    }

    public static synchronized List<CompoundRecipe> catalogLegacyV3(List<ChemicalFuel> fuels) {
        catalog(fuels);
        return cachedLegacyV3Catalog;
    }

    private static Match select(List<ChemicalFuel> fuels, Map<FluidId, BigInteger> litres, List<CompoundRecipe> recipes, int circuit, String exactId) {
        BigInteger total = BigInteger.ZERO, heat = BigInteger.ZERO;
        Map<FluidId, ChemicalFuel> prices = prices(fuels);
        // Totals cover every entry in litres, whether or not the fluid belongs to the chosen
        // recipe.
        for (Map.Entry<FluidId, BigInteger> entry : litres.entrySet()) {
            // A negative volume aborts the whole selection instead of being skipped.
            if (entry.getValue().signum() < 0) throw new IllegalArgumentException("Negative input volume");
            total = total.add(entry.getValue());
            ChemicalFuel fuel = prices.get(entry.getKey());
            if (fuel != null) heat = heat.add(entry.getValue().multiply(fuel.euPerL));
        }
        // No match when nothing was supplied or no supplied fluid has a price.
        if (total.signum() == 0 || heat.signum() == 0) return null;
        Match best = null;
        for (CompoundRecipe recipe : recipes) {
            // circuit 0 disables the circuit filter and a null exactId disables the id filter.
            if (circuit != 0 && recipe.selectorCircuit != circuit || exactId != null && !recipe.id.equals(exactId)) continue;
            BigInteger[] amounts = new BigInteger[recipe.components.size()];
            int[] ratios = new int[amounts.length];
            for (int i = 0; i < amounts.length; i++) {
                CompoundRecipe.Component part = recipe.components.get(i);
                // A component fluid absent from the inputs counts as zero litres.
                amounts[i] = litres.getOrDefault(FluidId.create(part.fuel.fluid), BigInteger.ZERO);
                ratios[i] = part.ratio;
            }
            // Only a circuit search without an id demands exact proportions.
            if (circuit != 0 && exactId == null && !proportional(amounts, ratios)) continue;
            Evaluation value = CriticalChemicalMath.evaluate(amounts, ratios, total, heat, recipe.peakMultiplier);
            if (!value.eligible) continue;
            // Compares generated fractions by cross-multiplying numerators and denominators. The
            // strict > keeps the earliest recipe in list order on a tie.
            if (best == null || value.generatedNumerator.multiply(best.evaluation.generatedDenominator).compareTo(best.evaluation.generatedNumerator.multiply(value.generatedDenominator)) > 0)
                best = new Match(recipe, value, total, heat);
        }
        return best;
    }

    /**
     * Needs a positive first amount, and each amount i times ratio 0 must equal amount 0 times
     * ratio i. For example, ratios 4 and 2 accept 200 and 100 litres, since 100*4 = 200*2.
     */
    private static boolean proportional(BigInteger[] amounts, int[] ratios) {
        if (amounts[0].signum() <= 0) return false;
        for (int i = 1; i < amounts.length; i++)
            if (!amounts[i].multiply(BigInteger.valueOf(ratios[0])).equals(amounts[0].multiply(BigInteger.valueOf(ratios[i])))) return false;
        return true;
    }

    /**
     * For each size 2-9: two base fuels followed by size-2 chain entries. The ids use positions in
     * base, not slot numbers.
     */
    private static List<CompoundRecipe> buildLegacyV4Catalog(ChemicalFuel[] selected, ChemicalFuel promoter) {
        ChemicalFuel[] base = {selected[0], selected[1], selected[2], selected[3], selected[6], selected[7],
            selected[8], selected[9], selected[10], selected[16], selected[17], selected[18], selected[19],
            selected[20], selected[21], selected[22], selected[23]};
        ChemicalFuel[] chain = {selected[4], selected[5], selected[12], selected[13], selected[14], selected[15],
            promoter};
        List<CompoundRecipe> result = new ArrayList<>(1024);
        for (int size = 2; size <= 9; size++) {
            int variant = 0;
            for (int first = 0; first < base.length; first++)
                for (int second = first + 1; second < base.length; second++) {
                    // continue, not break: the eight pairs after the 128th, all starting at base
                    // position 12 or later, get no recipe at any size.
                    if (variant >= 128) continue;
                    CompoundRecipe.Component[] parts = new CompoundRecipe.Component[size];
                    parts[0] = component(base[first], 4 + first % 3);
                    parts[1] = component(base[second], 2 + second % 3);
                    // Chain positions 2-4 use ratio 3 and later ones ratio 1. Size 9 takes all
                    // seven chain entries, ending with the promoter.
                    for (int i = 2; i < size; i++)
                        parts[i] = component(chain[i - 2], i < 5 ? 3 : 1);
                    add(result, "compound." + size + "." + first + "." + second, circuitPeak(size, variant), parts);
                    variant++;
                }
        }
        return result;
    }

    /**
     * Material indices 0-23 are fuel slots, 24 the promoter and 25 ozone. Each size 2-9 gets 128
     * variants, each choosing a subset of a pool by combination rank.
     */
    private static List<CompoundRecipe> buildCircuitCatalog(ChemicalFuel[] selected, ChemicalFuel promoter, ChemicalFuel ozone) {
        ChemicalFuel[] materials = new ChemicalFuel[26];
        System.arraycopy(selected, 0, materials, 0, selected.length);
        materials[24] = promoter;
        materials[25] = ozone;
        int[] base = {0,1,2,3,6,7,8,9,10,16,17,18,19,20,21,22,23};
        int[] gates = {4,5,12,13,14,15};
        List<CompoundRecipe> result = new ArrayList<>(1024);
        for (int size = 2; size <= 9; size++) {
            // Size 2 has no fixed gate, sizes 3-8 have one, and size 9 adds the promoter as a
            // second fixed part.
            int gateCount = size == 2 ? 0 : size == 9 ? 2 : 1;
            List<Integer> pool = new ArrayList<>();
            for (int index : base) pool.add(index);
            // Pool sizes are 17 for sizes 2-3, then 19, 20, 21, 22 for sizes 4-7, and 23 for sizes
            // 8-9. The pool takes only gates below the fixed one, so the fixed gate never repeats.
            for (int i = 0; i < Math.min(size - 3, gates.length - 1); i++) pool.add(gates[i]);
            if (size >= 4) pool.add(25);
            int variableCount = size - gateCount;
            // The smallest count is C(17,2)=136, so each of the 128 slices below is non-empty and
            // the modulo never divides by zero.
            long combinations = choose(pool.size(), variableCount);
            for (int variant = 0; variant < 128; variant++) {
                long lower = combinations * variant / 128L, upper = combinations * (variant + 1) / 128L;
                // Variant v picks one rank inside its own slice [lower, upper), so ranks within a
                // size never repeat. For example, size 2, v=1: lower=136/128=1, upper=272/128=2,
                // rank=1+(37+34)%1=1.
                long rank = lower + (variant == 0 ? 0L : (variant * 37L + size * 17L) % (upper - lower));
                int[] subset = unrank(pool.size(), variableCount, rank);
                int[] identities = new int[size];
                int cursor = 0;
                if (gateCount > 0) identities[cursor++] = gates[Math.min(size - 3, gates.length - 1)];
                if (gateCount > 1) identities[cursor++] = 24;
                for (int index : subset) identities[cursor++] = pool.get(index);
                CompoundRecipe.Component[] parts = new CompoundRecipe.Component[size];
                // The promoter and ozone use ratio 1; other materials use 2+index%4, e.g. index 10
                // gives 4. The fixed gate comes first, so proportional measures against it.
                for (int i = 0; i < identities.length; i++) parts[i] = component(materials[identities[i]], identities[i] >= 24 ? 1 : 2 + identities[i] % 4);
                // Sorting happens after parts are built, so only the id is order-independent while
                // the component order is kept.
                Arrays.sort(identities);
                StringBuilder id = new StringBuilder("reaction.").append(size);
                for (int identity : identities) id.append('.').append(identity);
                add(result, id.toString(), circuitPeak(size, variant), parts);
            }
        }
        return result;
    }

    private static long choose(int n, int k) {
        if (k < 0 || k > n) return 0L;
        long result = 1L;
        // Multiplicative binomial; each step divides exactly. For example, choose(17,2):
        // 1*16/1=16, then 16*17/2=136. k outside 0..n gives 0.
        for (int i = 1; i <= k; i++) result = result * (n - k + i) / i;
        return result;
    }

    /**
     * Lexicographic unranking: for each slot it skips candidates while rank covers all subsets
     * that start there. For example, pool 17, count 2, rank 1: slot 0 keeps 0 because
     * 1<C(16,1)=16, then slot 1 skips 1 (block 1, rank becomes 0) and takes 2, giving {0,2}.
     */
    private static int[] unrank(int poolSize, int count, long rank) {
        int[] result = new int[count];
        int first = 0;
        for (int slot = 0; slot < count; slot++) {
            for (int candidate = first; candidate < poolSize; candidate++) {
                long block = choose(poolSize - candidate - 1, count - slot - 1);
                if (rank < block) {
                    result[slot] = candidate;
                    first = candidate + 1;
                    break;
                }
                rank -= block;
            }
        }
        return result;
    }

    /**
     * Peak ranges per size 2-9 (index size-2); variant wraps within the range. For example, size
     * 4, variant 20: 25+20%12=33.
     */
    private static int circuitPeak(int size, int variant) {
        int[] minimum = {2, 13, 25, 37, 49, 61, 73, 87};
        int[] maximum = {12, 24, 36, 48, 60, 72, 86, 100};
        return minimum[size - 2] + variant % (maximum[size - 2] - minimum[size - 2] + 1);
    }

    /**
     * The first fuel listed for a fluid wins; later duplicates are ignored.
     */
    private static Map<FluidId, ChemicalFuel> prices(List<ChemicalFuel> fuels) {
        Map<FluidId, ChemicalFuel> result = new LinkedHashMap<>();
        for (ChemicalFuel fuel : fuels) result.putIfAbsent(FluidId.create(fuel.fluid), fuel);
        return result;
    }

    /**
     * Falls back to the gas form for materials that have no liquid.
     */
    private static FluidStack fluid(Materials material) {
        if (material == null) return null;
        FluidStack fluid = material.getFluid(1L);
        return fluid != null ? fluid : material.getGas(1L);
    }

    private static FluidStack stack(Fluid fluid) {
        return fluid == null ? null : new FluidStack(fluid, 1);
    }

    private static ChemicalFuel auxiliary(String name, Map<FluidId, ChemicalFuel> prices) {
        return auxiliary(stack(FluidRegistry.getFluid(name)), prices);
    }

    /**
     * A registered fluid missing from the price list gets price zero, so it can appear in recipes
     * but adds no heat in select.
     */
    private static ChemicalFuel auxiliary(FluidStack fluid, Map<FluidId, ChemicalFuel> prices) {
        if (fluid == null) return null;
        return prices.getOrDefault(FluidId.create(fluid), new ChemicalFuel(fluid, BigInteger.ZERO, -1));
    }

    /**
     * A null fuel yields a null component, which makes add drop the recipe.
     */
    private static Component component(ChemicalFuel fuel, int ratio) {
        return fuel == null ? null : new Component(fuel, ratio);
    }

    /**
     * Adds the same components to two lists with different peaks: V3 uses peak, V2 uses
     * legacyPeak.
     */
    private static void addLegacy(
        List<CompoundRecipe> target,
        List<CompoundRecipe> legacy,
        String id,
        int peak,
        int legacyPeak,
        Component... components) {
        add(target, id, peak, components);
        add(legacy, id, legacyPeak, components);
    }

    private static void add(List<CompoundRecipe> target, String id, int peak, Component... components) {
        // Skips the recipe when any component is null or when two components share a fluid, so
        // every stored recipe has distinct, present fluids.
        for (Component component : components) if (component == null) return;
        for (int i = 0; i < components.length; i++)
            for (int j = i + 1; j < components.length; j++)
                if (components[i].fuel.fluid.isFluidEqual(components[j].fuel.fluid)) return;
        target.add(new CompoundRecipe(id, peak, components));
    }
}

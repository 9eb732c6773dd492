/*
 * Builds a sorted list of plasmas that fusion outputs and that the plasma fuel map burns, each
 * backed by a supported extreme heat exchanger recipe, and derives conversion figures for each
 * plasma from that recipe. entries() fills a static cache on its first successful call. Each Entry
 * checks its recipe's shape and turns the hot-fluid and steam numbers into BigInteger litres,
 * delegating saturation, batch size and rated output to CriticalSolarPolicy. displayName turns a
 * stored id back into a readable name.
 */
package com.velvelia.gtsr.common.critical;

import goodgenerator.api.recipe.ExtremeHeatExchangerRecipe;
import goodgenerator.api.recipe.GoodGeneratorRecipeMaps;

import gregtech.api.enums.Materials;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalPlasmaCatalog {
    /**
     * Null until the first successful build; it is assigned only at the end, so a build that
     * throws leaves it null and the next call starts over.
     */
    private static List<Entry> entries;

    private CriticalPlasmaCatalog() {}

    public static List<Entry> entries() {
        if (entries == null) {
            // Fluids that some enabled, non-fake fusion recipe outputs in a positive amount.
            Set<Fluid> fusionOutputs = new HashSet<>();
            for (GTRecipe recipe : RecipeMaps.fusionRecipes.getAllRecipes()) {
                if (!recipe.mEnabled || recipe.mFakeRecipe) {
                    continue;
                }
                for (FluidStack output : recipe.mFluidOutputs) {
                    if (output != null && output.amount > 0) {
                        fusionOutputs.add(output.getFluid());
                    }
                }
            }
            Set<Fluid> rotorFuels = new HashSet<>();
            // Fluids held by the first input item of each enabled, non-fake plasma fuel recipe
            // with a positive special value, resolved with getFluidForFilledItem.
            for (GTRecipe fuel : RecipeMaps.plasmaFuels.getAllRecipes()) {
                if (!fuel.mEnabled || fuel.mFakeRecipe || fuel.mSpecialValue <= 0
                        || fuel.mInputs.length == 0) {
                    continue;
                }
                FluidStack fluid = GTUtility.getFluidForFilledItem(fuel.mInputs[0], true);
                if (fluid != null) {
                    rotorFuels.add(fluid.getFluid());
                }
            }
            List<Entry> resolved = new ArrayList<>();
            Set<Fluid> seen = new HashSet<>();
            for (GTRecipe recipe : GoodGeneratorRecipeMaps.extremeHeatExchangerFuels.getAllRecipes()) {
                if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mFluidInputs.length == 0) {
                    continue;
                }
                // The first fluid input is taken as the plasma, and it must appear in both sets
                // above.
                FluidStack plasma = recipe.mFluidInputs[0];
                if (!fusionOutputs.contains(plasma.getFluid())
                        || !rotorFuels.contains(plasma.getFluid())) {
                    continue;
                }
                // Helium, iron and americium plasmas are excluded even when they otherwise
                // qualify.
                if (plasma.isFluidEqual(Materials.Helium.getPlasma(1))
                        || plasma.isFluidEqual(Materials.Iron.getPlasma(1))
                        || plasma.isFluidEqual(Materials.Americium.getPlasma(1))) {
                    continue;
                }
                // Two exchanger recipes for one plasma, or a recipe that is not an
                // ExtremeHeatExchangerRecipe, throw rather than being skipped.
                if (!seen.add(plasma.getFluid())) {
                    throw new IllegalStateException("Duplicate GG plasma exchanger: "
                            + plasma.getFluid().getName());
                }
                if (!(recipe instanceof ExtremeHeatExchangerRecipe)) {
                    throw new IllegalStateException("Unsupported GG plasma exchanger: "
                            + plasma.getFluid().getName());
                }
                resolved.add(new Entry((ExtremeHeatExchangerRecipe) recipe));
            }
            // An empty result throws, so calling this before exchanger, fusion and fuel recipes
            // are registered fails instead of caching an empty list.
            if (resolved.isEmpty()) {
                throw new IllegalStateException(
                        "No eligible native GG plasma exchangers; recipe registration must be complete");
            }
            // Sorted by fluid name, so the order does not depend on the iteration order of the
            // recipe map.
            resolved.sort(Comparator.comparing(entry -> entry.id));
            entries = Collections.unmodifiableList(resolved);
        }
        return entries;
    }

    /**
     * Resolves an id first as a registered fluid, then as a material other than _NULL; an id that
     * matches neither is returned unchanged.
     */
    public static String displayName(String id) {
        Fluid fluid = FluidRegistry.getFluid(id);
        if (fluid != null) {
            return new FluidStack(fluid, 1).getLocalizedName();
        }
        Materials legacy = Materials.get(id);
        if (legacy != Materials._NULL) {
            return legacy.getLocalizedName();
        }
        return id;
    }

    /**
     * Per-plasma figures from one exchanger recipe; the constructor throws IllegalStateException
     * for any recipe outside the one shape it handles.
     */
    public static final class Entry {
        public final String id;
        public final FluidStack input;
        public final FluidStack output;
        public final BigInteger hotLitres;
        public final BigInteger denseSteamLitres;
        public final BigInteger halfSaturation;

        private Entry(ExtremeHeatExchangerRecipe recipe) {
            id = recipe.mFluidInputs[0].getFluid().getName();
            if (recipe.mFluidInputs.length != 2 || recipe.mFluidOutputs.length != 3
                    || recipe.getCooledFluid() == null || recipe.getNormalSteam() == null) {
                throw new IllegalStateException("Unsupported GG plasma exchanger: " + id);
            }
            // input holds the cooled fluid and output the plasma, each at amount 1, so they serve
            // as fluid identities.
            input = new FluidStack(recipe.getCooledFluid(), 1);
            output = recipe.mFluidInputs[0].copy();
            output.amount = 1;
            hotLitres = BigInteger.valueOf(recipe.getMaxHotFluidConsume());
            if (recipe.getHeatedSteam()
                            != Materials.DenseSupercriticalSteam.getGas(1).getFluid()
                    || !"ic2superheatedsteam".equals(recipe.getNormalSteam().getName())
                    || recipe.mSpecialValue != 1
                    || hotLitres.signum() <= 0 || recipe.getEUt() <= 0) {
                throw new IllegalStateException("Unsupported GG plasma exchanger: " + id);
            }
            // Rounds EUt down to a multiple of 160, then converts each full 1,000 EU into 20
            // litres: EUt 1,234,567 becomes 1,234,560, which is 1,234 thousands, so 24,680 litres.
            // Any EUt below 1,120 ends at 0 and throws.
            long denseSteamEU = recipe.getEUt() / 160 * 160;
            denseSteamLitres =
                    BigInteger.valueOf(denseSteamEU / 1_000 * 20L);
            if (denseSteamLitres.signum() <= 0) {
                throw new IllegalStateException("Empty GG plasma heat: " + id);
            }
            halfSaturation = CriticalSolarPolicy.plasmaHalfSaturation(
                    hotLitres, denseSteamLitres);
        }

        /**
         * Delegates to CriticalSolarPolicy with this recipe's hot and dense steam litres.
         */
        public BigInteger batchLitres(
                BigInteger stock,
                double factor,
                CriticalSolarPolicy.Entry coolant,
                CriticalSolarPolicy.Entry exciter) {
            return CriticalSolarPolicy.batchPlasmaLitres(
                    stock,
                    factor,
                    coolant,
                    exciter,
                    hotLitres,
                    denseSteamLitres);
        }

        /**
         * Scales litres of plasma by steam litres per hot litre and by 50,000, rounding down only
         * at the end: with 100 hot litres and 24,680 steam litres, 10 litres gives 10 × 24,680 ×
         * 50,000 / 100 = 123,400,000.
         */
        public BigInteger equivalentEU(BigInteger litres) {
            return litres.multiply(denseSteamLitres)
                    .multiply(BigInteger.valueOf(50_000))
                    .divide(hotLitres);
        }

        /**
         * Takes CriticalSolarPolicy's rated batch figure, with false as its last argument, and
         * multiplies it by 2.5 with rounding down: a raw 7 gives 35 / 2 = 17.
         */
        public BigInteger ratedEquivalentEU(
                double factor,
                CriticalSolarPolicy.Entry coolant,
                CriticalSolarPolicy.Entry exciter) {
            BigInteger raw = CriticalSolarPolicy.ratedBatchEquivalentEU(
                    factor, coolant, exciter, false);
            return raw.multiply(BigInteger.valueOf(5))
                    .divide(BigInteger.valueOf(2));
        }
    }
}

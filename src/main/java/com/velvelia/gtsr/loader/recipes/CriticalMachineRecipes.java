/*
 * Registers the display and runtime views of the critical machines into CriticalRecipeMaps, doing
 * the work on the first call only. register() first adds the manufacturing recipes, then the
 * construction catalogues, solar, turbine, chemical-fuel and stellar views, and finally mirrors
 * the qualifying fusion recipes. Each view is built with the GregTech builder at 400 ticks and
 * zero EU/t. The energy the view stands for is passed separately as a BigInteger. A builder that
 * yields no recipe throws IllegalStateException instead of silently dropping the view.
 */
package com.velvelia.gtsr.loader.recipes;

import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.CompoundRecipe;
import com.velvelia.gtsr.common.critical.CriticalChemicalRecipes;
import com.velvelia.gtsr.common.critical.CriticalCompiledLayout;
import com.velvelia.gtsr.common.critical.CriticalConfiguration;
import com.velvelia.gtsr.common.critical.CriticalConstructionEconomy;
import com.velvelia.gtsr.common.critical.CriticalEnergyMath;
import com.velvelia.gtsr.common.critical.CriticalEnergyRuntime;
import com.velvelia.gtsr.common.critical.CriticalGTRecipes;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalLayoutDefinition;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalPlasmaCatalog;
import com.velvelia.gtsr.common.critical.CriticalSolarPolicy;
import com.velvelia.gtsr.common.critical.CriticalStellarPolicy;
import com.velvelia.gtsr.common.critical.CriticalTier;
import com.velvelia.gtsr.common.items.IrradiatedDust;

import gregtech.api.enums.GTValues;
import gregtech.api.enums.Materials;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.recipe.RecipeMetadataKey;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeConstants;
import gregtech.api.util.GTUtility;

import gtPlusPlus.core.material.MaterialMisc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalMachineRecipes {
    /**
     * Set only after every step has finished, so an exception partway leaves it false and a later
     * call runs all registrations again.
     */
    private static boolean registered;

    private CriticalMachineRecipes() {}

    /**
     * Fusion recipes are copied from whatever fusionRecipes holds at call time, so recipes added
     * to that map afterwards are never mirrored.
     */
    public static void register() {
        if (registered) return;
        CriticalManufacturingRecipes.register();
        registerConstruction();
        registerSolar();
        registerTurbine();
        registerChemicalFuels();
        registerStellarLifecycle();
        for (GTRecipe original : RecipeMaps.fusionRecipes.getAllRecipes()) {
            if (!supportedFusion(original)) continue;
            GTRecipe display = original.copy();
            // Only the displayed copy gets the policy-scaled duration; the untouched EU/t and
            // duration are passed alongside so the map keeps the real values.
            display.mDuration = CriticalStellarPolicy.duration(original.mDuration);
            CriticalRecipeMaps.addFusionRecipe(display, original.mEUt, original.mDuration);
        }
        registered = true;
    }

    /**
     * Accepts only enabled, real fusion recipes with positive duration that are pure fluid recipes
     * (no item inputs, outputs or special items) and do not need an empty output. Their fusion
     * threshold, defaulting to -1L when absent, must also pass nativeCapability against
     * GTValues.V[10] together with the recipe's EU/t.
     */
    private static boolean supportedFusion(GTRecipe recipe) {
        if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mDuration <= 0
            || !CriticalStellarPolicy.nativeCapability(
                (Long) recipe.getMetadataOrDefault(GTRecipeConstants.FUSION_THRESHOLD, -1L),
                recipe.mEUt, GTValues.V[10])
            || recipe.mInputs.length != 0 || recipe.mOutputs.length != 0 || recipe.mSpecialItems != null
            || recipe.mNeedsEmptyOutput) return false;
        // Any metadata key other than the fusion threshold rejects the recipe, so nothing the
        // critical map would not carry over is displayed.
        for (Map.Entry<RecipeMetadataKey<?>, Object> entry : recipe.getMetadataStorage().getEntries()) {
            if (entry.getKey() != GTRecipeConstants.FUSION_THRESHOLD) return false;
        }
        return true;
    }

    /**
     * For each released kind, compiles one fixed T3 layout, prices its non-loom voxels once
     * through a frozen economy, and emits three construction recipes (groups 0 to 2) of three rows
     * each.
     */
    private static void registerConstruction() {
        for (CriticalMachineKind kind : CriticalMachineKind.releasedValues()) {
            CriticalConfiguration config = new CriticalConfiguration(CriticalTier.T3, kind, 8, 0, 0);
            CriticalLayoutDefinition definition = CriticalLayoutDefinition.select(2, 31, false,
                config.tier, kind);
            CriticalCompiledLayout layout = CriticalCompiledLayout.get(definition, config);
            // Loom voxels are excluded from the paid construction cost.
            List<CriticalGeometry.Voxel> paid = new ArrayList<>();
            for (CriticalGeometry.Voxel voxel : layout.voxels()) {
                if (!CriticalLayoutDefinition.isLoom(voxel)) paid.add(voxel);
            }
            CriticalConstructionEconomy economy = CriticalConstructionEconomy.freeze(config, paid,
                definition.cacheKey());
            // Only four kinds have a controller item; a released kind outside these stops
            // registration with an exception.
            ItemStack controller = switch (kind) {
                case SOLAR -> GTSRItemList.CriticalSolar.get(1);
                case TURBINE -> GTSRItemList.CriticalTurbine.get(1);
                case SUN -> GTSRItemList.CriticalSun.get(1);
                case BATTERY -> GTSRItemList.CriticalBattery.get(1);
                default -> throw new IllegalArgumentException("Unreleased construction " + kind);
            };
            // Group 0 shows each row's full item and fluid totals with one step. Groups 1 and 2
            // show per-step amounts, and the row's step count is kept in steps.
            for (int group = 0; group < 3; group++) {
                ItemStack[][] items = new ItemStack[3][];
                FluidStack[][] fluids = new FluidStack[3][];
                int[] steps = {1, 1, 1};
                List<ItemStack> allItems = new ArrayList<>();
                List<FluidStack> allFluids = new ArrayList<>();
                for (int row = 0; row < 3; row++) {
                    if (group == 0) {
                        items[row] = economy.itemsForDisplayRow(group, row, paid);
                        fluids[row] = economy.fluidsForDisplayRow(group, row, paid);
                    } else {
                        CriticalConstructionEconomy.DisplayRow profile =
                            economy.displayRowProfile(group, row, paid);
                        steps[row] = profile.steps;
                        items[row] = profile.perStepItems();
                        fluids[row] = profile.perStepFluids();
                    }
                    // Rows are flattened into one input list for the builder, while the per-row
                    // arrays and step counts go to addConstruction so the map can still show them
                    // row by row.
                    Collections.addAll(allItems, items[row]);
                    Collections.addAll(allFluids, fluids[row]);
                }
                // Every view outputs its own copy of the controller stack, so the three group
                // recipes do not share one ItemStack instance.
                GTRecipe recipe = GTValues.RA.stdBuilder()
                    .itemInputsUnsafe(allItems.toArray(new ItemStack[0]))
                    .itemOutputs(controller.func_77946_l())
                    .fluidInputs(allFluids.toArray(new FluidStack[0]))
                    .duration(400).eut(0)
                    .build()
                    .orElseThrow(() -> new IllegalStateException(
                        "Invalid construction catalogue " + kind));
                CriticalRecipeMaps.addConstruction(recipe, kind, group, items, fluids, steps);
            }
        }
    }

    /**
     * Both stellar views turn Helium-3 gas into helium plasma at a 2:1 ratio: 50,000,000 L to
     * 25,000,000 L for ignition and 40,000 L to 20,000 L for sustain.
     */
    private static void registerStellarLifecycle() {
        GTRecipe ignition = GTValues.RA.stdBuilder()
            .fluidInputs(Materials.Helium3.getGas(50_000_000))
            .fluidOutputs(Materials.Helium.getPlasma(25_000_000))
            .duration(400).eut(0)
            .build()
            .orElseThrow(() -> new IllegalStateException("Invalid stellar ignition view"));
        // The ignition value is 1,000,000 × 10,000,000 = 10,000,000,000,000. It is built as a
        // BigInteger product, like the other energy values here.
        CriticalRecipeMaps.addDisplayRecipe(CriticalMachineKind.SUN, ignition,
            "stellar_ignition", BigInteger.valueOf(1_000_000L).multiply(BigInteger.valueOf(10_000_000L)));
        GTRecipe sustain = GTValues.RA.stdBuilder()
            .fluidInputs(Materials.Helium3.getGas(40_000))
            .fluidOutputs(Materials.Helium.getPlasma(20_000))
            .duration(400).eut(0)
            .build()
            .orElseThrow(() -> new IllegalStateException("Invalid stellar sustain view"));
        CriticalRecipeMaps.addDisplayRecipe(CriticalMachineKind.SUN, sustain,
            "stellar_sustain", BigInteger.valueOf(1_000_000L));
    }

    /**
     * Every solar water view is sized from the same 150,000 EU sample. Half of the sample's heat
     * gives the steam litres for the mode, and those litres are converted back to the distilled
     * water needed.
     */
    private static void registerSolar() {
        BigInteger waterSampleEU = BigInteger.valueOf(150_000L);
        for (int mode = 0; mode < 6; mode++) {
            FluidStack steam = CriticalEnergyRuntime.steam(mode);
            // Modes without a steam fluid are skipped. The mode index also selects
            // SteamMode.values()[mode], so both sequences must stay in the same order.
            if (steam == null) continue;
            // intValueExact throws ArithmeticException if a derived litre count does not fit in an
            // int.
            steam.amount = CriticalSolarPolicy
                .steamLitres(CriticalSolarPolicy.waterHalfHeat(waterSampleEU), mode).intValueExact();
            addSolar(GTModHandler.getDistilledWater(
                    CriticalSolarPolicy.waterLitres(BigInteger.valueOf(steam.amount), mode).intValueExact()),
                steam, waterSampleEU, CriticalRecipeMaps.SteamMode.values()[mode]);
        }
        // Salt uses double the water sample, 300,000 EU, and cold and hot salt get the same litre
        // count, so the view shows volume-neutral heating.
        BigInteger saltSampleEU = waterSampleEU.multiply(BigInteger.valueOf(2));
        int saltLitres = CriticalSolarPolicy.saltLitres(saltSampleEU).intValueExact();
        addSolar(MaterialMisc.SOLAR_SALT_COLD.getFluidStack(saltLitres),
            MaterialMisc.SOLAR_SALT_HOT.getFluidStack(saltLitres),
            saltSampleEU, CriticalRecipeMaps.SteamMode.SALT);
        // Catalogue stacks are copied before they reach the builder, so recipe objects never hold
        // the catalogue's own FluidStacks.
        for (CriticalPlasmaCatalog.Entry plasma : CriticalPlasmaCatalog.entries()) {
            GTRecipe recipe = GTValues.RA.stdBuilder()
                .fluidInputs(plasma.input.copy())
                .fluidOutputs(plasma.output.copy())
                .duration(400).eut(0)
                .build()
                .orElseThrow(() -> new IllegalStateException("Invalid plasma view: " + plasma.id));
            CriticalRecipeMaps.addPlasmaDisplayRecipe(recipe, plasma);
        }
        // Index 0 maps the moon source to irradiated moon dust, and index 1 maps the other source
        // to irradiated stone dust. A null source is skipped, and both views carry zero EU.
        for (int i = 0; i < 2; i++) {
            ItemStack source = IrradiatedDust.source(i == 0);
            if (source == null) continue;
            add(CriticalMachineKind.SOLAR, "solar_dust",
                new ItemStack[]{source}, new ItemStack[]{
                (i == 0 ? GTSRItemList.IrradiatedMoonDust : GTSRItemList.IrradiatedStoneDust).get(1)},
                new FluidStack[0], new FluidStack[0], BigInteger.ZERO);
        }
    }

    private static void addSolar(FluidStack input, FluidStack output, BigInteger sampleEquivalentEU,
        CriticalRecipeMaps.SteamMode mode) {
        GTRecipe recipe = GTValues.RA.stdBuilder()
            .fluidInputs(input)
            .fluidOutputs(output)
            .duration(400).eut(0)
            .build()
            .orElseThrow(() -> new IllegalStateException(
                "Invalid solar conversion view: " + mode));
        CriticalRecipeMaps.addSolarDisplayRecipe(recipe, sampleEquivalentEU, mode);
    }

    /**
     * Modes 0 to 2 use 160 L of steam returning 1 L of distilled water, and modes 3 to 5 use 4 L
     * returning 25 L. The base EU is heat per litre times litres, halved with integer division;
     * 160 L at a heat of h per litre gives 80h.
     */
    private static void registerTurbine() {
        for (int mode = 0; mode < 6; mode++) {
            FluidStack steam = CriticalEnergyRuntime.steam(mode);
            if (steam == null) continue;
            steam.amount = mode < 3 ? 160 : 4;
            BigInteger baseEu = CriticalEnergyMath.steamHeatPerL(mode)
                .multiply(BigInteger.valueOf(steam.amount)).divide(BigInteger.valueOf(2));
            add(CriticalMachineKind.TURBINE, "turbine", new ItemStack[0], new ItemStack[0],
                new FluidStack[]{steam},
                new FluidStack[]{GTModHandler.getDistilledWater(mode < 3 ? 1L : 25L)},
                baseEu);
        }
    }

    private static void registerChemicalFuels() {
        registerChemicalMixtures(CriticalGTRecipes.chemicalFuels());
    }

    /**
     * Sorting by peak multiplier and then by id gives a stable display order whatever order the
     * catalogue returns.
     */
    private static void registerChemicalMixtures(List<CriticalGTRecipes.ChemicalFuel> fuels) {
        List<CompoundRecipe> catalog = new ArrayList<>(CriticalChemicalRecipes.catalog(fuels));
        catalog.sort(Comparator.comparingInt((CompoundRecipe entry) -> entry.peakMultiplier)
            .thenComparing(entry -> entry.id));
        for (CompoundRecipe compound : catalog) {
            List<FluidStack> inputs = new ArrayList<>();
            BigInteger inputHeat = BigInteger.ZERO;
            // Each component contributes its fuel scaled to its ratio, and the heat sums euPerL ×
            // ratio. Ratios 2 and 3 at 100 and 50 EU/L give 350, and the peak passed below is 350
            // × peakMultiplier.
            for (CompoundRecipe.Component component : compound.components) {
                FluidStack input = component.fuel.fluid.copy();
                input.amount = component.ratio;
                inputs.add(input);
                inputHeat = inputHeat.add(component.fuel.euPerL
                    .multiply(BigInteger.valueOf(component.ratio)));
            }
            ItemStack circuit = GTUtility.getIntegratedCircuit(compound.selectorCircuit);
            // A zero stack size keeps the selector circuit from being consumed.
            circuit.field_77994_a = 0;
            GTRecipe recipe = GTValues.RA.stdBuilder()
                .itemInputs(circuit)
                .fluidInputs(inputs.toArray(new FluidStack[0]))
                .duration(400).eut(0)
                .build()
                .orElseThrow(() -> new IllegalStateException(
                    "Invalid chemical compound view: " + compound.id));
            CriticalRecipeMaps.addChemicalRecipe(recipe, compound, inputHeat,
                inputHeat.multiply(BigInteger.valueOf(compound.peakMultiplier)));
        }
    }

    /**
     * Shared builder for the runtime views that carry explicit item and fluid inputs and outputs;
     * it throws with the operation name if the builder yields no recipe.
     */
    private static void add(CriticalMachineKind kind, String operation, ItemStack[] items,
        ItemStack[] outputs, FluidStack[] fluids, FluidStack[] fluidOutputs, BigInteger baseEu) {
        GTRecipe recipe = GTValues.RA.stdBuilder()
            .itemInputs(items)
            .itemOutputs(outputs)
            .fluidInputs(fluids)
            .fluidOutputs(fluidOutputs)
            .duration(400).eut(0)
            .build()
            .orElseThrow(() -> new IllegalStateException(
                "Invalid critical runtime view: " + operation));
        CriticalRecipeMaps.addDisplayRecipe(kind, recipe, operation, baseEu);
    }
}

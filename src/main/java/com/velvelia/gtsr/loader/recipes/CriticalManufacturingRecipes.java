/*
 * Adds the crafting recipes for critical shell blocks and machine controllers. Each shell identity
 * in every family gets an assembler recipe making 16 shells, told apart by a programmed circuit.
 * Each controller gets a researchable assembly-line recipe at UHV voltage, run through TecTech
 * with a UHV component as the research item. Helpers turn circuits, shells and ore-dictionary
 * materials into inputs, and a rejected recipe or a missing material stops loading with an
 * exception.
 */
package com.velvelia.gtsr.loader.recipes;

import bartworks.system.material.WerkstoffLoader;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.recipe.CriticalShellCatalog;

import gregtech.api.enums.GTValues;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.enums.TierEU;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;

import gtPlusPlus.core.material.MaterialsAlloy;

import java.util.Arrays;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import tectech.recipe.TTRecipeAdder;

final class CriticalManufacturingRecipes {
    private CriticalManufacturingRecipes() {}

    static void register() {
        // Ingredients are fetched fresh for each identity, so the slot overwrites below never
        // change another identity's array.
        for (CriticalShellCatalog.Family family : CriticalShellCatalog.Family.values()) {
            for (int identity = 0; identity < family.identities.size(); identity++) {
                ItemStack[] consumed = CriticalShellCatalog.ingredients(family);
                // The copy is one slot longer than the ingredient list, and the last slot is
                // reserved for the selector circuit.
                Object[] inputs = Arrays.copyOf(consumed, consumed.length + 1, Object[].class);
                // For family C, the entries at indices 1 and 2 are replaced by tier circuit pairs
                // (8 UV and 16 ZPM) instead of concrete stacks.
                if (family == CriticalShellCatalog.Family.C) {
                    inputs[1] = circuit(Materials.UV, 8);
                    inputs[2] = circuit(Materials.ZPM, 16);
                }
                // Identity 0 uses circuit 1, identity 1 uses circuit 2, and so on, so identities
                // of one family have distinct circuit selectors while sharing the same
                // ingredients. Duration is seconds × 20 ticks, so 30 s gives 600 ticks.
                inputs[inputs.length - 1] = GTUtility.getIntegratedCircuit(identity + 1);
                GTValues.RA.stdBuilder()
                    .itemInputs(inputs)
                    .itemOutputs(CriticalShellCatalog.shell(family.identities.get(identity), 16))
                    .fluidInputs(Materials.SolderingAlloy.getMolten(family.solder))
                    .duration(family.seconds * 20).eut(TierEU.RECIPE_UHV)
                    .addTo(RecipeMaps.assemblerRecipes);
            }
        }

        // Argument order after the items is: Indalloy 140 litres, Naquadria litres, a
        // kind-specific third fluid, Polybenzimidazole litres, then seconds. The loom uses 9216,
        // 4608, 16,000 L lubricant, 2304 and 120 s (2400 ticks).
        controller(GTSRItemList.CriticalLoom, ItemList.Robot_Arm_UHV,
            new Object[]{ItemList.Hull_MAX.get(8L), shell("reinforced_panel", 64),
                shell("loom_guide", 64), shell("loom_controller", 32),
                circuit(Materials.UHV, 16), circuit(Materials.UV, 32),
                GTSRItemList.CriticalSteamEntangledSingularity.get(64),
                ItemList.Robot_Arm_UHV.get(16L), ItemList.Electric_Motor_UHV.get(32L),
                ItemList.Conveyor_Module_UHV.get(16L), ItemList.Sensor_UHV.get(8L),
                ItemList.Emitter_UHV.get(8L), ItemList.Field_Generator_UHV.get(4L),
                ore(OrePrefixes.plate, Materials.CosmicNeutronium, 32),
                ore(OrePrefixes.stickLong, Materials.Neutronium, 64),
                ore(OrePrefixes.cableGt04, Materials.Bedrockium, 16)}, 9216, 4608,
            Materials.Lubricant.getFluid(16000L), 2304, 120);

        controller(GTSRItemList.CriticalSolar, ItemList.Emitter_UHV,
            new Object[]{ItemList.Hull_MAX.get(8L), shell("ceramic_armor", 64),
                shell("blue_field_glass", 64), shell("gravity_modulator", 32),
                circuit(Materials.UHV, 16), circuit(Materials.UV, 32),
                GTSRItemList.CriticalSteamEntangledSingularity.get(64),
                ItemList.Field_Generator_UHV.get(16L), ItemList.Emitter_UHV.get(16L), ItemList.Sensor_UHV.get(8L),
                ItemList.Electric_Pump_UHV.get(16L), ore(OrePrefixes.plate, Materials.CosmicNeutronium, 32),
                ore(OrePrefixes.stickLong, Materials.Neutronium, 64),
                ore(OrePrefixes.rotor, Materials.NaquadahAlloy, 32),
                ore(OrePrefixes.plate, Materials.Europium, 64),
                ore(OrePrefixes.cableGt04, Materials.Bedrockium, 16)}, 9216, 4608,
            Materials.Lubricant.getFluid(8000L), 4608, 120);

        controller(GTSRItemList.CriticalTurbine, ItemList.Electric_Motor_UHV,
            new Object[]{ItemList.Hull_MAX.get(8L), shell("reinforced_panel", 64),
                shell("superconducting_contact", 64), shell("coolant_channel", 32),
                circuit(Materials.UHV, 16), circuit(Materials.UV, 32),
                GTSRItemList.CriticalSteamEntangledSingularity.get(64),
                ItemList.Electric_Motor_UHV.get(32L), ItemList.Electric_Piston_UHV.get(16L),
                ItemList.Electric_Pump_UHV.get(16L), ItemList.Field_Generator_UHV.get(8L),
                ore(OrePrefixes.plate, Materials.CosmicNeutronium, 32),
                ore(OrePrefixes.gearGt, Materials.NaquadahAlloy, 64),
                ore(OrePrefixes.stickLong, Materials.Neutronium, 64),
                ore(OrePrefixes.rotor, Materials.NaquadahAlloy, 32),
                ore(OrePrefixes.cableGt04, Materials.Bedrockium, 16)}, 9216, 4608,
            Materials.Lubricant.getFluid(32000L), 2304, 120);

        controller(GTSRItemList.CriticalBattery, ItemList.Electric_Pump_UHV,
            new Object[]{ItemList.Hull_MAX.get(8L), shell("ceramic_armor", 64),
                shell("coolant_channel", 64), shell("superconducting_contact", 32),
                circuit(Materials.UHV, 16), circuit(Materials.UV, 32),
                GTSRItemList.CriticalSteamEntangledSingularity.get(64),
                ItemList.Electric_Pump_UHV.get(32L), ItemList.Electric_Motor_UHV.get(16L),
                ItemList.Emitter_UHV.get(16L), ItemList.Sensor_UHV.get(16L),
                ore(OrePrefixes.plate, Materials.CosmicNeutronium, 32),
                ore(OrePrefixes.plate, Materials.NaquadahAlloy, 64),
                ore(OrePrefixes.pipeMedium, Materials.Neutronium, 64),
                ore(OrePrefixes.foil, Materials.Platinum, 64),
                ore(OrePrefixes.cableGt04, Materials.Bedrockium, 16)}, 9216, 4608,
            Materials.Lubricant.getFluid(8000L), 9216, 120);

        // The sun controller doubles the solder, Naquadria and time of the others (18,432, 9216,
        // 240 s) and uses liquid helium as its third fluid.
        controller(GTSRItemList.CriticalSun, ItemList.Field_Generator_UHV,
            new Object[]{ItemList.Hull_MAX.get(16L), shell("gravity_modulator", 64),
                shell("blue_field_glass", 64), shell("superconducting_contact", 64),
                circuit(Materials.UHV, 32), circuit(Materials.UV, 64),
                GTSRItemList.CriticalSteamEntangledSingularity.get(64),
                ItemList.Field_Generator_UHV.get(32L), ItemList.Emitter_UHV.get(32L),
                ItemList.Sensor_UHV.get(16L), ItemList.Electric_Pump_UHV.get(16L),
                ore(OrePrefixes.plate, Materials.CosmicNeutronium, 64),
                ore(OrePrefixes.stickLong, Materials.Neutronium, 64),
                ItemList.Gravistar.get(32L), ore(OrePrefixes.plate, Materials.Europium, 64),
                ore(OrePrefixes.cableGt04, Materials.Bedrockium, 32)}, 18432, 9216,
            WerkstoffLoader.LiquidHelium.getFluidOrGas(32000), 4608, 240);
    }

    /**
     * The fluids are always passed in the fixed order Indalloy 140, Naquadria, third,
     * Polybenzimidazole. Both the research and the assembly run at UHV recipe voltage, and a false
     * return from the adder throws so a rejected controller recipe fails loading.
     */
    private static void controller(GTSRItemList output, ItemList research, Object[] items,
        int solder, int naquadria, FluidStack third, int pbi, int seconds) {
        boolean added = TTRecipeAdder.addResearchableAssemblylineRecipe(
            research.get(1L), 48_000, 64, (int) TierEU.RECIPE_UHV, 1, items,
            new FluidStack[]{MaterialsAlloy.INDALLOY_140.getFluidStack(solder),
                Materials.Naquadria.getMolten(naquadria), third,
                Materials.Polybenzimidazole.getMolten(pbi)}, output.get(1),
            seconds * 20, (int) TierEU.RECIPE_UHV);
        if (!added) throw new IllegalStateException("Invalid critical research assembly line: " + output);
    }

    /**
     * Returns the tier's circuit entry paired with a count instead of an ItemStack; these pairs go
     * straight into the Object[] input lists.
     */
    private static Object[] circuit(Materials tier, int count) {
        return new Object[]{OrePrefixes.circuit.get(tier), count};
    }

    private static ItemStack shell(String id, int count) {
        // Every controller shell id is looked up with the "v2_" prefix in front.
        return CriticalShellCatalog.shell("v2_" + id, count);
    }

    /**
     * A material with no unified stack throws instead of leaving a null entry in an assembly-line
     * input list.
     */
    private static ItemStack ore(OrePrefixes prefix, Materials material, int count) {
        ItemStack stack = GTOreDictUnificator.get(prefix, material, count);
        if (stack == null) throw new IllegalStateException("Missing critical manufacturing material: "
            + prefix + material);
        return stack;
    }
}

/*
 * Registers the ultra high performance concrete fluid and its mixer recipe, and supplies the
 * concrete and item costs a foundation needs under each schedule version. registerFluid must run
 * before registerRecipes or fluid, because both read the static fluid and fluid throws while it is
 * unset. Both register methods return early on repeat calls, so each registers at most once.
 */
package com.velvelia.gtsr.common.critical;

import gregtech.api.enums.FluidState;
import gregtech.api.enums.GTValues;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.enums.TierEU;
import gregtech.api.fluid.GTFluidFactory;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalFoundationMaterials {

    public static final String FLUID_NAME = "gtsr.ultra_high_performance_concrete";
    private static Fluid concrete;
    private static boolean registered;

    private CriticalFoundationMaterials() {}

    public static void registerFluid() {
        // The fluid borrows its icons from molten concrete, so that material must already provide
        // a molten fluid.
        if (concrete != null) return;
        FluidStack wetConcrete = Materials.Concrete.getMolten(9000L);
        if (wetConcrete == null) throw new IllegalStateException("Missing wet concrete");
        concrete = GTFluidFactory.builder(FLUID_NAME)
                .withDefaultLocalName("Ultra High Performance Concrete")
                .withStateAndTemperature(FluidState.LIQUID, 300)
                .withColorRGBA(new short[] { 150, 157, 166, 255 })
                .withIconsFrom(wetConcrete.getFluid())
                .buildAndRegister()
                .asFluid();
    }

    public static void registerRecipes() {
        if (registered) return;
        // The output goes through fluid(), which throws unless registerFluid has already run.
        GTValues.RA.stdBuilder()
                .itemInputsUnsafe(GTModHandler.getIC2Item("carbonFiber", 32),
                        GTOreDictUnificator.get(OrePrefixes.dust, Materials.SiliconDioxide, 64))
                .fluidInputs(Materials.Concrete.getMolten(9000L))
                .fluidOutputs(fluid(16000))
                .duration(6000)
                .eut(TierEU.RECIPE_IV)
                .addTo(RecipeMaps.mixerRecipes);
        registered = true;
    }

    public static FluidStack fluid(int amount) {
        if (concrete == null) throw new IllegalStateException("Foundation concrete not registered");
        return new FluidStack(concrete, amount);
    }

    public static int concreteAmount(int scheduleVersion) {
        // Current-version foundations need 50,000 units of concrete; every older schedule needs
        // 1,000,000.
        return scheduleVersion >= CriticalFoundationChunk.VERSION
                ? 50_000
                : 1_000_000;
    }

    public static ItemStack[] items() {
        return new ItemStack[] {
                GTUtility.copyAmountUnsafe(512,
                        GTOreDictUnificator.get(OrePrefixes.stickLong, Materials.Neutronium, 1)),
                ItemList.Hull_MAX.get(32, new Object[0])
        };
    }

    public static ItemStack[] items(boolean modern) {
        return items(modern ? CriticalFoundationChunk.VERSION : 0);
    }

    public static ItemStack[] items(int scheduleVersion) {
        // Versions below 5 use the legacy set of 512 long rods and 32 hulls. The current version
        // needs 32 rods, 2 hulls and 400 fine wires.
        if (scheduleVersion < 5) return items();
        if (scheduleVersion >= CriticalFoundationChunk.VERSION) {
            return new ItemStack[] {
                    GTUtility.copyAmountUnsafe(32,
                            GTOreDictUnificator.get(OrePrefixes.stickLong, Materials.Neutronium, 1)),
                    ItemList.Hull_MAX.get(2, new Object[0]),
                    GTUtility.copyAmountUnsafe(400,
                            GTOreDictUnificator.get(OrePrefixes.wireFine, Materials.TungstenSteel, 1))
            };
        }
        // Versions 5 and 6 add fine wire on top of the legacy set: 6400 for version 6 and 8000 for
        // version 5. Each items() call builds fresh stacks, so the two calls here share no stack.
        return new ItemStack[] {
                items()[0],
                items()[1],
                GTUtility.copyAmountUnsafe(
                        scheduleVersion >= 6 ? 6400
                                : 8000,
                        GTOreDictUnificator.get(OrePrefixes.wireFine, Materials.TungstenSteel, 1))
        };
    }
}

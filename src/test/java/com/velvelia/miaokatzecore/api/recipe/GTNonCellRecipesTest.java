/*
 * Checks GTNonCellRecipes: beforeMain records which recipes already exist, and derive turns each
 * recipe added after that into a copy in the matching non-cell map. In the copy, the filled cell
 * input becomes its fluid, the metadata and NEI text are kept, and the category is the target
 * map's default. Identical results are added once, and derive drops the record, so each derive
 * needs its own beforeMain.
 */
package com.velvelia.miaokatzecore.api.recipe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import gregtech.api.recipe.RecipeCategory;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.recipe.RecipeMetadataKey;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeBuilder;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidStack;

class GTNonCellRecipesTest {
    /**
     * A metadata entry on the source recipe, used to check that derived copies keep it.
     */
    private static final RecipeMetadataKey<Integer> HEAT = new RecipeMetadataKey<>(Integer.class, "heat");
    private final Item cell = new Item(), empty = new Item(), dust = new Item();
    private final Fluid oil = new Fluid("oil");

    GTNonCellRecipesTest() {
        // Registers cell as the full container of 1000 oil and empty as its empty form; derive
        // uses this to replace the cell with fluid.
        FluidContainerRegistry.registerFluidContainer(new FluidStack(oil, 1000), new ItemStack(cell), new ItemStack(empty));
    }

    /**
     * Cell plus dust in, two dust plus the empty cell out, with output chances set so that the
     * copying of outputs is exercised.
     */
    private GTRecipe cellRecipe(int duration) {
        GTRecipe recipe = GTRecipeBuilder.builder().itemInputsUnsafe(new ItemStack(cell), new ItemStack(dust))
                .itemOutputs(new ItemStack(dust, 2), new ItemStack(empty)).duration(duration).eut(16)
                .metadata(HEAT, 1800).setNEIDesc("source desc").build().get();
        recipe.mOutputChances = new int[] {5000, 10000};
        return recipe;
    }

    @Test
    void derivesOnlyAddedRecipesKeepingSourceMetadataAndDroppingDuplicates() {
        GTRecipe existing = cellRecipe(10);
        // Added before beforeMain, so derive skips it.
        RecipeMaps.mixerRecipes.add(existing);
        GTNonCellRecipes gt = new GTNonCellRecipes();
        gt.beforeMain();
        GTRecipe added = cellRecipe(20);
        RecipeMaps.mixerRecipes.add(added);
        // An identical second recipe, which must not give a second derived copy.
        RecipeMaps.mixerRecipes.add(cellRecipe(20));
        gt.derive();

        List<GTRecipe> derived = new ArrayList<>(RecipeMaps.mixerNonCellRecipes.getAllRecipes());
        assertEquals(1, derived.size());
        GTRecipe restored = derived.get(0);
        assertEquals(20, restored.mDuration);
        // The cell became 1000 oil and left the input array, so only the dust remains.
        assertEquals(1000, restored.mFluidInputs[0].amount);
        assertEquals(1, restored.mInputs.length);
        assertEquals(1800, restored.getMetadataStorage().getEntries().iterator().next().getValue());
        assertArrayEquals(new String[] {"source desc"}, restored.getNeiDesc());
        assertSame(RecipeMaps.mixerNonCellRecipes.getDefaultRecipeCategory(), restored.getRecipeCategory());
        // No temporary map or category is left registered after derive.
        assertFalse(RecipeMap.ALL_RECIPE_MAPS.containsKey("miaokatzecore.recipe.noncell_input"));
        assertFalse(RecipeCategory.ALL_RECIPE_CATEGORIES.containsKey("miaokatzecore.recipe.noncell_output"));

        // The snapshot is dropped by derive; another derive needs a new beforeMain.
        assertThrows(NullPointerException.class, gt::derive);
    }

    @Test
    void sharedTargetDeduplicatesAcrossBatchesButNotOtherCategories() {
        GTNonCellRecipes gt = new GTNonCellRecipes();
        gt.beforeMain();
        // Both cold-trap and reactor-processing recipes land in the nuclear salt map, where equal
        // copies from the two maps merge into one.
        RecipeMaps.coldTrapRecipes.add(cellRecipe(30));
        RecipeMaps.reactorProcessingUnitRecipes.add(cellRecipe(30));
        GTRecipe otherCategory = cellRecipe(40);
        // This copy keeps the mixer category, so it does not merge with the other duration-40
        // copy, which gives 30, 40, 40.
        otherCategory.setRecipeCategory(RecipeMaps.mixerRecipes.getDefaultRecipeCategory());
        RecipeMaps.coldTrapRecipes.add(otherCategory);
        RecipeMaps.reactorProcessingUnitRecipes.add(cellRecipe(40));
        gt.derive();
        List<Integer> durations = new ArrayList<>();
        for (GTRecipe recipe : RecipeMaps.nuclearSaltProcessingPlantRecipes.getAllRecipes()) durations.add(recipe.mDuration);
        assertEquals(List.of(30, 40, 40), durations);
    }
}

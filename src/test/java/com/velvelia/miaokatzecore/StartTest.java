/*
 * Starts a server and checks that VelveliaCore is loaded and logged its load and start phases. It
 * then registers a cell-based centrifuge recipe through `RecipeRegistration`. It checks that the
 * first ticks run the main callback and then the derived one, which builds a cell-free version of
 * the recipe. It also checks that the NEI cache reloads once.
 */
package com.velvelia.miaokatzecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.recipe.RecipeRegistration;

import cpw.mods.fml.relauncher.Side;
import gregtech.GTMod;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeBuilder;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The server start loads VelveliaCore, and its first finished tick runs recipe registration once. */
class StartTest {
    @Test
    void serverStartRunsRegistrationOnceOnFirstTick() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.SERVER);
        assertInstanceOf(VelveliaCore.class, server.mod(VelveliaCore.MODID));
        assertTrue(server.log().contains("Passed load complete"));
        assertTrue(server.log().contains("Passed server started"));

        Item cell = new Item(), dust = new Item(), empty = new Item();
        // Items are registered at ids 5001 to 5003 so the cell, dust and empty container can be
        // matched as fluid containers and recipe stacks.
        Item.field_150901_e.func_148756_a(5001, "test:cell", cell);
        Item.field_150901_e.func_148756_a(5002, "test:dust", dust);
        Item.field_150901_e.func_148756_a(5003, "test:empty", empty);
        Fluid water = new Fluid("water");
        // One cell holds 1000 of water and empties into the empty item.
        FluidContainerRegistry.registerFluidContainer(new FluidStack(water, 1000), new ItemStack(cell), new ItemStack(empty));
        List<String> calls = new ArrayList<>();
        // The second callback runs after the first and records how many cell-free recipes exist by
        // then.
        RecipeRegistration.register("test.recipes", () -> {
            calls.add("recipes");
            RecipeMaps.centrifugeRecipes.add(GTRecipeBuilder.builder()
                    .itemInputsUnsafe(new ItemStack(cell, 2)).itemOutputs(new ItemStack(dust), new ItemStack(empty, 2))
                    .duration(100).eut(30).build().get());
        }, () -> calls.add("derived:" + RecipeMaps.centrifugeNonCellRecipes.getAllRecipes().size()));

        server.tick();
        server.tick();

        // The order shows the main callback ran first, and `derived:1` shows one cell-free recipe
        // was derived from the cell recipe.
        assertEquals(List.of("recipes", "derived:1"), calls);
        assertTrue(RecipeRegistration.isComplete());
        GTRecipe derived = RecipeMaps.centrifugeNonCellRecipes.getAllRecipes().iterator().next();
        // The 2 cell inputs become 2 × 1000 = 2000 of water with no item inputs, and the 2 empty
        // cells drop from the outputs, leaving only the dust.
        assertEquals(0, derived.mInputs.length);
        assertEquals(2000, derived.mFluidInputs[0].amount);
        assertEquals(1, derived.mOutputs.length);
        assertEquals(RecipeMaps.centrifugeNonCellRecipes.getDefaultRecipeCategory(), derived.getRecipeCategory());
        // The NEI cache is reloaded once after registration completes.
        assertEquals(1, GTMod.proxy.neiCacheReloads());
    }
}

// Stand-in for GT++ (host, not served): the recipe equality and the cell-to-fluid recipe converter.
package gtPlusPlus.core.util.recipe;

import java.util.Objects;

import gregtech.api.util.GTRecipe;
import it.unimi.dsi.fastutil.Hash;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class RecipeHashStrat {
    /** Hashes and compares recipes by their inputs, outputs, duration and power. */
    public static final Hash.Strategy<GTRecipe> RecipeHashingStrategy = new Hash.Strategy<GTRecipe>() {
        @Override public int hashCode(GTRecipe recipe) {
            if (recipe == null) return 0;
            int hash = Objects.hash(recipe.mDuration, recipe.mEUt);
            for (ItemStack stack : recipe.mInputs) hash = 31 * hash + (stack == null ? 0 : System.identityHashCode(stack.func_77973_b()) + stack.func_77960_j());
            for (FluidStack stack : recipe.mFluidInputs) hash = 31 * hash + (stack == null ? 0 : stack.getFluid().getName().hashCode() + stack.amount);
            return hash;
        }

        @Override public boolean equals(GTRecipe a, GTRecipe b) { return a == b || a != null && b != null && areRecipesEqual(a, b); }
    };

    private RecipeHashStrat() {}

    public static boolean areRecipesEqual(GTRecipe a, GTRecipe b) {
        return a.mDuration == b.mDuration && a.mEUt == b.mEUt
                && items(a.mInputs, b.mInputs) && items(a.mOutputs, b.mOutputs)
                && fluids(a.mFluidInputs, b.mFluidInputs) && fluids(a.mFluidOutputs, b.mFluidOutputs);
    }

    private static boolean items(ItemStack[] a, ItemStack[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (!ItemStack.func_77989_b(a[i], b[i])) return false;
        return true;
    }

    private static boolean fluids(FluidStack[] a, FluidStack[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] == null ? b[i] != null : !a[i].isFluidStackIdentical(b[i])) return false;
        return true;
    }
}

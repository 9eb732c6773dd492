// Stand-in for GregTech 5 (host, not served): recipe metadata keys.
package gregtech.api.util;

import gregtech.api.recipe.RecipeMetadataKey;
import net.minecraft.item.ItemStack;

public final class GTRecipeConstants {
    /** The EU a fusion recipe needs stored to start. */
    public static final RecipeMetadataKey<Long> FUSION_THRESHOLD = new RecipeMetadataKey<>(Long.class, "fusion_threshold");
    /** The catalyst a quantum force transformer recipe needs. */
    public static final RecipeMetadataKey<ItemStack> QFT_CATALYST = new RecipeMetadataKey<>(ItemStack.class, "qft_catalyst");

    private GTRecipeConstants() {}
}

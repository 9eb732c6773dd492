// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import codechicken.nei.recipe.HandlerInfo;
import gregtech.api.util.GTRecipe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Collects a map's name, slot counts and NEI page settings, then builds the map with its
 * frontend. The NEI settings only shape a page the stand-in does not draw; the slot counts reach
 * the frontend's UI properties.
 */
public final class RecipeMapBuilder<B extends RecipeMapBackend> {
    private final String unlocalizedName;
    private final BasicUIPropertiesBuilder uiProperties = BasicUIProperties.builder();
    private final NEIRecipePropertiesBuilder neiProperties = NEIRecipeProperties.builder();
    private RecipeMapFrontend.FrontendCreator frontendCreator = RecipeMapFrontend::new;

    /** The map's NEI handler id is its name, as GT's builder sets it. */
    private RecipeMapBuilder(String unlocalizedName) {
        this.unlocalizedName = unlocalizedName;
        uiProperties.neiTransferRectId(unlocalizedName);
    }

    public static RecipeMapBuilder<RecipeMapBackend> of(String unlocalizedName) { return new RecipeMapBuilder<>(unlocalizedName); }

    public RecipeMapBuilder<B> maxIO(int itemInputs, int itemOutputs, int fluidInputs, int fluidOutputs) {
        uiProperties.maxItemInputs(itemInputs).maxItemOutputs(itemOutputs).maxFluidInputs(fluidInputs)
                .maxFluidOutputs(fluidOutputs);
        return this;
    }

    /**
     * The minimum input counts are ignored here, while GT's builder keeps them on the map for its
     * recipe search.
     */
    public RecipeMapBuilder<B> minInputs(int items, int fluids) { return this; }

    /**
     * This and the NEI settings below only return the builder and drop their arguments, while GT's
     * builder records them for the map's NEI page.
     */
    public RecipeMapBuilder<B> disableRegisterNEI() { return this; }

    public RecipeMapBuilder<B> dontUseProgressBar() { return this; }

    public RecipeMapBuilder<B> neiRecipeComparator(Comparator<GTRecipe> comparator) { return this; }

    public RecipeMapBuilder<B> neiTransferRect(int x, int y, int width, int height) { return this; }

    public RecipeMapBuilder<B> neiRecipeBackgroundSize(int width, int height) { return this; }

    public RecipeMapBuilder<B> neiRecipeBackgroundOffset(int x, int y) { return this; }

    public RecipeMapBuilder<B> neiHandlerInfo(UnaryOperator<HandlerInfo.Builder> creator) { return this; }

    /** The item inputs NEI shows for a recipe, in place of its own. */
    public RecipeMapBuilder<B> neiItemInputsGetter(Function<GTRecipe, ItemStack[]> getter) {
        neiProperties.itemInputsGetter(getter);
        return this;
    }

    public RecipeMapBuilder<B> neiFluidInputsGetter(Function<GTRecipe, FluidStack[]> getter) {
        neiProperties.fluidInputsGetter(getter);
        return this;
    }

    public RecipeMapBuilder<B> frontend(RecipeMapFrontend.FrontendCreator creator) {
        frontendCreator = creator;
        return this;
    }

    /** Builds the map and registers it, with its default category, under its name. */
    @SuppressWarnings("unchecked")
    public RecipeMap<B> build() {
        return new RecipeMap<>(unlocalizedName, (B) new RecipeMapBackend(),
                frontendCreator.create(uiProperties, neiProperties));
    }
}

// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

public final class RecipeMapBuilder<B extends RecipeMapBackend> {
    private final String unlocalizedName;

    private RecipeMapBuilder(String unlocalizedName) { this.unlocalizedName = unlocalizedName; }

    public static RecipeMapBuilder<RecipeMapBackend> of(String unlocalizedName) { return new RecipeMapBuilder<>(unlocalizedName); }

    /** Slot counts only shape the NEI page, which the stand-in does not draw. */
    public RecipeMapBuilder<B> maxIO(int itemInputs, int itemOutputs, int fluidInputs, int fluidOutputs) { return this; }

    public RecipeMapBuilder<B> disableRegisterNEI() { return this; }

    /** Builds the map and registers it, with its default category, under its name. */
    @SuppressWarnings("unchecked")
    public RecipeMap<B> build() { return new RecipeMap<>(unlocalizedName, (B) new RecipeMapBackend()); }
}

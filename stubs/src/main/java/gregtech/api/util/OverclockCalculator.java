// Stand-in for GregTech 5 (host, not served): a recipe's EU/t and duration after overclocks.
package gregtech.api.util;

/** The no-overclock calculator keeps the recipe's EU/t. */
public class OverclockCalculator {
    private final long recipeEUt;
    private long availableEUt;
    private int maxTierSkips;

    private OverclockCalculator(long recipeEUt) {
        this.recipeEUt = recipeEUt;
    }

    public static OverclockCalculator ofNoOverclock(GTRecipe recipe) {
        return new OverclockCalculator(recipe.mEUt);
    }

    /** The EU/t the machine has. */
    public OverclockCalculator setEUt(long availableEUt) {
        this.availableEUt = availableEUt;
        return this;
    }

    public OverclockCalculator setMaxTierSkips(int maxTierSkips) {
        this.maxTierSkips = maxTierSkips;
        return this;
    }

    /** The EU/t one copy of the recipe uses. */
    public long getConsumption() { return recipeEUt; }
}

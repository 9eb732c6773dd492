// Stand-in for GregTech 5 (host, not served): the EU/t a recipe of each tier uses (the tier voltage less one sixteenth).
package gregtech.api.enums;

public final class TierEU {
    public static final long RECIPE_IV = GTValues.V[5] * 15L / 16L;
    public static final long RECIPE_UHV = GTValues.V[9] * 15L / 16L;

    private TierEU() {}
}

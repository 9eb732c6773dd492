// Stand-in for GT++ (host, not served): GT++'s miscellaneous materials.
package gtPlusPlus.core.material;

public final class MaterialMisc {
    public static final Material SOLAR_SALT_COLD = new Material("molten.solarsaltcold");
    public static final Material SOLAR_SALT_HOT = new Material("molten.solarsalthot");

    private MaterialMisc() {}
}

// Stand-in for GT++ (host, not served): GT++'s alloys.
package gtPlusPlus.core.material;

public final class MaterialsAlloy {
    public static final Material INDALLOY_140 = new Material("molten.indalloy140");

    private MaterialsAlloy() {}
}

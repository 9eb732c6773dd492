// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.enums;

/** Item kinds GT generates per material; each is made for materials whose types carry its bit. */
public enum OrePrefixes {
    dustTiny(1),
    dustSmall(1),
    dust(1),
    /** Ore blocks: no generated item. */
    ore(0),
    crushed(8),
    crushedPurified(8),
    crushedCentrifuged(8),
    dustImpure(8),
    dustPure(8),
    cell(16);

    public final int mMaterialGenerationBits;

    OrePrefixes(int generationBits) {
        mMaterialGenerationBits = generationBits;
    }

    public boolean doGenerateItem(Materials material) {
        return material != null && (material.mTypes & mMaterialGenerationBits) != 0;
    }
}

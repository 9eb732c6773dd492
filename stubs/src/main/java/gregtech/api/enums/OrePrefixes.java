// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.enums;

/**
 * Item kinds GT generates per material; each is made for materials whose types carry its bit (1
 * dusts, 2 metal parts, 4 pipes, 8 ore products, 16 cells, 32 the circuits of a tier, 64 plasma cells, 128 wires and cables,
 * 256 gems).
 */
public enum OrePrefixes {
    dustTiny(1),
    dustSmall(1),
    dust(1),
    gem(256),
    ingot(2),
    /** Ore blocks: no generated item. */
    ore(0),
    crushed(8),
    crushedPurified(8),
    crushedCentrifuged(8),
    dustImpure(8),
    dustPure(8),
    cell(16),
    plate(2),
    foil(2),
    stickLong(2),
    gearGt(2),
    gearGtSmall(2),
    rotor(2),
    wireFine(2),
    pipeMedium(4),
    wireGt01(128),
    cableGt04(128),
    circuit(32),
    cellPlasma(64);

    public final int mMaterialGenerationBits;

    OrePrefixes(int generationBits) {
        mMaterialGenerationBits = generationBits;
    }

    /** The ore dictionary name of this prefix for the material, such as "circuitUHV". */
    public String get(Object material) {
        return name() + (material instanceof Materials ? ((Materials) material).mName : String.valueOf(material));
    }

    /**
     * Only the material's type bits are tested here; GregTech also checks per-prefix lists of
     * materials forced into or left out of generation.
     */
    public boolean doGenerateItem(Materials material) {
        return material != null && (material.mTypes & mMaterialGenerationBits) != 0;
    }
}

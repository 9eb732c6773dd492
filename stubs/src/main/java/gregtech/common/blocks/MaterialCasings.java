// Stand-in for GregTech 5 (host, not served): GT's casing blocks.
package gregtech.common.blocks;

import net.minecraft.block.material.Material;

/** The block material of GT's casings. */
public final class MaterialCasings extends Material {
    public static final Material INSTANCE = new MaterialCasings();

    private MaterialCasings() {
        super(true);
    }
}

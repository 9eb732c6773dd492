// Stand-in for GregTech 5 (host, not served): GT's ore block, one ore per material by metadata (the material's id).
package gregtech.common.blocks;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class BlockOres extends Block {
    public BlockOres() {
        super(Material.field_151576_e);
    }
}

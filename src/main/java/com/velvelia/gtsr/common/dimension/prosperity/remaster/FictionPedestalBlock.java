/*
 * Gives the ruins a stone pedestal block with its own texture under gtsr:remaster/.
 */
package com.velvelia.gtsr.common.dimension.prosperity.remaster;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

/** A pedestal of the remastered ruins that carries a story node; unbreakable like the ruins. */
public class FictionPedestalBlock extends Block {

    public FictionPedestalBlock(String name) {
        super(Material.field_151576_e);
        func_149663_c(name);
        func_149658_d("gtsr:remaster/" + name);
        // A hardness of -1 makes the block unbreakable by mining, and the very large resistance
        // keeps explosions from removing it.
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
    }
}

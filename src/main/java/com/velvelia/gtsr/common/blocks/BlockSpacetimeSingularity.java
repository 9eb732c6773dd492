/*
 * Singularity block that creates TileSpacetimeSingularity tiles and leaves placement empty, so the
 * item variant never sets their type. Hardness, removal, collision and drop handling all come from
 * BlockRunawaySingularity.
 */
package com.velvelia.gtsr.common.blocks;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public final class BlockSpacetimeSingularity extends BlockRunawaySingularity {

    public BlockSpacetimeSingularity() {
        super();
        this.func_149663_c("SpacetimeSingularity");
        // Overrides the 0.93333334F value the parent constructor set.
        this.func_149715_a(1.0F);
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TileSpacetimeSingularity();
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        // Skips the parent's type assignment from the item variant.
    }
}

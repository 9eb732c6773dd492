// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import net.minecraft.block.material.Material;

/** A fluid block that spreads like water, metadata 0 being the source. */
public class BlockFluidClassic extends BlockFluidBase {
    public BlockFluidClassic(Fluid fluid, Material material) {
        super(fluid, material);
    }
}

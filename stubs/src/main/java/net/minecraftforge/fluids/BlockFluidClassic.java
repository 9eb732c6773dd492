// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import net.minecraft.block.material.Material;

/** The host's fluid block that spreads like water; here the class only, nothing flows. */
public class BlockFluidClassic extends BlockFluidBase {
    public BlockFluidClassic(Fluid fluid, Material material) {
        super(fluid, material);
    }
}

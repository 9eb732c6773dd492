// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

/** A block that is the placed form of a fluid. */
public abstract class BlockFluidBase extends Block {
    protected Fluid definedFluid;

    public BlockFluidBase(Fluid fluid, Material material) {
        // Only stores the fluid, unlike Forge's constructor.
        super(material);
        definedFluid = fluid;
    }
}

// Stand-in for GregTech 5 (host, not served): one pattern's items and fluids in a crafting input hatch.
package gregtech.common.tileentities.machines;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public interface IDualInputInventory {
    ItemStack[] getItemInputs();

    FluidStack[] getFluidInputs();
}

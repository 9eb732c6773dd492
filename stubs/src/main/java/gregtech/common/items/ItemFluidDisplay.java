// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.common.items;

import net.minecraft.item.Item;

/** The item that shows a fluid in screens and NEI: its damage is the fluid id. */
public class ItemFluidDisplay extends Item {
    public ItemFluidDisplay() {
        func_77655_b("gt.GregTech_FluidDisplay");
        func_77627_a(true);
    }
}

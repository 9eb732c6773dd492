// Stand-in for Minecraft Forge fluids (host, not served): fluids and containers hold what is registered.
package net.minecraftforge.fluids;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Filled containers (cells) paired with the fluid they hold and their empty form. */
public final class FluidContainerRegistry {
    private static final List<Object[]> CONTAINERS = new ArrayList<>();

    private FluidContainerRegistry() {}

    public static boolean registerFluidContainer(FluidStack fluid, ItemStack filled, ItemStack empty) {
        // Always succeeds, even for a filled container registered already, which Forge's refuses;
        // lookups then take the earliest entry.
        CONTAINERS.add(new Object[] {fluid.copy(), filled.func_77946_l(), empty == null ? null : empty.func_77946_l()});
        return true;
    }

    public static FluidStack getFluidForFilledItem(ItemStack container) {
        if (container == null) return null;
        for (Object[] entry : CONTAINERS) {
            if (same((ItemStack) entry[1], container)) return ((FluidStack) entry[0]).copy();
        }
        return null;
    }

    public static boolean isEmptyContainer(ItemStack container) {
        if (container == null) return false;
        for (Object[] entry : CONTAINERS) {
            if (same((ItemStack) entry[2], container)) return true;
        }
        return false;
    }

    private static boolean same(ItemStack a, ItemStack b) {
        return a != null && a.func_77973_b() == b.func_77973_b() && a.func_77960_j() == b.func_77960_j();
    }
}

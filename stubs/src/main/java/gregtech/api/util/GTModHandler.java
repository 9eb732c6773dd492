// Stand-in for GregTech 5 (host, not served): GT's handles on IC2 items and on the steam and water fluids of other mods.
package gregtech.api.util;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** IC2 items by name; steam ("steam"), superheated steam ("ic2superheatedsteam") and distilled water ("ic2distilledwater"), registered on first use. */
public final class GTModHandler {
    private GTModHandler() {}

    private static Fluid fluid(String name) {
        Fluid fluid = FluidRegistry.getFluid(name);
        // A missing fluid is registered bare here, while GT only looks it up.
        if (fluid == null) {
            FluidRegistry.registerFluid(new Fluid(name));
            fluid = FluidRegistry.getFluid(name);
        }
        return fluid;
    }

    private static FluidStack stack(String name, long amount) {
        return new FluidStack(fluid(name), (int) Math.max(0, Math.min(Integer.MAX_VALUE, amount)));
    }

    public static FluidStack getSteam(long amount) { return stack("steam", amount); }

    public static FluidStack getSuperHeatedSteam(long amount) { return stack("ic2superheatedsteam", amount); }

    public static FluidStack getDistilledWater(long amount) { return stack("ic2distilledwater", amount); }

    /** An IC2 item by its IC2 name (made and registered as "IC2:name" on first use); null for no name. */
    public static ItemStack getIC2Item(String name, long amount) {
        if (name == null || name.isEmpty()) return null;
        Object item = Item.field_150901_e.func_82594_a("IC2:" + name);
        // A missing IC2 item is made and registered at the first free id from 4096, while GT gives
        // no stack in that case.
        if (item == null) {
            item = new Item().func_77655_b(name);
            int id = 4096;
            while (Item.field_150901_e.func_148754_a(id) != null) id++;
            Item.field_150901_e.func_148756_a(id, "IC2:" + name, item);
        }
        return new ItemStack((Item) item, (int) amount, 0);
    }

    public static boolean isSteam(FluidStack fluid) { return fluid != null && fluid.getFluid() == fluid("steam"); }

    public static boolean isSuperHeatedSteam(FluidStack fluid) {
        return fluid != null && fluid.getFluid() == fluid("ic2superheatedsteam");
    }

    public static boolean isAnySteam(FluidStack fluid) { return isSteam(fluid) || isSuperHeatedSteam(fluid); }
}

// Stand-in for the GT NEI Ore Plugin (host, not served): the dimension display items, one per dimension abbreviation.
package gtneioreplugin.plugin.item;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** One item for every dimension the plugin shows; the damage picks the dimension ("Ow", "Ne", "EN"). */
public class ItemDimensionDisplay extends Item {
    public static final String[] DIMENSIONS = {"Ow", "Ne", "EN"};
    static ItemDimensionDisplay instance;

    public ItemDimensionDisplay() {
        instance = this;
        func_77627_a(true);
        func_77655_b("gtneioreplugin.dimension_display");
    }

    /** The display item of the dimension, or null for one the plugin does not show (or before it loads). */
    public static ItemStack getItem(String dimension) {
        for (int i = 0; i < DIMENSIONS.length; i++) {
            if (DIMENSIONS[i].equals(dimension)) return instance == null ? null : new ItemStack(instance, 1, i);
        }
        return null;
    }

    /** The dimension abbreviation a display item shows, or null for any other stack. */
    public static String getDimension(ItemStack stack) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemDimensionDisplay)) return null;
        int meta = stack.func_77960_j();
        return meta >= 0 && meta < DIMENSIONS.length ? DIMENSIONS[meta] : null;
    }
}

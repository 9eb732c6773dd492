// Stand-in for GregTech 5 (host, not served): GT's NEI handler of a recipe map.
package gregtech.nei;

import gregtech.api.util.GTRecipe;
import net.minecraft.item.ItemStack;

public class GTNEIDefaultHandler {
    /**
     * Never advanced in this stub, so getDrawTicks always gives 0, unlike GregTech, whose handler
     * counts it up as its pages update.
     */
    private static long drawTicks;

    /** Ticks the handler has drawn, which animated pages cycle on. */
    public static long getDrawTicks() { return drawTicks; }

    /** The size of the page a template is made for. */
    public static class NEITemplateContext {
        public final int width;
        public final int height;

        public NEITemplateContext(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** A stack shown on a page at a fixed place; a not-consumed input is one of size 0. */
    public static class FixedPositionedStack {
        public final ItemStack item;

        public FixedPositionedStack(ItemStack item) { this.item = item; }

        public boolean isNotConsumed() { return item != null && item.field_77994_a == 0; }
    }

    /** A recipe as a page shows it. */
    public static class CachedDefaultRecipe {
        public final GTRecipe mRecipe;

        public CachedDefaultRecipe(GTRecipe recipe) { mRecipe = recipe; }
    }
}

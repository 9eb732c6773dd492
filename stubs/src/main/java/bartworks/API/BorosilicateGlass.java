// Stand-in for bartworks (host, not served): its borosilicate glass block.
package bartworks.API;

import gregtech.api.util.GlassTier;
import net.minecraft.block.Block;

/** The borosilicate glass block: metas 0 to 9 are the glasses of tiers 3 (HV) to 12, as bartworks registers them. */
public final class BorosilicateGlass {
    private static final Block GLASS = new Block();

    static {
        for (int meta = 0; meta <= 9; meta++) GlassTier.addCustomGlass(GLASS, meta, meta + 3);
    }

    private BorosilicateGlass() {}

    public static Block getGlassBlock() { return GLASS; }
}

// Stand-in for GregTech 5 (host, not served): colours and texts GT's tooltips share.
package gregtech.api.util.tooltip;

import com.gtnewhorizon.gtnhlib.util.numberformatting.NumberFormatUtil;

import net.minecraft.util.EnumChatFormatting;

public final class TooltipHelper {
    public static final String EU_VOLT_COLOR = EnumChatFormatting.YELLOW.toString();
    public static final String AMP_COLOR = EnumChatFormatting.AQUA.toString();
    public static final String TIER_COLOR = EnumChatFormatting.GRAY.toString();

    private TooltipHelper() {}

    /** "1,234 EU" in the EU colour. */
    public static String euCapacityText(long eu) {
        return EU_VOLT_COLOR + NumberFormatUtil.formatNumber(eu) + " EU" + EnumChatFormatting.GRAY;
    }
}

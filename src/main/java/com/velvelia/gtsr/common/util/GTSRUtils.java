/*
 * Builds the gray-and-gold "Added by GT Steam Reborn" line that the mod's items and machines end
 * their tooltips with, and holds no state.
 */
package com.velvelia.gtsr.common.util;

import net.minecraft.util.EnumChatFormatting;

public final class GTSRUtils {

    private GTSRUtils() {}

    /** The last tooltip line of the mod's items and machines. */
    public static String getAddedByLine() {
        return EnumChatFormatting.GRAY + "Added by " + EnumChatFormatting.GOLD + "GT Steam Reborn";
    }
}

// Stand-in for GregTech 5 (host, not served): GT's shared values: tier voltages, the recipe adder, chunk loader switches.
package gregtech.api.enums;

import gregtech.api.interfaces.internal.IGTRecipeAdder;

public final class GTValues {
    /** The voltage of each tier, ULV to MAX. */
    public static final long[] V = {8L, 32L, 128L, 512L, 2048L, 8192L, 32768L, 131072L, 524288L, 2097152L, 8388608L,
            33554432L, 134217728L, 536870912L, Integer.MAX_VALUE - 7, 8589934592L};

    /** The short name of each tier. */
    public static final String[] VN = {"ULV", "LV", "MV", "HV", "EV", "IV", "LuV", "ZPM", "UV", "UHV", "UEV", "UIV",
            "UMV", "UXV", "MAX", "MAX+"};
    /** The colour code each tier is written in. */
    public static final String[] TIER_COLORS = {"\u00a78", "\u00a77", "\u00a7b", "\u00a76", "\u00a75", "\u00a71",
            "\u00a7d", "\u00a7c", "\u00a73", "\u00a74", "\u00a7a", "\u00a72", "\u00a7e", "\u00a79", "\u00a7c",
            "\u00a7c"};

    public static final IGTRecipeAdder RA = new IGTRecipeAdder() {};

    public static boolean enableChunkloaders = true;
    public static boolean alwaysReloadChunkloaders = false;

    private GTValues() {}
}

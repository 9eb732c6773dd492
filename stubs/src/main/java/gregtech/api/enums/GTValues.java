// Stand-in for GregTech 5 (host, not served): GT's shared values: tier voltages, the recipe adder, chunk loader switches.
package gregtech.api.enums;

import gregtech.api.interfaces.internal.IGTRecipeAdder;

public final class GTValues {
    /** The voltage of each tier, ULV to MAX. */
    public static final long[] V = {8L, 32L, 128L, 512L, 2048L, 8192L, 32768L, 131072L, 524288L, 2097152L, 8388608L,
            33554432L, 134217728L, 536870912L, Integer.MAX_VALUE - 7, 8589934592L};

    public static final IGTRecipeAdder RA = new IGTRecipeAdder() {};

    public static boolean enableChunkloaders = true;
    public static boolean alwaysReloadChunkloaders = false;

    private GTValues() {}
}

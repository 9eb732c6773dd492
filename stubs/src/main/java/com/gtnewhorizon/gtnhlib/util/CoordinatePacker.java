// Stand-in for GTNHLib (host, not served): packs block coordinates into one long.
package com.gtnewhorizon.gtnhlib.util;

/** x and z take 26 bits each, y 12, as Minecraft packs block positions. */
public final class CoordinatePacker {
    private CoordinatePacker() {}

    public static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    public static int unpackX(long packed) { return (int) (packed >> 38); }

    public static int unpackY(long packed) { return (int) (packed << 52 >> 52); }

    public static int unpackZ(long packed) { return (int) (packed << 26 >> 38); }
}

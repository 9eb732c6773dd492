// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.util;

public final class PositionUtil {
    private PositionUtil() {}

    /** A section's coordinates as the section manager's key. */
    public static long packSection(int x, int y, int z) {
        return ((long) x & 0x1FFFFFL) << 42 | ((long) z & 0x1FFFFFL) << 21 | (y & 0x1FFFFFL);
    }
}

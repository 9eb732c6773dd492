/*
 * Turns long counts into text for the terminal screens, either fully grouped with commas or cut to
 * three significant digits with a unit from K to E. Both methods format with Locale.ROOT, so the
 * text is the same whatever the player's locale.
 */
package com.velvelia.gtsr.common.util;

import java.util.Locale;

/** Number text for the terminal screens. */
public final class GtsrNumFormat {

    private static final String[] UNITS = { "K", "M", "G", "T", "P", "E" };

    private GtsrNumFormat() {}

    /** Thousands grouped with commas whatever the locale, e.g. 1234567 gives "1,234,567". */
    public static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Three significant digits with a unit from K upwards, truncated rather than rounded: 999
     * gives "999", 1234 "1.23K", 12345 "12.3K" and 123456 "123K".
     */
    public static String compact3(long value) {
        if (value > -1000 && value < 1000) return Long.toString(value);
        String sign = value < 0 ? "-" : "";
        // Long.MIN_VALUE has no positive counterpart; its magnitude is taken one lower.
        long magnitude = value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
        int unit = -1;
        long scale = 1;
        // Each pass moves up a thousand and one unit, never past E; 1234 stops after one pass with
        // scale 1000 and unit 0, which is K.
        while (magnitude / scale >= 1000 && unit < UNITS.length - 1) {
            scale *= 1000;
            unit++;
        }
        long whole = magnitude / scale;
        if (whole >= 100) return sign + whole + UNITS[unit];
        int decimals = whole >= 10 ? 1 : 2;
        // The remainder is scaled down to one or two digits: for 1234 that is 234 / (1000 / 100) =
        // 23, giving "1.23K".
        long fraction = magnitude % scale / (scale / (decimals == 1 ? 10 : 100));
        return sign + whole + "." + String.format(Locale.ROOT, decimals == 1 ? "%01d" : "%02d", fraction) + UNITS[unit];
    }
}

// Stand-in for GTNHLib (host, not served): numbers with thousands separators, in the English locale.
package com.gtnewhorizon.gtnhlib.util.numberformatting;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import com.gtnewhorizon.gtnhlib.util.numberformatting.options.FormatOptions;

/** Whole numbers as "1,234,567"; fractions with up to the options' decimal places (2 by default). */
public final class NumberFormatUtil {
    private NumberFormatUtil() {}

    public static String formatNumber(Number number) { return formatNumber(number, new FormatOptions()); }

    public static String formatNumber(long number) { return formatNumber(Long.valueOf(number)); }

    public static String formatNumber(double number) { return formatNumber(Double.valueOf(number)); }

    public static String formatNumber(Number number, FormatOptions options) {
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte
                || number instanceof BigInteger) {
            return format.format(number);
        }
        format.setMaximumFractionDigits(Math.max(0, options.getDecimalPlaces()));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(number instanceof BigDecimal ? number : BigDecimal.valueOf(number.doubleValue()));
    }
}

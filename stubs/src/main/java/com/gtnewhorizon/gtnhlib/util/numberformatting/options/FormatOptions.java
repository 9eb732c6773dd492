// Stand-in for GTNHLib (host, not served): how a number is formatted.
package com.gtnewhorizon.gtnhlib.util.numberformatting.options;

public class FormatOptions {
    private int decimalPlaces = 2;

    public FormatOptions setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        return this;
    }

    public int getDecimalPlaces() { return decimalPlaces; }

    /** Large numbers stay in plain digits; this formatter never writes exponents. */
    public FormatOptions disableExponentialFormatting() { return this; }
}

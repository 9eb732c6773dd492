/*
 * One labelled value for a machine's progress display. It is built with of(), and showZero() can
 * be chained onto it. getValue reads the supplier anew on every call, while getFormattedText
 * formats whatever value the caller passes, so reading and formatting stay separate steps.
 */
package com.velvelia.gtsr.common.api.progress;

import java.util.Locale;
import java.util.function.DoubleSupplier;

import net.minecraft.util.EnumChatFormatting;

/** One progress value a machine shows: its key, its label key, its format and its colour. */
public final class GTSRProgressEntry {

    private final String internalKey;
    private final String displayKey;
    private final String format;
    private final EnumChatFormatting color;
    /**
     * Called on every getValue, so the row follows the machine's live state.
     */
    private final DoubleSupplier value;
    /**
     * The only mutable field; it starts false, and showZero() sets it and returns this for
     * chaining.
     */
    private boolean showZero;

    private GTSRProgressEntry(String internalKey, String displayKey, String format, EnumChatFormatting color,
        DoubleSupplier value) {
        this.internalKey = internalKey;
        this.displayKey = displayKey;
        this.format = format;
        this.color = color;
        this.value = value;
    }

    public static GTSRProgressEntry of(String id, String displayKey, String format, EnumChatFormatting color,
        DoubleSupplier value) {
        // The id becomes the internal key.
        return new GTSRProgressEntry(id, displayKey, format, color, value);
    }

    /** Keeps the row visible while the value is zero. */
    public GTSRProgressEntry showZero() {
        this.showZero = true;
        return this;
    }

    public String getInternalKey() {
        return internalKey;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public EnumChatFormatting getColor() {
        return color;
    }

    /** The machine's current value. */
    public double getValue() {
        return value.getAsDouble();
    }

    /** The value in the entry's format, with the same digits whatever the locale. */
    public String getFormattedText(double value) {
        // The format is a java.util.Formatter pattern with one double argument. Locale.ROOT keeps
        // '.' as the decimal mark, so "%.1f%%" with 12.345 gives "12.3%" everywhere.
        return String.format(Locale.ROOT, format, value);
    }

    public boolean isShowZero() {
        return showZero;
    }
}

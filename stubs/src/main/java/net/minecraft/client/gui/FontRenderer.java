// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

/**
 * The font renderer. There is no font texture here, so every glyph advances by 6, the ascii font's
 * usual advance, and nothing is drawn.
 */
public class FontRenderer {
    public int field_78288_b = 9;

    public int func_78256_a(String text) { return text == null ? 0 : 6 * text.length(); }

    /** The longest start of the text no wider than the width. */
    public String func_78269_a(String text, int width) {
        int end = 0;
        while (end < text.length() && func_78256_a(text.substring(0, end + 1)) <= width) end++;
        return text.substring(0, end);
    }

    /** Returns the x after the text, as the host does. */
    public int func_78276_b(String text, int x, int y, int color) { return x + func_78256_a(text); }
}

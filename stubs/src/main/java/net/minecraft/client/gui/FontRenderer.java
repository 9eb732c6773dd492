// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

/**
 * The font renderer. There is no font texture here, so every glyph advances by 6, the ascii font's
 * usual advance, and nothing is drawn.
 */
public class FontRenderer {
    public int field_78288_b = 9;

    /**
     * Section-sign formatting codes count as two glyphs here; the host skips them and uses each
     * glyph's own width.
     */
    public int func_78256_a(String text) { return text == null ? 0 : 6 * text.length(); }

    /** The longest start of the text no wider than the width. */
    /** The text broken into lines of at most the width, at spaces where it can. */
    public java.util.List<String> func_78271_c(String text, int width) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (func_78256_a(rest) > width) {
                String fit = func_78269_a(rest, width);
                int space = fit.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, fit.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(space > 0 ? cut + 1 : cut);
            }
            lines.add(rest);
        }
        return lines;
    }

    public String func_78269_a(String text, int width) {
        int end = 0;
        while (end < text.length() && func_78256_a(text.substring(0, end + 1)) <= width) end++;
        return text.substring(0, end);
    }

    /** Returns the x after the text, as the host does. */
    public int func_78276_b(String text, int x, int y, int color) { return x + func_78256_a(text); }

    /** With a shadow: the x after the text, one pixel further, as the host does. */
    public int func_78261_a(String text, int x, int y, int color) { return x + func_78256_a(text) + 1; }

    /** The text in lines of at most the width, one under the other. */
    public void func_78279_b(String text, int x, int y, int width, int color) {
        for (String line : func_78271_c(text, width)) {
            func_78276_b(line, x, y, color);
            y += field_78288_b;
        }
    }
}

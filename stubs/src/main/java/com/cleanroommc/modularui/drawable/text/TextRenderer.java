// Stand-in for ModularUI2 (host GUI library, not served): lays out text with the font's widths.
package com.cleanroommc.modularui.drawable.text;

import com.cleanroommc.modularui.utils.Alignment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

/**
 * With simulate set it only measures. Nothing is drawn (there is no window).
 */
public class TextRenderer {
    public static final TextRenderer SHARED = new TextRenderer();
    private static final FontRenderer FALLBACK_FONT = new FontRenderer();

    protected boolean simulate;
    private int color = 0xFFFFFFFF;
    private boolean shadow;
    private float scale = 1f;
    private Alignment alignment = Alignment.TopLeft;
    private float maxWidth = -1;
    private float maxHeight = -1;
    private boolean hardWrapOnBorder = true;
    private int x;
    private int y;
    private float lastWidth;
    private float lastHeight;

    /** The client's font, or one of the same metrics where no client runs. */
    public static FontRenderer getFontRenderer() {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null ? minecraft.field_71466_p : FALLBACK_FONT;
    }

    public void setColor(int color) { this.color = color; }

    public void setShadow(boolean shadow) { this.shadow = shadow; }

    public void setScale(float scale) { this.scale = scale; }

    public void setAlignment(Alignment alignment, float maxWidth) {
        setAlignment(alignment, maxWidth, -1);
    }

    public void setAlignment(Alignment alignment, float maxWidth, float maxHeight) {
        this.alignment = alignment;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setHardWrapOnBorder(boolean hardWrapOnBorder) { this.hardWrapOnBorder = hardWrapOnBorder; }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSimulate(boolean simulate) { this.simulate = simulate; }

    /** Lays the text out in lines no wider than the maximum width (words wrap; a word wider than a line is cut if hard wrapping). */
    public List<String> wrap(String text) {
        FontRenderer font = getFontRenderer();
        List<String> lines = new ArrayList<>();
        float limit = maxWidth > 0 ? maxWidth / scale : Float.MAX_VALUE;
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (font.func_78256_a(candidate) <= limit || line.length() == 0 && !hardWrapOnBorder) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                String rest = word;
                while (hardWrapOnBorder && font.func_78256_a(rest) > limit && rest.length() > 1) {
                    int cut = rest.length() - 1;
                    while (cut > 1 && font.func_78256_a(rest.substring(0, cut)) > limit) cut--;
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Measures (and, with a window, would draw) the text; the size is then read from getLastWidth/Height. */
    public void draw(String text) {
        FontRenderer font = getFontRenderer();
        List<String> lines = wrap(text == null ? "" : text);
        float width = 0;
        for (String line : lines) width = Math.max(width, font.func_78256_a(line) * scale);
        lastWidth = maxWidth > 0 ? Math.min(width, maxWidth) : width;
        lastHeight = lines.size() * font.field_78288_b * scale;
    }

    public float getLastWidth() { return lastWidth; }

    public float getLastHeight() { return lastHeight; }

    public int getColor() { return color; }

    public boolean isShadow() { return shadow; }

    public float getScale() { return scale; }

    public Alignment getAlignment() { return alignment; }

    public boolean isSimulate() { return simulate; }
}

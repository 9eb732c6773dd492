// Stand-in for ModularUI2 (host GUI library, not served): a widget's colours.
package com.cleanroommc.modularui.theme;

public class WidgetTheme {
    public static final WidgetTheme DEFAULT = new WidgetTheme(0xFFFFFFFF, 0xFF404040, false);

    private final int color;
    private final int textColor;
    private final boolean textShadow;

    public WidgetTheme(int color, int textColor, boolean textShadow) {
        this.color = color;
        this.textColor = textColor;
        this.textShadow = textShadow;
    }

    public int getColor() { return color; }

    public int getTextColor() { return textColor; }

    public boolean getTextShadow() { return textShadow; }
}

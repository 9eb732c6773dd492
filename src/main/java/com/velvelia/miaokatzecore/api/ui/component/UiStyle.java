/*
 * Chooses one of five ARGB paint sets, each holding background, border and text colors, from a
 * node's enabled, pressed, selected and hover state. The scene passes that state to resolve each
 * time it paints a node.
 */
package com.velvelia.miaokatzecore.api.ui.component;

import java.util.Objects;

public final class UiStyle {
    /** ARGB paints resolved from a node's current interaction state. */
    public static final class Paint { public final int background, border, text;
        public Paint(int background, int border, int text) { this.background = background; this.border = border; this.text = text; } }

    /**
     * The arguments follow the constructor order: normal, hover, pressed, selected, disabled.
     */
    public static final UiStyle DEFAULT = new UiStyle(
            new Paint(0xE81A2230, 0xFF3B4E64, 0xFFE1ECF4),
            new Paint(0xF02D4054, 0xFF6BBFCB, 0xFFFFFFFF),
            new Paint(0xFF14202E, 0xFF80DAE2, 0xFFFFFFFF),
            new Paint(0xFF254955, 0xFF70D5CD, 0xFFFFFFFF),
            new Paint(0xA01A2028, 0xFF303B48, 0xFF697887));
    /**
     * Background and border are fully transparent, so the scene fills nothing and draws only the
     * text.
     */
    public static final UiStyle TEXT = new UiStyle(new Paint(0, 0, 0xFFE1ECF4));

    public final Paint normal, hover, pressed, selected, disabled;
    /**
     * Uses one paint for all five states.
     */
    public UiStyle(Paint all) { this(all, all, all, all, all); }
    public UiStyle(Paint normal, Paint hover, Paint pressed, Paint selected, Paint disabled) {
        this.normal = Objects.requireNonNull(normal, "normal"); this.hover = Objects.requireNonNull(hover, "hover");
        this.pressed = Objects.requireNonNull(pressed, "pressed"); this.selected = Objects.requireNonNull(selected, "selected");
        this.disabled = Objects.requireNonNull(disabled, "disabled"); }

    /**
     * Priority is disabled, then pressed, then selected, then hover, then normal; a disabled node
     * ignores every other flag.
     */
    public Paint resolve(boolean enabled, boolean isHover, boolean isPressed, boolean isSelected) {
        if (!enabled) return disabled;
        if (isPressed) return pressed;
        if (isSelected) return selected;
        return isHover ? hover : normal;
    }
}

/*
 * Describes a two-pass enchantment glint with colour channels, a texture scale, and a scroll speed
 * and rotation for each pass. The constructor rejects non-finite, out-of-range or wrongly sized
 * input. Arrays are cloned both on the way in and on the way out, so callers cannot change an
 * instance through their own arrays.
 */
package com.velvelia.miaokatzecore.api.itemfx;

/** Immutable, pass-indexed model description for a custom enchantment glint. */
public final class GlintStyle {
    /**
     * Both per-pass arrays must have exactly this length; valid pass indexes for the getters are 0
     * and 1.
     */
    public static final int PASS_COUNT = 2;

    private final float red, green, blue, alpha, textureScale;
    private final double[] scrollSpeeds;
    private final float[] rotationDegrees;

    public GlintStyle(float red, float green, float blue, float alpha, float textureScale,
            double[] scrollSpeeds, float[] rotationDegrees) {
        this.red = color(red);
        this.green = color(green);
        this.blue = color(blue);
        this.alpha = color(alpha);
        if (!Float.isFinite(textureScale) || textureScale <= 0.0F) throw new IllegalArgumentException("textureScale");
        this.textureScale = textureScale;
        if (scrollSpeeds == null || scrollSpeeds.length != PASS_COUNT
                || rotationDegrees == null || rotationDegrees.length != PASS_COUNT) {
            throw new IllegalArgumentException("Exactly two glint passes are required");
        }
        // The clones are what the finite checks below inspect, so the stored values are the ones
        // that were validated.
        this.scrollSpeeds = scrollSpeeds.clone();
        this.rotationDegrees = rotationDegrees.clone();
        for (double value : this.scrollSpeeds) if (!Double.isFinite(value)) throw new IllegalArgumentException("scrollSpeeds");
        for (float value : this.rotationDegrees) if (!Float.isFinite(value)) throw new IllegalArgumentException("rotationDegrees");
    }

    /**
     * Accepts only 0.0 to 1.0 inclusive; NaN and infinities fail the isFinite test first.
     */
    private static float color(float value) {
        if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) throw new IllegalArgumentException("color");
        return value;
    }

    public float getRed() { return red; }
    public float getGreen() { return green; }
    public float getBlue() { return blue; }
    public float getAlpha() { return alpha; }
    public float getTextureScale() { return textureScale; }
    /**
     * A pass outside 0..PASS_COUNT-1 throws ArrayIndexOutOfBoundsException.
     */
    public double getScrollSpeed(int pass) { return scrollSpeeds[pass]; }
    public float getRotationDegrees(int pass) { return rotationDegrees[pass]; }

    /**
     * A fresh copy is returned on each call, so writing to the result never changes this style.
     */
    public double[] getScrollSpeeds() {
        return scrollSpeeds.clone();
    }

    public float[] getRotationDegrees() {
        return rotationDegrees.clone();
    }
}

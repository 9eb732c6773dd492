/*
 * Holds the nine ARGB colors GuidanceRenderer draws with, created only through the nested Builder.
 * The builder starts with preset defaults, and each setter replaces one color and returns the
 * builder so calls can be chained. build() copies the current values into a new style with final
 * fields, so changes made to the builder afterwards do not affect styles already built. DEFAULT is
 * a style built with no overrides.
 */
package com.velvelia.miaokatzecore.api.ui.guidance;

/** Color tokens for {@link GuidanceRenderer}. */
public final class GuidanceStyle {
    public final int background;
    public final int titleText;
    public final int detailText;
    /**
     * Only the RGB part of this color is used as given; its alpha sets the upper limit of the
     * pulsing alpha in GuidanceRenderer.highlight.
     */
    public final int highlight;
    public final int pointerFill;
    public final int pointerOutline;
    public final int pressedHint;
    public final int clickCorner;
    /**
     * Used only in the last visible phase of the click-corner animation.
     */
    public final int fadedClickCorner;

    private GuidanceStyle(Builder builder) {
        background = builder.background;
        titleText = builder.titleText;
        detailText = builder.detailText;
        highlight = builder.highlight;
        pointerFill = builder.pointerFill;
        pointerOutline = builder.pointerOutline;
        pressedHint = builder.pressedHint;
        clickCorner = builder.clickCorner;
        fadedClickCorner = builder.fadedClickCorner;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder field initializers supply every color, so this style holds exactly the preset values
     * below.
     */
    public static final GuidanceStyle DEFAULT = builder().build();

    public static final class Builder {
        /**
         * Preset colors in ARGB form, used for any color whose setter is not called.
         */
        private int background = 0xE634302A;
        private int titleText = 0xFFFFE7B4;
        private int detailText = 0xFFD4C9B6;
        private int highlight = 0xFFF2CE91;
        private int pointerFill = 0xFFFFE7B4;
        private int pointerOutline = 0xFF30231A;
        private int pressedHint = 0x70EAB85F;
        private int clickCorner = 0xFFF2CE91;
        private int fadedClickCorner = 0x88FFD692;

        private Builder() {
        }

        public Builder background(int argb) {
            background = argb;
            return this;
        }

        public Builder titleText(int argb) {
            titleText = argb;
            return this;
        }

        public Builder detailText(int argb) {
            detailText = argb;
            return this;
        }

        public Builder highlight(int argb) {
            highlight = argb;
            return this;
        }

        public Builder pointerFill(int argb) {
            pointerFill = argb;
            return this;
        }

        public Builder pointerOutline(int argb) {
            pointerOutline = argb;
            return this;
        }

        public Builder pressedHint(int argb) {
            pressedHint = argb;
            return this;
        }

        public Builder clickCorner(int argb) {
            clickCorner = argb;
            return this;
        }

        public Builder fadedClickCorner(int argb) {
            fadedClickCorner = argb;
            return this;
        }

        /**
         * Each call creates a new style from the current values, so one builder can be adjusted
         * and built again for variants.
         */
        public GuidanceStyle build() {
            return new GuidanceStyle(this);
        }
    }
}

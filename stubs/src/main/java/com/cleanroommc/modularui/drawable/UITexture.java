// Stand-in for ModularUI2 (host GUI library, not served): a texture (or part of one) drawn stretched, as a 9-slice with a fixed border, or tiled.
package com.cleanroommc.modularui.drawable;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;

import net.minecraft.util.ResourceLocation;

public class UITexture implements IDrawable {
    public final ResourceLocation location;
    public final int imageWidth;
    public final int imageHeight;
    public final int border;
    public final boolean tiled;
    private final int colorOverride;

    private UITexture(ResourceLocation location, int imageWidth, int imageHeight, int border, boolean tiled, int colorOverride) {
        this.location = location;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.border = border;
        this.tiled = tiled;
        this.colorOverride = colorOverride;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The same texture drawn in the given colour. */
    public UITexture withColorOverride(int color) {
        return new UITexture(location, imageWidth, imageHeight, border, tiled, color);
    }

    public int getColorOverride() { return colorOverride; }

    /**
     * Draws nothing in this stub, unlike ModularUI2, which binds the texture and draws its region
     * into the given rectangle (stretched, 9-sliced or tiled).
     */
    @Override
    public void draw(GuiContext context, int x, int y, int width, int height, WidgetTheme widgetTheme) {}

    @Override
    public boolean canApplyTheme() { return colorOverride == 0; }

    public static class Builder {
        private ResourceLocation location;
        private int imageWidth = 16;
        private int imageHeight = 16;
        private int border;
        private boolean tiled;

        public Builder location(ResourceLocation location) {
            this.location = location;
            return this;
        }

        public Builder location(String domain, String path) {
            return location(new ResourceLocation(domain, path));
        }

        public Builder location(String location) {
            return location(new ResourceLocation(location));
        }

        public Builder imageSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
            return this;
        }

        /** A 9-slice: the border keeps its size, the middle stretches. */
        public Builder adaptable(int border) {
            this.border = border;
            return this;
        }

        public Builder tiled() {
            this.tiled = true;
            return this;
        }

        public UITexture build() {
            if (location == null) throw new IllegalStateException("UITexture needs a location");
            return new UITexture(location, imageWidth, imageHeight, border, tiled, 0);
        }
    }
}

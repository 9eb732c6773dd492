// Stand-in for ModularUI 1 (host GUI library, not served): something drawn into a rectangle.
package com.gtnewhorizons.modularui.api.drawable;

@FunctionalInterface
public interface IDrawable {
    void draw(float x, float y, float width, float height, float partialTicks);
}

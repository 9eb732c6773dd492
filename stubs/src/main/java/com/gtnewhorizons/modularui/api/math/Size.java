// Stand-in for ModularUI 1 (host GUI library, not served): a size.
package com.gtnewhorizons.modularui.api.math;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

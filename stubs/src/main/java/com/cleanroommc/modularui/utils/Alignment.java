// Stand-in for ModularUI2 (host GUI library, not served): where a thing sits in a box, as x and y fractions (0 start, 0.5 centre, 1 end).
package com.cleanroommc.modularui.utils;

/**
 * And the flow alignments along and across the main axis.
 */
public class Alignment {
    public static final Alignment TopLeft = new Alignment(0f, 0f);
    public static final Alignment TopCenter = new Alignment(0.5f, 0f);
    public static final Alignment TopRight = new Alignment(1f, 0f);
    public static final Alignment CenterLeft = new Alignment(0f, 0.5f);
    public static final Alignment Center = new Alignment(0.5f, 0.5f);
    public static final Alignment CenterRight = new Alignment(1f, 0.5f);
    public static final Alignment BottomLeft = new Alignment(0f, 1f);
    public static final Alignment BottomCenter = new Alignment(0.5f, 1f);
    public static final Alignment BottomRight = new Alignment(1f, 1f);
    public static final Alignment CENTER = Center;

    public final float x;
    public final float y;

    public Alignment(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public enum MainAxis {
        START,
        CENTER,
        END,
        SPACE_BETWEEN,
        SPACE_AROUND
    }

    public enum CrossAxis {
        START,
        CENTER,
        END
    }
}

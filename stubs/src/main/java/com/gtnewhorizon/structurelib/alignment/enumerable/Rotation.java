// Stand-in for StructureLib (host, not served): a structure's turn about its front axis, as seen from the front.
package com.gtnewhorizon.structurelib.alignment.enumerable;

public enum Rotation {
    NORMAL, CLOCKWISE, UPSIDE_DOWN, COUNTER_CLOCKWISE;

    public int getIndex() { return ordinal(); }

    public static Rotation byIndex(int index) { return values()[Math.floorMod(index, 4)]; }
}

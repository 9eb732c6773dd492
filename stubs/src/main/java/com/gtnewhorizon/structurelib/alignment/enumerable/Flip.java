// Stand-in for StructureLib (host, not served): a structure's mirroring, as seen from the front.
package com.gtnewhorizon.structurelib.alignment.enumerable;

public enum Flip {
    NONE, HORIZONTAL, VERTICAL, BOTH;

    public int getIndex() { return ordinal(); }

    public boolean isHorizontallyFlipped() { return this == HORIZONTAL || this == BOTH; }

    public boolean isVerticallyFlipped() { return this == VERTICAL || this == BOTH; }

    public static Flip byIndex(int index) { return values()[Math.floorMod(index, 4)]; }
}

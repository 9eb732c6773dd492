// Stand-in for ModularUI2 (host GUI library, not served): the two layout axes.
package com.cleanroommc.modularui.api;

public enum GuiAxis {
    X,
    Y;

    public boolean isHorizontal() { return this == X; }

    public boolean isVertical() { return this == Y; }

    public GuiAxis getOther() { return this == X ? Y : X; }
}

// Stand-in for ModularUI2 (host GUI library, not served): a mouse wheel direction.
package com.cleanroommc.modularui.api;

public enum UpOrDown {
    UP(1),
    DOWN(-1);

    public final int modifier;

    UpOrDown(int modifier) {
        this.modifier = modifier;
    }
}

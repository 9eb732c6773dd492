// Stand-in for ModularUI2 (host GUI library, not served): a widget that places its children itself.
package com.cleanroommc.modularui.api.layout;

public interface ILayoutWidget {
    /** Places the children; true when every child could be placed. */
    boolean layoutWidgets();

    /** Runs after the children's own post-resize; true when done. */
    default boolean postLayoutWidgets() { return true; }
}

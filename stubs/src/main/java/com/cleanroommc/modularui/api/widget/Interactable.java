// Stand-in for ModularUI2 (host GUI library, not served): a widget that takes mouse and key input.
package com.cleanroommc.modularui.api.widget;

import com.cleanroommc.modularui.api.UpOrDown;

public interface Interactable {
    enum Result {
        /** Not handled; other widgets may take it. */
        IGNORE,
        /** Handled, but others may still take it. */
        ACCEPT,
        /** Handled; stops here. */
        STOP,
        /** Handled with success; stops here. */
        SUCCESS;

        public boolean accepts() { return this != IGNORE; }
    }

    default Result onMousePressed(int mouseButton) { return Result.IGNORE; }

    default boolean onMouseRelease(int mouseButton) { return false; }

    default Result onKeyPressed(char typedChar, int keyCode) { return Result.IGNORE; }

    default boolean onMouseScroll(UpOrDown scrollDirection, int amount) { return false; }
}

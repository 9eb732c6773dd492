// Stand-in for ModularUI2 (host GUI library, not served): input listeners added to widgets.
package com.cleanroommc.modularui.api.widget;

import com.cleanroommc.modularui.api.UpOrDown;

public interface IGuiAction {
    @FunctionalInterface
    interface MousePressed extends IGuiAction {
        /** True if the press was taken. */
        boolean press(int mouseButton);
    }

    @FunctionalInterface
    interface MouseScroll extends IGuiAction {
        boolean scroll(UpOrDown scrollDirection, int amount);
    }

    @FunctionalInterface
    interface KeyPressed extends IGuiAction {
        boolean press(char typedChar, int keyCode);
    }
}

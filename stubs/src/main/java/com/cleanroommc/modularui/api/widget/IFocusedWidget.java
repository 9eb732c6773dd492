// Stand-in for ModularUI2 (host GUI library, not served): a widget that can hold the keyboard focus.
package com.cleanroommc.modularui.api.widget;

import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;

public interface IFocusedWidget {
    void onFocus(ModularGuiContext context);

    void onRemoveFocus(ModularGuiContext context);
}

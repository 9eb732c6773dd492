// Stand-in for ModularUI2 (host GUI library, not served): a screen's drawing and input context.
package com.cleanroommc.modularui.screen.viewport;

import com.cleanroommc.modularui.api.widget.IFocusedWidget;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularScreen;

public class ModularGuiContext extends GuiContext {
    private final ModularScreen screen;

    public ModularGuiContext(ModularScreen screen) {
        this.screen = screen;
    }

    public ModularScreen getScreen() { return screen; }

    private IWidget focused;

    /** Gives the widget the keyboard focus (taking it from the one that had it). */
    public void focus(IWidget widget) {
        if (focused == widget) return;
        removeFocus();
        focused = widget;
        if (widget instanceof IFocusedWidget focusable) focusable.onFocus(this);
    }

    public void removeFocus() {
        IWidget previous = focused;
        focused = null;
        if (previous instanceof IFocusedWidget focusable) focusable.onRemoveFocus(this);
    }

    public IWidget getFocusedWidget() { return focused; }

    public boolean isFocused(IWidget widget) { return focused == widget; }
}

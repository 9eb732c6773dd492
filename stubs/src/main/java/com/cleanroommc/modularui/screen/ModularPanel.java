// Stand-in for ModularUI2 (host GUI library, not served): a panel: the root widget of a UI window, named; centred on the screen unless placed.
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.SlotGroupWidget;

public class ModularPanel extends ParentWidget<ModularPanel> {
    private ModularScreen screen;

    public ModularPanel(String name) {
        name(name);
        align(com.cleanroommc.modularui.utils.Alignment.Center);
    }

    public static ModularPanel defaultPanel(String name) {
        return defaultPanel(name, 176, 166);
    }

    public static ModularPanel defaultPanel(String name, int width, int height) {
        return new ModularPanel(name).size(width, height);
    }

    /** The player's inventory at the bottom of the panel. */
    public ModularPanel bindPlayerInventory() {
        return child(SlotGroupWidget.playerInventory(true));
    }

    public ModularScreen getScreen() { return screen; }

    /** Shown by the screen (client side). */
    public void setScreen(ModularScreen screen) {
        this.screen = screen;
        if (!isValid()) initialise(null);
    }

    public boolean isOpen() { return screen != null || panelHandler != null && panelHandler.isPanelOpen(); }

    private IPanelHandler panelHandler;

    /** Set by the handler that opened this panel as a sub-panel. */
    public void setPanelHandler(IPanelHandler panelHandler) { this.panelHandler = panelHandler; }

    /** Closes the panel: a sub-panel through its handler (on both sides), a main panel with its screen. */
    public void closeIfOpen() {
        if (panelHandler != null) {
            if (panelHandler.isPanelOpen()) panelHandler.closePanel();
        } else if (screen != null) {
            screen.close();
        }
    }
}

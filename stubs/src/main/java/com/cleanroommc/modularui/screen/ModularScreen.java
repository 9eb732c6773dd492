// Stand-in for ModularUI2 (host GUI library, not served): a client screen showing a main panel (and the sub-panels its UI opens).
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.factory.ClientGUI;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widget.sizer.StaticResizer;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no window: it lays its panels out for the screen size, updates their widgets each tick,
 * passes key presses to the focused widget, and closes its UI.
 */
public class ModularScreen {
    private static ModularScreen current;

    private final String owner;
    private final ModularPanel mainPanel;
    private final ModularGuiContext context;
    private final Area screenArea = new Area();
    private final StaticResizer screenResizer = new StaticResizer() {
        @Override
        public Area getArea() { return screenArea; }
    };
    private ModularContainer container;
    private boolean pausesGame = true;
    private boolean closed;

    public ModularScreen(ModularPanel mainPanel) {
        this("modularui", mainPanel);
    }

    public ModularScreen(String owner, ModularPanel mainPanel) {
        this.owner = owner;
        this.mainPanel = mainPanel;
        this.context = new ModularGuiContext(this);
    }

    /** The screen open on the client, or null. */
    public static ModularScreen getCurrent() { return current; }

    /** Called by ClientGUI when it shows or hides a screen. */
    public static void setCurrent(ModularScreen screen) { current = screen; }

    public String getOwner() { return owner; }

    public String getName() { return mainPanel.getName(); }

    public ModularPanel getMainPanel() { return mainPanel; }

    public ModularGuiContext getContext() { return context; }

    public ModularScreen pausesGame(boolean pausesGame) {
        this.pausesGame = pausesGame;
        return this;
    }

    public boolean doesPauseGame() { return pausesGame; }

    /** A screen of a UI opened by the server: its container and sync managers. */
    public void construct(ModularContainer container) {
        this.container = container;
    }

    public ModularContainer getContainer() { return container; }

    public boolean isActive() { return current == this; }

    public boolean isClosed() { return closed; }

    /** The open panels: the main panel, then the sub-panels of its UI. */
    public List<ModularPanel> getPanels() {
        List<ModularPanel> panels = new ArrayList<>();
        panels.add(mainPanel);
        if (container != null) {
            ModularSyncManager syncManager = container.getSyncManager();
            for (String name : syncManager.getPanels().keySet()) {
                ModularPanel panel = syncManager.getPanel(name);
                if (panel != null && panel != mainPanel) panels.add(panel);
            }
        }
        return panels;
    }

    public void onOpen() {
        mainPanel.setScreen(this);
    }

    /** Lays the open panels out on a screen of that size. */
    public void onResize(int width, int height) {
        screenArea.width = width;
        screenArea.height = height;
        for (ModularPanel panel : getPanels()) {
            if (!panel.isValid()) panel.setScreen(this);
            WidgetTree.resize(panel, screenResizer);
        }
    }

    /** Each client tick: every widget of the open panels updates. */
    public void onUpdate() {
        context.tick();
        for (ModularPanel panel : getPanels()) {
            for (IWidget widget : WidgetTree.getAllChildrenAndSelf(panel)) widget.onUpdate();
        }
    }

    /** Passes the key to the focused widget; true if it took it. */
    public boolean onKeyPressed(char typedChar, int keyCode) {
        IWidget focused = context.getFocusedWidget();
        return focused instanceof Interactable interactable && interactable.onKeyPressed(typedChar, keyCode).accepts();
    }

    public void onClose() {}

    /** Closes the screen (and the UI it shows, on both sides). */
    public void close() {
        if (closed) return;
        closed = true;
        onClose();
        if (current == this) ClientGUI.close();
        if (container != null) com.cleanroommc.modularui.factory.GuiManager.closeFromClient(container);
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): a synced sub-panel.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.widget.WidgetTree;

import net.minecraft.network.PacketBuffer;

/**
 * Opening it on either side builds the panel there with its own sync manager and sends message 0 so
 * the other side builds its own copy; closing sends message 1.
 */
public class PanelSyncHandler extends SyncHandler<PanelSyncHandler> implements IPanelHandler {
    private static final int OPEN = 0;
    private static final int CLOSE = 1;

    @FunctionalInterface
    public interface IPanelBuilder {
        ModularPanel build(PanelSyncManager syncManager, PanelSyncHandler syncHandler);
    }

    private final IPanelBuilder panelBuilder;
    private final boolean subPanel;
    private ModularPanel openPanel;
    private String panelName;

    public PanelSyncHandler(IPanelBuilder panelBuilder, boolean subPanel) {
        this.panelBuilder = panelBuilder;
        this.subPanel = subPanel;
        allowC2S();
    }

    public boolean isSubPanel() { return subPanel; }

    public ModularPanel getPanel() { return openPanel; }

    @Override
    public void openPanel() {
        if (!openLocally()) return;
        send(OPEN);
        if (!getSyncManager().isClient()) sendInitialValues();
    }

    @Override
    public void closePanel() {
        if (closeLocally()) send(CLOSE);
    }

    @Override
    public boolean isPanelOpen() { return openPanel != null; }

    private void send(int id) {
        if (getSyncManager().isClient()) syncToServer(id);
        else syncToClient(id);
    }

    /** Builds the panel with a fresh sync manager and opens it under its name; false if it was open. */
    private boolean openLocally() {
        if (openPanel != null) return false;
        ModularSyncManager modularSyncManager = getSyncManager().getModularSyncManager();
        PanelSyncManager syncManager = new PanelSyncManager(modularSyncManager, false);
        ModularPanel panel = panelBuilder.build(syncManager, this);
        panelName = panel.getName();
        WidgetTree.collectSyncValues(syncManager, panel);
        modularSyncManager.open(panelName, syncManager);
        modularSyncManager.putPanel(panelName, panel);
        openPanel = panel;
        panel.setPanelHandler(this);
        if (!panel.isValid()) panel.initialise(null);
        syncManager.onOpen();
        return true;
    }

    /** Once both sides hold the panel, the server sends every value. */
    private void sendInitialValues() {
        getSyncManager().getModularSyncManager().getPanelSyncManager(panelName).detectAndSendChanges(true);
    }

    private boolean closeLocally() {
        if (openPanel == null) return false;
        ModularSyncManager modularSyncManager = getSyncManager().getModularSyncManager();
        modularSyncManager.close(panelName);
        modularSyncManager.putPanel(panelName, null);
        openPanel = null;
        return true;
    }

    @Override
    public void readOnClient(int id, PacketBuffer buf) {
        if (id == OPEN) openLocally();
        else if (id == CLOSE) closeLocally();
    }

    @Override
    public void readOnServer(int id, PacketBuffer buf) {
        if (id == OPEN && openLocally()) sendInitialValues();
        else if (id == CLOSE) closeLocally();
    }

    @Override
    public void dispose() {
        closeLocally();
    }
}

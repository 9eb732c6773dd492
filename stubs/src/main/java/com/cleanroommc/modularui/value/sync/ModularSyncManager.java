// Stand-in for ModularUI2 (host GUI library, not served): one side's sync managers of an open UI, by panel name.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.network.IPacketWriter;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;

/**
 * Messages from a sync handler are written into a PacketBuffer and delivered, as bytes, to the handler
 * under the same panel and key on the other side (in-process, at once, as the host's network would in
 * order).
 */
public class ModularSyncManager {
    private static final Logger LOGGER = LogManager.getLogger("ModularUI");
    private final boolean client;
    private final Map<String, PanelSyncManager> panels = new LinkedHashMap<>();
    private final Map<String, ModularPanel> panelWidgets = new LinkedHashMap<>();
    private ModularContainer container;
    private ModularSyncManager otherSide;
    private String mainPanelName;
    private boolean open;

    public ModularSyncManager(boolean client) {
        this.client = client;
    }

    public boolean isClient() { return client; }

    public boolean isOpen() { return open; }

    public ModularContainer getContainer() { return container; }

    private EntityPlayer player;

    /** The player of the UI: its container's, or the one it is being opened for. */
    public EntityPlayer getPlayer() { return container != null && container.getPlayer() != null ? container.getPlayer() : player; }

    public void setPlayer(EntityPlayer player) { this.player = player; }

    public void setContainer(ModularContainer container) { this.container = container; }

    /** Joins the two sides of one open UI; each side's messages then reach the other. */
    public static void connect(ModularSyncManager server, ModularSyncManager client) {
        if (server.client || !client.client) throw new IllegalArgumentException("connect(server, client)");
        server.otherSide = client;
        client.otherSide = server;
    }

    public ModularSyncManager getOtherSide() { return otherSide; }

    public void construct(String mainPanelName, PanelSyncManager mainSyncManager) {
        this.mainPanelName = mainPanelName;
        open(mainPanelName, mainSyncManager);
    }

    public String getMainPanelName() { return mainPanelName; }

    public PanelSyncManager getMainPSM() { return panels.get(mainPanelName); }

    public PanelSyncManager getPanelSyncManager(String panelName) { return panels.get(panelName); }

    public Map<String, PanelSyncManager> getPanels() { return panels; }

    /** The widget tree built on this side for an open panel (null once closed). */
    public ModularPanel getPanel(String panelName) { return panelWidgets.get(panelName); }

    public ModularPanel getMainPanel() { return panelWidgets.get(mainPanelName); }

    public void putPanel(String panelName, ModularPanel panel) {
        if (panel == null) panelWidgets.remove(panelName);
        else panelWidgets.put(panelName, panel);
    }

    /** Registers a panel's sync manager under the panel's name. */
    public void open(String panelName, PanelSyncManager syncManager) {
        if (panels.containsKey(panelName)) throw new IllegalStateException("Panel " + panelName + " is already open");
        panels.put(panelName, syncManager);
        syncManager.initialize(panelName, this);
        if (container != null) container.registerSlots(syncManager);
    }

    public void close(String panelName) {
        PanelSyncManager syncManager = panels.remove(panelName);
        if (syncManager != null) syncManager.onClose();
    }

    /** Called when the UI opens: every panel's open listeners run. */
    public void onOpen() {
        open = true;
        for (PanelSyncManager syncManager : new ArrayList<>(panels.values())) syncManager.onOpen();
    }

    /** Called when the UI closes: every panel closes and its handlers are disposed. */
    public void onClose() {
        if (!open) return;
        open = false;
        List<String> names = new ArrayList<>(panels.keySet());
        for (int i = names.size() - 1; i >= 0; i--) close(names.get(i));
    }

    public void detectAndSendChanges(boolean init) {
        for (PanelSyncManager syncManager : new ArrayList<>(panels.values())) syncManager.detectAndSendChanges(init);
    }

    /** Writes the handler's message and hands the bytes to the other side. */
    void send(String panelName, String key, int id, IPacketWriter bytes) {
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        try {
            bytes.write(buffer);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write message " + id + " of " + key, e);
        }
        if (otherSide == null) return;
        byte[] wire = new byte[buffer.readableBytes()];
        buffer.readBytes(wire);
        buffer.release();
        otherSide.receive(panelName, key, id, wire);
    }

    private void receive(String panelName, String key, int id, byte[] wire) {
        PanelSyncManager syncManager = panels.get(panelName);
        if (syncManager == null) return;
        SyncHandler<?> handler = syncManager.getSyncHandler(key);
        if (handler == null) return;
        PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(wire));
        try {
            if (client) {
                handler.readOnClient(id, buffer);
            } else if (handler.isC2SAllowed()) {
                handler.readOnServer(id, buffer);
            }
        } catch (IOException e) {
            // As the host does, a message that cannot be read is logged and dropped.
            LOGGER.error("Could not read message {} of sync handler {} in panel {}", id, key, panelName, e);
        } finally {
            buffer.release();
        }
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): a synced value or action.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.network.IPacketWriter;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;

/**
 * Its messages go through its panel's sync manager to the handler under the same key on the other
 * side, as PacketBuffer bytes.
 */
public abstract class SyncHandler<S extends SyncHandler<S>> {
    private PanelSyncManager syncManager;
    private String key;
    private boolean allowC2S;

    /** Called when the handler is registered under its key. */
    public void init(String key, PanelSyncManager syncManager) {
        this.key = key;
        this.syncManager = syncManager;
    }

    /** Lets messages from the client reach readOnServer; without it the server drops them. */
    @SuppressWarnings("unchecked")
    public S allowC2S() {
        allowC2S = true;
        return (S) this;
    }

    public boolean isC2SAllowed() { return allowC2S; }

    /** Sends a message to this handler on the client; only the server side sends. */
    public final void syncToClient(int id, IPacketWriter bytes) {
        if (!isValid()) throw new IllegalStateException("Sync handler " + key + " is not registered");
        if (syncManager.isClient()) throw new IllegalStateException("Sync handler " + key + " sends to the client from the client");
        syncManager.send(this, id, bytes);
    }

    public final void syncToClient(int id) {
        syncToClient(id, buffer -> {});
    }

    /** Sends a message to this handler on the server; only the client side sends. */
    public final void syncToServer(int id, IPacketWriter bytes) {
        if (!isValid()) throw new IllegalStateException("Sync handler " + key + " is not registered");
        if (!syncManager.isClient()) throw new IllegalStateException("Sync handler " + key + " sends to the server from the server");
        syncManager.send(this, id, bytes);
    }

    public final void syncToServer(int id) {
        syncToServer(id, buffer -> {});
    }

    /** Sends a message to this handler on the other side (the server from the client, the client from the server). */
    public final void sync(int id, IPacketWriter bytes) {
        if (getSyncManager().isClient()) syncToServer(id, bytes);
        else syncToClient(id, bytes);
    }

    /** Called every tick on the server (init on the first call after opening) to send what changed. */
    public void detectAndSendChanges(boolean init) {}

    public abstract void readOnClient(int id, PacketBuffer buf) throws IOException;

    public abstract void readOnServer(int id, PacketBuffer buf) throws IOException;

    public boolean isValid() { return key != null && syncManager != null; }

    public PanelSyncManager getSyncManager() {
        if (syncManager == null) throw new IllegalStateException("Sync handler is not registered");
        return syncManager;
    }

    public String getKey() { return key; }

    /** Called when the panel closes. */
    public void dispose() {}
}

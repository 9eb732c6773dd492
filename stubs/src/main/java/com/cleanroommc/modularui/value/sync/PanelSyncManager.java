// Stand-in for ModularUI2 (host GUI library, not served): one panel's sync handlers by key ("name:id"), its slot groups, its synced sub-panels and its open/close listeners.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.network.IPacketWriter;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.utils.item.PlayerMainInvWrapper;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.PlayerSlotGroup;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;

public class PanelSyncManager {
    public static final String PLAYER_INVENTORY = "player_inventory";
    private final ModularSyncManager modularSyncManager;
    private final boolean mainPanel;
    private final Map<String, SyncHandler<?>> syncHandlers = new LinkedHashMap<>();
    private final Map<String, SlotGroup> slotGroups = new LinkedHashMap<>();
    private final List<Consumer<EntityPlayer>> openListeners = new ArrayList<>();
    private final List<Consumer<EntityPlayer>> closeListeners = new ArrayList<>();
    private String panelName;
    private boolean initialized;

    public PanelSyncManager(ModularSyncManager modularSyncManager, boolean mainPanel) {
        this.modularSyncManager = modularSyncManager;
        this.mainPanel = mainPanel;
    }

    /** Called when the panel opens under its name. */
    void initialize(String panelName, ModularSyncManager modularSyncManager) {
        if (modularSyncManager != this.modularSyncManager) throw new IllegalArgumentException("Panel " + panelName + " belongs to another UI");
        this.panelName = panelName;
        this.initialized = true;
    }

    public boolean isInitialised() { return initialized; }

    public static String makeSyncKey(String name, int id) {
        return name + ":" + id;
    }

    public PanelSyncManager syncValue(String key, SyncHandler<?> syncHandler) {
        return syncValue(key, 0, syncHandler);
    }

    /** Registers a handler under "name:id"; a handler already registered under another key is refused. */
    public PanelSyncManager syncValue(String name, int id, SyncHandler<?> syncHandler) {
        if (syncHandler == null) throw new NullPointerException("Null sync handler for " + name);
        String key = makeSyncKey(name, id);
        if (syncHandler.getKey() != null && !syncHandler.getKey().equals(key)) {
            throw new IllegalStateException("Sync handler is already registered as " + syncHandler.getKey());
        }
        syncHandlers.put(key, syncHandler);
        syncHandler.init(key, this);
        return this;
    }

    public PanelSyncManager itemSlot(String key, int id, ModularSlot slot) {
        return syncValue(key, id, new ItemSlotSH(slot));
    }

    public PanelSyncManager itemSlot(String key, ModularSlot slot) {
        return itemSlot(key, 0, slot);
    }

    public SyncHandler<?> getSyncHandler(String key) { return syncHandlers.get(key); }

    /**
     * A handler made on first use: the player's inventory slots ("player:<index>", 0-35) of a main
     * panel, bound all at once as the slot group "player_inventory".
     */
    public SyncHandler<?> provideSyncHandler(String key) {
        if (!mainPanel || !key.startsWith("player:") || getPlayer() == null) return null;
        if (slotGroups.containsKey(PLAYER_INVENTORY)) return null;
        registerSlotGroup(new PlayerSlotGroup(PLAYER_INVENTORY));
        PlayerMainInvWrapper inventory = new PlayerMainInvWrapper(getPlayer().field_71071_by);
        for (int index = 0; index < 36; index++) {
            if (syncHandlers.containsKey(makeSyncKey("player", index))) continue;
            itemSlot("player", index, new ModularSlot(inventory, index).slotGroup(PLAYER_INVENTORY));
        }
        return syncHandlers.get(key);
    }

    public Map<String, SyncHandler<?>> getSyncHandlers() { return syncHandlers; }

    public boolean hasSyncHandler(SyncHandler<?> syncHandler) {
        return syncHandler.getKey() != null && syncHandlers.get(syncHandler.getKey()) == syncHandler;
    }

    /** The handler under "name:0" if it is of the given type, else null. */
    public <T extends SyncHandler<?>> T findSyncHandler(String name, Class<T> type) {
        return findSyncHandler(name, 0, type);
    }

    public <T extends SyncHandler<?>> T findSyncHandler(String name, int id, Class<T> type) {
        SyncHandler<?> syncHandler = syncHandlers.get(makeSyncKey(name, id));
        return type.isInstance(syncHandler) ? type.cast(syncHandler) : null;
    }

    public PanelSyncManager registerSlotGroup(SlotGroup slotGroup) {
        if (slotGroups.containsKey(slotGroup.getName())) throw new IllegalStateException("Slot group " + slotGroup.getName() + " is already registered");
        slotGroups.put(slotGroup.getName(), slotGroup);
        return this;
    }

    public PanelSyncManager registerSlotGroup(String name, int rowSize) {
        return registerSlotGroup(new SlotGroup(name, rowSize));
    }

    public SlotGroup getSlotGroup(String name) { return slotGroups.get(name); }

    /** A sub-panel opened and closed on both sides through a handler registered under key. */
    public IPanelHandler syncedPanel(String key, boolean subPanel, PanelSyncHandler.IPanelBuilder panelBuilder) {
        PanelSyncHandler syncHandler = new PanelSyncHandler(panelBuilder, subPanel);
        syncValue(key, syncHandler);
        return syncHandler;
    }

    public PanelSyncManager addOpenListener(Consumer<EntityPlayer> listener) {
        openListeners.add(listener);
        return this;
    }

    public PanelSyncManager addCloseListener(Consumer<EntityPlayer> listener) {
        closeListeners.add(listener);
        return this;
    }

    public void onOpen() {
        for (Consumer<EntityPlayer> listener : new ArrayList<>(openListeners)) listener.accept(getPlayer());
    }

    /** Runs the close listeners and disposes every handler. */
    public void onClose() {
        for (Consumer<EntityPlayer> listener : new ArrayList<>(closeListeners)) listener.accept(getPlayer());
        for (SyncHandler<?> syncHandler : new ArrayList<>(syncHandlers.values())) syncHandler.dispose();
    }

    public void detectAndSendChanges(boolean init) {
        if (isClient()) return;
        for (SyncHandler<?> syncHandler : new ArrayList<>(syncHandlers.values())) syncHandler.detectAndSendChanges(init);
    }

    void send(SyncHandler<?> syncHandler, int id, IPacketWriter bytes) {
        modularSyncManager.send(panelName, syncHandler.getKey(), id, bytes);
    }

    public boolean isClient() { return modularSyncManager.isClient(); }

    public boolean isMainPanel() { return mainPanel; }

    public String getPanelName() { return panelName; }

    public EntityPlayer getPlayer() { return modularSyncManager.getPlayer(); }

    public ModularContainer getContainer() { return modularSyncManager.getContainer(); }

    public ModularSyncManager getModularSyncManager() { return modularSyncManager; }
}

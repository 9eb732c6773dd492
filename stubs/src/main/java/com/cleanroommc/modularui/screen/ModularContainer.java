// Stand-in for ModularUI2 (host GUI library, not served): the container of an open UI on one side.
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.value.sync.ItemSlotSH;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/**
 * Its slots come from the panels' slot sync handlers; it sends the sync values each tick on the
 * server, asks the UI settings whether the player may still interact, and moves shift-clicked stacks
 * between slot groups.
 */
public class ModularContainer extends Container {
    private EntityPlayer player;
    private ModularSyncManager syncManager;
    private UISettings settings;
    private GuiData guiData;
    private boolean init = true;
    private boolean disposed;

    public ModularContainer() {}

    /** Joins the container to its player and UI; the main panel's slots become the container's. */
    public void construct(EntityPlayer player, ModularSyncManager syncManager, UISettings settings, String mainPanelName,
                          PanelSyncManager mainSyncManager, GuiData guiData) {
        this.player = player;
        this.syncManager = syncManager;
        this.settings = settings;
        this.guiData = guiData;
        syncManager.setContainer(this);
        syncManager.construct(mainPanelName, mainSyncManager);
    }

    /** Adds the slots of a panel's slot handlers (called when a panel opens). */
    public void registerSlots(PanelSyncManager panelSyncManager) {
        for (SyncHandler<?> handler : panelSyncManager.getSyncHandlers().values()) {
            if (handler instanceof ItemSlotSH slotHandler && !field_75151_b.contains(slotHandler.getSlot())) {
                func_75146_a(slotHandler.getSlot());
            }
        }
    }

    public boolean isInitialized() { return player != null; }

    public EntityPlayer getPlayer() { return player; }

    public ModularSyncManager getSyncManager() { return syncManager; }

    public UISettings getSettings() { return settings; }

    public GuiData getGuiData() { return guiData; }

    public boolean isClient() { return syncManager != null && syncManager.isClient(); }

    public ModularSlot getModularSlot(int index) {
        Slot slot = func_75139_a(index);
        return slot instanceof ModularSlot modularSlot ? modularSlot : null;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return settings == null || settings.canPlayerInteractWithUI(player);
    }

    /** On the server: sends what changed (everything, the first time). */
    @Override
    public void func_75142_b() {
        super.func_75142_b();
        if (syncManager != null && !isClient() && syncManager.isOpen()) {
            syncManager.detectAndSendChanges(init);
            init = false;
        }
    }

    @Override
    public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        if (syncManager != null && syncManager.isOpen()) {
            syncManager.onClose();
            onModularContainerClosed();
            dispose();
            if (!isClient()) GuiManager.closeOnClient(syncManager.getOtherSide());
        }
    }

    private void dispose() {
        if (disposed) return;
        disposed = true;
        onModularContainerDisposed();
    }

    public void onModularContainerOpened() {}

    public void onModularContainerClosed() {}

    public void onModularContainerDisposed() {}

    /** A click on a phantom slot sets it to one of the cursor's item (an empty cursor clears it); other slots click as usual. */
    @Override
    public ItemStack func_75144_a(int slotId, int button, int mode, EntityPlayer player) {
        ModularSlot slot = slotId >= 0 && slotId < field_75151_b.size() ? getModularSlot(slotId) : null;
        if (slot == null || !slot.isPhantom()) return super.func_75144_a(slotId, button, mode, player);
        if (mode != 0) return null;
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor == null) {
            slot.func_75215_d(null);
        } else if (slot.func_75214_a(cursor)) {
            ItemStack one = cursor.func_77946_l();
            one.field_77994_a = 1;
            slot.func_75215_d(one);
        }
        return null;
    }

    /** Shift-click: the slot's stack goes where transferItem puts it; the rest stays. */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        ModularSlot slot = getModularSlot(index);
        if (slot == null || slot.isPhantom() || !slot.func_75216_d() || !slot.func_82869_a(player)) return null;
        ItemStack stack = slot.func_75211_c();
        ItemStack remainder = transferItem(slot, stack.func_77946_l());
        if (remainder != null && remainder.field_77994_a == stack.field_77994_a) return null;
        slot.func_75215_d(remainder == null || remainder.field_77994_a <= 0 ? null : remainder);
        return null;
    }

    /**
     * Moves the stack into the slots of the other slot groups that take shift-clicks, by their priority:
     * first onto equal stacks, then into empty slots. Returns what is left.
     */
    protected ItemStack transferItem(ModularSlot fromSlot, ItemStack stack) {
        List<ModularSlot> targets = new ArrayList<>();
        for (Slot slot : field_75151_b) {
            if (!(slot instanceof ModularSlot target) || target == fromSlot || target.isPhantom() || !target.func_111238_b()) continue;
            SlotGroup group = target.getSlotGroup();
            if (group == null || !group.allowShiftTransfer() || group == fromSlot.getSlotGroup()) continue;
            targets.add(target);
        }
        targets.sort(Comparator.comparingInt(slot -> slot.getSlotGroup().getShiftClickPriority()));
        for (int pass = 0; pass < 2 && stack.field_77994_a > 0; pass++) {
            for (ModularSlot target : targets) {
                if (stack.field_77994_a <= 0) break;
                ItemStack current = target.func_75211_c();
                if ((pass == 0) == (current == null) || !target.func_75214_a(stack)) continue;
                int limit = target.getItemStackLimit(stack);
                if (current == null) {
                    ItemStack moved = stack.func_77946_l();
                    moved.field_77994_a = Math.min(limit, stack.field_77994_a);
                    target.func_75215_d(moved);
                    stack.field_77994_a -= moved.field_77994_a;
                } else if (com.cleanroommc.modularui.utils.item.ItemHandlerHelper.canItemStacksStack(current, stack)) {
                    int amount = Math.min(stack.field_77994_a, limit - current.field_77994_a);
                    if (amount <= 0) continue;
                    ItemStack grown = current.func_77946_l();
                    grown.field_77994_a += amount;
                    target.func_75215_d(grown);
                    stack.field_77994_a -= amount;
                }
            }
        }
        return stack;
    }
}

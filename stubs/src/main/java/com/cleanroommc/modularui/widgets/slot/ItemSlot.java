// Stand-in for ModularUI2 (host GUI library, not served): a widget showing a container slot; a click on it is the container click the server runs.
package com.cleanroommc.modularui.widgets.slot;

import com.cleanroommc.modularui.api.widget.IVanillaSlot;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.value.sync.ItemSlotSH;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.Widget;

import net.minecraft.inventory.Slot;

public class ItemSlot extends Widget<ItemSlot> implements IVanillaSlot {
    public static final int SIZE = 18;

    public ItemSlot() {
        size(SIZE);
    }

    public ItemSlot slot(ModularSlot slot) {
        return setSyncHandler(new ItemSlotSH(slot));
    }

    public ItemSlot slot(IItemHandlerModifiable itemHandler, int index) {
        return slot(new ModularSlot(itemHandler, index));
    }

    @Override
    public boolean isValidSyncHandler(SyncHandler<?> syncHandler) {
        return syncHandler instanceof ItemSlotSH;
    }

    public ModularSlot getSlot() {
        return getSyncHandler() instanceof ItemSlotSH handler ? handler.getSlot() : null;
    }

    @Override
    public Slot getVanillaSlot() { return getSlot(); }

    @Override
    public boolean handleAsVanillaSlot() { return true; }

    /** Draws the stack size (nothing is drawn here: there is no window). */
    protected void drawSlotAmountText(int amount, String format) {}

    /** A click (0 left, 1 right; shift for a shift-click): the server's container runs it on this slot. */
    public Result onMousePressed(int mouseButton, boolean shift) {
        ModularSlot slot = getSlot();
        ModularContainer container = slot == null ? null : getSyncHandler().getSyncManager().getContainer();
        if (container == null) return Result.IGNORE;
        int slotId = container.field_75151_b.indexOf(slot);
        ModularSyncManager serverSide = container.isClient() ? container.getSyncManager().getOtherSide() : container.getSyncManager();
        if (slotId < 0 || serverSide == null || serverSide.getContainer() == null) return Result.IGNORE;
        ModularContainer server = serverSide.getContainer();
        // Click mode 1 is the game's shift-click (quick move) and 0 a plain click. This stub runs
        // the click straight on the server-side container and then sends the container's changes,
        // so no click packet is sent; the real widget leaves clicks to the game's container
        // screen, because it reports itself as a vanilla slot.
        server.func_75144_a(slotId, mouseButton, shift ? 1 : 0, server.getPlayer());
        server.func_75142_b();
        return Result.SUCCESS;
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        return result.accepts() ? result : onMousePressed(mouseButton, false);
    }
}

/*
 * Server-side container for the unsealed chest UI. It tells the chest when a live viewer starts
 * and stops, and routes shift-clicks between the chest's 54 slots and the 36 player slots that
 * follow them. A single lease flag pairs each open request with one close request. Both requests
 * are deferred through Mui2ServerActions, and the open is re-checked with isViewing when it
 * actually runs.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.TileEntityUnsealedChest;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.item.ItemStack;

public final class UnsealedChestModularContainer extends GuardedModularContainer {

    public static final int CHEST_SLOTS = 54;
    /**
     * 54 chest slots plus 36 player slots, so indices 54 to 89 belong to the player.
     */
    public static final int TOTAL_SLOTS = 90;

    private final TileEntityUnsealedChest chest;
    /**
     * True from an enqueued open until its matching close. compareAndSet turns a second open, or a
     * close without an open, into a no-op.
     */
    private final AtomicBoolean leaseRequested = new AtomicBoolean();
    private volatile boolean disposed;

    public UnsealedChestModularContainer(TileEntityUnsealedChest chest) {
        this.chest = chest;
    }

    public boolean isViewing(TileEntityUnsealedChest inventory) {
        return !disposed
                && leaseRequested.get()
                && inventory == chest
                && isInitialized()
                && !isClient()
                && getPlayer().field_71070_bA == this
                && getSyncManager().isOpen()
                && func_75145_c(getPlayer());
    }

    @Override
    public void onModularContainerOpened() {
        super.onModularContainerOpened();
        if (!isClient() && !disposed && leaseRequested.compareAndSet(false, true)) {
            Mui2ServerActions.enqueue(() -> {
                // All of isViewing's conditions are evaluated when the deferred task runs, so a
                // screen closed or replaced in the meantime never reaches the chest.
                if (isViewing(chest)) {
                    chest.openModularInventory(this);
                }
            });
        }
    }

    private void releaseLease() {
        // Only the call that clears the lease enqueues a close, so the chest sees at most one
        // close per open.
        if (!isClient() && leaseRequested.compareAndSet(true, false)) {
            Mui2ServerActions.enqueue(() -> chest.closeModularInventory(this));
        }
    }

    @Override
    public void onModularContainerClosed() {
        releaseLease();
        super.onModularContainerClosed();
    }

    @Override
    public void onModularContainerDisposed() {
        // The lease is released before disposed is set, so the close request still goes out;
        // disposed then stops any later open from taking a new lease.
        releaseLease();
        disposed = true;
        super.onModularContainerDisposed();
    }

    // Chest slots shift into the player inventory from its last slot backwards; player slots shift into the chest.
    protected ItemStack transferItem(ModularSlot source, ItemStack offered) {
        // An index of -1 leaves targets empty. For example, from chest slot 3 the first target
        // tried is slot 89, then 88, down to 54.
        int index = field_75151_b.indexOf(source);
        List<ModularSlot> targets = new ArrayList<>();
        if (index >= 0 && index < CHEST_SLOTS) {
            for (int n = TOTAL_SLOTS - 1; n >= CHEST_SLOTS; n--) {
                targets.add(getModularSlot(n));
            }
        } else if (index >= CHEST_SLOTS) {
            for (int n = 0; n < CHEST_SLOTS; n++) {
                targets.add(getModularSlot(n));
            }
        }
        return InventorySlots.moveInto(offered, targets);
    }
}

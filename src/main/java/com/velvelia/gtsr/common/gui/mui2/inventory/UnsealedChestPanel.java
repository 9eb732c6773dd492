/*
 * Builds the 54-slot unsealed chest panel. It installs UnsealedChestModularContainer as the
 * container and registers each chest slot under sync key "unsealed_chest" with a matching ItemSlot
 * widget. It then registers and places the player inventory. Chest slots are registered before the
 * player's, which is the order the container's 54 and 90 index split relies on.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.item.InvWrapper;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.TileEntityUnsealedChest;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;

public final class UnsealedChestPanel {

    private UnsealedChestPanel() {
    }

    public static ModularPanel build(PosGuiData data, TileEntityUnsealedChest chest,
                                     PanelSyncManager manager, UISettings settings) {
        settings.customContainer(() -> new UnsealedChestModularContainer(chest));
        // A row size of 9 matches the 9-wide grid, and sorting is turned off for this group.
        manager.registerSlotGroup(new SlotGroup("unsealed_storage", 9).setAllowSorting(false));
        InvWrapper storage = new InvWrapper(chest);
        ModularPanel panel = ModularPanel
                .defaultPanel(UnsealedChestFactory.PANEL_NAME, 194, 240)
                .background(TerminalUiStyle.PANEL);
        panel.child(IKey.lang("container.gtsr.unsealedChest").asWidget()
                .name("unsealed_title")
                .pos(12, 8)
                .size(170, 14)
                .color(0xFFF0E8D8));
        for (int n = 0; n < UnsealedChestModularContainer.CHEST_SLOTS; n++) {
            ModularSlot slot = new PureInventorySlot(storage, n).slotGroup("unsealed_storage");
            slot.changeListener((stack, amount, client, init) -> {
                // Only server-side changes that are not part of the initial sync call func_70296_d
                // on the chest.
                if (!client && !init) chest.func_70296_d();
            });
            manager.itemSlot("unsealed_chest", n, slot);
            // Slots sit 9 per row, 18 pixels apart, 12 pixels below the title. Slot 10 lands at x
            // 34, y 46, and slot 53 at x 160, y 118.
            panel.child(new ItemSlot()
                    .syncHandler("unsealed_chest", n)
                    .name("unsealed_slot_" + n)
                    .pos(16 + n % 9 * 18, 16 + 12 + n / 9 * 18));
        }
        InventorySlots.registerPlayer(manager, data.getPlayer());
        // The player inventory starts at y 150, below the last chest row, which ends at 136.
        panel.child(InventorySlots.playerWidgets().name("unsealed_player_inventory")
                .pos(16, 150));
        return panel;
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): opens a kind of UI: builds its panel on each side from the data it writes and reads.
package com.cleanroommc.modularui.api;

import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;

public interface UIFactory<D extends GuiData> {
    /** The name it is registered and sent under. */
    String getFactoryName();

    ModularPanel createPanel(D guiData, PanelSyncManager syncManager, UISettings settings);

    /** Client side: the screen that shows the main panel. */
    ModularScreen createScreen(D guiData, ModularPanel mainPanel);

    void writeGuiData(D guiData, PacketBuffer buffer);

    D readGuiData(EntityPlayer player, PacketBuffer buffer);

    default boolean canInteractWith(EntityPlayer player, D guiData) {
        return player == guiData.getPlayer();
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): something that builds its own UI (a tile entity opened by the tile entity factory).
package com.cleanroommc.modularui.api;

import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

public interface IGuiHolder<T extends GuiData> {
    ModularPanel buildUI(T data, PanelSyncManager syncManager, UISettings settings);

    default ModularScreen createScreen(T data, ModularPanel mainPanel) {
        return new ModularScreen(mainPanel);
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): a button.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.SingleChildWidget;

/**
 * A click runs its press listeners, and (with an interaction sync handler) is sent to the server
 * handler.
 */
public class ButtonWidget<W extends ButtonWidget<W>> extends SingleChildWidget<W> {
    /** A small button that closes its panel. */
    public static ButtonWidget<?> panelCloseButton() {
        ButtonWidget<?> button = new ButtonWidget<>();
        button.name("panel_close_button").size(10).onMousePressed(mouseButton -> {
            if (mouseButton != 0) return false;
            ModularPanel panel = button.getPanel();
            if (panel == null) return false;
            panel.closeIfOpen();
            return true;
        });
        return button;
    }

    public W syncHandler(InteractionSyncHandler syncHandler) {
        return setSyncHandler(syncHandler);
    }

    @Override
    public boolean isValidSyncHandler(SyncHandler<?> syncHandler) {
        return syncHandler instanceof InteractionSyncHandler;
    }

    /** A click: the press listeners first, then the interaction handler (which the server also runs). */
    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        if (result.accepts()) return result;
        if (getSyncHandler() instanceof InteractionSyncHandler interaction && interaction.onMousePressed(mouseButton)) {
            return Result.SUCCESS;
        }
        return Result.ACCEPT;
    }
}

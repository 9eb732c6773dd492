// Stand-in for ModularUI2 (host GUI library, not served): a button's click handler.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.utils.MouseData;

import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;

/**
 * A press on the client runs its callback there (if asked) and on the server, with the mouse data sent
 * as message 1.
 */
public class InteractionSyncHandler extends SyncHandler<InteractionSyncHandler> {
    private Consumer<MouseData> onMousePressed;
    private boolean executeClientSide;

    public InteractionSyncHandler() {
        allowC2S();
    }

    public InteractionSyncHandler setOnMousePressed(Consumer<MouseData> onMousePressed) {
        this.onMousePressed = onMousePressed;
        return this;
    }

    /** Also runs the callback on the client when pressed. */
    public InteractionSyncHandler executeClientSide(boolean executeClientSide) {
        this.executeClientSide = executeClientSide;
        return this;
    }

    /** Called by the button on the client. */
    public boolean onMousePressed(int mouseButton) {
        MouseData data = MouseData.create(mouseButton);
        if (executeClientSide && onMousePressed != null) onMousePressed.accept(data);
        syncToServer(1, data::writeToPacket);
        return true;
    }

    @Override
    public void readOnClient(int id, PacketBuffer buf) {}

    @Override
    public void readOnServer(int id, PacketBuffer buf) {
        if (id == 1 && onMousePressed != null) onMousePressed.accept(MouseData.readPacket(buf));
    }
}

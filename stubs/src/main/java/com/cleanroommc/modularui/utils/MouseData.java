// Stand-in for ModularUI2 (host GUI library, not served): a mouse press: the button and the modifier keys held, as sent to the server.
package com.cleanroommc.modularui.utils;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.network.PacketBuffer;

public class MouseData {
    public final Side side;
    public final int mouseButton;
    public final boolean shift;
    public final boolean ctrl;
    public final boolean alt;

    public MouseData(Side side, int mouseButton, boolean shift, boolean ctrl, boolean alt) {
        this.side = side;
        this.mouseButton = mouseButton;
        this.shift = shift;
        this.ctrl = ctrl;
        this.alt = alt;
    }

    /** A press made on the client; there is no keyboard here, so no modifier is held. */
    public static MouseData create(int mouseButton) {
        // Modifiers are always false in this stub, unlike ModularUI2, which records whether shift,
        // ctrl and alt are held at the press.
        return new MouseData(Side.CLIENT, mouseButton, false, false, false);
    }

    /** The button as a var-int, then the modifiers as bits 0 (shift), 1 (ctrl), 2 (alt). */
    public void writeToPacket(PacketBuffer buffer) {
        buffer.func_150787_b(mouseButton);
        buffer.writeByte((shift ? 1 : 0) | (ctrl ? 2 : 0) | (alt ? 4 : 0));
    }

    /** Read on the server. */
    public static MouseData readPacket(PacketBuffer buffer) {
        int button = buffer.func_150792_a();
        byte modifiers = buffer.readByte();
        return new MouseData(Side.SERVER, button, (modifiers & 1) != 0, (modifiers & 2) != 0, (modifiers & 4) != 0);
    }
}

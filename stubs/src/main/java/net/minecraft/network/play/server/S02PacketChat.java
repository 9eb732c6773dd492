// Stand-in for Minecraft networking (host, not served): a chat message sent to a client; SRG member names.
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.IChatComponent;

public class S02PacketChat extends Packet {
    private IChatComponent field_148919_a;

    public S02PacketChat() {}

    public S02PacketChat(IChatComponent message) {
        field_148919_a = message;
    }

    /** The stand-in's clients share the server's objects, so the packet is handed over as it is. */
    @Override public void func_148837_a(PacketBuffer buffer) throws IOException {}

    /**
     * Writes nothing here; Minecraft's writes the message as chat JSON.
     */
    @Override public void func_148840_b(PacketBuffer buffer) throws IOException {}
}

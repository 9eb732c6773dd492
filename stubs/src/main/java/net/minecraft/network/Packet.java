// Stand-in for Minecraft networking (host, not served): a packet that reads and writes its fields; SRG member names.
package net.minecraft.network;

import java.io.IOException;

public abstract class Packet {
    public abstract void func_148837_a(PacketBuffer buffer) throws IOException;

    public abstract void func_148840_b(PacketBuffer buffer) throws IOException;
}

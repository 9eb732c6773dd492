// Stand-in for Minecraft networking (host, not served): a tile entity's description sent to clients; SRG member names.
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class S35PacketUpdateTileEntity extends Packet {
    private int field_148863_a;
    private int field_148861_b;
    private int field_148862_c;
    private int field_148859_d;
    private NBTTagCompound field_148860_e;

    public S35PacketUpdateTileEntity() {}

    public S35PacketUpdateTileEntity(int x, int y, int z, int type, NBTTagCompound tag) {
        field_148863_a = x;
        field_148861_b = y;
        field_148862_c = z;
        field_148859_d = type;
        field_148860_e = tag;
    }

    /** The stand-in's clients share the server's objects, so the packet is handed over as it is. */
    @Override public void func_148837_a(PacketBuffer buffer) throws IOException {}

    /**
     * Writes nothing here; Minecraft's writes the position, the type and the tag.
     */
    @Override public void func_148840_b(PacketBuffer buffer) throws IOException {}

    public int func_148856_c() { return field_148863_a; }
    public int func_148855_d() { return field_148861_b; }
    public int func_148854_e() { return field_148862_c; }
    public NBTTagCompound func_148857_g() { return field_148860_e; }
}

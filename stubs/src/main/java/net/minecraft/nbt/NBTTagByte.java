// Stand-in for Minecraft NBT (host, not served): typed tags stored for real, SRG member names.
package net.minecraft.nbt;

public class NBTTagByte extends NBTBase.NBTPrimitive {
    private final byte data;

    public NBTTagByte(byte data) { this.data = data; }

    @Override public String toString() { return data + "b"; }
    @Override Number number() { return data; }
    @Override public byte func_74732_a() { return 1; }
    @Override public NBTBase func_74737_b() { return new NBTTagByte(data); }
}

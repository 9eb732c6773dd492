// Stand-in for Minecraft NBT (host, not served): typed tags stored for real, SRG member names.
package net.minecraft.nbt;

public class NBTTagDouble extends NBTBase.NBTPrimitive {
    private final double data;

    public NBTTagDouble(double data) { this.data = data; }

    @Override public String toString() { return data + "d"; }
    @Override Number number() { return data; }
    @Override public byte func_74732_a() { return 6; }
    @Override public NBTBase func_74737_b() { return new NBTTagDouble(data); }
}

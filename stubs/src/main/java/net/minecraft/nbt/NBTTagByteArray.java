// Stand-in for Minecraft NBT (host, not served): typed tags stored for real, SRG member names.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {
    private final byte[] data;

    public NBTTagByteArray(byte[] data) { this.data = data; }

    public byte[] func_150292_c() { return data; }
    @Override public byte func_74732_a() { return 7; }
    @Override public NBTBase func_74737_b() { return new NBTTagByteArray(data.clone()); }

    /** The host writes only the length of a byte array. */
    @Override public String toString() { return "[" + data.length + " bytes]"; }
    @Override public boolean equals(Object o) { return o instanceof NBTTagByteArray && Arrays.equals(data, ((NBTTagByteArray) o).data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}

// Stand-in for Minecraft NBT (host, not served): typed tags stored for real, SRG member names.
package net.minecraft.nbt;

public abstract class NBTBase {
    /** Type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[]. */
    public abstract byte func_74732_a();

    public abstract NBTBase func_74737_b();

    public abstract static class NBTPrimitive extends NBTBase {
        abstract Number number();
        public long func_150291_c() { return number().longValue(); }
        public int func_150287_d() { return number().intValue(); }
        public short func_150289_e() { return number().shortValue(); }
        public byte func_150290_f() { return number().byteValue(); }
        public double func_150286_g() { return number().doubleValue(); }
        public float func_150288_h() { return number().floatValue(); }
        @Override public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && number().equals(((NBTPrimitive) o).number());
        }
        @Override public int hashCode() { return number().hashCode() ^ func_74732_a(); }
        @Override public String toString() { return String.valueOf(number()); }
    }
}

// Stand-in for Minecraft saves (host, not served): another dimension's view of the overworld's info (shared seed, spawn, time, weather); SRG member names.
package net.minecraft.world.storage;

import net.minecraft.world.GameRules;

/** Reads everything from the overworld's info; only the overworld moves time and weather on. */
public class DerivedWorldInfo extends WorldInfo {
    private final WorldInfo field_76115_a;

    public DerivedWorldInfo(WorldInfo overworld) {
        super(overworld.func_76063_b(), overworld.func_76065_j());
        field_76115_a = overworld;
    }

    @Override public int func_76079_c() { return field_76115_a.func_76079_c(); }
    @Override public int func_76075_d() { return field_76115_a.func_76075_d(); }
    @Override public int func_76074_e() { return field_76115_a.func_76074_e(); }
    @Override public void func_76081_a(int x, int y, int z) {}
    @Override public long func_82573_f() { return field_76115_a.func_82573_f(); }
    @Override public void func_82572_b(long time) {}
    @Override public long func_76073_f() { return field_76115_a.func_76073_f(); }
    @Override public void func_76068_b(long time) {}
    @Override public boolean func_76059_o() { return field_76115_a.func_76059_o(); }
    @Override public void func_76084_b(boolean raining) {}
    @Override public int func_76083_p() { return field_76115_a.func_76083_p(); }
    @Override public void func_76080_g(int time) {}
    @Override public boolean func_76061_m() { return field_76115_a.func_76061_m(); }
    @Override public void func_76069_a(boolean thundering) {}
    @Override public int func_76071_n() { return field_76115_a.func_76071_n(); }
    @Override public void func_76090_f(int time) {}
    @Override public GameRules func_82574_x() { return field_76115_a.func_82574_x(); }
}

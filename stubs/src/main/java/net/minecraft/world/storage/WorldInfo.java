// Stand-in for Minecraft saves (host, not served): a world's seed, spawn, time and weather; SRG member names.
package net.minecraft.world.storage;

import net.minecraft.world.GameRules;

public class WorldInfo {
    private final long field_76100_a;
    private final String field_76106_k;
    private int field_76099_c;
    private int field_76096_d = 64;
    private int field_76097_e;
    private long field_82575_g;
    private long field_76094_f;
    private boolean field_76104_p;
    private int field_76103_q;
    private boolean field_76102_o;
    private int field_76101_n;
    private final GameRules field_82577_x = new GameRules();

    /**
     * Minecraft's own WorldInfo is built from world settings or from saved NBT, but this stub's
     * constructor takes the seed and name directly.
     */
    public WorldInfo(long seed, String name) {
        field_76100_a = seed;
        field_76106_k = name;
    }

    public long func_76063_b() { return field_76100_a; }
    public String func_76065_j() { return field_76106_k; }
    public int func_76079_c() { return field_76099_c; }
    public int func_76075_d() { return field_76096_d; }
    public int func_76074_e() { return field_76097_e; }

    public void func_76081_a(int x, int y, int z) {
        field_76099_c = x;
        field_76096_d = y;
        field_76097_e = z;
    }

    public long func_82573_f() { return field_82575_g; }
    public void func_82572_b(long time) { field_82575_g = time; }
    public long func_76073_f() { return field_76094_f; }
    public void func_76068_b(long time) { field_76094_f = time; }
    public boolean func_76059_o() { return field_76104_p; }
    public void func_76084_b(boolean raining) { field_76104_p = raining; }
    public int func_76083_p() { return field_76103_q; }
    public void func_76080_g(int time) { field_76103_q = time; }
    public boolean func_76061_m() { return field_76102_o; }
    public void func_76069_a(boolean thundering) { field_76102_o = thundering; }
    public int func_76071_n() { return field_76101_n; }
    public void func_76090_f(int time) { field_76101_n = time; }
    public GameRules func_82574_x() { return field_82577_x; }
}

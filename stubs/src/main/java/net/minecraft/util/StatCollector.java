// Stand-in for Minecraft translation (host, not served): SRG member names.
package net.minecraft.util;

public class StatCollector {
    public static String func_74838_a(String key) { return key; }
}

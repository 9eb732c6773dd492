// Stand-in for Minecraft worlds (host, not served): the world's game rules, as strings by name; SRG member names.
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private final Map<String, String> rules = new LinkedHashMap<>();

    public GameRules() {
        for (String rule : new String[] {"doFireTick", "mobGriefing", "keepInventory", "doMobSpawning", "doMobLoot",
                "doTileDrops", "commandBlockOutput", "naturalRegeneration", "doDaylightCycle"}) {
            rules.put(rule, rule.equals("keepInventory") ? "false" : "true");
        }
    }

    public void func_82764_b(String name, String value) { rules.put(name, value); }

    public String func_82767_a(String name) { return rules.getOrDefault(name, ""); }

    public boolean func_82766_b(String name) { return Boolean.parseBoolean(rules.get(name)); }

    public boolean func_82765_e(String name) { return rules.containsKey(name); }
}

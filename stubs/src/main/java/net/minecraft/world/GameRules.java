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

    public boolean func_82766_b(String name) { return Boolean.parseBoolean(rules.get(name)); }
}

// Stand-in for Minecraft Forge (host, not served): the loot tables of generated chests.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.util.WeightedRandomChestContent;

/** Each named table holds the entries mods add; a name asked for the first time gets an empty table. */
public class ChestGenHooks {
    private static final Map<String, ChestGenHooks> chestInfo = new HashMap<>();

    private final List<WeightedRandomChestContent> contents = new ArrayList<>();

    public static synchronized ChestGenHooks getInfo(String category) {
        return chestInfo.computeIfAbsent(category, name -> new ChestGenHooks());
    }

    public void addItem(WeightedRandomChestContent item) { contents.add(item); }

    /** The entries a chest of this table draws from, those whose item exists. */
    public WeightedRandomChestContent[] getItems(Random random) {
        List<WeightedRandomChestContent> items = new ArrayList<>();
        for (WeightedRandomChestContent entry : contents) {
            // Entries are added as they are, whereas Forge passes each one through its item's
            // getChestGenBase, which may replace it or drop it.
            if (entry.field_76297_b != null && entry.field_76297_b.func_77973_b() != null) items.add(entry);
        }
        return items.toArray(new WeightedRandomChestContent[0]);
    }
}

// Stand-in for NotEnoughItems (host, not served): only what the project and the stand-in client start call.
package codechicken.nei.api;

import java.util.HashMap;

import net.minecraft.item.Item;
import net.minecraft.world.World;

public class ItemInfo {
    /** The mod id owning each registered item. */
    public static final HashMap<Item, String> itemOwners = new HashMap<>();

    /** Reads each registered item's owner from the domain of its registry name. */
    public static void load(World world) {
        for (int id = 0; id < 32000; id++) {
            Item item = Item.func_150899_d(id);
            if (item == null) continue;
            String name = Item.field_150901_e.func_148750_c(item);
            itemOwners.put(item, name == null || name.indexOf(':') < 0 ? "minecraft" : name.substring(0, name.indexOf(':')));
        }
    }
}

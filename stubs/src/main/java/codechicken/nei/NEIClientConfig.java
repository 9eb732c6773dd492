// Stand-in for NotEnoughItems (host, not served): only what the project and the stand-in client start call.
package codechicken.nei;

import codechicken.nei.api.ItemInfo;
import codechicken.nei.event.NEIConfigsLoadedEvent;

import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;

public class NEIClientConfig {
    /** Loads item info, then tells listeners that NEI's configs are loaded. */
    public static void bootNEI(World world) {
        ItemInfo.load(world);
        MinecraftForge.EVENT_BUS.post(new NEIConfigsLoadedEvent());
    }
}

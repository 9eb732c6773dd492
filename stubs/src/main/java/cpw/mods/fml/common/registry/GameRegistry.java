// Stand-in for Forge Mod Loader (host, not served): registration of mods' tile entities.
package cpw.mods.fml.common.registry;

import net.minecraft.tileentity.TileEntity;

public class GameRegistry {
    /** Registers the class under its save id (an id taken twice is refused). */
    public static void registerTileEntity(Class<? extends TileEntity> tileEntityClass, String id) {
        TileEntity.func_145826_a(tileEntityClass, id);
    }
}

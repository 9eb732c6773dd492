// Stand-in for Applied Energistics 2 (host, not served): gives a storage bus an inventory view of a tile it faces.
package appeng.api.storage;

import appeng.api.networking.security.BaseActionSource;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public interface IExternalStorageHandler {
    boolean canHandle(TileEntity te, ForgeDirection d, StorageChannel channel, BaseActionSource mySrc);

    IMEInventory getInventory(TileEntity te, ForgeDirection d, StorageChannel channel, BaseActionSource src);
}

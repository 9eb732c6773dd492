// Stand-in for Waila (host, not served): what the looked-at block's tooltip reads.
package mcp.mobius.waila.api;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public interface IWailaDataAccessor {
    World getWorld();

    TileEntity getTileEntity();

    /** The tag the server filled for this block. */
    NBTTagCompound getNBTData();
}

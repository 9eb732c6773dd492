// Stand-in for GregTech 5 (host, not served): the machine block; every metadata holds a machine tile.
package gregtech.common.blocks;

import gregtech.api.metatileentity.BaseMetaTileEntity;
import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** GT's pre-init registers it as "gt.blockmachines" with its item, {@link ItemMachines}. */
public class BlockMachines extends Block {
    @Override public boolean hasTileEntity(int metadata) { return true; }

    /** An empty machine tile; the placing item or caller gives it its machine id. */
    @Override public TileEntity createTileEntity(World world, int metadata) { return new BaseMetaTileEntity(); }
}

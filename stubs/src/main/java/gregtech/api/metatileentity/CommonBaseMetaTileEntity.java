// Stand-in for GregTech 5 (host, not served): the tile entity part every GT machine tile shares.
package gregtech.api.metatileentity;

import net.minecraft.tileentity.TileEntity;

public abstract class CommonBaseMetaTileEntity extends TileEntity {
}

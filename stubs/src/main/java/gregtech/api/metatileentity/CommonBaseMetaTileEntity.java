// Stand-in for GregTech 5 (host, not served): the tile entity part every GT machine tile shares.
package gregtech.api.metatileentity;

import com.gtnewhorizons.modularui.api.screen.ModularWindow;
import com.gtnewhorizons.modularui.api.screen.UIBuildContext;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public abstract class CommonBaseMetaTileEntity extends TileEntity {
    /** As GT's base tile: only a change of block replaces the machine, a metadata change keeps it. */
    @Override
    public boolean shouldRefresh(Block oldBlock, Block newBlock, int oldMeta, int newMeta, World world, int x, int y, int z) {
        return oldBlock != newBlock;
    }

    /** The machine's ModularUI 1 window: none here, for no machine builds one (their screens are ModularUI2). */
    public ModularWindow createWindow(UIBuildContext buildContext) {
        return null;
    }
}

// Stand-in for GregTech 5 (host, not served): the tile entity part every GT machine tile shares.
package gregtech.api.metatileentity;

import com.gtnewhorizons.modularui.api.screen.ModularWindow;
import com.gtnewhorizons.modularui.api.screen.UIBuildContext;

import net.minecraft.tileentity.TileEntity;

public abstract class CommonBaseMetaTileEntity extends TileEntity {
    /** The machine's ModularUI 1 window: none here, for no machine builds one (their screens are ModularUI2). */
    public ModularWindow createWindow(UIBuildContext buildContext) {
        return null;
    }
}

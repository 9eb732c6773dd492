// Stand-in for GregTech 5 (host, not served): the ModularUI2 screen of a multiblock controller.
package gregtech.common.gui.modularui.multiblock.base;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

public class MTEMultiBlockBaseGui<T extends MTEMultiBlockBase> {
    protected final T multiblock;

    public MTEMultiBlockBaseGui(T multiblock) {
        this.multiblock = multiblock;
    }
}

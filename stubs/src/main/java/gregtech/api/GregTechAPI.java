// Stand-in for GregTech 5 (host, not served): the meta-tile registry and GT's shared blocks.
package gregtech.api;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.common.blocks.BlockMachines;

public final class GregTechAPI {
    /** Every meta tile entity built with an id registers its prototype here, at that id. */
    public static final IMetaTileEntity[] METATILEENTITIES = new IMetaTileEntity[32767];

    /** The one block every GT machine sits in; the item damage and the tile's id pick the machine. */
    public static final BlockMachines sBlockMachines = new BlockMachines();

    private GregTechAPI() {}
}

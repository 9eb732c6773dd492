// Stand-in for GregTech 5 (host, not served): the meta-tile registry, the generated materials and GT's shared blocks.
package gregtech.api;

import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.common.blocks.BlockCasings1;
import gregtech.common.blocks.BlockCasings2;
import gregtech.common.blocks.BlockCasings3;
import gregtech.common.blocks.BlockCasings4;
import gregtech.common.blocks.BlockCasingsNH;
import gregtech.common.blocks.BlockFrameBox;
import gregtech.common.blocks.BlockGlass1;
import gregtech.common.blocks.BlockMachines;
import gregtech.common.blocks.BlockOres;
import net.minecraft.block.Block;

public final class GregTechAPI {
    /** Every meta tile entity built with an id registers its prototype here, at that id. */
    public static final IMetaTileEntity[] METATILEENTITIES = new IMetaTileEntity[32767];

    /** The generated materials by id, filled by GT's material init. */
    public static final Materials[] sGeneratedMaterials = new Materials[1000];
    /** The items GT treats as wrenches. */
    public static final java.util.Set<gregtech.api.util.GTUtility.ItemId> sWrenchList = new java.util.HashSet<>();

    /** The one block every GT machine sits in; the item damage and the tile's id pick the machine. */
    public static final BlockMachines sBlockMachines = new BlockMachines();

    public static final Block sBlockCasings1 = new BlockCasings1();
    public static final Block sBlockCasings2 = new BlockCasings2();
    public static final Block sBlockCasings3 = new BlockCasings3();
    public static final Block sBlockCasings4 = new BlockCasings4();
    public static final Block sBlockCasingsNH = new BlockCasingsNH();
    public static final Block sBlockFrames = new BlockFrameBox();
    public static final Block sBlockGlass1 = new BlockGlass1();
    /** Ores by material id; GT registers it and an ore stack for each material with ores. */
    public static final Block sBlockOres1 = new BlockOres();

    private GregTechAPI() {}
}

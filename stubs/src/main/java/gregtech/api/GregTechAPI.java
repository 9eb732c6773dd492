// Stand-in for GregTech 5 (host, not served): the meta-tile registry, the generated materials and GT's shared blocks.
package gregtech.api;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.common.blocks.BlockCasingsAbstract;
import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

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

    /**
     * A machine block at the position was placed or broken: from there, through GT's casings and machine blocks,
     * every machine joined to it is told (a multiblock checks its structure again).
     */
    public static boolean causeMachineUpdate(World world, int x, int y, int z) {
        if (world == null || world.field_72995_K) return false;
        Set<List<Integer>> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {x, y, z});
        seen.add(List.of(x, y, z));
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            TileEntity tile = world.func_147438_o(p[0], p[1], p[2]);
            if (tile instanceof IGregTechTileEntity machine && machine.getMetaTileEntity() != null) {
                machine.getMetaTileEntity().onMachineBlockUpdate();
            }
            Block block = world.func_147439_a(p[0], p[1], p[2]);
            if ((p[0] != x || p[1] != y || p[2] != z) && !(block instanceof BlockCasingsAbstract || block instanceof BlockMachines)) continue;
            for (ForgeDirection d : ForgeDirection.VALID_DIRECTIONS) {
                int[] next = {p[0] + d.offsetX, p[1] + d.offsetY, p[2] + d.offsetZ};
                if (seen.add(List.of(next[0], next[1], next[2]))) queue.add(next);
            }
        }
        return true;
    }
}

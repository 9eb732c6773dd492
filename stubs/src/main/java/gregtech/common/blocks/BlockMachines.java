// Stand-in for GregTech 5 (host, not served): the machine block; every metadata holds a machine tile.
package gregtech.common.blocks;

import java.util.ArrayList;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** GT's pre-init registers it as "gt.blockmachines" with its item, {@link ItemMachines}. */
public class BlockMachines extends Block {
    private BaseMetaTileEntity brokenTile;
    private ArrayList<ItemStack> brokenDrops;

    @Override public boolean hasTileEntity(int metadata) { return true; }

    /** An empty machine tile; the placing item or caller gives it its machine id. */
    @Override public TileEntity createTileEntity(World world, int metadata) { return new BaseMetaTileEntity(); }

    /** A player's right click goes to the tile's machine, whose answer it is (GT's default opens its screen). */
    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX, float hitY, float hitZ) {
        return world.func_147438_o(x, y, z) instanceof IGregTechTileEntity tile && tile.getMetaTileEntity() != null
                && tile.getMetaTileEntity().onRightclick(tile, player, ForgeDirection.getOrientation(side), hitX, hitY, hitZ);
    }

    /** Placed: the machines around it check their structure again. */
    @Override public void func_149726_b(World world, int x, int y, int z) { GregTechAPI.causeMachineUpdate(world, x, y, z); }

    /** Broken: the machines around it check again, its drops are kept for the harvest, and the tile tells its machine it was removed. */
    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        GregTechAPI.causeMachineUpdate(world, x, y, z);
        if (world.func_147438_o(x, y, z) instanceof BaseMetaTileEntity tile) {
            brokenTile = tile;
            brokenDrops = tile.getDrops();
            tile.onRemoval();
        }
        super.func_149749_a(world, x, y, z, block, meta);
    }

    /** A standing machine's drops, or those of the machine last broken here (its tile is gone by the harvest). */
    @Override
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int metadata, int fortune) {
        if (world.func_147438_o(x, y, z) instanceof BaseMetaTileEntity tile) return tile.getDrops();
        TileEntity broken = brokenTile;
        if (broken == null || broken.func_145831_w() != world || broken.field_145851_c != x || broken.field_145848_d != y
                || broken.field_145849_e != z) return new ArrayList<>();
        brokenTile = null;
        return brokenDrops;
    }
}

/*
 * Creates a TileEntityUnsealedChest for each placed block. On use on the server, it records the
 * chest's story for the player and then opens the inventory in one of two ways, chosen by
 * Mui2TerminalRoutes.unsealedChest.
 */
package com.velvelia.gtsr.common.dimension.prosperity.encounter;

import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.gui.mui2.inventory.UnsealedChestFactory;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The ruins' unsealed chest, unbreakable like the ruins. Opening it records its story for the
 * player, then shows the 54 slots: the ModularUI2 inventory, or the plain chest window when the
 * unsealedChest route is off. A solid block on top keeps it shut.
 */
public final class BlockUnsealedChest extends BlockContainer {

    public BlockUnsealedChest() {
        super(Material.field_151576_e);
        func_149663_c("UnsealedChest");
        func_149658_d("gtsr:UnsealedChest");
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TileEntityUnsealedChest();
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
        float hitX, float hitY, float hitZ) {
        if (world.field_72995_K) return true;
        TileEntity tile = world.func_147438_o(x, y, z);
        // A position whose tile is missing or of another type is reported as handled and does
        // nothing.
        if (!(tile instanceof TileEntityUnsealedChest)) return true;
        TileEntityUnsealedChest chest = (TileEntityUnsealedChest) tile;
        // The story is recorded before either window is tried, so it is kept even when the plain
        // window then stays shut.
        chest.recordStory(player);
        if (Mui2TerminalRoutes.unsealedChest) {
            UnsealedChestFactory.open(player, chest);
        } else if (!world.isSideSolid(x, y + 1, z, ForgeDirection.DOWN) && chest.func_70300_a(player)) {
            player.func_71007_a(chest);
        }
        return true;
    }
}

/*
 * Turns a sealed ruin chest into an unsealed one when it is used on the server, and starts that
 * chest's reward at the tier held in the sealed block's metadata, passed through ChestTier.clamp.
 */
package com.velvelia.gtsr.common.dimension.prosperity.encounter;

import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreRegistry;
import com.velvelia.gtsr.common.dimension.prosperity.remaster.ChestTier;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * A sealed chest of the ruins, its metadata the reward tier. Using it breaks the seal: it becomes
 * an unsealed chest whose one reward begins at that tier.
 */
public final class BlockSealedChest extends Block {

    public BlockSealedChest() {
        super(Material.field_151576_e);
        func_149663_c("SealedChest");
        func_149658_d("gtsr:SealedChest");
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
        float hitX, float hitY, float hitZ) {
        // The client only reports the use as handled; every change happens on the server.
        if (world.field_72995_K) return true;
        // The tier must be read before the replacement below, which places the unsealed chest with
        // metadata 0.
        int tier = ChestTier.clamp(world.func_72805_g(x, y, z));
        world.func_147465_d(x, y, z, LoreRegistry.unsealedChest, 0, 3);
        TileEntity tile = world.func_147438_o(x, y, z);
        // If the new block did not produce a TileEntityUnsealedChest, the seal is still gone but
        // no reward is begun.
        if (tile instanceof TileEntityUnsealedChest) ((TileEntityUnsealedChest) tile).beginReward(tier);
        return true;
    }
}

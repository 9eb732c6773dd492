/*
 * Block that exists to carry a TileEntityCriticalRenderAnchor: every placed block creates one,
 * whatever its metadata. The overrides keep it from drawing or being treated as a normal solid
 * cube, give it no collision box and make breaking it drop nothing.
 */
package com.velvelia.gtsr.common.critical;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

/**
 * Invisible carrier of a controller's render anchor tile: no model, no collision, no drops, and it
 * cannot be broken by hand.
 */
public final class BlockCriticalRenderAnchor extends Block {

    public BlockCriticalRenderAnchor() {
        super(Material.field_151579_a);
        func_149663_c("gtsr.critical.render_anchor");
        func_149711_c(-1.0F);
        func_149752_b(6_000_000.0F);
    }

    @Override
    public boolean hasTileEntity(int metadata) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, int metadata) {
        return new TileEntityCriticalRenderAnchor();
    }

    @Override
    public int func_149645_b() {
        return -1;
    }

    @Override
    public boolean func_149662_c() {
        return false;
    }

    @Override
    public boolean func_149686_d() {
        return false;
    }

    @Override
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        // With a null box, entities pass through the block.
        return null;
    }

    @Override
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int metadata, int fortune) {
        // A fresh empty list each time, so breaking the block yields nothing.
        return new ArrayList<>();
    }
}

/*
 * Defines a full stone-material block with the same hardness 1000, blast resistance 1200 and
 * level-3 pickaxe requirement as the cross decor block, but with default bounds and rendering. One
 * icon is registered from the constructor's texture string.
 */
package com.velvelia.gtsr.common.dimension.shattered.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

public class BlockShatteredSurfaceBase extends Block {

    @SideOnly(Side.CLIENT)
    private IIcon icon;
    private final String texture;

    public BlockShatteredSurfaceBase(String unlocalizedName, String texture) {
        super(Material.field_151576_e);
        this.func_149663_c(unlocalizedName);
        this.texture = texture;
        this.func_149711_c(1000.0F); // hardness
        this.func_149752_b(1200.0F); // blast resistance
        this.setHarvestLevel("pickaxe", 3);
        this.func_149672_a(field_149769_e);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister reg) {
        this.icon = reg.func_94245_a(texture);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // The same icon is returned whatever side or metadata is asked for.
        return this.icon;
    }
}

/*
 * A plain block with one texture: the name given at construction is registered as an icon, and
 * that one icon is returned for every side and metadata value.
 */
package com.velvelia.gtsr.common.dimension.prosperity.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

public class BlockProsperityNaturalBase extends Block {

    /**
     * Null until the icon-registration override runs.
     */
    @SideOnly(Side.CLIENT)
    private IIcon icon;
    private final String texture;

    public BlockProsperityNaturalBase(String unlocalizedName, String texture) {
        super(Material.field_151578_c);
        func_149663_c(unlocalizedName);
        this.texture = texture;
        func_149711_c(0.5f);
        func_149672_a(field_149767_g);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister iconRegister) {
        this.icon = iconRegister.func_94245_a(texture);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int meta) {
        // Side and meta are ignored, so every face shows the same icon.
        return icon;
    }
}

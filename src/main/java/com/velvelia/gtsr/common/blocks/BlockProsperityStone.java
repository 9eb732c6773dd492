/*
 * Plain block that draws one texture on every side and metadata value, with the texture name given
 * at construction. The constructor also sets a pickaxe harvest level.
 */
package com.velvelia.gtsr.common.blocks;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

public class BlockProsperityStone extends Block {

    @SideOnly(Side.CLIENT)
    private IIcon icon;
    private final String texture;

    public BlockProsperityStone(String blockName, String texture) {
        super(Material.field_151576_e);

        this.func_149663_c(blockName);
        this.texture = texture;

        this.func_149711_c(1.5f);
        this.func_149752_b(10.0F);
        // Any pickaxe of level 0 or higher can harvest this block.
        this.setHarvestLevel("pickaxe", 0);
        this.func_149672_a(field_149769_e);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        this.icon = register.func_94245_a(this.texture);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // Every face and metadata value returns the single icon loaded in func_149651_a.
        return this.icon;
    }

}

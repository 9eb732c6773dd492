/*
 * BlockFalling subclass that draws one texture on every side and metadata value. The texture name
 * is given at construction and turned into an icon when the client registers icons.
 */
package com.velvelia.gtsr.common.blocks;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.BlockFalling;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

public class BlockProsperityFalling extends BlockFalling {

    @SideOnly(Side.CLIENT)
    private IIcon icon;
    /**
     * Kept so icon registration, which runs later and only on the client, knows which texture to
     * load.
     */
    private final String texture;

    public BlockProsperityFalling(String blockName, String texture) {
        super(Material.field_151578_c);

        this.func_149663_c(blockName);
        this.texture = texture;

        this.func_149711_c(0.5F);
        this.func_149672_a(field_149767_g);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        this.icon = register.func_94245_a(this.texture);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // Ignores side and meta, so every face looks the same.
        return this.icon;
    }

}

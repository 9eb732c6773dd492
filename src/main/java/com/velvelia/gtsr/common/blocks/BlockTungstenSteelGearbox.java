/*
 * GregTech-style casing block with one sprite on every face, registered through
 * TungstenSteelGearboxSprite. It borrows the render type of GregTech's sBlockCasings2 and is
 * tinted with the MACHINE_METAL dye colour.
 */
package com.velvelia.gtsr.common.blocks;

import com.velvelia.gtsr.client.machinevisual.TungstenSteelGearboxSprite;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Dyes;
import gregtech.common.blocks.MaterialCasings;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;

public final class BlockTungstenSteelGearbox extends Block {

    public BlockTungstenSteelGearbox() {
        super(MaterialCasings.INSTANCE);
        this.func_149663_c("TungstenSteelGearbox");
        this.func_149711_c(5.0F);
        this.func_149752_b(10.0F);
        // Breaking it needs a wrench of level 2 or higher.
        this.setHarvestLevel("wrench", 2);
        this.func_149672_a(field_149777_j);
    }

    @Override
    public int func_149645_b() {
        // Uses GregTech's casing render type, so this block draws through the same path as those
        // casings.
        return GregTechAPI.sBlockCasings2.func_149645_b();
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        // Stores the sprite in the inherited icon field, and func_149691_a returns it for every
        // side and meta.
        this.field_149761_L = TungstenSteelGearboxSprite.register(register);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        return this.field_149761_L;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public int func_149741_i(int meta) {
        return Dyes.MACHINE_METAL.toInt();
    }

    @SideOnly(Side.CLIENT)
    @Override
    public int func_149720_d(IBlockAccess world, int x, int y, int z) {
        // Passes meta 0 to the colour hook, so every placed block gets the same MACHINE_METAL tint
        // whatever its position.
        return this.func_149741_i(0);
    }
}

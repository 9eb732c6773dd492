/*
 * Classic Forge fluid block whose client-side tint comes from AbyssalTintField per world column,
 * with a fixed COLOR_NORMAL for the metadata-only colour hook. Icons come from the defined fluid,
 * with vanilla water textures used when the fluid supplies none.
 */
package com.velvelia.gtsr.common.blocks;

import com.velvelia.gtsr.common.client.AbyssalTintField;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.fluids.BlockFluidClassic;
import net.minecraftforge.fluids.Fluid;

public class BlockAbyssalFluid extends BlockFluidClassic {
    public static final int COLOR_NORMAL = 0x3A6FA0;
    public static final int COLOR_SANZU = 0x1C3A63;

    @SideOnly(Side.CLIENT)
    private IIcon iconStill;

    @SideOnly(Side.CLIENT)
    private IIcon iconFlowing;

    public BlockAbyssalFluid(Fluid fluid) {
        super(fluid, Material.field_151586_h);
        this.func_149663_c("AbyssalFluid");
    }

    @SideOnly(Side.CLIENT)
    @Override
    public int func_149720_d(IBlockAccess world, int x, int y, int z) {
        // The tint depends only on x and z, never y, so a whole vertical column of this fluid
        // shares one colour.
        return AbyssalTintField.multiplierFor(world, x, z);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public int func_149741_i(int meta) {
        return COLOR_NORMAL;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        // Each icon falls back on its own, so a fluid with only a still icon still gets the
        // vanilla flowing texture.
        this.iconStill = definedFluid != null && definedFluid.getStillIcon() != null
            ? definedFluid.getStillIcon()
            : register.func_94245_a("water_still");
        this.iconFlowing = definedFluid != null && definedFluid.getFlowingIcon() != null
            ? definedFluid.getFlowingIcon()
            : register.func_94245_a("water_flow");
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // Metadata 0 gets the still icon, and every other metadata value gets the flowing one.
        return meta == 0 ? this.iconStill : this.iconFlowing;
    }
}

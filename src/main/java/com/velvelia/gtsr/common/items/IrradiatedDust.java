/*
 * Defines a dust item in a moon variant and a stone variant that has no texture of its own. At
 * render time it borrows the icon and color of a source stack, which is either the dreamcraft
 * MoonStoneDust or GregTech stone dust. It always shows the glint.
 */
package com.velvelia.gtsr.common.items;

import com.velvelia.gtsr.register.CreativeTabManager;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.enums.Materials;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;

public final class IrradiatedDust extends Item {

    /**
     * Set once in the constructor; it picks both the internal name and the source stack.
     */
    private final boolean moon;

    public IrradiatedDust(boolean moon) {
        this.moon = moon;
        this.func_77655_b(moon ? "IrradiatedMoonDust" : "IrradiatedStoneDust");
        this.func_77637_a(CreativeTabManager.CREATIVE_TAB);
        this.func_77625_d(64);
    }

    /**
     * The dreamcraft lookup can give null when that item is not registered, which the render
     * methods below handle.
     */
    public static ItemStack source(boolean moon) {
        return moon ? GameRegistry.findItemStack("dreamcraft", "MoonStoneDust", 1) : Materials.Stone.getDust(1);
    }

    public ItemStack source() {
        return source(this.moon);
    }

    /**
     * Registers nothing, because the icon comes from the source stack.
     */
    @SideOnly(Side.CLIENT)
    @Override
    public void func_94581_a(IIconRegister register) {
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_77617_a(int meta) {
        ItemStack original = source();
        // With no source stack, this falls back to the superclass icon.
        return original == null ? super.func_77617_a(meta) : original.func_77954_c();

    }

    @SideOnly(Side.CLIENT)
    @Override
    public int func_82790_a(ItemStack stack, int pass) {
        ItemStack original = source();
        // White leaves the icon untinted when there is no source; otherwise the source item's
        // color for the same pass is reused.
        return original == null ? 0xFFFFFF : original.func_77973_b().func_82790_a(original, pass);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public boolean hasEffect(ItemStack stack, int pass) {
        return true;
    }
}

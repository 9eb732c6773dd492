/*
 * Defines a decorative stone-material block with a smaller box. The constructor fixes its name,
 * hardness 1000, blast resistance 1200 and a level-3 pickaxe requirement. On the client it
 * registers one icon from the constructor's texture string and serves that icon for every face.
 */
package com.velvelia.gtsr.common.dimension.shattered.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

public class BlockShatteredCrossDecor extends Block {

    @SideOnly(Side.CLIENT)
    private IIcon icon;
    /**
     * Kept until icon registration, which runs after construction and reads it to register the
     * icon.
     */
    private final String texture;

    public BlockShatteredCrossDecor(String unlocalizedName, String texture) {
        super(Material.field_151576_e);
        this.func_149663_c(unlocalizedName);
        this.texture = texture;
        this.func_149711_c(1000.0F); // hardness
        this.func_149752_b(1200.0F); // blast resistance
        this.setHarvestLevel("pickaxe", 3);
        this.func_149672_a(field_149769_e);
        final float spread = 0.4F;
        // X/Z Cross bounding box centered in the middle
        this.func_149676_a(spread - 0.3F, 0.0F, spread - 0.3F, spread + 0.5F, spread + 0.5F, spread + 0.5F);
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
    public int func_149645_b() {
        return 1; // Cross render type
    }

    @Override
    public AxisAlignedBB func_149668_a(World w, int x, int y, int z) {
        return null;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister reg) {
        this.icon = reg.func_94245_a(texture);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        return this.icon;
    }
}

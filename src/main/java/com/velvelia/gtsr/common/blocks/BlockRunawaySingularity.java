/*
 * Container block whose tile entity decides how it behaves. Placement copies the item's variant
 * index into the tile's type. The mining-strength and removal hooks both read the tile's attribute
 * id, and only id -4 gets special handling. It has no collision box, drops nothing, and uses a
 * vanilla redstone overlay texture as its icon.
 */
package com.velvelia.gtsr.common.blocks;

import com.velvelia.gtsr.common.util.SingularityDropExplosion;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

/**
 * Unified singularity block. Handles the variants (runaway, stable, natural)
 * via the variant index from {@link ItemBlockRunawaySingularity}.
 */
public class BlockRunawaySingularity extends BlockContainer {

    public BlockRunawaySingularity() {
        super(Material.field_151567_E);
        this.func_149711_c(-1.0F);
        this.func_149752_b(6000000.0F);
        this.func_149663_c("RunawaySingularity");
        this.func_149715_a(0.93333334F); // light emission 14/15
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TileRunawaySingularity();
    }

    @Override
    public float func_149712_f(World world, int x, int y, int z) {
        TileEntity te = world.func_147438_o(x, y, z);
        // Only tiles whose attribute id is -4 return 4.0F. Any other tile, or a missing one, falls
        // back to the block's own stored field.
        if (te instanceof TileRunawaySingularity && ((TileRunawaySingularity) te).getAttributeId() == -4) {
            return 4.0F; // natural grade: can be broken
        }
        return this.field_149782_v;
    }

    @Override
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z, boolean willHarvest) {
        TileEntity te = world.func_147438_o(x, y, z);
        // Checks the tile before calling super, because the parent removal may clear it. The -4
        // case explodes at the block centre, for example block 10,64,-3 gives 10.5,64.5,-2.5.
        if (!world.field_72995_K && te instanceof TileRunawaySingularity
            && ((TileRunawaySingularity) te).getAttributeId() == -4) {
            SingularityDropExplosion.explodeNature(world, (double) x + 0.5D, (double) y + 0.5D, (double) z + 0.5D);
        }
        return super.removedByPlayer(world, player, x, y, z, willHarvest);
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        TileEntity te = world.func_147438_o(x, y, z);
        // Skips the block when the tile is missing or no stack was used to place it.
        if (!(te instanceof TileRunawaySingularity) || stack == null) return;
        TileRunawaySingularity tile = (TileRunawaySingularity) te;
        // Index 1 maps to NATURAL, 2 to STABLE and 3 to RUNAWAY. Any other index leaves the type
        // the new tile started with.
        switch (ItemBlockRunawaySingularity.variantIndex(stack)) {
            case 1 -> tile.setType(TileRunawaySingularity.SingularityType.NATURAL);
            case 2 -> tile.setType(TileRunawaySingularity.SingularityType.STABLE);
            case 3 -> tile.setType(TileRunawaySingularity.SingularityType.RUNAWAY);
            default -> {}
        }
    }

    // ==================== Rendering ====================

    @Override
    public boolean func_149662_c() {
        return false;
    }

    @Override
    public boolean func_149686_d() {
        return false;
    }

    @Override
    public int func_149701_w() {
        return 1;
    }

    @Override
    public boolean canRenderInPass(int pass) {
        // Accepts every render pass.
        return true;
    }

    /** Null AABB = no collision box. */
    @Override
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        return null;
    }

    // ==================== Light opacity and drops ====================

    @Override
    public int func_149717_k() {
        return 0;
    }

    @Override
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int metadata, int fortune) {
        // Returns a new empty list, so no variant drops items from this method, including the
        // breakable -4 grade.
        return new ArrayList<>();
    }

    // ==================== Icon ====================

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister reg) {
        // Sets the inherited icon field directly, so no custom texture file is needed.
        this.field_149761_L = reg.func_94245_a("minecraft:redstone_dust_cross_overlay");
    }

}

/*
 * Builds one Block per entry of the critical material catalog, registers each with GameRegistry
 * under "critical_" plus its id, and serves them by alias or id. Registration runs inside the
 * holder class's static initializer, so the first call that reads Registered.BLOCKS, through block
 * or loomBlock, triggers it. MaterialBlock carries the per-material flags that the client texture
 * code and renderer read. ConstructionOnlyItemBlock filters which of these blocks show in the
 * creative tab, based on the current catalog.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.client.critical.CriticalMaterialTextures;
import com.velvelia.gtsr.register.CreativeTabManager;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * One block per critical material definition. The blocks are made and registered together the
 * first time any of them is asked for, which the start does in pre-init.
 */
public final class CriticalMaterials {

    /** Render type of the material blocks; the client renderer sets it. */
    public static int renderId;

    private CriticalMaterials() {}

    private static final class Registered {
        /**
         * Java initializes this holder class, and so runs registerAll, only on the first read of
         * BLOCKS; the JVM runs that initializer once even if several threads get there first, so
         * blocks are never registered twice.
         */
        private static final Map<String, MaterialBlock> BLOCKS = registerAll();
    }

    private static Map<String, MaterialBlock> registerAll() {
        // LinkedHashMap keeps catalog order, so map iteration follows the order of registration
        // and of the definitions.
        Map<String, MaterialBlock> blocks = new LinkedHashMap<>();
        for (CriticalMaterialDefinitions.Definition definition
            : CriticalMaterialDefinitions.catalog().definitions().values()) {
            MaterialBlock block = new MaterialBlock(definition);
            // Registry name is "critical_" + id; for example, id "steel" becomes "critical_steel".
            GameRegistry.registerBlock(block, ConstructionOnlyItemBlock.class, "critical_" + definition.id);
            blocks.put(definition.id, block);
        }
        // Wrapped as unmodifiable so callers cannot add or remove blocks after registration.
        return Collections.unmodifiableMap(blocks);
    }

    /**
     * The block of a material, by alias or id; an unknown name throws. The frozen look of a
     * material is drawn from the same block, so both answers are the same block.
     */
    public static Block block(String aliasOrId, boolean frozen) {
        // The name goes through canonicalId before the lookup, so every alias of a material yields
        // the one registered instance.
        return Registered.BLOCKS.get(CriticalMaterialDefinitions.canonicalId(aliasOrId));
    }

    /** A loom material: the same block the construction places. */
    public static Block loomBlock(String aliasOrId, boolean frozen) {
        // Delegates with frozen passed along, so loom cells and placed construction blocks are the
        // same instance and compare by identity in matchesLoomVoxel.
        return block(aliasOrId, frozen);
    }

    /** A loom cell holds exactly the voxel's block with metadata 0. */
    public static boolean matchesLoomVoxel(Block block, int metadata, CriticalGeometry.Voxel voxel) {
        // The null check keeps an empty cell from matching a voxel whose block is also null; any
        // nonzero metadata fails the match.
        return block != null && block == voxel.block && metadata == 0;
    }

    /** Whether the material at this position currently plays an animated loom group. */
    public static boolean isAnimatedAt(IBlockAccess access, int x, int y, int z) {
        // Only a World can be asked for the animation state; any other IBlockAccess always answers
        // false.
        return access instanceof World world && CriticalLoomProxyVisibility.animated(world, x, y, z,
            world.func_147439_a(x, y, z), world.func_72805_g(x, y, z));
    }

    public static final class MaterialBlock extends Block {

        public final String materialId;
        public final boolean emissive;
        /** The emission overlay, when the renderer has one for this material. */
        @SideOnly(Side.CLIENT)
        public IIcon emission;
        private final boolean transparent;

        private MaterialBlock(CriticalMaterialDefinitions.Definition definition) {
            super(Material.field_151573_f);
            materialId = definition.id;
            emissive = definition.emissive;
            transparent = definition.transparent;
            func_149663_c("gtsr.critical." + definition.id);
            func_149711_c(5.0F);
            func_149752_b(10.0F);
            // The definition's light value is scaled into a fraction: 15 gives 1.0, and 7 gives
            // about 0.47.
            func_149715_a(definition.lightValue / 15.0F);
            func_149713_g(definition.lightOpacity);
            func_149647_a(CreativeTabManager.CREATIVE_TAB);
        }

        @Override
        public boolean func_149662_c() {
            // Transparent definitions answer false, and all others answer true.
            return !transparent;
        }

        @Override
        public int func_149645_b() {
            // Read on every call, so a value the renderer assigns to renderId after construction
            // still takes effect.
            return renderId;
        }

        /** The face test, whose inner call the Angelica face mixin redirects. */
        @Override
        @SideOnly(Side.CLIENT)
        public boolean func_149646_a(IBlockAccess world, int x, int y, int z, int side) {
            return super.func_149646_a(world, x, y, z, side);
        }

        @Override
        @SideOnly(Side.CLIENT)
        public void func_149651_a(IIconRegister register) {
            CriticalMaterialTextures.register(materialId, register);
        }

        @Override
        @SideOnly(Side.CLIENT)
        public IIcon func_149691_a(int side, int meta) {
            // Side is passed through, but meta is replaced by 0 and both flags are false, so every
            // metadata value draws the same base icon.
            return CriticalMaterialTextures.icon(materialId, side, 0, false, false);
        }
    }

    /**
     * Item form of the construction blocks. The creative tab lists only the materials a current
     * build uses; every other block stays a construction-only block.
     */
    public static class ConstructionOnlyItemBlock extends ItemBlock {

        public ConstructionOnlyItemBlock(Block block) {
            super(block);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void func_150895_a(Item item, CreativeTabs tab, List list) {
            // Only MaterialBlock items whose id the current catalog marks visible add their
            // entries; for any other block the list is left untouched.
            if (field_150939_a instanceof MaterialBlock material
                && CriticalMaterialCatalog.current().visibleInCreative(material.materialId)) {
                super.func_150895_a(item, tab, list);
            }
        }
    }
}

/*
 * Draws material blocks in the inventory and the world along two paths. Materials whose id starts
 * with "v2_" are built quad by quad from CriticalMaterialTextures tables and a per-block mask
 * context, with an optional full-bright emission quad per side. Other materials use the standard
 * block renderer plus an emission overlay on the four horizontal sides. register must run before
 * these blocks render, since it assigns the render id that getRenderId reports.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalMaterials;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;
import cpw.mods.fml.client.registry.RenderingRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class CriticalMaterialRenderer implements ISimpleBlockRenderingHandler {
    public static void register() {
        CriticalAngelicaCompat.register();
        CriticalMaterialTextures.listen();
        // The id is stored before the handler is registered, so getRenderId already returns it
        // during registration.
        CriticalMaterials.renderId = RenderingRegistry.getNextAvailableRenderId();
        RenderingRegistry.registerBlockHandler(new CriticalMaterialRenderer());
    }

    @Override public int getRenderId() { return CriticalMaterials.renderId; }
    @Override public boolean shouldRender3DInInventory(int id) { return true; }

    @Override
    public void renderInventoryBlock(Block block, int metadata, int id, RenderBlocks renderer) {
        GL11.glPushMatrix();
        // Centres the unit cube on the origin.
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);
        try {
            Tessellator t = Tessellator.field_78398_a;
            // Each side is its own func_78382_b and func_78381_a batch, carrying its own normal.
            for (int side = 0; side < 6; side++) {
                t.func_78382_b();
                IIcon icon = block.func_149691_a(side, metadata);
                CriticalMaterials.MaterialBlock material;
                if (block instanceof CriticalMaterials.MaterialBlock
                        && (material = (CriticalMaterials.MaterialBlock) block).materialId.startsWith("v2_")) {
                    int[] normal = CriticalMaterialTextures.NORMALS[side];
                    t.func_78375_b(normal[0], normal[1], normal[2]);
                    face(t, 0.0, 0.0, 0.0, side, icon, 0.0);
                } else switch (side) {
                    case 0: t.func_78375_b(0.0F, -1.0F, 0.0F); renderer.func_147768_a(block, 0.0, 0.0, 0.0, icon); break;
                    case 1: t.func_78375_b(0.0F, 1.0F, 0.0F); renderer.func_147806_b(block, 0.0, 0.0, 0.0, icon); break;
                    case 2: t.func_78375_b(0.0F, 0.0F, -1.0F); renderer.func_147761_c(block, 0.0, 0.0, 0.0, icon); break;
                    case 3: t.func_78375_b(0.0F, 0.0F, 1.0F); renderer.func_147734_d(block, 0.0, 0.0, 0.0, icon); break;
                    case 4: t.func_78375_b(-1.0F, 0.0F, 0.0F); renderer.func_147798_e(block, 0.0, 0.0, 0.0, icon); break;
                    default: t.func_78375_b(1.0F, 0.0F, 0.0F); renderer.func_147764_f(block, 0.0, 0.0, 0.0, icon); break;
                }
                t.func_78381_a();
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block, int id, RenderBlocks renderer) {
        // Animated blocks are not drawn by this handler and report false.
        if (block instanceof CriticalMaterials.MaterialBlock && CriticalMaterials.isAnimatedAt(world, x, y, z))
            return false;
        if (block instanceof CriticalMaterials.MaterialBlock
                && ((CriticalMaterials.MaterialBlock) block).materialId.startsWith("v2_"))
            return renderV2(world, x, y, z, (CriticalMaterials.MaterialBlock) block);
        // The returned flag comes from this base pass only; the overlay below does not change it.
        boolean rendered = renderer.func_147784_q(block, x, y, z);
        if (block instanceof CriticalMaterials.MaterialBlock && ((CriticalMaterials.MaterialBlock) block).emissive
                && ((CriticalMaterials.MaterialBlock) block).emission != null) {
            Tessellator tessellator = Tessellator.field_78398_a;
            // A fixed brightness and white colour keep the overlay unaffected by world light and
            // by the colour of the preceding draw.
            tessellator.func_78380_c(15728880);
            tessellator.func_78386_a(1.0F, 1.0F, 1.0F);
            double[] old = { renderer.field_147859_h, renderer.field_147855_j, renderer.field_147851_l,
                renderer.field_147861_i, renderer.field_147857_k, renderer.field_147853_m };
            // Grows the bounds by 0.0005 on every side so the overlay sits just outside the base
            // faces instead of at the same depth; the old bounds saved above are restored in the
            // finally block.
            renderer.func_147782_a(-0.0005, -0.0005, -0.0005, 1.0005, 1.0005, 1.0005);
            IIcon icon = ((CriticalMaterials.MaterialBlock) block).emission;
            try {
                // Only sides 2 to 5 get the overlay, each only where func_149646_a passes for that
                // neighbour.
                if (block.func_149646_a(world, x, y, z - 1, 2)) renderer.func_147761_c(block, x, y, z, icon);
                if (block.func_149646_a(world, x, y, z + 1, 3)) renderer.func_147734_d(block, x, y, z, icon);
                if (block.func_149646_a(world, x - 1, y, z, 4)) renderer.func_147798_e(block, x, y, z, icon);
                if (block.func_149646_a(world, x + 1, y, z, 5)) renderer.func_147764_f(block, x, y, z, icon);
            } finally {
                renderer.func_147782_a(old[0], old[1], old[2], old[3], old[4], old[5]);
            }
        }
        return rendered;
    }

    /**
     * Builds the mask context once, then handles each side whose neighbour passes func_149646_a. A
     * side with no albedo icon is skipped entirely, its emission included. Returns true if any
     * albedo quad was drawn.
     */
    private static boolean renderV2(IBlockAccess world, int x, int y, int z, CriticalMaterials.MaterialBlock material) {
        Tessellator tessellator = Tessellator.field_78398_a;
        boolean rendered = false;
        CriticalMaterialTextures.WorldMaskContext context = CriticalMaterialTextures.staticContext(world, x, y, z, material);
        for (int side = 0; side < 6; side++) {
            int[] normal = CriticalMaterialTextures.NORMALS[side];
            int nx = x + normal[0], ny = y + normal[1], nz = z + normal[2];
            if (!material.func_149646_a(world, nx, ny, nz, side)) continue;
            int mask = CriticalMaterialTextures.worldMask(context, side);
            IIcon albedo = CriticalMaterialTextures.icon(material.materialId, side, mask, false, false);
            if (albedo == null) continue;
            // Brightness is taken at the neighbour the face looks into, not at the block itself.
            tessellator.func_78380_c(material.func_149677_c(world, nx, ny, nz));
            // Fixed directional shade: bottom 0.5, top 1.0, sides 2 and 3 0.8, sides 4 and 5 0.6.
            float shade = side == 0 ? 0.5F : side == 1 ? 1.0F : side < 4 ? 0.8F : 0.6F;
            tessellator.func_78386_a(shade, shade, shade);
            face(tessellator, x, y, z, side, albedo, 0.0);
            IIcon emission = CriticalMaterialTextures.icon(material.materialId, side, mask, true, false);
            if (emission != null) {
                tessellator.func_78380_c(15728880);
                tessellator.func_78386_a(1.0F, 1.0F, 1.0F);
                face(tessellator, x, y, z, side, emission, 0.0);
            }
            rendered = true;
        }
        return rendered;
    }

    /**
     * The face centre is the block centre pushed 0.5 plus offset along the normal, so side 1 at
     * block (0,0,0) centres at (0.5, 1, 0.5). Corners go (-u,-v), (+u,-v), (+u,+v), (-u,+v) at
     * half a block along the U and V axes, and each corner's texture coordinate takes the icon's
     * minimum or maximum to match those signs.
     */
    private static void face(Tessellator tessellator, double x, double y, double z, int side, IIcon icon, double offset) {
        int[] normal = CriticalMaterialTextures.NORMALS[side], u = CriticalMaterialTextures.U[side], v = CriticalMaterialTextures.V[side];
        double cx = x + 0.5 + normal[0] * (0.5 + offset), cy = y + 0.5 + normal[1] * (0.5 + offset),
               cz = z + 0.5 + normal[2] * (0.5 + offset);
        for (int corner = 0; corner < 4; corner++) {
            int us = corner == 0 || corner == 3 ? -1 : 1, vs = corner < 2 ? -1 : 1;
            tessellator.func_78374_a(cx + 0.5 * (us * u[0] + vs * v[0]), cy + 0.5 * (us * u[1] + vs * v[1]),
                cz + 0.5 * (us * u[2] + vs * v[2]), us < 0 ? icon.func_94209_e() : icon.func_94212_f(),
                vs < 0 ? icon.func_94206_g() : icon.func_94210_h());
        }
    }
}

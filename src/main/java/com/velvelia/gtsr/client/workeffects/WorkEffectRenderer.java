/*
 * On each resource reload, loads the grate foreground and the bronze and steel firebox casing
 * textures and turns them into lists of grate openings through FireboxGrateMask. For a working
 * host with firebox cells, render checks each cell's block and metadata. It then draws one quad
 * per opening on each horizontal side whose neighbour passes func_149646_a, using the foreground
 * texture, blended and pulled forward in depth. render draws nothing until a reload has completed,
 * and counters of frames and faces feed diagnostics.
 */
package com.velvelia.gtsr.client.workeffects;

import com.gtnewhorizon.structurelib.util.Vec3Impl;
import com.velvelia.gtsr.common.machine.MTEReinforcedBrickBlastFurnace;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinitions;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

/** Draws the grate overlay on the exposed side faces of working Bronze and Steel firebox casings. */
@SideOnly(Side.CLIENT)
public final class WorkEffectRenderer implements IResourceManagerReloadListener {

    /**
     * Grate texture drawn over the openings; its alpha also decides which dark pixels count as
     * openings.
     */
    private static final ResourceLocation FOREGROUND =
            new ResourceLocation("gtsr", "workeffects/firebox_grate.png");
    /**
     * Indexed by side minus 2: sides 2 and 3 face -z and +z, sides 4 and 5 face -x and +x.
     */
    private static final int[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Empty until the first reload.
     */
    private static List<double[]> bronzeOpenings = Collections.emptyList();
    private static List<double[]> steelOpenings = Collections.emptyList();
    private static boolean foregroundAvailable;
    private static long renderedFrames;
    private static long renderedFaces;

    /**
     * render stays disabled until the reload callback registered here has run.
     */
    public static void listen() {
        ((IReloadableResourceManager) Minecraft.func_71410_x().func_110442_L()).func_110542_a(new WorkEffectRenderer());
    }

    /**
     * foregroundAvailable is set only after both lists are built, so an exception from image on
     * the first load leaves render disabled.
     */
    @Override
    public void func_110549_a(IResourceManager manager) {
        BufferedImage foreground = image(manager, FOREGROUND);
        bronzeOpenings = openings(manager, "MACHINE_CASING_FIREBOX_BRONZE", foreground);
        steelOpenings = openings(manager, "MACHINE_CASING_FIREBOX_STEEL", foreground);
        foregroundAvailable = true;
    }

    private static List<double[]> openings(IResourceManager manager, String name, BufferedImage foreground) {
        return FireboxGrateMask.openings(image(manager,
                new ResourceLocation("gregtech", "textures/blocks/iconsets/" + name + ".png")), foreground);
    }

    /**
     * A missing or unreadable image becomes an IllegalStateException naming the location; a stream
     * that ImageIO cannot decode gives a null image and is treated the same way.
     */
    private static BufferedImage image(IResourceManager manager, ResourceLocation location) {
        try (InputStream stream = manager.func_110536_a(location).func_110527_b()) {
            BufferedImage image = ImageIO.read(stream);
            if (image == null) {
                throw new IllegalStateException("Invalid firebox image: " + location);
            }
            return image;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load firebox image: " + location, failure);
        }
    }

    public static void render(MachineVisualHost host, boolean working) {
        if (!working || !foregroundAvailable) {
            return;
        }
        WorkEffectDefinition definition = WorkEffectDefinitions.forHost(host);
        if (definition == null || definition.fireboxes().isEmpty()) {
            return;
        }
        IGregTechTileEntity base = host.getBaseMetaTileEntity();
        World world = base.getWorld();
        // Skips machines whose base is no longer the live tile at its position.
        if (!CloudParticleQueue.isLive(host, world)) {
            return;
        }
        Block block = GregTechAPI.sBlockCasings3;
        // These two hosts draw only steel fireboxes; bronze casings in their cells are skipped.
        boolean steelOnly = host instanceof MTESiemensMartinFurnace
                || host instanceof MTEReinforcedBrickBlastFurnace;
        // Every GL state change below is undone by the pop in finally, even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(FOREGROUND);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // Depth is tested but not written. The polygon offset draws the overlay slightly in
            // front of the casing face it lies on, so the two do not fight in the depth buffer.
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.01F);
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPolygonOffset(-1.0F, -1.0F);
            Tessellator tess = Tessellator.field_78398_a;
            // One batch holds all cells and sides and is drawn once after the loop.
            tess.func_78382_b();
            tess.func_78380_c(0x00F000F0);
            tess.func_78386_a(1.0F, 1.0F, 1.0F);
            renderedFrames++;
            for (WorkEffectDefinition.Cell cell : definition.fireboxes()) {
                // Vertex positions use this offset from the controller block, not world
                // coordinates; world coordinates are used only for block lookups.
                Vec3Impl offset = host.getExtendedFacing().getWorldOffset(new Vec3Impl(cell.a(), cell.b(), cell.c()));
                int x = base.getXCoord() + offset.get0();
                int y = base.getYCoord() + offset.get1();
                int z = base.getZCoord() + offset.get2();
                if (!world.func_72899_e(x, y, z) || world.func_147439_a(x, y, z) != block) {
                    continue;
                }
                // Casing meta 13 is the bronze firebox, 14 the steel firebox.
                int meta = world.func_72805_g(x, y, z);
                if (meta == 13) {
                    if (steelOnly) {
                        continue;
                    }
                } else if (meta != 14) {
                    continue;
                }
                List<double[]> openings = meta == 13
                        ? bronzeOpenings
                        : steelOpenings;
                if (openings.isEmpty()) {
                    continue;
                }
                // Only the four horizontal sides get the overlay, and each only when
                // block.func_149646_a returns true for the neighbour position and that side.
                for (int side = 2; side < 6; side++) {
                    int[] normal = NORMALS[side - 2];
                    int nx = x + normal[0];
                    int ny = y + normal[1];
                    int nz = z + normal[2];
                    if (!world.func_72899_e(nx, ny, nz) || !block.func_149646_a(world, nx, ny, nz, side)) {
                        continue;
                    }
                    tess.func_78375_b(normal[0], normal[1], normal[2]);
                    // Each opening rectangle becomes its own quad on this face; renderedFaces
                    // counts faces, not quads.
                    for (double[] opening : openings) {
                        face(tess, offset.get0(), offset.get1(), offset.get2(), side, opening);
                    }
                    renderedFaces++;
                }
            }
            tess.func_78381_a();
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Maps an opening rectangle onto one face of the unit block at x, y, z, with v flipped so that
     * v0 lies on the upper edge at y+1-v0. Example: opening {0.25, 0.625, 0.5, 0.75} on side 3
     * spans x+0.25 to x+0.5 and y+0.25 to y+0.375, at z+1. Sides 2 and 5 run u along the negative
     * axis, sides 3 and 4 along the positive one.
     */
    private static void face(
            Tessellator t,
            double x,
            double y,
            double z,
            int side,
            double[] opening) {
        double u0 = opening[0];
        double v0 = opening[1];
        double u1 = opening[2];
        double v1 = opening[3];
        switch (side) {
            case 2:
                t.func_78374_a(x + 1 - u0, y + 1 - v1, z, u0, v1);
                t.func_78374_a(x + 1 - u1, y + 1 - v1, z, u1, v1);
                t.func_78374_a(x + 1 - u1, y + 1 - v0, z, u1, v0);
                t.func_78374_a(x + 1 - u0, y + 1 - v0, z, u0, v0);
                break;
            case 3:
                t.func_78374_a(x + u0, y + 1 - v1, z + 1, u0, v1);
                t.func_78374_a(x + u1, y + 1 - v1, z + 1, u1, v1);
                t.func_78374_a(x + u1, y + 1 - v0, z + 1, u1, v0);
                t.func_78374_a(x + u0, y + 1 - v0, z + 1, u0, v0);
                break;
            case 4:
                t.func_78374_a(x, y + 1 - v1, z + u0, u0, v1);
                t.func_78374_a(x, y + 1 - v1, z + u1, u1, v1);
                t.func_78374_a(x, y + 1 - v0, z + u1, u1, v0);
                t.func_78374_a(x, y + 1 - v0, z + u0, u0, v0);
                break;
            // Any side other than 2, 3 or 4 is drawn as side 5, the +x face.
            default:
                t.func_78374_a(x + 1, y + 1 - v1, z + 1 - u0, u0, v1);
                t.func_78374_a(x + 1, y + 1 - v1, z + 1 - u1, u1, v1);
                t.func_78374_a(x + 1, y + 1 - v0, z + 1 - u1, u1, v0);
                t.func_78374_a(x + 1, y + 1 - v0, z + 1 - u0, u0, v0);
        }
    }

    /**
     * bronze and steel report whether each texture yielded any openings at all.
     */
    public static String diagnostics() {
        return "foreground=" + foregroundAvailable
                + ",bronze=" + !bronzeOpenings.isEmpty()
                + ",steel=" + !steelOpenings.isEmpty()
                + ",bronzeOpenings=" + bronzeOpenings.size()
                + ",steelOpenings=" + steelOpenings.size()
                + ",frames=" + renderedFrames
                + ",faces=" + renderedFaces;
    }
}

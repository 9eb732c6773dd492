/*
 * Draws a machine's animated block groups for one frame at a camera-relative position. It first
 * registers the host with MachineVisualClient and looks up its entry, then draws the work effects.
 * Next it re-tessellates the live world blocks of each group whose bit is set in the entry's mask
 * or restoring mask, under that group's rotation or slide. Block drawing sits between
 * MachineVisualVisibility.beginProxy and endProxy, and every GL matrix or attribute push is popped
 * in a finally block, so an exception while drawing still leaves the GL stacks balanced.
 */
package com.velvelia.gtsr.client.machinevisual;

import com.velvelia.gtsr.client.workeffects.WorkEffectRenderer;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;

import org.lwjgl.opengl.GL11;

public final class MachineVisualRenderer {

    private MachineVisualRenderer() {}

    public static void render(
        MachineVisualHost host, double worldX, double worldY, double worldZ, float partialTicks) {
        MachineVisualClient.observe(host, 0L);
        MachineVisualClient.Entry entry = MachineVisualClient.entry(host);
        if (entry == null) return;
        // When the entry's stored facing differs from the host's current facing, the entry is
        // removed and nothing is drawn this frame.
        if (entry.facing != host.getExtendedFacing()) {
            MachineVisualVisibility.remove(entry);
            return;
        }
        if (entry.retired) return;
        // Records the current render frame on the entry, so the visibility code can tell it was
        // drawn this frame.
        entry.lastRenderFrame = MachineVisualClient.renderFrame();
        boolean working = MachineVisualClient.isWorking(host);

        MachineVisualClient.renderCalls++;
        GL11.glPushMatrix();
        try {
            GL11.glTranslated(worldX, worldY, worldZ);
            // Work effects are drawn before the mask check, so they still appear when no block
            // group needs drawing.
            WorkEffectRenderer.render(host, working);
        } finally {
            GL11.glPopMatrix();
        }

        int ready = MachineVisualVisibility.ready(entry);
        // Bit g stands for definition.groups index g, and groups being restored are drawn along
        // with the current mask.
        int drawMask = entry.mask | entry.restoringMask;
        if (drawMask == 0) return;

        boolean running = MachineVisualClient.isAnimating(host);
        // The age is only used when running, because the transform below is skipped otherwise.
        long scheduledAge = running ? MachineVisualClient.decorativeTime(entry, partialTicks) : 0L;
        // Binds the block atlas, because the blocks are tessellated with atlas texture
        // coordinates.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
        GL11.glPushAttrib(
            GL11.GL_CURRENT_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
        GL11.glPushMatrix();
        MachineVisualVisibility.beginProxy();
        try {
            // The origin moves to the block centre, and the tessellator offset below subtracts the
            // tile coordinates plus 0.5. For a tile at x=100, a member at x=102 and worldX=3.2,
            // vertices 102..103 become 1.5..2.5, then 5.2..6.2 after the translation, which is
            // worldX+2..worldX+3.
            GL11.glTranslated(worldX + 0.5D, worldY + 0.5D, worldZ + 0.5D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glColor4f(1F, 1F, 1F, 1F);

            RenderBlocks renderer = new RenderBlocks(entry.world);
            renderer.field_147837_f = true;
            for (int g = 0; g < entry.definition.groups.size(); g++) {
                int bit = 1 << g;
                if ((drawMask & bit) == 0) continue;
                MachineVisualDefinition.Group group = entry.definition.groups.get(g);
                MachineVisualClearance.GroupGeometry geometry = entry.geometry.groups[g];
                GL11.glPushMatrix();
                Tessellator tessellator = Tessellator.field_78398_a;
                boolean batchOpen = false;
                try {
                    // Groups that are not running or not yet ready in the visibility mask are
                    // drawn in their rest pose.
                    if (running && (ready & bit) != 0) {
                        double amount = group.sample(scheduledAge);
                        // Rotate kinds read the sample as radians about the pivot, with handedness
                        // able to flip the direction. Every other kind slides the group along the
                        // axis by the sample.
                        if (group.kind.startsWith("rotate_")) {
                            double[] pivot = geometry.pivot;
                            double[] axis = geometry.axis;
                            GL11.glTranslated(pivot[0], pivot[1], pivot[2]);
                            GL11.glRotated(Math.toDegrees(amount) * entry.geometry.handedness, axis[0], axis[1], axis[2]);
                            GL11.glTranslated(-pivot[0], -pivot[1], -pivot[2]);
                        } else {
                            GL11.glTranslated(
                                geometry.axis[0] * amount, geometry.axis[1] * amount, geometry.axis[2] * amount);
                        }
                    }
                    for (int m = 0; m < group.members.size(); m++) {
                        MachineVisualDefinition.Cell cell = group.members.get(m);
                        // Member offsets are packed three ints per member, so member m uses
                        // indices 3m, 3m+1 and 3m+2, added to the entry origin.
                        int x = entry.originX + geometry.members[m * 3];
                        int y = entry.originY + geometry.members[m * 3 + 1];
                        int z = entry.originZ + geometry.members[m * 3 + 2];
                        if (!MachineVisualVisibility.uploadedHidden(entry, x, y, z)) continue;
                        Block block = entry.world.func_147439_a(x, y, z);
                        // Skips cells whose block and metadata no longer match the definition.
                        if (!cell.matches(block, entry.world.func_72805_g(x, y, z))) continue;
                        // The batch opens lazily, so a group with no drawable cells issues no draw
                        // call.
                        if (!batchOpen) {
                            tessellator.func_78382_b();
                            // Block coordinates are world-absolute; shift them back relative to the tile centre.
                            tessellator.func_78373_b(-entry.tile.getXCoord() - 0.5D,
                                -entry.tile.getYCoord() - 0.5D,
                                -entry.tile.getZCoord() - 0.5D);
                            batchOpen = true;
                        }
                        renderer.func_147805_b(block, x, y, z);
                        MachineVisualClient.renderedCubes++;
                    }
                    if (batchOpen) MachineVisualClient.recordSubmission(tessellator.func_78381_a(), false);
                } finally {
                    // The tessellator is the shared static instance, so its offset is reset even
                    // on failure, or later rendering would be shifted.
                    tessellator.func_78373_b(0D, 0D, 0D);
                    GL11.glPopMatrix();
                }
            }
        } finally {
            // endProxy runs before the pops, mirroring beginProxy after the pushes.
            MachineVisualVisibility.endProxy();
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }
}

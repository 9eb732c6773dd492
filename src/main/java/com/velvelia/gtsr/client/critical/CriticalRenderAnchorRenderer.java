/*
 * Draws Critical machine particles at the render anchor tile. The GL matrix and the enable, colour
 * and depth state are pushed first and popped in finally, so an exception inside CriticalFX still
 * restores them. The squared distance handed on comes from the offset x, y, z the renderer
 * receives.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalStructureAlignment;
import com.velvelia.gtsr.common.critical.TileEntityCriticalRenderAnchor;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;

import org.lwjgl.opengl.GL11;

/**
 * Draws a Critical machine's effects from its render anchor: the anchor's visual state goes to CriticalFX with the
 * layout placed at its mesh origin and turned to the structure's facing, the particles unlit, untextured and blended.
 */
public final class CriticalRenderAnchorRenderer extends TileEntitySpecialRenderer {

    @Override
    public void func_147500_a(TileEntity tile, double x, double y, double z, float partialTicks) {
        CriticalMachineState state = ((TileEntityCriticalRenderAnchor) tile).getVisualState();
        GL11.glPushMatrix();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        try {
            // Subtracting the tile's position fields from the received offset and adding the
            // state's origins moves drawing to the mesh origin.
            GL11.glTranslated(x + state.getMeshOriginX() - tile.field_145851_c, y + state.getOriginY() - tile.field_145848_d,
                z + state.getMeshOriginZ() - tile.field_145849_e);
            // The rotation comes after the translation, so the layout turns about the mesh origin.
            GL11.glRotated(CriticalStructureAlignment.yawDegrees(state.getStructureFacing()), 0.0, 1.0, 0.0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Depth writes are off so blended particles do not hide one another; the depth test
            // itself is left as it is.
            GL11.glDepthMask(false);
            CriticalFX.render(state, x * x + y * y + z * z, Tessellator.field_78398_a);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }
}

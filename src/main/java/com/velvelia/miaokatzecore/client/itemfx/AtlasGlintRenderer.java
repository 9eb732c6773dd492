/*
 * Subclasses supply a GlintStyle. renderItem binds the item's atlas, tints and draws the sprite,
 * then switches to depth-equal additive blending and draws the same geometry once per glint pass,
 * each under its own texture matrix. Both the sprite and the passes go through draw, which uses
 * vanilla's thick card outside inventories and a flat quad inside them. A finally block undoes
 * every GL state and matrix change made by the attribute and matrix pushes.
 */
package com.velvelia.miaokatzecore.client.itemfx;

import com.velvelia.miaokatzecore.api.itemfx.GlintStyle;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.IItemRenderer;

import org.lwjgl.opengl.GL11;

/**
 * Draws an item's atlas sprite, then the glint its GlintStyle describes: each pass draws the
 * sprite's shape again with the vanilla glint texture, scaled, scrolled and rotated by the pass,
 * in the style's colour. An EQUAL depth test keeps the glint on the pixels the sprite wrote.
 */
public abstract class AtlasGlintRenderer implements IItemRenderer {
    private static final ResourceLocation GLINT =
            new ResourceLocation("minecraft", "textures/misc/enchanted_item_glint.png");
    /** Sprites in the world are cards 1/16 of a block thick, as vanilla draws them. */
    private static final float THICKNESS = 0.0625F;

    private final GlintStyle style;

    protected AtlasGlintRenderer(GlintStyle style) {
        // A null style throws a NullPointerException naming style at construction, not at the
        // first draw.
        this.style = Objects.requireNonNull(style, "style");
    }

    @Override
    public boolean handleRenderType(ItemStack item, ItemRenderType type) {
        // Maps draw their own content; every other view draws the sprite.
        return type != ItemRenderType.FIRST_PERSON_MAP;
    }

    @Override
    public boolean shouldUseRenderHelper(ItemRenderType type, ItemStack item, ItemRendererHelper helper) {
        // Dropped items keep vanilla's spin and bob; nothing is drawn as a block.
        return type == ItemRenderType.ENTITY
                && (helper == ItemRendererHelper.ENTITY_ROTATION || helper == ItemRendererHelper.ENTITY_BOBBING);
    }

    @Override
    public void renderItem(ItemRenderType type, ItemStack item, Object... data) {
        // Uses the pass-0 icon; a missing icon returns before any GL state is pushed, so nothing
        // needs undoing.
        IIcon icon = item.func_77973_b().getIcon(item, 0);
        if (icon == null) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        boolean inventory = type == ItemRenderType.INVENTORY;
        // The attribute push covers depth, blend, lighting, colour and the bound texture, so the
        // caller's state comes back whatever the passes change.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_CURRENT_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glPushMatrix();
        // The finally pops the matrix and the attributes even if a pass throws, keeping both GL
        // stacks balanced.
        try {
            if (type == ItemRenderType.ENTITY) {
                // Centres the card on the entity's origin, as vanilla does for flat items.
                GL11.glTranslatef(-0.5F, -0.25F, THICKNESS / 2.0F);
            }
            // The stack's sprite sheet number picks the atlas: 0 binds the first texture map and
            // any other value the second.
            mc.func_110434_K().func_110577_a(item.func_94608_d() == 0
                    ? TextureMap.field_110575_b : TextureMap.field_110576_c);
            // The colour is packed as 0xRRGGBB: 0xFF8000 gives red 1.0, green 128/255 ≈ 0.50 and
            // blue 0, and alpha is fixed at 1.
            int color = item.func_77973_b().func_82790_a(item, 0);
            GL11.glColor4f((color >> 16 & 0xff) / 255.0F, (color >> 8 & 0xff) / 255.0F,
                    (color & 0xff) / 255.0F, 1.0F);
            // The pixel sizes are kept at 1 or more, so an icon reporting zero size still gives a
            // card.
            draw(inventory, icon.func_94209_e(), icon.func_94206_g(), icon.func_94212_f(), icon.func_94210_h(),
                    Math.max(1, icon.func_94211_a()), Math.max(1, icon.func_94216_b()));

            // The sprite's depth values just written are what EQUAL compares against; with depth
            // writes off, the passes leave the depth buffer as the sprite left it.
            GL11.glDepthFunc(GL11.GL_EQUAL);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_LIGHTING);
            // With alpha testing off, glint fragments are kept whatever their alpha. Under
            // SRC_COLOR, ONE blending each fragment adds its colour times itself onto the sprite,
            // so dark glint texels add almost nothing.
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_COLOR, GL11.GL_ONE);
            mc.func_110434_K().func_110577_a(GLINT);
            // One colour for all passes; it multiplies the glint texture's colour.
            GL11.glColor4f(style.getRed(), style.getGreen(), style.getBlue(), style.getAlpha());
            long now = System.currentTimeMillis();
            for (int pass = 0; pass < GlintStyle.PASS_COUNT; pass++) {
                // Scale, scroll and rotation go on the texture matrix, so only the UVs move and
                // the geometry stays put; the push and pop per pass keep passes from compounding.
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPushMatrix();
                GL11.glScalef(style.getTextureScale(), style.getTextureScale(), style.getTextureScale());
                // The speed counts glint texture widths per second. Dividing the wrapped phase by
                // the scale makes one wrap exactly one texture width, so the scroll never jumps.
                double phase = now / 1000.0D * style.getScrollSpeed(pass) % 1.0D;
                // E.g. at 2500 ms with speed 0.5 the phase is 1.25 % 1 = 0.25; at scale 8 the
                // translate is 0.03125, which the earlier scale turns back into a quarter of a
                // texture width.
                GL11.glTranslated(phase / style.getTextureScale(), 0.0D, 0.0D);
                // Multiplied last, so it acts on the UVs first, turning them about the texture
                // origin before the scroll and scale.
                GL11.glRotatef(style.getRotationDegrees(pass), 0.0F, 0.0F, 1.0F);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                // The full 0 to 1 UV range over the same geometry as the sprite, so the glint
                // covers the whole sprite area.
                draw(inventory, 0.0F, 0.0F, 1.0F, 1.0F, 256, 256);
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPopMatrix();
                // Matrix mode is not part of the pushed attributes, so it is set back to modelview
                // here; the finally's glPopMatrix then pops the modelview matrix pushed at the
                // start.
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
            }
        } finally {
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    /**
     * In inventories the sprite is a 16 by 16 quad in slot pixels; elsewhere it is vanilla's card
     * one unit wide.
     */
    private static void draw(boolean inventory, float minU, float minV, float maxU, float maxV, int width,
            int height) {
        Tessellator tessellator = Tessellator.field_78398_a;
        if (!inventory) {
            // The U bounds go in max first, as this call takes them, and the card gets the shared
            // thickness.
            ItemRenderer.func_78439_a(tessellator, maxU, minV, minU, maxV, width, height, THICKNESS);
            return;
        }
        // One quad in slot coordinates where y grows downward, so the vertices at y 0 take minV
        // and the sprite appears upright.
        tessellator.func_78382_b();
        tessellator.func_78374_a(0.0D, 16.0D, 0.0D, minU, maxV);
        tessellator.func_78374_a(16.0D, 16.0D, 0.0D, maxU, maxV);
        tessellator.func_78374_a(16.0D, 0.0D, 0.0D, maxU, minV);
        tessellator.func_78374_a(0.0D, 0.0D, 0.0D, minU, minV);
        tessellator.func_78381_a();
    }
}

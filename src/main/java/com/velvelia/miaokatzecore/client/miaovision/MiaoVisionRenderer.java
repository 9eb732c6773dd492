/*
 * Draws a SceneSnapshot's bodies as Minecraft items into a GL viewport, using an orthographic
 * camera. render checks its arguments, orders the bodies with SceneRenderOrder, saves tessellator
 * and GL state, and clips to the viewport intersected with any scissor box already set. It then
 * builds the projection from the framing bounds and camera, runs the resolver's before-bodies
 * pass, draws each body and runs the after-bodies pass, restoring state in finally. Bodies that
 * are not fully opaque go through the shared SceneOpacityCompositor. A body is drawn by the
 * resolver or, when the resolver declines, by the item's native inventory model: a custom
 * IItemRenderer, a 3D block, or extruded sprite cards with optional glint. close releases the
 * compositor, and render refuses to run after that.
 */
package com.velvelia.miaokatzecore.client.miaovision;

import com.velvelia.miaokatzecore.api.miaovision.SceneBody;
import com.velvelia.miaokatzecore.api.miaovision.SceneBounds;
import com.velvelia.miaokatzecore.api.miaovision.ScenePresentation;
import com.velvelia.miaokatzecore.api.miaovision.SceneSnapshot;
import com.velvelia.miaokatzecore.client.preview.PreviewRenderScope;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.IItemRenderer;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** OpenGL widget renderer for MiaoVision scenes. */
@SideOnly(Side.CLIENT)
public final class MiaoVisionRenderer implements AutoCloseable {
    private static final ResourceLocation GLINT =
            new ResourceLocation("minecraft", "textures/misc/enchanted_item_glint.png");
    /**
     * Grey RGB light colours with alpha 1; the two direction buffers below use w = 0, which makes
     * GL treat them as directional lights.
     */
    private static final FloatBuffer DIORAMA_AMBIENT = lightVector(0.70f, 1.0f);
    private static final FloatBuffer DIORAMA_KEY = lightVector(0.25f, 1.0f);
    private static final FloatBuffer DIORAMA_FILL = lightVector(0.15f, 1.0f);
    private static final FloatBuffer DIORAMA_KEY_DIRECTION =
            lightBuffer(-0.35f, 1.0f, 0.65f, 0.0f);
    private static final FloatBuffer DIORAMA_FILL_DIRECTION =
            lightBuffer(0.65f, 0.55f, -0.75f, 0.0f);
    private static final FloatBuffer NO_EMISSION_OR_SPECULAR =
            lightVector(0.0f, 1.0f);
    /**
     * Set once by close, after which render throws.
     */
    private boolean closed;
    /**
     * Owned by this renderer and released by close.
     */
    private final SceneOpacityCompositor compositor = new SceneOpacityCompositor();

    public String opacityFailure() {
        return compositor.failure();
    }

    /** Renders a scene through a caller-owned orthographic viewport. */
    public void render(SceneSnapshot snapshot, SceneBounds bounds,
            SceneViewport viewport, SceneCamera camera, SceneModelResolver resolver,
            ScenePresentation presentation) {
        render(snapshot, bounds, bounds, viewport, camera, resolver, presentation);
    }

    /** Renders a scene, framing the camera on separate framing bounds. */
    public void render(SceneSnapshot snapshot, SceneBounds bounds,
            SceneBounds framingBounds, SceneViewport viewport, SceneCamera camera,
            SceneModelResolver resolver, ScenePresentation presentation) {
        if (closed) throw new IllegalStateException("renderer closed");
        if (snapshot == null || bounds == null || framingBounds == null
                || viewport == null || camera == null || resolver == null) {
            throw new IllegalArgumentException("render arguments");
        }
        // A null presentation falls back to VISIBLE.
        if (presentation == null) presentation = ScenePresentation.VISIBLE;
        // Every body is checked against the scene bounds before any GL or tessellator state is
        // touched.
        for (SceneBody body : snapshot.bodies) bounds.validate(body);
        List<SceneRenderOrder.Entry> ordered =
                SceneRenderOrder.prepare(snapshot, presentation, camera);
        // This check comes before state is saved, so throwing here leaves GL untouched.
        if (!SceneOpacityCompositor.singleColorTarget()) {
            throw new IllegalStateException(
                    "MiaoVision requires a single-color GUI target; MRT is unsupported");
        }
        PreviewRenderScope.ClientTessState tess;
        try {
            // The tessellator is captured so the finally block can put it back; if it cannot be
            // read, rendering stops before any GL state is pushed.
            tess = new PreviewRenderScope.ClientTessState(Tessellator.field_78398_a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot isolate tessellator", e);
        }
        PreviewRenderScope.RenderState state = new PreviewRenderScope.RenderState();
        // The nested finally restores GL state even when restoring the tessellator throws.
        try {
            state.push();
            state.useProgram(0);
            state.cleanTextureUnits();
            GL11.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
            // Reads the current scissor box (x, y, width, height) so the widget's clip can be
            // intersected with it.
            IntBuffer previous = BufferUtils.createIntBuffer(16);
            GL11.glGetInteger(GL11.GL_SCISSOR_BOX, previous);
            boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            int x = viewport.x;
            int y = viewport.y;
            int r = x + viewport.width;
            int t = y + viewport.height;
            // Example: viewport x 10, width 100 gives right edge 110; an existing box at x 50,
            // width 40 narrows this to x 50 and right edge 90.
            if (scissor) {
                x = Math.max(x, previous.get(0));
                y = Math.max(y, previous.get(1));
                r = Math.min(r, previous.get(0) + previous.get(2));
                t = Math.min(t, previous.get(1) + previous.get(3));
            }
            // An empty intersection draws nothing; the finally block still restores state.
            if (r <= x || t <= y) return;
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(x, y, r - x, t - y);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthRange(0, 1);
            GL11.glClearDepth(1);
            GL11.glDepthMask(true);
            // Only depth is cleared, and only inside the scissor, so whatever the GUI already drew
            // in colour stays under the scene.
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Alpha is blended separately, so destination alpha builds up as srcA + dstA*(1-srcA)
            // instead of being scaled by the source alpha.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            // Fragments with alpha at or below 0.01 are discarded and never write depth.
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.01f);
            // Texturing is switched off on the lightmap unit, then the default unit is made active
            // again and enabled for the item atlases.
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77476_b);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // Fixed lightmap coordinates, so nothing drawn depends on a world position's light.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240.0f, 240.0f);
            // Radius is 0.55 times the framing box's diagonal: a 2 x 2 x 1 box has diagonal 3,
            // giving radius 1.65.
            double radius = Math.sqrt(square(framingBounds.maxX - framingBounds.minX)
                    + square(framingBounds.maxY - framingBounds.minY)
                    + square(framingBounds.maxZ - framingBounds.minZ)) * 0.55;
            double aspect = (double) viewport.width / viewport.height;
            // Dividing by min(1, aspect) keeps the radius visible across the narrower axis. With
            // radius 1.65 and zoom 1, aspect 0.5 gives halfH 3.3 and halfW 1.65, while aspect 2
            // gives halfH 1.65 and halfW 3.3.
            double halfH = radius / camera.zoom / Math.min(1.0, aspect);
            double halfW = halfH * aspect;
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glOrtho(-halfW, halfW, -halfH, halfH, -1024, 1024);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();
            // The calls apply to vertices in reverse order: the framing centre moves to the
            // origin, the scene turns by yaw about the vertical axis, then tilts by pitch.
            GL11.glRotated(camera.pitchDegrees, 1, 0, 0);
            GL11.glRotated(camera.yawDegrees, 0, 1, 0);
            GL11.glTranslated(-(framingBounds.minX + framingBounds.maxX) / 2,
                    -(framingBounds.minY + framingBounds.maxY) / 2,
                    -(framingBounds.minZ + framingBounds.maxZ) / 2);
            renderRoom(resolver, snapshot, true);
            for (SceneRenderOrder.Entry entry : ordered) {
                SceneBody body = entry.body;
                // Bodies the resolver cannot map to a stack with an item are skipped.
                ItemStack source = resolver.resolve(body.id);
                if (source == null || source.func_77973_b() == null) continue;
                // A one-item copy is drawn, so the resolver's own stack keeps its count.
                ItemStack stack = source.func_77946_l();
                stack.field_77994_a = 1;
                Runnable nativeModel = () -> renderBody(body, stack, resolver);
                // Opaque bodies draw directly; a body the compositor does not draw, reported by
                // false, is drawn directly instead.
                if (entry.opacity == 1f || !compositor.draw(
                        viewport.x, viewport.y, viewport.width, viewport.height,
                        entry.opacity, nativeModel)) {
                    nativeModel.run();
                }
            }
            renderRoom(resolver, snapshot, false);
        } finally {
            try {
                tess.restore();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot restore tessellator", e);
            } finally {
                state.restore();
            }
        }
    }

    /**
     * Places one body by translating to its centre, rotating by its quaternion and scaling the
     * unit model to its full extents (twice each half size). The Forge render pass and GL state
     * are restored even if drawing throws.
     */
    private static void renderBody(SceneBody body, ItemStack stack,
            SceneModelResolver resolver) {
        int previousPass = MinecraftForgeClient.getRenderPass();
        PreviewRenderScope.RenderState modelState = new PreviewRenderScope.RenderState();
        try {
            modelState.push();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            boolean dioramaLighting = resolver.dioramaItemLighting();
            // Lights are set before the body transform, while the modelview holds only the scene
            // camera, because GL fixes a light's position with the modelview in force when glLight
            // is called.
            if (dioramaLighting) enableDioramaItemLighting();
            GL11.glTranslated(body.x, body.y, body.z);
            GL11.glMultMatrix(rotation(body));
            GL11.glScaled(body.halfX * 2, body.halfY * 2, body.halfZ * 2);
            GL11.glColor4f(1, 1, 1, 1);
            GL11.glDepthMask(true);
            // The resolver gets the first chance to draw; false falls back to the native item
            // model.
            if (!resolver.render(body, stack, 1f)) {
                drawNative(stack, 1f, resolver.extrudeInventorySprites(),
                        dioramaLighting);
            }
        } finally {
            ForgeHooksClient.setRenderPass(previousPass);
            modelState.restore();
        }
    }

    private static void renderRoom(SceneModelResolver resolver, SceneSnapshot snapshot,
            boolean before) {
        // Room passes get their own state scope, so resolver changes cannot leak into the bodies
        // or the caller.
        int previousPass = MinecraftForgeClient.getRenderPass();
        PreviewRenderScope.RenderState roomState = new PreviewRenderScope.RenderState();
        try {
            roomState.push();
            if (before) resolver.beforeBodies(snapshot);
            else resolver.afterBodies(snapshot);
        } finally {
            ForgeHooksClient.setRenderPass(previousPass);
            roomState.restore();
        }
    }

    private static double square(double n) { return n * n; }

    /**
     * Builds the rotation matrix of quaternion (qx, qy, qz, qw) in the column-major order
     * glMultMatrix reads, one column per four values; the identity quaternion (0, 0, 0, 1) gives
     * the identity matrix.
     */
    private static FloatBuffer rotation(SceneBody b) {
        double x = b.qx, y = b.qy, z = b.qz, w = b.qw;
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        matrix.put(new float[] {
                (float) (1 - 2 * (y * y + z * z)), (float) (2 * (x * y + z * w)),
                (float) (2 * (x * z - y * w)), 0,
                (float) (2 * (x * y - z * w)), (float) (1 - 2 * (x * x + z * z)),
                (float) (2 * (y * z + x * w)), 0,
                (float) (2 * (x * z + y * w)), (float) (2 * (y * z - x * w)),
                (float) (1 - 2 * (x * x + y * y)), 0, 0, 0, 0, 1
        });
        // Flipping resets the position to 0, so GL reads all 16 values.
        matrix.flip();
        return matrix;
    }

    /** Sets up the fixed key and fill lighting used for item dioramas. */
    private static void enableDioramaItemLighting() {
        // Starts from RenderHelper's lighting setup, then replaces its ambient level, light
        // directions and colours.
        RenderHelper.func_74519_b();
        GL11.glEnable(GL11.GL_NORMALIZE);
        // Compute lighting relative to a local viewer.
        GL11.glLightModeli(GL11.GL_LIGHT_MODEL_LOCAL_VIEWER, GL11.GL_TRUE);
        GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, DIORAMA_AMBIENT);
        GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, DIORAMA_KEY_DIRECTION);
        GL11.glLight(GL11.GL_LIGHT1, GL11.GL_POSITION, DIORAMA_FILL_DIRECTION);
        GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, DIORAMA_KEY);
        GL11.glLight(GL11.GL_LIGHT1, GL11.GL_DIFFUSE, DIORAMA_FILL);
        GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION,
                NO_EMISSION_OR_SPECULAR);
        // Keep material shininess but remove its white reflection.
        GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR,
                NO_EMISSION_OR_SPECULAR);
        // Only LIGHT0 and LIGHT1 stay on for the diorama.
        GL11.glDisable(GL11.GL_LIGHT2);
        GL11.glDisable(GL11.GL_LIGHT3);
        GL11.glDisable(GL11.GL_LIGHT4);
        GL11.glDisable(GL11.GL_LIGHT5);
        GL11.glDisable(GL11.GL_LIGHT6);
        GL11.glDisable(GL11.GL_LIGHT7);
    }

    private static FloatBuffer lightVector(float value, float alpha) {
        return lightBuffer(value, value, value, alpha);
    }

    private static FloatBuffer lightBuffer(float x, float y, float z, float w) {
        FloatBuffer buffer = BufferUtils.createFloatBuffer(4);
        // A read-only view keeps the shared static buffers from being modified.
        buffer.put(x).put(y).put(z).put(w).flip();
        return buffer.asReadOnlyBuffer();
    }

    /** Draws the item's native inventory model and restores the block's bounds afterwards. */
    private static void drawNative(ItemStack stack, float opacity,
            boolean extrudeSprites, boolean dioramaLighting) {
        Minecraft mc = Minecraft.func_71410_x();
        // Items that are not ItemBlocks map to Blocks.field_150350_a, which skips saving and
        // restoring bounds.
        Block block = stack.func_77973_b() instanceof ItemBlock
                ? Block.func_149634_a(stack.func_77973_b()) : Blocks.field_150350_a;
        double[] blockBounds = block == Blocks.field_150350_a ? null :
                new double[] {
                        block.func_149704_x(), block.func_149665_z(),
                        block.func_149706_B(), block.func_149753_y(),
                        block.func_149669_A(), block.func_149693_C()
                };
        try {
            drawNativeModel(mc, stack, opacity, block, extrudeSprites, dioramaLighting);
        } finally {
            // Block item renderers may change the bounds of the shared block
            // instance; put the original bounds back.
            if (blockBounds != null) {
                block.func_149676_a((float) blockBounds[0], (float) blockBounds[1],
                        (float) blockBounds[2], (float) blockBounds[3],
                        (float) blockBounds[4], (float) blockBounds[5]);
                // Release the native render context cached for this block.
                PreviewRenderScope.releaseNativeContext(block);
            }
        }
    }

    /**
     * Chooses one of three drawing paths in order: the custom inventory renderer, a RenderBlocks
     * block model, then extruded sprite cards.
     */
    private static void drawNativeModel(Minecraft mc, ItemStack stack, float opacity,
            Block block, boolean extrudeSprites, boolean dioramaLighting) {
        IItemRenderer custom = MinecraftForgeClient.getItemRenderer(
                stack, IItemRenderer.ItemRenderType.INVENTORY);
        // The custom renderer is bypassed only when extrusion is on, the item is not a block, the
        // renderer does not ask for the inventory-block helper, and a sprite exists.
        if (custom != null && (!extrudeSprites || block != Blocks.field_150350_a
                || custom.shouldUseRenderHelper(IItemRenderer.ItemRenderType.INVENTORY,
                stack, IItemRenderer.ItemRendererHelper.INVENTORY_BLOCK)
                || !hasNativeSprite(stack))) {
            mc.func_110434_K().func_110577_a(InventoryModelTransform
                    .blockAtlas(stack.func_94608_d()) ? TextureMap.field_110575_b
                    : TextureMap.field_110576_c);
            // BLOCK centres a unit cube on the body; PIXELS maps 16-pixel space with Y flipped, so
            // pixel (0, 0) lands at (-0.5, 0.5) and (16, 16) at (0.5, -0.5).
            InventoryModelTransform transform =
                    InventoryModelTransform.forHelper(custom.shouldUseRenderHelper(
                            IItemRenderer.ItemRenderType.INVENTORY, stack,
                            IItemRenderer.ItemRendererHelper.INVENTORY_BLOCK));
            GL11.glTranslated(transform.translateX, transform.translateY,
                    transform.translateZ);
            GL11.glScaled(transform.scaleX, transform.scaleY, transform.scaleZ);
            // The pass-0 colour is unpacked into RGB: 0xFF8000 gives 1.0, about 0.5, and 0.0,
            // while the alpha comes from opacity.
            int color = stack.func_77973_b().func_82790_a(stack, 0);
            GL11.glColor4f((color >> 16 & 0xff) / 255f, (color >> 8 & 0xff) / 255f,
                    (color & 0xff) / 255f, opacity);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            RenderBlocks renderBlocks = new RenderBlocks();
            renderBlocks.field_147844_c = true;
            custom.renderItem(IItemRenderer.ItemRenderType.INVENTORY, stack,
                    new Object[] {renderBlocks});
            return;
        }
        if (block != Blocks.field_150350_a &&
                RenderBlocks.func_147739_a(block.func_149645_b())) {
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            new RenderBlocks().func_147800_a(block, stack.func_77960_j(), 1);
            return;
        }
        // Chooses the atlas by the same index-zero rule as InventoryModelTransform.blockAtlas.
        mc.func_110434_K().func_110577_a(stack.func_77973_b().func_94901_k() == 0
                ? TextureMap.field_110575_b : TextureMap.field_110576_c);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Item sprites are drawn as thin extruded cards, one per render pass.
        if (!dioramaLighting) RenderHelper.func_74519_b();
        GL11.glEnable(GL11.GL_NORMALIZE);
        // Scaling z by 16 stretches a card 1/16 deep to one full unit of body depth.
        float nativeThickness = 1f / 16f;
        GL11.glScaled(1, 1, 16);
        GL11.glTranslated(-0.5, -0.5, 0.5 * nativeThickness);
        int passes = nativePasses(stack);
        boolean glint = false;
        for (int pass = 0; pass < passes; pass++) {
            ForgeHooksClient.setRenderPass(pass);
            IIcon icon = stack.func_77973_b().getIcon(stack, pass);
            // A pass with no icon draws nothing, but its render pass has already been set.
            if (icon == null) continue;
            // The glint is drawn once, after all passes, if any pass asks for it.
            glint |= stack.func_77973_b().hasEffect(stack, pass);
            int color = stack.func_77973_b().func_82790_a(stack, pass);
            GL11.glColor4f((color >> 16 & 0xff) / 255f, (color >> 8 & 0xff) / 255f,
                    (color & 0xff) / 255f, opacity);
            // Pixel width and height are clamped to at least 1 for sprites that report zero.
            ItemRenderer.func_78439_a(Tessellator.field_78398_a,
                    icon.func_94212_f(), icon.func_94206_g(), icon.func_94209_e(),
                    icon.func_94210_h(), Math.max(1, icon.func_94211_a()),
                    Math.max(1, icon.func_94216_b()), nativeThickness);
        }
        if (glint) drawSpriteGlint(mc, nativeThickness);
    }

    private static int nativePasses(ItemStack stack) {
        // Multi-pass items report their own pass count, which is clamped to 1..16: 0 becomes 1 and
        // 40 becomes 16.
        return Math.min(16, Math.max(1, stack.func_77973_b().func_77623_v()
                ? stack.func_77973_b().getRenderPasses(stack.func_77960_j()) : 1));
    }

    /**
     * A RuntimeException from getIcon counts as having no sprite, which sends the item down the
     * custom renderer path.
     */
    private static boolean hasNativeSprite(ItemStack stack) {
        try {
            for (int pass = 0; pass < nativePasses(stack); pass++) {
                if (stack.func_77973_b().getIcon(stack, pass) != null) return true;
            }
        } catch (RuntimeException unsupportedIconAccess) {
            return false;
        }
        return false;
    }

    /** Draws the enchantment glint over the sprite without depth writes. */
    private static void drawSpriteGlint(Minecraft mc, float thickness) {
        PreviewRenderScope.RenderState glint = new PreviewRenderScope.RenderState();
        try {
            glint.push();
            // The EQUAL depth test limits the glint to pixels whose depth the card already wrote.
            GL11.glDepthFunc(GL11.GL_EQUAL);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_COLOR, GL11.GL_ONE);
            GL11.glColor4f(0.38f, 0.22f, 0.62f, 1f);
            mc.func_110434_K().func_110577_a(GLINT);
            for (int layer = 0; layer < 2; layer++) {
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glLoadIdentity();
                GL11.glScaled(0.13, 0.13, 0.13);
                // Each layer scrolls with its own period, 3000 ms and 4873 ms; 1500 ms into the
                // first period gives phase 0.5 and a texture shift of 4.
                double phase = (double) (System.currentTimeMillis()
                        % (layer == 0 ? 3000L : 4873L))
                        / (layer == 0 ? 3000.0 : 4873.0);
                GL11.glTranslated((layer == 0 ? 1 : -1) * phase * 8, 0, 0);
                GL11.glRotated(layer == 0 ? -45 : 15, 0, 0, 1);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                ItemRenderer.func_78439_a(Tessellator.field_78398_a, 1, 0, 0, 1,
                        16, 16, thickness);
            }
        } finally {
            glint.restore();
        }
    }

    @Override
    public void close() {
        if (!closed) {
            compositor.close();
            closed = true;
        }
    }
}

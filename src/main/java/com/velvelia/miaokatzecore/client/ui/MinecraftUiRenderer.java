/*
 * Implements UiRenderer with immediate-mode OpenGL. begin opens a GlScope, saves any scissor box
 * already active, applies the canvas transform as a translate and scale, and sets up blending; end
 * clears clip state and closes the scope. Drawing and clip calls are rejected unless they fall
 * between begin and end. Clips form a stack in canvas coordinates, each intersected with the one
 * below. applyClip maps the top clip to framebuffer pixels via the transform and
 * ViewportCoordinates, then narrows it to the saved scissor box, so a nested clip never reaches
 * past an outer one.
 */
package com.velvelia.miaokatzecore.client.ui;

import static org.lwjgl.opengl.GL11.*;

import com.velvelia.miaokatzecore.api.camera.ViewportCoordinates;
import com.velvelia.miaokatzecore.api.ui.CanvasTransform;
import com.velvelia.miaokatzecore.api.ui.component.UiRect;
import com.velvelia.miaokatzecore.api.ui.component.UiRenderer;
import com.velvelia.miaokatzecore.client.render.GlScope;

import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.minecraft.client.gui.FontRenderer;

import org.lwjgl.BufferUtils;

/** UiRenderer backed by Minecraft's font renderer and immediate-mode OpenGL, with scissor-based clipping. */
public final class MinecraftUiRenderer implements UiRenderer {
    private final FontRenderer font;
    /**
     * GUI-space size, paired with the display size to turn canvas clips into framebuffer pixels.
     */
    private final double guiWidth;
    private final double guiHeight;
    private final int displayWidth;
    private final int displayHeight;
    private final Deque<UiRect> clips = new ArrayDeque<>();
    private GlScope scope;
    private CanvasTransform transform;
    /**
     * Scissor box as x, y, width, height found at begin, or null when scissor testing was off; it
     * is restored once the clip stack empties.
     */
    private int[] originalClip;

    public MinecraftUiRenderer(
            final FontRenderer font,
            final double guiWidth,
            final double guiHeight,
            final int displayWidth,
            final int displayHeight) {
        this.font = Objects.requireNonNull(font, "font");
        // Rejects non-finite or non-positive GUI sizes and negative display sizes; a zero display
        // size is accepted.
        if (!Double.isFinite(guiWidth)
                || !Double.isFinite(guiHeight)
                || guiWidth <= 0
                || guiHeight <= 0
                || displayWidth < 0
                || displayHeight < 0) {
            throw new IllegalArgumentException("Invalid render viewport");
        }
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    @Override
    public void begin(final CanvasTransform transform) {
        // Only one session may be active at a time; a second begin without end throws.
        if (scope != null) {
            throw new IllegalStateException("Renderer is already active");
        }
        this.transform = Objects.requireNonNull(transform, "transform");
        scope = new GlScope();
        // If any setup step throws, end closes the scope and clears state, so the renderer can
        // begin again.
        try {
            if (glIsEnabled(GL_SCISSOR_TEST)) {
                final IntBuffer box = BufferUtils.createIntBuffer(16);
                glGetInteger(GL_SCISSOR_BOX, box);
                // Only the first four values, the box's x, y, width and height, are kept.
                originalClip = new int[] { box.get(0), box.get(1), box.get(2), box.get(3) };
            } else {
                originalClip = null;
            }

            // Translating to the canvas origin's screen position and then scaling lets later
            // vertices be given in canvas units.
            glTranslated(transform.toScreenX(0.0), transform.toScreenY(0.0), 0.0);
            glScaled(transform.scale(), transform.scale(), 1.0);
            glDisable(GL_LIGHTING);
            glDisable(GL_DEPTH_TEST);
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        } catch (RuntimeException exception) {
            end();
            throw exception;
        }
    }

    @Override
    public void end() {
        // end is safe to call repeatedly; scope is nulled before close runs, so a throwing close
        // still leaves the renderer inactive.
        clips.clear();
        originalClip = null;
        if (scope != null) {
            final GlScope closing = scope;
            scope = null;
            closing.close();
        }
    }

    @Override
    public void fill(final UiRect rect, final int argb) {
        active();
        // A fully transparent color or an empty rectangle draws nothing.
        if ((argb >>> 24) == 0 || rect.empty()) {
            return;
        }
        glDisable(GL_TEXTURE_2D);
        // Unpacks ARGB, using an unsigned shift for alpha; 0x80FF0000 gives red 1.0, green 0, blue
        // 0 and alpha 128/255, about 0.5.
        glColor4f(
                ((argb >> 16) & 0xff) / 255.0f,
                ((argb >> 8) & 0xff) / 255.0f,
                (argb & 0xff) / 255.0f,
                (argb >>> 24) / 255.0f);
        glBegin(GL_QUADS);
        glVertex2d(rect.x, rect.bottom());
        glVertex2d(rect.right(), rect.bottom());
        glVertex2d(rect.right(), rect.y);
        glVertex2d(rect.x, rect.y);
        glEnd();
        // Texturing and white color are restored for later textured draws such as text.
        glEnable(GL_TEXTURE_2D);
        glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    @Override
    public void text(final String value, final double x, final double y, final int argb) {
        active();
        glEnable(GL_TEXTURE_2D);
        // Coordinates are rounded to whole pixels before the font call.
        font.func_78276_b(value, (int) Math.round(x), (int) Math.round(y), argb);
        glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    @Override
    public double textWidth(final String value) {
        return font.func_78256_a(value);
    }

    @Override
    public double textHeight() {
        return font.field_78288_b;
    }

    @Override
    public void pushClip(final UiRect rectangle) {
        active();
        // The first clip is used as given; later ones are cut down to the current top, so the
        // stack only narrows.
        clips.push(clips.isEmpty() ? rectangle : clips.peek().intersect(rectangle));
        applyClip();
    }

    @Override
    public void popClip() {
        active();
        // Popping more clips than were pushed throws instead of silently clearing the scissor.
        if (clips.isEmpty()) {
            throw new IllegalStateException("Clip stack underflow");
        }
        clips.pop();
        applyClip();
    }

    private void applyClip() {
        // With no clips left, the scissor state from before begin comes back.
        if (clips.isEmpty()) {
            if (originalClip == null) {
                glDisable(GL_SCISSOR_TEST);
            } else {
                glEnable(GL_SCISSOR_TEST);
                glScissor(originalClip[0], originalClip[1],
                        originalClip[2], originalClip[3]);
            }
            return;
        }
        final UiRect clip = clips.peek();
        final ViewportCoordinates.FramebufferRect pixels = new ViewportCoordinates(
                transform.toScreenX(clip.x),
                transform.toScreenY(clip.y),
                clip.width * transform.scale(),
                clip.height * transform.scale())
                .framebufferRect(guiWidth, guiHeight, displayWidth, displayHeight);
        int left = pixels.left();
        int bottom = pixels.bottom();
        int right = left + pixels.width();
        int top = bottom + pixels.height();
        // Example: with a saved box (10, 10, 200, 100) and a mapped clip at left 0, bottom 50,
        // width 300, height 100, the edges become left 10, bottom 50, right 210, top 110.
        if (originalClip != null) {
            left = Math.max(left, originalClip[0]);
            bottom = Math.max(bottom, originalClip[1]);
            right = Math.min(right, originalClip[0] + originalClip[2]);
            top = Math.min(top, originalClip[1] + originalClip[3]);
        }
        glEnable(GL_SCISSOR_TEST);
        // Disjoint boxes give a zero width or height rather than a negative one, so nothing passes
        // the scissor.
        glScissor(left, bottom, Math.max(0, right - left), Math.max(0, top - bottom));
    }

    private void active() {
        if (scope == null) {
            throw new IllegalStateException("Renderer is not active");
        }
    }
}

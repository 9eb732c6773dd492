/*
 * Records the vertices a block of Tessellator calls appends and replays them later without running
 * the calls again. capture takes snapshots of the Tessellator state before and after the commands,
 * copies the new raw ints and keeps per-vertex masks from a TessellatorCapture session. replay
 * refuses unless the target's state matches the starting snapshot bit for bit. It then grows the
 * raw buffer if needed, copies the masked ints, advances the counters and applies the ending
 * snapshot. Both directions accept only a plain, drawing GL_QUADS Tessellator with consistent
 * bookkeeping.
 */
package com.velvelia.miaokatzecore.client.render;

import com.velvelia.miaokatzecore.client.render.internal.TessellatorCapture;
import com.velvelia.miaokatzecore.mixin.render.TessellatorAccessor;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.opengl.GL11;

/// Immutable raw vertex data and terminal state of a captured Tessellator draw, replayable onto a
/// Tessellator that is in the same starting state as at capture.
public final class TessellatorSlice {
    /**
     * Raw ints at 8 per vertex, so the length is always masks.length * 8.
     */
    private final int[] vertices;
    /**
     * One entry per vertex, choosing which optional ints replay writes.
     */
    private final byte[] masks;
    private final State input;
    private final State output;

    private TessellatorSlice(int[] vertices, byte[] masks, State input, State output) {
        this.vertices = vertices;
        this.masks = masks;
        this.input = input;
        this.output = output;
    }

    /// Runs the commands and records the vertices they append to a drawing `GL_QUADS` Tessellator.
    /// Returns null if the Tessellator is unsupported or the result is not a clean append.
    public static TessellatorSlice capture(Tessellator tessellator, Runnable commands) {
        // Nulls throw even on the unsupported path.
        Objects.requireNonNull(tessellator, "tessellator");
        Objects.requireNonNull(commands, "commands");

        TessellatorAccessor tess = supported(tessellator);
        if (tess == null) {
            // An unsupported Tessellator still runs the commands, but nothing is recorded.
            commands.run();
            return null;
        }

        State input = new State(tess);
        int start = tess.velvelia$getRawBufferIndex();
        int count = tess.velvelia$getVertexCount();
        int added = tess.velvelia$getAddedVertices();
        // The session starts at the current raw index and is closed in finally, so it ends even
        // when the commands throw.
        TessellatorCapture.Session session = TessellatorCapture.begin(tessellator, start);
        try {
            commands.run();
        } finally {
            session.close();
        }
        // The commands may have drawn, switched mode or stopped the Tessellator, so it is checked
        // again before any deltas are trusted.
        if (supported(tessellator) == null) return null;

        int vertexDelta = tess.velvelia$getVertexCount() - count;
        int rawDelta = tess.velvelia$getRawBufferIndex() - start;
        int addedDelta = tess.velvelia$getAddedVertices() - added;
        // For example, a single quad must give vertexDelta 4, rawDelta 32 and addedDelta 4;
        // anything else, including a shrink, returns null.
        if (!TessellatorSliceData.validDeltas(rawDelta, vertexDelta, addedDelta)) return null;
        byte[] masks = session.finish(vertexDelta);
        if (masks == null) return null;

        int[] raw = tess.velvelia$getRawBuffer();
        // The ints are copied, so later writes to the Tessellator buffer do not change the slice.
        return new TessellatorSlice(rawDelta == 0 ? new int[0]
                : Arrays.copyOfRange(raw, start, start + rawDelta), masks, input, new State(tess));
    }

    /// Appends the slice to a drawing `GL_QUADS` Tessellator whose state matches the one at capture.
    public boolean replay(Tessellator tessellator) {
        TessellatorAccessor tess = supported(tessellator);
        // The starting snapshot must match exactly, so the replayed ints mean what they meant at
        // capture.
        if (tess == null || !input.matches(tess)) return false;

        int start = tess.velvelia$getRawBufferIndex();
        long end = (long) start + vertices.length;
        long count = (long) tess.velvelia$getVertexCount() + masks.length;
        long added = (long) tess.velvelia$getAddedVertices() + masks.length;
        // Sums are done in long, and 32 ints are kept free past the end, the same headroom the
        // growth step keeps.
        if (end > Integer.MAX_VALUE - 32L || count > Integer.MAX_VALUE || added > Integer.MAX_VALUE) return false;

        int[] raw = tess.velvelia$getRawBuffer();
        int capacity = tess.velvelia$getRawBufferSize();
        if (vertices.length > 0 && end > capacity - 32L) {
            // Growth starts at 0x10000 ints for an empty buffer and doubles otherwise. For
            // example, capacity 65,536 with end 65,564 exceeds 65,504, so the buffer grows to
            // 131,072. An empty slice never triggers growth.
            int grown = capacity == 0 ? 0x10000 : capacity;
            while (end > grown - 32L) {
                // Doubling would overflow; take the exact size instead
                if (grown > 1073741819) { grown = (int) end + 32; break; }
                grown *= 2;
            }
            // Any existing contents up to the old capacity carry over into the grown array.
            raw = raw == null ? new int[grown] : Arrays.copyOf(raw, grown);
            tess.velvelia$setRawBuffer(raw);
            tess.velvelia$setRawBufferSize(grown);
        }

        // Ints that a vertex's mask leaves out keep whatever the target already held at those
        // positions.
        TessellatorSliceData.copy(vertices, masks, raw, start);
        tess.velvelia$setRawBufferIndex((int) end);
        tess.velvelia$setVertexCount((int) count);
        tess.velvelia$setAddedVertices((int) added);
        // The ending snapshot puts back the color, texture, offsets and flags that the captured
        // commands left behind.
        output.apply(tess);
        return true;
    }

    /**
     * Reports the retained vertex data in ints, not in bytes or vertices.
     */
    public int retainedInts() { return vertices.length; }

    /// Returns the accessor of a plain, drawing `GL_QUADS` Tessellator with consistent buffer bookkeeping, else null.
    private static TessellatorAccessor supported(Tessellator tessellator) {
        if (tessellator == null || tessellator.getClass() != Tessellator.class
                || !(tessellator instanceof TessellatorAccessor)) return null;
        TessellatorAccessor tess = (TessellatorAccessor) tessellator;
        int index = tess.velvelia$getRawBufferIndex();
        int count = tess.velvelia$getVertexCount();
        int capacity = tess.velvelia$getRawBufferSize();
        int[] raw = tess.velvelia$getRawBuffer();
        if (!tess.velvelia$getIsDrawing() || tess.velvelia$getDrawMode() != GL11.GL_QUADS
                || index < 0 || count < 0 || tess.velvelia$getAddedVertices() < 0
                || index != (long) count * 8 || capacity < index
                || (raw == null ? capacity != 0 : raw.length != capacity)) return null;
        return tess;
    }

    /**
     * Captures the per-vertex attribute values, their has-flags, the translation offsets and the
     * draw mode and drawing flags, all taken together from one accessor.
     */
    static final class State {
        private final double textureU;
        private final double textureV;
        private final int brightness;
        private final int color;
        private final int normal;
        private final boolean hasTexture;
        private final boolean hasColor;
        private final boolean hasBrightness;
        private final boolean hasNormals;
        private final boolean isColorDisabled;
        private final double xOffset;
        private final double yOffset;
        private final double zOffset;
        private final int drawMode;
        private final boolean isDrawing;

        State(TessellatorAccessor tess) {
            textureU = tess.velvelia$getTextureU();
            textureV = tess.velvelia$getTextureV();
            brightness = tess.velvelia$getBrightness();
            color = tess.velvelia$getColor();
            normal = tess.velvelia$getNormal();
            hasTexture = tess.velvelia$getHasTexture();
            hasColor = tess.velvelia$getHasColor();
            hasBrightness = tess.velvelia$getHasBrightness();
            hasNormals = tess.velvelia$getHasNormals();
            isColorDisabled = tess.velvelia$getIsColorDisabled();
            xOffset = tess.velvelia$getXOffset();
            yOffset = tess.velvelia$getYOffset();
            zOffset = tess.velvelia$getZOffset();
            drawMode = tess.velvelia$getDrawMode();
            isDrawing = tess.velvelia$getIsDrawing();
        }

        /**
         * Doubles are compared by raw bits, so -0.0 differs from 0.0 and identical NaN bits are
         * equal.
         */
        boolean matches(TessellatorAccessor tess) {
            return Double.doubleToRawLongBits(textureU) == Double.doubleToRawLongBits(tess.velvelia$getTextureU())
                    && Double.doubleToRawLongBits(textureV) == Double.doubleToRawLongBits(tess.velvelia$getTextureV())
                    && brightness == tess.velvelia$getBrightness() && color == tess.velvelia$getColor()
                    && normal == tess.velvelia$getNormal() && hasTexture == tess.velvelia$getHasTexture()
                    && hasColor == tess.velvelia$getHasColor() && hasBrightness == tess.velvelia$getHasBrightness()
                    && hasNormals == tess.velvelia$getHasNormals()
                    && isColorDisabled == tess.velvelia$getIsColorDisabled()
                    && Double.doubleToRawLongBits(xOffset) == Double.doubleToRawLongBits(tess.velvelia$getXOffset())
                    && Double.doubleToRawLongBits(yOffset) == Double.doubleToRawLongBits(tess.velvelia$getYOffset())
                    && Double.doubleToRawLongBits(zOffset) == Double.doubleToRawLongBits(tess.velvelia$getZOffset())
                    && drawMode == tess.velvelia$getDrawMode() && isDrawing == tess.velvelia$getIsDrawing();
        }

        /**
         * Writes every captured field back, including drawMode and isDrawing.
         */
        void apply(TessellatorAccessor tess) {
            tess.velvelia$setTextureU(textureU);
            tess.velvelia$setTextureV(textureV);
            tess.velvelia$setBrightness(brightness);
            tess.velvelia$setColor(color);
            tess.velvelia$setNormal(normal);
            tess.velvelia$setHasTexture(hasTexture);
            tess.velvelia$setHasColor(hasColor);
            tess.velvelia$setHasBrightness(hasBrightness);
            tess.velvelia$setHasNormals(hasNormals);
            tess.velvelia$setIsColorDisabled(isColorDisabled);
            tess.velvelia$setXOffset(xOffset);
            tess.velvelia$setYOffset(yOffset);
            tess.velvelia$setZOffset(zOffset);
            tess.velvelia$setDrawMode(drawMode);
            tess.velvelia$setIsDrawing(isDrawing);
        }
    }
}

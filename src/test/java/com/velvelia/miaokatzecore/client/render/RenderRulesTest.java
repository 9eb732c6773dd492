/*
 * Tests the data helpers behind tessellator capture, replay and the vertex streams without drawing
 * anything. The helpers covered are the per-vertex attribute copy, delta validation, nested
 * capture sessions on one tessellator, batch completeness and RGBA colour packing under both byte
 * orders.
 */
package com.velvelia.miaokatzecore.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.client.render.internal.TessellatorCapture;

import net.minecraft.client.renderer.Tessellator;

/** The data rules behind capture, replay and the vertex streams. */
class RenderRulesTest {
    @Test
    void replayCopiesOnlyTheAttributesEachVertexWrote() {
        // Three vertices of eight ints each, holding 100 to 123 so every copied slot is
        // recognisable.
        int[] source = new int[24];
        for (int i = 0; i < source.length; i++) source[i] = 100 + i;
        int[] target = new int[28];
        // Two full vertices go in one block; the third wrote position and texture (0x01) only.
        TessellatorSliceData.copy(source, new byte[] {0x0F, 0x0F, 0x01}, target, 4);
        // Mask 0x01 copies five of the third vertex's eight ints. So 16 + 5 = 21 ints land from
        // target offset 4, and its last three slots stay 0.
        assertArrayEquals(Arrays.copyOfRange(source, 0, 21), Arrays.copyOfRange(target, 4, 25));
        assertArrayEquals(new int[] {0, 0, 0}, Arrays.copyOfRange(target, 25, 28));

        // In the accepted case the first value is eight times the second (32 = 4 × 8). A third
        // value differing from the second, or negative deltas, is rejected.
        assertTrue(TessellatorSliceData.validDeltas(32, 4, 4));
        assertFalse(TessellatorSliceData.validDeltas(32, 4, 3));
        assertFalse(TessellatorSliceData.validDeltas(-8, -1, -1));
    }

    @Test
    void nestedCaptureSessionsInvalidateTogetherAndCloseOnce() {
        Tessellator tess = new Tessellator();
        // Two sessions nest on the same tessellator, both starting at vertex count 0.
        TessellatorCapture.Session outer = TessellatorCapture.begin(tess, 0);
        TessellatorCapture.Session inner = TessellatorCapture.begin(tess, 0);
        assertArrayEquals(new byte[0], inner.finish(0));
        assertNull(inner.finish(1), "a vertex count the session did not record");
        // A restart of the batch spoils every enclosing capture of that tessellator.
        TessellatorCapture.invalidate(tess);
        assertNull(inner.finish(0));
        assertNull(outer.finish(0));
        // Closing the inner session twice counts once. The outer session keeps the tessellator
        // active until it too is closed.
        inner.close();
        inner.close();
        assertTrue(TessellatorCapture.active(tess));
        outer.close();
        assertFalse(TessellatorCapture.active(tess));
    }

    @Test
    void streamBatchesMustBeCompleteAndColoursLandInRgbaOrder() {
        assertDoesNotThrow(() -> PackedVertexData.requireComplete(8, true));
        assertDoesNotThrow(() -> PackedVertexData.requireComplete(3, false));
        // A count that does not complete the batch throws instead of returning, so an incomplete
        // batch is caught before use.
        assertThrows(IllegalStateException.class, () -> PackedVertexData.requireComplete(6, true));
        assertThrows(IllegalStateException.class, () -> PackedVertexData.requireComplete(2, false));
        // Memory holds R, G, B, A in either byte order; channels truncate and clamp.
        assertEquals(0x7F0000FF, ScreenLineData.color(1.0F, 0.0F, 0.0F, 0.5F, ByteOrder.LITTLE_ENDIAN));
        assertEquals(0xFF00007F, ScreenLineData.color(1.0F, 0.0F, 0.0F, 0.5F, ByteOrder.BIG_ENDIAN));
        // Green 2.0 clamps to 0xFF and blue -1.0 clamps to 0, giving 0x7F00FF00.
        assertEquals(0x7F00FF00, ScreenLineData.color(0.0F, 2.0F, -1.0F, 0.5F, ByteOrder.LITTLE_ENDIAN));
        assertTrue(ScreenLineData.idle(false, 0, 0, 0));
        // A set first flag alone keeps the stream from counting as idle, even with all counts
        // zero.
        assertFalse(ScreenLineData.idle(true, 0, 0, 0));
    }
}

/*
 * Runs the client render helpers against the host Tessellator singleton in one test whose order
 * matters. Each step starts from the state the one before left. The capture draws into a batch
 * opened just before it, and the draw call then ends that batch. The streams are refused without
 * touching the batch. The state snapshot is taken while the tessellator is idle, before a new
 * batch is opened to test the refusal.
 */
package com.velvelia.miaokatzecore.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.client.preview.PreviewRenderScope;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.server.MinecraftServer;

/**
 * The render helpers on the client the start joins. Their accessor and capture mixins are listed
 * for the Mixin runtime, which is absent here, so the host tessellator lacks the bridge: capture
 * falls back to running the commands, and the streams refuse before any GL call. Meshes and the
 * tessellator snapshot run for real; GL scopes need a context and are not run.
 */
class RenderHelpersTest {
    @Test
    void helpersWorkTheHostTessellatorAndRefuseWhatTheyCannotBridge() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.CLIENT);
        assertTrue(server.mixins().containsAll(List.of("mixins.miaokatzecore.camera.json:render.TessellatorAccessor",
                "mixins.miaokatzecore.camera.json:render.MixinTessellatorCapture")));
        Tessellator tess = Tessellator.field_78398_a;

        // A batch must be open for the cube's vertices. Capture returns null for lack of the
        // bridge, but still runs the commands exactly once.
        tess.func_78382_b();
        int[] runs = {0};
        assertNull(TessellatorSlice.capture(tess, () -> {
            runs[0]++;
            SolidMesh.cubeVertices(tess, 0, 0, 0, 1, 1, 1);
        }));
        assertEquals(1, runs[0]);
        // Six faces of four vertices, eight ints each.
        assertEquals(6 * 4 * 8 * 4, tess.func_78381_a());

        // Try-with-resources closes both streams even if an assertion inside fails.
        try (ScreenLineStream lines = new ScreenLineStream(); PackedVertexStream packed = new PackedVertexStream()) {
            assertFalse(lines.begin(tess));
            assertEquals(ScreenLineStream.Rejection.MISSING_BRIDGE, lines.lastRejection());
            assertFalse(packed.begin(tess, PackedVertexStream.Layout.COLOR_QUADS));
            assertEquals(PackedVertexStream.Rejection.MISSING_BRIDGE, packed.lastRejection());
            // An anonymous subclass is not the host tessellator, so it is refused as foreign
            // instead of as lacking the bridge.
            assertFalse(lines.begin(new Tessellator() { }));
            assertEquals(ScreenLineStream.Rejection.FOREIGN_TESSELLATOR, lines.lastRejection());
            assertEquals(0, packed.retainedBytes());
        }
        // On a pool thread, begin is refused as not on the render thread, and the stream is closed
        // inside the task before its rejection is returned.
        assertEquals(ScreenLineStream.Rejection.NOT_RENDER_THREAD, CompletableFuture.supplyAsync(() -> {
            try (ScreenLineStream worker = new ScreenLineStream()) {
                worker.begin(tess);
                return worker.lastRejection();
            }
        }).get());

        // The snapshot refuses an open batch and puts back the tessellator as it was.
        PreviewRenderScope.ClientTessState idle = new PreviewRenderScope.ClientTessState(tess);
        // An open batch makes a second snapshot throw. restore() then returns the tessellator to
        // the idle state taken first.
        tess.func_78382_b();
        assertThrows(IllegalStateException.class, () -> new PreviewRenderScope.ClientTessState(tess));
        idle.restore();
        // box and squareRing each start and finish their own batch, so no batch is open afterwards
        // and the draw call throws.
        SolidMesh.box(0, 0, 0, 1, 1, 1, 0xFF8000, 1.0F);
        SolidMesh.squareRing(1, 2, 0.1, 0x00FF00, 0.5F);
        assertThrows(IllegalStateException.class, tess::func_78381_a, "every mesh ends its own batch");
    }
}

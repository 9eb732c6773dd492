package com.velvelia.miaokatzecore.client.camera.slice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.embeddedt.embeddium.impl.render.chunk.ChunkUpdateType;
import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkTaskOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.executor.ChunkJobResult;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import com.gtnewhorizons.angelica.glsm.backend.BackendManager;
import com.gtnewhorizons.angelica.glsm.backend.RenderBackend;
import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;
import com.velvelia.miaokatzecore.client.camera.SliceState;
import com.velvelia.miaokatzecore.mixin.camera.slice.shader.MixinSliceFragmentShaderGenerator;
import com.velvelia.miaokatzecore.mixin.camera.slice.shader.MixinSliceVertexShaderGenerator;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.IBlockAccess;

/**
 * A world cut above y 64 on the Angelica client the start joins: the affected sections are rebuilt,
 * their meshes see the hidden rows as air with the cut faces open and lit, stale output is dropped,
 * and the patched shaders get the slice uniforms.
 */
class HeightSliceTest {
    /** The section manager with the rebuild entry that MixinSliceUploadManager adds. */
    static final class Sections extends RenderSectionManager implements SliceMeshScheduler {
        @Override public void core$scheduleSliceRebuild(RenderSection section) {
            scheduleRebuild(section.getChunkX(), section.getChunkY(), section.getChunkZ(), true);
        }
    }

    /** A build output with the snapshot slot that MixinSliceBuildOutput adds. */
    static final class Output extends ChunkBuildOutput implements SliceMeshOutput {
        private SliceMeshes.Snapshot snapshot;
        Output(RenderSection render) { super(render, 0); }
        @Override public SliceMeshes.Snapshot core$getSliceSnapshot() { return snapshot; }
        @Override public void core$setSliceSnapshot(SliceMeshes.Snapshot value) { snapshot = value; }
    }

    /** GL's part for one linked program: its uniforms are those its sources declare, and keep what is set. */
    static final class Program extends RenderBackend {
        final List<String> uniforms = new ArrayList<>();
        final Map<String, float[]> values = new HashMap<>();

        Program(String... sources) {
            Matcher uniform = Pattern.compile("uniform\\s+\\w+\\s+(\\w+)\\s*;").matcher(String.join("\n", sources));
            while (uniform.find()) uniforms.add(uniform.group(1));
        }

        @Override public boolean isSDLGPU() { return false; }
        @Override public int getUniformLocation(int program, String name) { return program == 1 ? uniforms.indexOf(name) : -1; }
        @Override public int getInteger(int name) { return 1; }
        @Override public void uniform1i(int location, int value) { values.put(uniforms.get(location), new float[] {value}); }
        @Override public void uniform1f(int location, float value) { values.put(uniforms.get(location), new float[] {value}); }
        @Override public void uniform3f(int location, float x, float y, float z) { values.put(uniforms.get(location), new float[] {x, y, z}); }
        @Override public void uniform4f(int location, float x, float y, float z, float w) {
            values.put(uniforms.get(location), new float[] {x, y, z, w});
        }
    }

    @Test
    void sectionsCutAtAHeightAreRebuiltOpenLitAndShaded() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.CLIENT);
        assertTrue(server.mixins().contains("mixins.miaokatzecore.camera.json:camera.slice.mesh.MixinSliceSortTask"));
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = new WorldClient();
        mc.field_71441_e = world;
        Block stone = new Block();
        for (int y = 62; y <= 64; y++) world.func_147465_d(0, y, 0, stone, 0, 3);
        Sections sections = new Sections();
        sections.onChunkAdded(0, 0);
        List<RenderSection> column = new ArrayList<>(sections.getAllRenderSections());
        RenderSection cut = column.get(3), above = column.get(4);
        String vertex = patch(MixinSliceVertexShaderGenerator.class, "core$sliceVertex",
                "#version 330 core\nin vec3 a_Position;\nuniform mat4 u_MVP;\nvoid main() {\n  gl_Position = u_MVP * vec4(a_Position, 1.0);\n}\n");
        String fragment = patch(MixinSliceFragmentShaderGenerator.class, "core$sliceFragment",
                "#version 330 core\nout vec4 color;\nvoid main() {\n  color = vec4(1.0);\n}\n");
        assertTrue(fragment.contains("void main() {\n  coreSliceDiscard();") && fragment.contains("const float coreSliceBayer[16]"));
        Program program = new Program(vertex, fragment);
        BackendManager.RENDER_BACKEND = program;

        // Angelica reports its section manager (MixinAngelicaSliceManager); the camera freezes the slice.
        SliceMeshes.managerCreated(world, sections);
        HeightSlice slice = HeightSlice.below(64, 1.5).withLightCompensation(true);
        SliceBackend.Snapshot frozen = SliceBackend.freeze(mc, 7L, slice);
        assertSame(slice, frozen.displayed);
        assertEquals(SliceState.READY, frozen.state);
        for (RenderSection section : column) {
            assertEquals(section == cut || section == above ? ChunkUpdateType.IMPORTANT_REBUILD : null,
                    section.getPendingUpdate(), "section " + section.getChunkY());
        }

        // The rebuild task of the cut section (MixinAngelicaSliceTask) meshes through the slice view.
        SliceMeshes.Snapshot[] stamp = new SliceMeshes.Snapshot[1];
        SliceMeshes.taskCreated(sections, cut, (SliceMeshTask) snapshot -> stamp[0] = snapshot);
        IBlockAccess view = SliceMeshes.renderAccess(stamp[0], world, 63);
        assertSame(Blocks.field_150350_a, view.func_147439_a(0, 64, 0));
        assertSame(stone, view.func_147439_a(0, 62, 0));
        assertEquals(0, world.func_72802_i(0, 63, 0, 0));
        assertEquals(15 << 20, view.func_72802_i(0, 63, 0, 0));
        try (SliceMeshes.FaceScope ignored = SliceMeshes.enter(stamp[0], view, 0, 63, 0)) {
            assertTrue(SliceMeshes.opensFace(view, 0, 64, 0, 1));
            assertFalse(SliceMeshes.opensFace(view, 0, 62, 0, 0));
            assertSame(slice, SliceMeshes.lightingSlice());
        }

        // Output built for the slice is kept; untagged output of an affected section is dropped.
        Output built = SliceMeshes.tag(new Output(cut), stamp[0]);
        Output stale = new Output(above);
        ArrayList<ChunkJobResult.Success<? extends ChunkTaskOutput>> results = new ArrayList<>(
                List.of(new ChunkJobResult.Success<>(built), new ChunkJobResult.Success<>(stale)));
        SliceMeshes.filter(sections, results);
        assertEquals(1, results.size());
        assertTrue(stale.isDeleted() && !built.isDeleted());
        SliceMeshes.uploaded(sections, results);
        assertEquals(1L, SliceBackend.freeze(mc, 7L, slice).geometryRevision);

        // While a terrain pass draws, the bound program gets the frame's uniforms; leaving turns it off.
        CameraPose pose = new CameraPose(0.5, 64.25, 0.5, 0.0, 30.0);
        SliceShaders.beginFrame(new SliceShaders.FrameData(true, -1.0e20, 64, 1.5, pose,
                new OrthographicProjection(20, 10, 40, 0.05, 200), 0, 0, 854, 480));
        try (SliceShaders.Scope ignored = SliceShaders.domain(SliceShaders.Domain.TERRAIN)) {
            SliceShaders.upload(1);
        }
        assertArrayEquals(new float[] {-1.0e20F, -0.25F, 1.5F}, program.values.get("u_CoreSliceBounds"), 1e-6F);
        assertArrayEquals(new float[] {0.0F, 0.8660254F, 0.5F, 20.0F}, program.values.get("u_CoreSliceWorldUp"), 1e-6F);
        assertArrayEquals(new float[] {20.0F, 10.0F, -99.975F, -100.025F},
                program.values.get("u_CoreSliceInverseProjection"), 1e-4F);
        assertArrayEquals(new float[] {0.25F}, program.values.get("u_CoreSliceLayerOffset"));
        assertArrayEquals(new float[] {0.0F}, program.values.get("u_CoreSliceEnabled"));
        SliceShaders.endFrame();
        assertNull(program.values.get("u_MVP"));
    }

    /** Runs a shader generator's handler at RETURN, as Mixin does, and returns the replaced source. */
    static String patch(Class<?> mixin, String handler, String generated) throws Exception {
        Method method = mixin.getDeclaredMethod(handler, CallbackInfoReturnable.class);
        method.setAccessible(true);
        CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("generate", true, generated);
        method.invoke(null, cir);
        return cir.getReturnValue();
    }
}

/*
 * Decides, for each mixin class, whether it is applied, based on its package prefix. Preview and
 * capture mixins depend on a one-time bytecode check of the classes they target, GTNL mixins defer
 * to GTNLMixinSelection, and everything else is applied. Each check reads the target .class files
 * as resources through this plugin's class loader without loading them, parses them into ASM
 * ClassNode trees, and tests for exact member names and descriptors. Results are stored in static
 * final fields of nested holder classes, so each check runs at most once, the first time a mixin
 * from its package is queried. Missing or unreadable class files make a check false rather than
 * throwing.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.compat.gtnl.GTNLMixinSelection;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class GTSRMixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves refmap handling to the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Prefixes are tested in order, and a name matching none of them falls through to true.
        if (mixinClassName.startsWith("com.velvelia.gtsr.mixin.nei.")) {
            // Reading SUPPORTED first initializes the holder class, which runs the bytecode check
            // once; later mixins in the same package reuse the stored result.
            return BlockRendererPreviewShape.SUPPORTED;
        }
        if (mixinClassName.startsWith("com.velvelia.gtsr.mixin.angelica.")) {
            return AngelicaCaptureShape.SUPPORTED;
        }
        if (mixinClassName.startsWith("com.velvelia.gtsr.mixin.gtnl.")) {
            return GTNLMixinSelection.shouldApply(mixinClassName);
        }
        return true;
    }

    // Checks the bytecode of the preview renderer classes for the members the preview mixins rely on.
    private static final class BlockRendererPreviewShape {
        /**
         * Computed once during class initialization; false whenever either class file is missing,
         * unreadable, or lacks any expected member.
         */
        private static final boolean SUPPORTED = hasPreviewShape();

        private static boolean hasPreviewShape() {
            ClassLoader loader = GTSRMixinPlugin.class.getClassLoader();
            // Both streams are opened in one try-with-resources, so a stream that did open is
            // still closed when the other is null.
            try (InputStream sceneBytes = loader.getResourceAsStream(
                    "blockrenderer6343/client/renderer/WorldSceneRenderer.class");
                    InputStream worldBytes = loader.getResourceAsStream(
                            "blockrenderer6343/client/world/TrackedDummyWorld.class")) {
                // getResourceAsStream returns null when the resource is not found, which counts as
                // unsupported rather than as an error.
                if (sceneBytes == null || worldBytes == null) return false;
                ClassNode scene = new ClassNode();
                ClassNode world = new ClassNode();
                // SKIP_DEBUG and SKIP_FRAMES drop debug tables and stack map frames, which no
                // check reads, but keep method bodies so call sites can still be scanned.
                new ClassReader(sceneBytes).accept(scene, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                // The return chain below short-circuits at the first miss, and for each world
                // method either of its two listed names is accepted. The drawWorld test also
                // requires exactly one fastIterable call, because it reuses the counter from
                // AngelicaCaptureShape, and that call initializes that holder too.
                new ClassReader(worldBytes).accept(world, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                // Accepts either deobfuscated or SRG names for the inherited world methods.
                return method(scene, "renderBlocks", "(Lnet/minecraft/client/renderer/Tessellator;Lit/unimi/dsi/fastutil/longs/LongCollection;Z)V")
                        && method(scene, "<init>", "(Lblockrenderer6343/client/world/TrackedDummyWorld;)V")
                        && field(scene, "bufferBuilder", "Lnet/minecraft/client/renderer/RenderBlocks;")
                        && field(scene, "renderAllFaces", "Z")
                        && field(scene, "renderedBlocks", "Lit/unimi/dsi/fastutil/longs/LongSet;")
                        && field(scene, "onRender", "Ljava/util/function/Consumer;")
                        && method(scene, "resetRenderedBlocks", "()V")
                        && method(scene, "setRenderAllFaces", "(Z)V")
                        && AngelicaCaptureShape.calls(scene, "drawWorld", "it/unimi/dsi/fastutil/longs/Long2ObjectMaps",
                        "fastIterable", "(Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;)Lit/unimi/dsi/fastutil/objects/ObjectIterable;")
                        && field(world, "tileMap", "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;")
                        && method(world, "clear", "()V")
                        && (method(world, "setBlock", "(IIILnet/minecraft/block/Block;II)Z")
                                || method(world, "func_147465_d", "(IIILnet/minecraft/block/Block;II)Z"))
                        && (method(world, "setBlockMetadataWithNotify", "(IIIII)Z")
                                || method(world, "func_72921_c", "(IIIII)Z"))
                        && (method(world, "setTileEntity", "(IIILnet/minecraft/tileentity/TileEntity;)V")
                                || method(world, "func_147455_a", "(IIILnet/minecraft/tileentity/TileEntity;)V"))
                        && (method(world, "removeTileEntity", "(III)V")
                                || method(world, "func_147475_p", "(III)V"))
                        && method(world, "setVisibleYLevel", "(I)V");
            } catch (IOException unreadable) {
                // An IOException while reading or parsing makes the preview mixins be skipped
                // instead of failing the load.
                return false;
            }
        }

        /**
         * Scans only the methods declared in this class, since inherited ones are not in
         * node.methods. Name and descriptor must both match exactly, so an overload with another
         * signature does not count.
         */
        private static boolean method(ClassNode node, String name, String descriptor) {
            for (MethodNode method : node.methods) {
                if (method.name.equals(name) && method.desc.equals(descriptor)) return true;
            }
            return false;
        }

        /**
         * Same exact name-and-descriptor match as method, over declared fields only.
         */
        private static boolean field(ClassNode node, String name, String descriptor) {
            for (FieldNode field : node.fields) {
                if (field.name.equals(name) && field.desc.equals(descriptor)) return true;
            }
            return false;
        }
    }

    // Checks the bytecode of Angelica's chunk meshing classes for the call sites the capture mixins wrap.
    private static final class AngelicaCaptureShape {
        /**
         * Computed once on first access, either from shouldApplyMixin or from the preview check's
         * use of calls.
         */
        private static final boolean SUPPORTED = hasCaptureShape();

        private static boolean hasCaptureShape() {
            // Resource names use slashes and the .class suffix, the form getResourceAsStream
            // expects.
            String context = "com/gtnewhorizons/angelica/rendering/celeritas/"
                    + "AngelicaChunkBuildContext.class";
            String task = "com/gtnewhorizons/angelica/rendering/celeritas/"
                    + "AngelicaChunkBuilderMeshingTask.class";
            ClassLoader loader = GTSRMixinPlugin.class.getClassLoader();
            try (InputStream contextBytes = loader.getResourceAsStream(context);
                    InputStream taskBytes = loader.getResourceAsStream(task)) {
                // If either class file is absent, the capture mixins are skipped.
                if (contextBytes == null || taskBytes == null) return false;
                ClassNode contextNode = new ClassNode();
                ClassNode taskNode = new ClassNode();
                new ClassReader(contextBytes).accept(contextNode,
                        ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                new ClassReader(taskBytes).accept(taskNode,
                        ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                // Signature of the copyRawBuffer call site: an int array, two ints, two int
                // arrays, the build buffers, a material and two booleans, returning void.
                String descriptor = "([III[I[I"
                        + "Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildBuffers;"
                        + "Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;"
                        + "ZZ)V";
                // Signature of encodeTessellated, shared by the renderBlock and finishDeferred
                // call sites that are both checked below.
                String encodeDescriptor = "([III[I[I"
                        + "Lnet/minecraft/block/Block;"
                        + "Lorg/embeddedt/embeddium/impl/render/chunk/compile/ChunkBuildBuffers;"
                        + "Lcom/gtnewhorizons/angelica/rendering/celeritas/"
                        + "AngelicaChunkBuildContext;"
                        + "Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;"
                        + "ZLcom/gtnewhorizons/angelica/rendering/celeritas/iris/"
                        + "ContextAwareChunkVertexEncoder;)V";
                // Four call sites must each appear exactly once in their caller. encodeTessellated
                // calls copyRawBuffer, renderBlock and finishDeferred each call encodeTessellated,
                // and copyRawBuffer calls getVertexBuffer.
                return calls(taskNode, "encodeTessellated",
                        "com/gtnewhorizons/angelica/rendering/celeritas/AngelicaChunkBuildContext",
                        "copyRawBuffer", descriptor)
                        && calls(taskNode, "renderBlock",
                                "com/gtnewhorizons/angelica/rendering/celeritas/"
                                        + "AngelicaChunkBuilderMeshingTask",
                                "encodeTessellated", encodeDescriptor)
                        && calls(taskNode, "finishDeferred",
                                "com/gtnewhorizons/angelica/rendering/celeritas/"
                                        + "AngelicaChunkBuilderMeshingTask",
                                "encodeTessellated", encodeDescriptor)
                        && calls(contextNode, "copyRawBuffer",
                                "org/embeddedt/embeddium/impl/render/chunk/compile/buffers/"
                                        + "ChunkModelBuilder",
                                "getVertexBuffer",
                                "(Lorg/embeddedt/embeddium/impl/model/quad/properties/"
                                        + "ModelQuadFacing;)Lorg/embeddedt/embeddium/impl/"
                                        + "render/chunk/vertex/builder/ChunkMeshBufferBuilder;");
            } catch (IOException unreadable) {
                // A read or parse failure disables the capture mixins instead of propagating.
                return false;
            }
        }

        // True only if exactly one matching call site exists across all methods with the given name.
        private static boolean calls(ClassNode node, String methodName, String owner,
                String name, String descriptor) {
            // Counts are pooled over every overload named methodName. For example, one call in
            // each of two overloads gives 2 and fails, and a method with no such call gives 0 and
            // also fails. The owner must match exactly, so the same call made through another
            // owner class is not counted.
            int matches = 0;
            for (MethodNode method : node.methods) {
                if (!method.name.equals(methodName)) continue;
                // toArray takes a snapshot of the instruction list so it can be iterated as an
                // array.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction instanceof MethodInsnNode invocation
                            && invocation.owner.equals(owner)
                            && invocation.name.equals(name)
                            && invocation.desc.equals(descriptor)) {
                        matches++;
                    }
                }
            }
            // Requiring exactly one match keeps each wrap aimed at a single call site.
            return matches == 1;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // A null list means the plugin adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}

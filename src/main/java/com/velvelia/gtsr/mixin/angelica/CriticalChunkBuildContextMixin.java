/*
 * While a critical-material capture is active, this swaps the facing that copyRawBuffer passes to
 * getVertexBuffer for UNASSIGNED, so the copied quads go into that single bucket instead of the
 * one for their own facing. Outside a capture the facing passes through unchanged.
 */
package com.velvelia.gtsr.mixin.angelica;

import com.velvelia.gtsr.client.critical.CriticalAngelicaCompat;

import org.embeddedt.embeddium.impl.model.quad.properties.ModelQuadFacing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(
        targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaChunkBuildContext",
        remap = false)
public abstract class CriticalChunkBuildContextMixin {

    /**
     * Index 0 is the ModelQuadFacing argument of getVertexBuffer, and require = 1 makes the mixin
     * fail to apply if copyRawBuffer contains no such call.
     */
    @ModifyArg(
            method = "copyRawBuffer",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/embeddedt/embeddium/impl/render/chunk/compile/buffers/ChunkModelBuilder;getVertexBuffer(Lorg/embeddedt/embeddium/impl/model/quad/properties/ModelQuadFacing;)Lorg/embeddedt/embeddium/impl/render/chunk/vertex/builder/ChunkMeshBufferBuilder;"),
            index = 0,
            require = 1)
    private ModelQuadFacing gtsr$criticalBucket(ModelQuadFacing facing) {
        return CriticalAngelicaCompat.isCapturing() ? ModelQuadFacing.UNASSIGNED : facing;
    }
}

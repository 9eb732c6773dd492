/*
 * After uploadMeshes returns, walks each job result it was given and reports the result's output
 * to MachineVisualVisibility. Outputs recorded earlier by MachineVisualMeshingMixin's finishBuild
 * are thereby matched with the moment their meshes were uploaded.
 */
package com.velvelia.gtsr.mixin.angelica;

import com.velvelia.gtsr.client.machinevisual.MachineVisualVisibility;

import java.util.Collection;

import org.embeddedt.embeddium.impl.gl.device.CommandList;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "org.embeddedt.embeddium.impl.render.chunk.region.RenderRegionManager",
        remap = false)
public abstract class MachineVisualUploadMixin {

    @Inject(
            method = "uploadMeshes",
            at = @At("RETURN"),
            require = 1)
    private void gtsr$machineMasksUploaded(
            CommandList commandList,
            Collection<?> results,
            Runnable sync,
            CallbackInfo callback) {
        for (Object result : results) {
            // Only ChunkJobResult Success objects get this accessor, so results of any other kind
            // are skipped.
            if (!(result instanceof MachineVisualJobResultAccess access)) {
                continue;
            }
            Object output = access.gtsr$output();
            // A ChunkBuildOutput is reported with its section, the section's origin and whether it
            // produced no meshes; any other output object is passed to uploaded on its own.
            if (output instanceof ChunkBuildOutput buildOutput) {
                MachineVisualVisibility.uploadedSection(
                        output,
                        buildOutput.render,
                        buildOutput.render.getOriginX(),
                        buildOutput.render.getOriginY(),
                        buildOutput.render.getOriginZ(),
                        buildOutput.meshes.isEmpty());
            } else {
                MachineVisualVisibility.uploaded(output);
            }
        }
    }
}

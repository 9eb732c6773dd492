/*
 * Exposes the output field of a successful ChunkJobResult as a plain Object, so
 * MachineVisualUploadMixin can read a finished job's result.
 */
package com.velvelia.gtsr.mixin.angelica;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(
        targets = "org.embeddedt.embeddium.impl.render.chunk.compile.executor.ChunkJobResult$Success",
        remap = false)
public interface MachineVisualJobResultAccess {

    @Accessor("output")
    Object gtsr$output();
}

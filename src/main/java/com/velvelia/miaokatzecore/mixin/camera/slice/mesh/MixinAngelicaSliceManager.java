/*
 * Connects Angelica's render section manager to SliceMeshes at two points. After construction it
 * hands the manager and its client world to SliceMeshes.managerCreated, and after each
 * createRebuildTask it passes the manager, the section and the newly built task to
 * SliceMeshes.taskCreated. Construction always precedes any rebuild-task call on the same manager,
 * so managerCreated has already seen a manager by the time taskCreated sees it.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import net.minecraft.client.multiplayer.WorldClient;

import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput;
import org.embeddedt.embeddium.impl.render.chunk.compile.tasks.ChunkBuilderTask;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaRenderSectionManager", remap = false)
public abstract class MixinAngelicaSliceManager {
    /**
     * Shadowed client world of the manager, read only after the constructor has assigned it.
     */
    @Shadow @Final private WorldClient world;

    /**
     * Injecting at RETURN means the world field is already set when it is read.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void core$attachSliceManager(CallbackInfo ci) {
        SliceMeshes.managerCreated(world, (RenderSectionManager) (Object) this);
    }

    @Inject(method = "createRebuildTask",
        at = @At("RETURN"),
        remap = false)
    private void core$freezeTaskSlice(RenderSection section, int frame,
        CallbackInfoReturnable<ChunkBuilderTask<ChunkBuildOutput>> cir) {
        // The returned task is only read here; the caller still receives exactly the task
        // createRebuildTask built.
        SliceMeshes.taskCreated((RenderSectionManager) (Object) this, section, cir.getReturnValue());
    }
}

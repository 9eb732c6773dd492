/*
 * Brackets each chunk-section rebuild with MachineVisualVisibility calls so that hidden-machine
 * masks are built alongside the geometry. At the head of updateRenderer, when field_78939_q is
 * set, it opens the section and the build. At return it finishes the build, ends it and marks it
 * uploaded, in that order.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.client.machinevisual.MachineVisualVisibility;

import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldRenderer.class)
public abstract class WorldRendererMachineVisualMixin {

    @Shadow
    public World field_78924_a;

    @Shadow
    public int field_78923_c;

    @Shadow
    public int field_78920_d;

    @Shadow
    public int field_78921_e;

    @Shadow
    public boolean field_78939_q;

    /**
     * Per-renderer copy of the flag, taken on entry, so the RETURN hook acts on the same decision
     * even if updateRenderer changes field_78939_q while rebuilding.
     */
    private boolean gtsr$buildingMachineMasks;

    @Inject(method = "updateRenderer", at = @At("HEAD"))
    private void gtsr$beginMachineMasks(EntityLivingBase viewer, CallbackInfo callback) {
        gtsr$buildingMachineMasks = field_78939_q;
        if (gtsr$buildingMachineMasks) {
            MachineVisualVisibility
                    .beginSection((WorldRenderer) (Object) this, field_78924_a, field_78923_c, field_78920_d, field_78921_e);
            MachineVisualVisibility.beginBuild((WorldRenderer) (Object) this, field_78924_a);
        }
    }

    @Inject(method = "updateRenderer", at = @At("RETURN"))
    private void gtsr$commitMachineMasks(EntityLivingBase viewer, CallbackInfo callback) {
        // Sections that were not rebuilding opened nothing at the head, so there is nothing to
        // finish.
        if (!gtsr$buildingMachineMasks) {
            return;
        }

        WorldRenderer renderer = (WorldRenderer) (Object) this;
        MachineVisualVisibility.finishBuild(renderer, renderer);
        MachineVisualVisibility.endBuild();
        MachineVisualVisibility.uploaded(renderer);
    }
}

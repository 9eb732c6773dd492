/*
 * Adjusts the packed light word that Angelica's LightDataCache.compute returns, using the slice
 * from SliceMeshes.lightingSlice() and the rules in SliceLightingRules.
 */
package com.velvelia.miaokatzecore.mixin.camera.slice.mesh;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.client.camera.slice.SliceLightingRules;
import com.velvelia.miaokatzecore.client.camera.slice.SliceMeshes;

import org.embeddedt.embeddium.impl.model.light.data.LightDataAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.light.LightDataCache", remap = false)
public abstract class MixinSliceLightDataCache {
    @Inject(method = "compute", at = @At("RETURN"), cancellable = true, remap = false)
    private void core$cutLight(int x, int y, int z, CallbackInfoReturnable<Integer> cir) {
        HeightSlice slice = SliceMeshes.lightingSlice();
        // When compensates is false, the computed value is returned unchanged.
        if (!SliceLightingRules.compensates(slice, y)) {
            return;
        }
        int original = cir.getReturnValue();
        // A removed sample is rebuilt from scratch: ambient occlusion 1.0 and sky light 15,
        // keeping only the original block light and the value unpacked by unpackLU.
        if (SliceLightingRules.removedSample(slice, y)) {
            cir.setReturnValue(LightDataAccess.packAO(1.0F) | LightDataAccess.packSL(15)
                | LightDataAccess.packBL(LightDataAccess.unpackBL(original))
                | LightDataAccess.packLU(LightDataAccess.unpackLU(original)));
            return;
        }
        // Otherwise the bits covered by packSL(15) are cleared and then set, leaving ambient
        // occlusion, block light and the rest of the word as computed.
        cir.setReturnValue((original & ~LightDataAccess.packSL(15)) | LightDataAccess.packSL(15));
    }
}

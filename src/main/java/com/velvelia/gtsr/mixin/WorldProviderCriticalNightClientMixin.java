/*
 * Sets the provider-level sun brightness to zero whenever CriticalNightClock.isNight holds for the
 * provider's world. Remapping is off, so the method name is matched exactly as written.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.critical.CriticalNightClock;

import net.minecraft.world.WorldProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldProvider.class)
public abstract class WorldProviderCriticalNightClientMixin {

    @Inject(method = "getSunBrightness", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void gtsr$noSun(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(0.0F);
        }
    }
}

/*
 * Forces the personal-dimension world provider to report night whenever CriticalNightClock.isNight
 * holds for its world: isDaytime answers false, both sun brightness methods answer zero, and the
 * celestial angle is pinned at midnight. @Pseudo lets the mixin be skipped when the target class
 * is absent, and the require counts make each hook fail if a present target has no matching
 * method.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.critical.CriticalNightClock;

import net.minecraft.world.WorldProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.eigenraven.personalspace.world.PersonalWorldProvider", remap = false)
public abstract class PersonalWorldProviderCriticalNightMixin {

    @Inject(method = "isDaytime", at = @At("HEAD"), cancellable = true, require = 1)
    private void gtsr$night(CallbackInfoReturnable<Boolean> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(Boolean.FALSE);
        }
    }

    @Inject(
            method = { "getSunBrightness", "getSunBrightnessFactor" },
            at = @At("HEAD"),
            cancellable = true,
            require = 2)
    private void gtsr$noSun(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(0.0F);
        }
    }

    /**
     * Both names are listed because remapping is off, and require = 1 accepts whichever one is
     * present. 0.5 is the vanilla midnight angle, half a turn from noon at 0.
     */
    @Inject(
            method = { "calculateCelestialAngle", "func_76563_a" },
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private void gtsr$midnight(long time, float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(0.5F);
        }
    }
}

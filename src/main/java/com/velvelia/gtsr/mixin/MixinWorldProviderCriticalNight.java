/*
 * Applies the same night overrides at the WorldProvider level, reading the provider's world from
 * field_76579_a on every call. While CriticalNightClock.isNight holds for that world, isDaytime is
 * false, sun brightness and moon phase factor are 0.0F, calculateCelestialAngle is 0.5F and
 * getMoonPhase is 4, each cancelling the original. getWorldTime follows the same order as the
 * World mixin: sampled client time first, then the clock's time, and otherwise the original.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.client.critical.CriticalNightClient;
import com.velvelia.gtsr.common.critical.CriticalNightClock;

import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldProvider.class)
public abstract class MixinWorldProviderCriticalNight {

    @Inject(
        method = "isDaytime",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void gtsr$night(CallbackInfoReturnable<Boolean> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
        method = "getSunBrightnessFactor",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void gtsr$noSun(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(
        method = "calculateCelestialAngle",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void gtsr$midnight(long time, float partialTicks,
            CallbackInfoReturnable<Float> cir) {
        // The time and partialTicks arguments are ignored at night, so the same 0.5F comes back
        // for any input.
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(0.5F);
        }
    }

    @Inject(
        method = "getCurrentMoonPhaseFactor",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void gtsr$moonlight(CallbackInfoReturnable<Float> cir) {
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(0.0F);
        }
    }

    // Moon phase 4 is the new moon.
    @Inject(
        method = "getMoonPhase",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void gtsr$newMoon(long time, CallbackInfoReturnable<Integer> cir) {
        // The time argument is ignored while night holds.
        if (CriticalNightClock.isNight(((WorldProvider) (Object) this).field_76579_a)) {
            cir.setReturnValue(4);
        }
    }

    @Inject(
        method = "getWorldTime",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void gtsr$time(CallbackInfoReturnable<Long> cir) {
        World world = ((WorldProvider) (Object) this).field_76579_a;
        // Sampling is consulted only when the world is non-null and its field_72995_K is true;
        // otherwise control moves on to the clock lookup.
        if (world != null && world.field_72995_K
                && CriticalNightClient.isSampling(world)) {
            cir.setReturnValue(CriticalNightClient.sampledTime(world));
            return;
        }
        // A null time from the clock leaves the original getWorldTime to run.
        Long time = CriticalNightClock.time(((WorldProvider) (Object) this).field_76579_a);
        if (time != null) cir.setReturnValue(time);
    }
}

/*
 * Overrides World time and sky queries from two sources, checked in order. On a world whose
 * field_72995_K is true while CriticalNightClient is sampling it, getWorldTime and
 * getCelestialAngle answer from the sampled time. Otherwise, a non-null CriticalNightClock.time
 * replaces the world time and also drives the angle. While CriticalNightClock.isNight holds,
 * daytime, skylight subtraction, sun brightness and moon phase factor are fixed values; when
 * neither source applies, each original method runs unchanged.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.client.critical.CriticalNightClient;
import com.velvelia.gtsr.common.critical.CriticalNightClock;

import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(World.class)
public abstract class MixinWorldCriticalTime {

    @Inject(method = "getWorldTime", at = @At("HEAD"), cancellable = true, require = 1)
    private void gtsr$localTime(CallbackInfoReturnable<Long> cir) {
        World world = (World) (Object) this;
        // The sampling branch returns early, so it takes precedence over the clock even when the
        // clock has a time.
        if (world.field_72995_K && CriticalNightClient.isSampling(world)) {
            cir.setReturnValue(CriticalNightClient.sampledTime(world));
            return;
        }
        // A null time means no override, and the original getWorldTime runs.
        Long time = CriticalNightClock.time(world);
        if (time != null) cir.setReturnValue(time);
    }

    @Inject(
        method = "getCelestialAngle",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void gtsr$localAngle(float partialTicks, CallbackInfoReturnable<Float> cir) {
        World world = (World) (Object) this;
        if (world.field_72995_K && CriticalNightClient.isSampling(world)) {
            // While sampling, the angle is 0.5F when isSamplingMidnight holds; otherwise it is the
            // provider's func_76563_a applied to the sampled time.
            cir.setReturnValue(CriticalNightClient.isSamplingMidnight(world)
                    ? 0.5F : world.field_73011_w.func_76563_a(
                    CriticalNightClient.sampledTime(world), partialTicks));
            return;
        }
        Long time = CriticalNightClock.time(world);
        if (time != null) {
            // With a clock time, isNight forces 0.5F; otherwise the provider computes the angle
            // from the clock time instead of the world's own.
            cir.setReturnValue(CriticalNightClock.isNight(world) ? 0.5F
                    : world.field_73011_w.func_76563_a(time, partialTicks));
        }
    }

    @Inject(method = "isDaytime", at = @At("HEAD"), cancellable = true, require = 1)
    private void gtsr$night(CallbackInfoReturnable<Boolean> cir) {
        if (CriticalNightClock.isNight((World) (Object) this)) cir.setReturnValue(false);
    }

    @Inject(
        method = "calculateSkylightSubtracted",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void gtsr$darkSky(float partialTicks, CallbackInfoReturnable<Integer> cir) {
        // Cancels with 12 only at night; at other times the original computation runs.
        if (CriticalNightClock.isNight((World) (Object) this)) cir.setReturnValue(12);
    }

    @Inject(
        method = "getSunBrightnessFactor",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void gtsr$noSun(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // remap = false on this target keeps the name getSunBrightnessFactor as written.
        if (CriticalNightClock.isNight((World) (Object) this)) cir.setReturnValue(0.0F);
    }

    @Inject(
        method = "getCurrentMoonPhaseFactor",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void gtsr$moonlight(CallbackInfoReturnable<Float> cir) {
        if (CriticalNightClock.isNight((World) (Object) this)) cir.setReturnValue(0.0F);
    }
}

/*
 * Darkens the client-side world during critical night: sun brightness drops to zero, the moon
 * phase becomes the new moon, and sky and fog colors are swapped for CriticalNightClient colors
 * scaled by strength. Sun brightness has a bypass for the sampling window that
 * RenderGlobalCriticalNightMixin opens around the vanilla sky pass.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.client.critical.CriticalNightClient;
import com.velvelia.gtsr.common.critical.CriticalNightClock;

import net.minecraft.entity.Entity;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(World.class)
public abstract class WorldCriticalNightClientMixin {

    @Inject(method = "getSunBrightness", at = @At("HEAD"), cancellable = true, require = 1)
    private void gtsr$noSun(float partialTicks, CallbackInfoReturnable<Float> cir) {
        World world = (World) (Object) this;
        // While a midnight sample is active, getSunBrightnessBody gives the world's own
        // computation, skipping the zero forced below and in the provider mixins.
        if (CriticalNightClient.isSamplingMidnight(world)) {
            cir.setReturnValue(world.getSunBrightnessBody(partialTicks));
        } else if (CriticalNightClock.isNight(world)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "getMoonPhase", at = @At("HEAD"), cancellable = true, require = 1)
    private void gtsr$newMoon(CallbackInfoReturnable<Integer> cir) {
        if (CriticalNightClock.isNight((World) (Object) this)) {
            // Phase index 4 is the new moon in the vanilla phase table.
            cir.setReturnValue(4);
        }
    }

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true, require = 1)
    private void gtsr$blackSky(Entity entity, float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        World world = (World) (Object) this;
        float strength = CriticalNightClient.strength(world);
        // The hook is injected at RETURN, so the vanilla color is still computed and is then
        // discarded whenever strength is positive.
        if (strength > 0.0F) cir.setReturnValue(CriticalNightClient.skyColor(world, entity, partialTicks, strength));
    }

    @Inject(method = "getFogColor", at = @At("RETURN"), cancellable = true, require = 1)
    private void gtsr$blackFog(float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        World world = (World) (Object) this;
        float strength = CriticalNightClient.strength(world);
        if (strength > 0.0F) cir.setReturnValue(CriticalNightClient.fogColor(world, partialTicks, strength));
    }
}

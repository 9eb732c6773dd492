/*
 * Sets up the test lab dimension's look and fixed behaviour on top of GTSRWorldProviderBase. It
 * returns constant colour vectors, a celestial angle fixed at 0, and a fixed point at (0, 65, 0).
 * It also disables weather updates, rain, snow, ice and lightning.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.dimension.framework.GTSRWorldProviderBase;

import net.minecraft.entity.Entity;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.Vec3;
import net.minecraft.world.chunk.Chunk;

public final class TestLabWorldProvider extends GTSRWorldProviderBase {
    /**
     * Returns the same vector whatever the arguments.
     */
    @Override public Vec3 func_76562_b(float partialTicks, float celestialAngle) { return Vec3.func_72443_a(0.70, 0.80, 0.90); }
    @Override public Vec3 getSkyColor(Entity cameraEntity, float partialTicks) { return Vec3.func_72443_a(0.55, 0.70, 0.90); }
    @Override protected Float fixedCelestialAngle() { return 0.0f; }
    @Override public ChunkCoordinates func_76554_h() { return new ChunkCoordinates(0, 65, 0); }
    /**
     * An empty override, so no weather state advances in this dimension.
     */
    @Override public void updateWeather() {}
    @Override public boolean canDoRainSnowIce(Chunk chunk) { return false; }
    @Override public boolean canDoLightning(Chunk chunk) { return false; }
}

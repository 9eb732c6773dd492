/*
 * Caches one packed light value per named group of sample points, refreshing each group at most
 * every four ticks under a shared budget of sixteen position queries per tick. sample records the
 * group's latest points, pose and placement, queues the group when due, drains the queue in order
 * within the budget, and returns the cached light or the caller's fallback. refresh reads the
 * world at each point, and sampleBlock maps a local point through the pose matrix and facing
 * rotation to a block position.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalStructureAlignment;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

final class CriticalLightCache {
    /**
     * Counts positions, not groups; used resets whenever the world time differs from budgetTick.
     */
    static final int QUERY_LIMIT_PER_TICK = 16;
    private final Map<String, Sample> groups = new HashMap<>();
    private final ArrayDeque<Sample> pending = new ArrayDeque<>();
    private long budgetTick = Long.MIN_VALUE;
    private int used;

    /**
     * Overload for whole-block origins with the facing fixed to NORTH.
     */
    int sample(World world, String key, double[][] positions, double[] pose, int originX, int originY, int originZ, int fallback) {
        return sample(world, key, positions, pose, originX, originY, originZ, ForgeDirection.NORTH, fallback);
    }

    int sample(World world, String key, double[][] positions, double[] pose, double originX, double originY, double originZ,
            ForgeDirection facing, int fallback) {
        long now = world.func_82737_E();
        if (now != budgetTick) {
            budgetTick = now;
            used = 0;
        }
        Sample cached = groups.computeIfAbsent(key, ignored -> new Sample());
        // A moved or rotated group loses its old light and is due at once, so the fallback is
        // returned until a fresh refresh lands.
        if (cached.facing != facing || cached.originX != originX || cached.originY != originY || cached.originZ != originZ) {
            cached.valid = false;
            cached.nextTick = Long.MIN_VALUE;
        }
        cached.positions = positions;
        cached.pose = pose;
        cached.originX = originX;
        cached.originY = originY;
        cached.originZ = originZ;
        cached.facing = facing;
        // queued keeps a group from entering pending twice.
        if (now >= cached.nextTick && !cached.queued) {
            cached.queued = true;
            pending.addLast(cached);
        }
        // Strict FIFO: with used at 10 and a head group of 8 positions, 18 exceeds 16, so it waits
        // for the next tick even if later groups would fit.
        while (!pending.isEmpty() && used + pending.peekFirst().positions.length <= QUERY_LIMIT_PER_TICK) {
            Sample sample = pending.removeFirst();
            sample.queued = false;
            refresh(world, sample, now);
        }
        CriticalRenderMetrics.lastWorldLightSamples = used;
        return cached.valid ? cached.light : fallback;
    }

    /**
     * Every position spends budget, even one skipped for being outside world height or failing
     * func_72899_e. If none was read, the previous light and validity stay, and the next try is
     * still 4 ticks later.
     */
    private void refresh(World world, Sample cached, long now) {
        int sky = 0, block = 0;
        boolean loaded = false;
        double[] pose = cached.pose;
        for (double[] p : cached.positions) {
            int[] coordinates = sampleBlock(p, pose, cached.originX, cached.originY, cached.originZ, cached.facing);
            final int x = coordinates[0];
            final int y = coordinates[1];
            final int z = coordinates[2];
            used++;
            if (y < 0 || y >= world.func_72800_K() || !world.func_72899_e(x, y, z)) continue;
            int light = world.func_72802_i(x, y, z, 0);
            CriticalRenderMetrics.nativeLightQueries++;
            loaded = true;
            // Each half of the packed value is maxed separately across the points, then repacked
            // with the sky part in the upper 16 bits.
            block = Math.max(block, light & 0xFFFF);
            sky = Math.max(sky, light >>> 16);
        }
        if (loaded) {
            cached.light = block | sky << 16;
            cached.valid = true;
        }
        cached.nextTick = now + 4L;
    }

    /**
     * pose is read as a column-major 4x4 matrix with the translation in indices 12 to 14; x and z
     * are then rotated by facing, the origin is added and the result floored, so -0.25 lands on
     * -1.
     */
    static int[] sampleBlock(double[] p, double[] pose, double originX, double originY, double originZ, ForgeDirection facing) {
        double x = pose[0] * p[0] + pose[4] * p[1] + pose[8] * p[2] + pose[12];
        double y = pose[1] * p[0] + pose[5] * p[1] + pose[9] * p[2] + pose[13];
        double z = pose[2] * p[0] + pose[6] * p[1] + pose[10] * p[2] + pose[14];
        return new int[] {
            (int) Math.floor(originX + CriticalStructureAlignment.rotateX(x, z, facing)),
            (int) Math.floor(originY + y),
            (int) Math.floor(originZ + CriticalStructureAlignment.rotateZ(x, z, facing))
        };
    }

    private static final class Sample {
        long nextTick = Long.MIN_VALUE;
        int light;
        boolean valid;
        boolean queued;
        double[][] positions;
        double[] pose;
        double originX;
        double originY;
        double originZ;
        ForgeDirection facing;
    }
}

/*
 * Works out on the client how strongly night effects apply, then blends sky, fog and light-map
 * colours between natural and midnight values by that strength. Queued server time messages go to
 * CriticalNightClock, keeping only the latest for the current dimension and connection. strength
 * feeds the lock state into NaturalClock, which remembers the unlocked day time, and into
 * Transition, which eases the strength over FADE_NANOS. The sample flags let skyColor, fogColor
 * and sampledTime query the world at natural or forced-midnight time while strength reports 0, so
 * the blend never feeds back into its own inputs.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalNightClock;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldProviderSurface;

/** Client-side night fade: sky, fog and light map blending between natural and midnight. */
@SideOnly(Side.CLIENT)
public final class CriticalNightClient {
    public static final long FADE_NANOS = 10_000_000_000L;
    private static final Transition TRANSITION = new Transition();
    private static final NaturalClock NATURAL = new NaturalClock();
    private static final WorldProviderSurface VANILLA_SKY = new WorldProviderSurface();
    private static World sampleWorld;
    private static boolean sampleMidnight;

    private CriticalNightClient() {}

    /**
     * Older messages and those for another dimension or connection are dropped; only the newest
     * match is applied.
     */
    public static void drain(ConcurrentLinkedQueue<CriticalNightClock.TimeMessage> queue) {
        World world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) return;
        CriticalNightClock.TimeMessage latest = null;
        for (CriticalNightClock.TimeMessage message; (message = queue.poll()) != null;) {
            if (message.dimension == world.field_73011_w.field_76574_g
                    && message.clientConnection == Minecraft.func_71410_x().func_147114_u())
                latest = message;
        }
        if (latest != null) {
            CriticalNightClock.receiveClient(world, latest);
            // Recomputes the world's stored sky-light subtraction straight after the time changes.
            world.field_73008_k = world.func_72967_a(1.0F);
        }
    }

    public static float strength(World world) {
        // Returns 0 during a sample, so colour queries made inside sampling see no night blend; it
        // also returns 0 for any world other than the client's current one.
        if (world == null || isSampling(world)) return 0.0F;
        Minecraft mc = Minecraft.func_71410_x();
        if (world != mc.field_71441_e) return 0.0F;
        Object connection = mc.func_147114_u();
        boolean night = CriticalNightClock.isNight(world);
        // Pending night counts as locked for NaturalClock, while only the confirmed night state
        // drives the fade.
        NATURAL.update(world, connection, night, CriticalNightClock.hasPendingNight(world, connection),
                world.func_72912_H().func_76073_f(), world.func_82737_E(),
                world.func_82736_K().func_82766_b("doDaylightCycle"));
        return TRANSITION.update(world, connection, night, System.nanoTime());
    }

    public static void clear(World world) {
        if (world == null || TRANSITION.world == world) {
            TRANSITION.reset();
            NATURAL.reset();
        }
    }

    public static void beginSample(World world, boolean midnight) {
        sampleWorld = world;
        sampleMidnight = midnight;
    }

    public static void endSample() {
        sampleWorld = null;
        sampleMidnight = false;
    }

    public static boolean isSampling(World world) {
        return world != null && sampleWorld == world;
    }

    public static boolean isSamplingMidnight(World world) {
        return isSampling(world) && sampleMidnight;
    }

    public static long sampledTime(World world) {
        long time = NATURAL.sample(world.func_82737_E());
        // Midnight sampling keeps the day and sets tick 18000 within it: 30500 becomes 24000 +
        // 18000 = 42000. floorDiv keeps negative times on the earlier day.
        return sampleMidnight ? Math.floorDiv(time, 24_000L) * 24_000L + 18_000L : time;
    }

    /**
     * The natural colour comes from func_72833_a with midnight sampling off, and the night colour
     * from getSkyColorBody with it on. Each sample ends in finally, so an exception cannot leave
     * sampling switched on.
     */
    public static Vec3 skyColor(World world, Entity camera, float partialTicks, float strength) {
        beginSample(world, false);
        Vec3 natural;
        try {
            natural = world.func_72833_a(camera, partialTicks);
        } finally {
            endSample();
        }
        beginSample(world, true);
        Vec3 night;
        try {
            night = world.getSkyColorBody(camera, partialTicks);
        } finally {
            endSample();
        }
        return blend(natural, night, strength);
    }

    public static Vec3 fogColor(World world, float partialTicks, float strength) {
        beginSample(world, false);
        Vec3 natural;
        try {
            natural = world.func_72948_g(partialTicks);
        } finally {
            endSample();
        }
        // Night fog comes from a vanilla surface provider at celestial angle 0.5, not from this
        // world.
        return blend(natural, VANILLA_SKY.func_76562_b(0.5F, partialTicks), strength);
    }

    /**
     * Blends each channel linearly toward 85% of the midnight colour: strength 0 returns natural,
     * and 1 returns midnight × 0.85.
     */
    private static Vec3 blend(Vec3 natural, Vec3 midnight, float strength) {
        return Vec3.func_72443_a(
                natural.field_72450_a + (midnight.field_72450_a * 0.85D - natural.field_72450_a) * strength,
                natural.field_72448_b + (midnight.field_72448_b * 0.85D - natural.field_72448_b) * strength,
                natural.field_72449_c + (midnight.field_72449_c * 0.85D - natural.field_72449_c) * strength);
    }

    public static void blendNightLight(int[] colors, int[] natural, float strength) {
        // Each row takes the row below it; walking downward keeps the source rows unwritten.
        for (int i = 255; i >= 0; i--) {
            // Row is i / 16 and column is i % 16; each row reads the row one lower, and row 0
            // reads itself, so i = 37 takes index 21 and i = 5 takes index 5.
            int night = colors[Math.max(0, i / 16 - 1) * 16 + (i % 16)];
            // With natural null the shifted table is used as is; otherwise each entry blends from
            // natural toward it.
            colors[i] = natural == null ? night : blendColor(natural[i], night, strength);
        }
    }

    /**
     * Channels interpolate separately and round, and alpha is always 0xFF; blending 0 to 255 at
     * 0.5 gives 128 (127.5 rounded).
     */
    public static int blendColor(int from, int to, float strength) {
        int red = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * strength);
        int green = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * strength);
        int blue = Math.round((from & 255) + ((to & 255) - (from & 255)) * strength);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    public static void darkenSkyLight(int[] colors) {
        // Copies the sky-light-0 row over every sky level.
        for (int sky = 1; sky < 16; sky++) System.arraycopy(colors, 0, colors, sky * 16, 16);
    }

    /**
     * Holds the fade for one world and connection; a change of either resets it to 0 and inactive.
     */
    public static final class Transition {
        private Object world;
        private Object connection;
        private boolean active;
        private float from;
        private long started;

        public float update(Object world, Object connection, boolean active, long now) {
            if (this.world != world || this.connection != connection) {
                reset();
                this.world = world;
                this.connection = connection;
            }
            float value = sample(now);
            // A new fade starts from the current value, so reversing mid-fade carries on smoothly
            // instead of jumping.
            if (this.active != active) {
                from = value;
                started = now;
                this.active = active;
            }
            return value;
        }

        public float sample(long now) {
            float t = Math.max(0.0F, Math.min(1.0F, (now - started) / (float) FADE_NANOS));
            // Smoothstep easing: t = 0.5 gives 0.5, and t = 0.25 gives 0.15625.
            float eased = t * t * (3.0F - 2.0F * t);
            return from + ((active ? 1.0F : 0.0F) - from) * eased;
        }

        public void reset() {
            world = connection = null;
            active = false;
            from = 0.0F;
            started = 0L;
        }
    }

    /** Tracks the client's natural day time while night is locked or pending. */
    public static final class NaturalClock {
        private Object world;
        private Object connection;
        private boolean locked;
        private boolean waitingForNatural;
        private boolean advancing;
        private long time;
        private long total;

        public void update(Object world, Object connection, boolean locked, boolean pending, long rawTime,
                long total, boolean advancing) {
            if (this.world != world || this.connection != connection) {
                reset();
                this.world = world;
                this.connection = connection;
                time = rawTime;
                this.total = total;
            }
            // When day cycling toggles, time is rebased to its extrapolated value so sample does
            // not jump.
            if (this.advancing != advancing) {
                time = sample(total);
                this.total = total;
                this.advancing = advancing;
            }
            // While locked or pending, raw time is ignored and time advances only through sample.
            if (locked || pending) {
                this.locked = true;
                return;
            }
            if (this.locked) {
                this.locked = false;
                waitingForNatural = true;
            }
            // After unlocking, raw times exactly at tick 18000 of a day still count as the lock's
            // value and are skipped; the first other raw time is adopted and ends the wait.
            if (!waitingForNatural || Math.floorMod(rawTime, 24_000L) != 18_000L) {
                time = rawTime;
                this.total = total;
                waitingForNatural = false;
            }
        }

        public long sample(long total) {
            // With time 6000 stored at total 100, sampling at total 300 with advancing on gives
            // 6200; a total below the stored one adds nothing.
            return time + (advancing ? Math.max(0L, total - this.total) : 0L);
        }

        public void reset() {
            world = connection = null;
            locked = waitingForNatural = advancing = false;
            time = total = 0L;
        }
    }
}

package com.velvelia.gtsr.common.critical;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.World;

/**
 * The forced night of a dimension whose solar boiler holds the night claim. While it holds, the
 * dimension's clock reads midnight of the current day.
 */
public final class CriticalNightClock {

    private static final Map<World, Boolean> NIGHT = Collections.synchronizedMap(new WeakHashMap<>());
    private static boolean registered;

    private CriticalNightClock() {}

    /** Follows each server world's night claim once per tick. */
    public static void register() {
        if (registered) return;
        FMLCommonHandler.instance().bus().register(new CriticalNightClock());
        registered = true;
    }

    @SubscribeEvent
    public void tick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
        NIGHT.put(event.world, !CriticalWorldData.get(event.world).nightHolder().isEmpty());
    }

    public static boolean isNight(World world) {
        return world != null && Boolean.TRUE.equals(NIGHT.get(world));
    }

    /** Midnight of the current day while the night holds, else null (the world's own time). */
    public static Long time(World world) {
        if (!isNight(world)) return null;
        return Math.floorDiv(world.func_72912_H().func_76073_f(), 24_000L) * 24_000L + 18_000L;
    }
}

/*
 * Lets terminal code hand work to the server thread. Callers add Runnables from any thread to a
 * thread-safe queue, and a tick listener, installed once by register, drains that queue on the
 * server. clear drops any work that has not run yet.
 */
package com.velvelia.gtsr.common.gui.mui2;

import com.velvelia.gtsr.main.GTSteamReborn;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue for terminal actions; queued actions run at the end of each server tick.
 */
public final class Mui2ServerActions {

    private static final ConcurrentLinkedQueue<Runnable> PENDING = new ConcurrentLinkedQueue<>();
    private static boolean registered;

    private Mui2ServerActions() {}

    public static void register() {
        // Guards repeated calls so only one listener is added to the FML bus.
        if (!registered) {
            FMLCommonHandler.instance()
                .bus()
                .register(new Drain());
            registered = true;
        }
    }

    public static void enqueue(Runnable action) {
        PENDING.offer(action);
    }

    public static void clear() {
        PENDING.clear();
    }

    public static final class Drain {

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;

            Runnable action;
            // Polls until the queue is empty, so actions enqueued while draining also run in this
            // tick; a failing action is logged and the remaining actions still run.
            while ((action = PENDING.poll()) != null) {
                try {
                    action.run();
                } catch (RuntimeException error) {
                    GTSteamReborn.LOG.error("[MUI2] Terminal action failed", error);
                }
            }
        }
    }
}

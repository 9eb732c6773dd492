/*
 * Hooks the recipe engine onto the FML event bus so registration runs on the first end-of-tick of
 * the physical side, then unregisters the listener. When GT hooks are enabled and gregtech is
 * loaded, one GTNonCellRecipes instance supplies the before-main and derive phases. The finalizer
 * invalidates the item order catalog and, with gregtech, reloads the NEI recipe cache.
 */
package com.velvelia.miaokatzecore.api.recipe;

import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

public final class RecipeRegistrationLifecycle {
    private static RecipeRegistrationLifecycle installed;

    private final RecipeRegistrationEngine engine;
    private final Side physicalSide;
    private final EventBus bus;
    private final Runnable finalizer;
    private final boolean autoGtRecipes;

    RecipeRegistrationLifecycle(
            RecipeRegistrationEngine engine, Side physicalSide, EventBus bus,
            Runnable finalizer) {
        this(engine, physicalSide, bus, finalizer, false);
    }

    RecipeRegistrationLifecycle(
            RecipeRegistrationEngine engine, Side physicalSide, EventBus bus,
            Runnable finalizer, boolean autoGtRecipes) {
        this.engine = engine;
        this.physicalSide = physicalSide;
        this.bus = bus;
        this.finalizer = finalizer;
        this.autoGtRecipes = autoGtRecipes;
    }

    /**
     * Only the first install takes effect; later calls, even for another side, return without
     * registering.
     */
    public static synchronized void install(Side physicalSide) {
        if (installed != null) {
            return;
        }
        EventBus bus = FMLCommonHandler.instance().bus();
        installed = new RecipeRegistrationLifecycle(
            RecipeRegistration.ENGINE,
            physicalSide,
            bus,
            () -> {
                ItemOrderCatalog.invalidate();
                if (Loader.isModLoaded("gregtech")) {
                    GTNonCellRecipes.reloadRecipeCache();
                }
            },
            true);
        bus.register(installed);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks from the other side are ignored, so only this side's tick loop triggers
        // registration.
        if (physicalSide == Side.CLIENT && event.phase == TickEvent.Phase.END) {
            run();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (physicalSide == Side.SERVER && event.phase == TickEvent.Phase.END) {
            run();
        }
    }

    // Runs registration once on the first finished tick, then stops listening.
    private void run() {
        try {
            if (autoGtRecipes && Loader.isModLoaded("gregtech")) {
                // beforeMain and derive run on this same instance and share its snapshots.
                GTNonCellRecipes gt = new GTNonCellRecipes();
                engine.run(gt::beforeMain, gt::derive, finalizer);
            } else {
                engine.run(finalizer);
            }
        } finally {
            // Unregistering in finally means a failed run is not retried on the next tick.
            bus.unregister(this);
        }
    }
}

/*
 * Checks RecipeRegistrationEngine and RecipeRegistrationLifecycle. The engine takes registrations
 * by id, each with a recipe action and an optional derived action, and runs them once with hooks
 * before and after; after any run, success or failure, it takes no new work. The lifecycle waits
 * on an event bus for the end phase of a tick on one chosen side, runs the engine there once, then
 * unregisters itself.
 */
package com.velvelia.miaokatzecore.api.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

class RecipeRegistrationTest {
    @Test
    void registrationRejectsBadAndDuplicateIdsAndClosesOnceRun() {
        RecipeRegistrationEngine engine = new RecipeRegistrationEngine();
        // The derived action may be null, but the recipe action may not.
        engine.register("ores_v2.main", () -> {}, null);
        assertThrows(IllegalArgumentException.class, () -> engine.register("Ores", () -> {}, null));
        assertThrows(IllegalArgumentException.class, () -> engine.register(null, () -> {}, null));
        assertThrows(IllegalArgumentException.class, () -> engine.register("ores_v2.main", () -> {}, null));
        assertThrows(NullPointerException.class, () -> engine.register("other", null, null));
        // Refused registrations leave no trace in the id list.
        assertEquals(List.of("ores_v2.main"), engine.registeredIds());

        engine.run(() -> {});
        assertTrue(engine.isComplete());
        // A completed engine refuses new registrations.
        assertThrows(IllegalStateException.class, () -> engine.register("late", () -> {}, null));
    }

    @Test
    void phasesRunInOrderAndAFailureStopsTheRestForGood() {
        List<String> calls = new ArrayList<>();
        RecipeRegistrationEngine engine = new RecipeRegistrationEngine();
        engine.register("a", () -> calls.add("a"), () -> calls.add("a-derived"));
        engine.register("b", () -> { throw new RuntimeException("boom"); }, () -> calls.add("b-derived"));
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> engine.run(() -> calls.add("before"), () -> calls.add("gt"), () -> calls.add("finalize")));
        assertEquals("Recipe registration failed: id=b, phase=recipes", failure.getMessage());
        // The failure in "b" stops everything after it: no derived actions, no GT step and no
        // finalize.
        assertEquals(List.of("before", "a"), calls);
        assertFalse(engine.isComplete());
        // A run after a failure does nothing and the engine stays incomplete, so a broken batch
        // cannot run a second time.
        engine.run(() -> calls.add("again"));
        assertEquals(List.of("before", "a"), calls);
        assertThrows(IllegalStateException.class, () -> engine.register("c", () -> {}, null));
    }

    @Test
    void emptyBatchRunsNoPhaseYetCompletes() {
        List<String> calls = new ArrayList<>();
        RecipeRegistrationEngine engine = new RecipeRegistrationEngine();
        // With nothing registered, not even the before hook runs, yet the engine counts as
        // complete.
        engine.run(() -> calls.add("before"), () -> calls.add("gt"), () -> calls.add("finalize"));
        assertTrue(calls.isEmpty());
        assertTrue(engine.isComplete());
    }

    @Test
    void lifecycleRunsOnlyOnTheChosenSidesFinishedTickAndThenUnregisters() {
        List<String> calls = new ArrayList<>();
        RecipeRegistrationEngine engine = new RecipeRegistrationEngine();
        engine.register("x", () -> calls.add("recipes"), null);
        EventBus bus = new EventBus();
        // The lifecycle gets the bus so that it can unregister itself after its run.
        bus.register(new RecipeRegistrationLifecycle(engine, Side.SERVER, bus, () -> calls.add("finalize")));

        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // Client ticks and server ticks in the START phase are ignored.
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        assertTrue(calls.isEmpty());
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        // The second END tick runs nothing, because the handler already unregistered.
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        assertEquals(List.of("recipes", "finalize"), calls);
    }

    @Test
    void lifecycleUnregistersEvenWhenRegistrationFails() {
        RecipeRegistrationEngine engine = new RecipeRegistrationEngine();
        engine.register("x", () -> { throw new IllegalArgumentException(); }, null);
        EventBus bus = new EventBus();
        int[] finalized = {0};
        bus.register(new RecipeRegistrationLifecycle(engine, Side.CLIENT, bus, () -> finalized[0]++));
        // The engine's failure comes out of bus.post.
        assertThrows(IllegalStateException.class, () -> bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)));
        // The handler unregistered even though the run failed, so finalize never runs.
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals(0, finalized[0]);
    }
}

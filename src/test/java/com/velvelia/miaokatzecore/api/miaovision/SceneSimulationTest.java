/*
 * Drives SceneSimulation, a stepped rigid-body scene inside fixed bounds, through falling,
 * stacking, head-on collisions, snapshot and restore, and rejected input. step returns false once
 * the scene is disabled or settled, so settle can loop on it with a step cap. Snapshots carry the
 * scene name, tick, revision and bodies, and restore checks all of them before applying anything.
 * Both contact models must give the same resting positions.
 */
package com.velvelia.miaokatzecore.api.miaovision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The deterministic rigid-body scene: stepping, contacts, snapshots and validation. */
class SceneSimulationTest {
    /**
     * Bounds run from 0 to 10 on every axis, so a body with half extent 0.5 rests with its centre
     * at y 0.5.
     */
    static final SceneBounds ROOM = new SceneBounds(0, 0, 0, 10, 10, 10);

    static SceneBody moving(String id, double x, double y, double vx) {
        // A unit cube (half extents 0.5) at the given x and y, at z 5, with no rotation (qw 1) and
        // moving along x at vx.
        return new SceneBody(id, .5, .5, .5, x, y, 5, 0, 0, 0, 1, vx, 0, 0, 0, 0, 0, false);
    }

    /**
     * Steps until step() returns false and fails the test past 2000 steps, so a scene that never
     * settles does not hang the run.
     */
    static int settle(SceneSimulation scene) {
        int steps = 0;
        while (scene.step()) assertTrue(++steps < 2000, "scene never settled");
        return steps;
    }

    @Test
    void droppedBodyFallsToTheFloorAndSleeps() {
        SceneSimulation scene = new SceneSimulation("lab", ROOM);
        scene.put(new SceneBody("crate", .5, .5, .5, 5, 5, 5));
        // Stepping does nothing until the scene is enabled.
        assertFalse(scene.step()); // disabled
        scene.setEnabled(true);
        int steps = settle(scene);
        SceneBody crate = scene.snapshot().bodies.get(0);
        assertEquals(0.5, crate.y, 1e-9);
        assertTrue(crate.sleeping && scene.isSettled());
        // The tick equals the number of steps taken, and the revision stays one ahead of it.
        assertEquals(List.of((long) steps, 1L + steps), List.of(scene.tick(), scene.revision()));
        assertFalse(scene.remove("ghost"));
        double h = Math.sqrt(.5); // a quarter turn about Z makes the 2-high box 2 wide
        // Once rotated, the box reaches 2 to either side of x 1.5, past the wall at 0, so put
        // refuses it.
        SceneBody turned = new SceneBody("turned", 1, 2, 1, 1.5, 5, 5, 0, 0, h, h, 0, 0, 0, 0, 0, 0, false);
        assertThrows(IllegalArgumentException.class, () -> scene.put(turned));
        // Waking clears the settled state and adds one to the revision.
        scene.wake();
        assertFalse(scene.isSettled());
        assertEquals(2L + steps, scene.revision());
    }

    @Test
    void contactsStackAndSeparateBodiesInBothModels() {
        for (SceneSimulation.ContactModel model : SceneSimulation.ContactModel.values()) {
            SceneSimulation stack = new SceneSimulation("lab", ROOM, model);
            stack.put(new SceneBody("base", .5, .5, .5, 5, .5, 5));
            // The top cube starts 0.2 off-centre and settles at 1.5: the base top at 1 plus its
            // own half extent.
            stack.put(new SceneBody("top", .5, .5, .5, 5.2, 4, 5));
            stack.setEnabled(true);
            settle(stack);
            List<SceneBody> bodies = stack.snapshot().bodies;
            assertEquals(0.5, bodies.get(0).y, 1e-5, model.name());
            assertEquals(1.5, bodies.get(1).y, 1e-5, model.name()); // resting on the base

            SceneSimulation crash = new SceneSimulation("lab", ROOM, model);
            // Centres are 1.6 apart and the cubes close at 12 units per second in total, so they
            // meet within the first steps.
            crash.put(moving("left", 4.2, .5, 6));
            crash.put(moving("right", 5.8, .5, -6));
            crash.setEnabled(true);
            while (crash.step()) {
                List<SceneBody> pair = crash.snapshot().bodies;
                double gap = pair.get(1).x - pair.get(0).x;
                // A gap of 1 between centres means the faces touch, so no step may leave the cubes
                // overlapping beyond 1e-5.
                assertTrue(gap >= 1 - 1e-5, model.name());
                assertTrue(gap > 1.01 || pair.get(1).vx >= pair.get(0).vx, model.name()); // touching bodies no longer close
            }
            List<SceneBody> pair = crash.snapshot().bodies;
            // The x values add up to 10, so the pair stays mirrored about x 5.
            assertEquals(10, pair.get(0).x + pair.get(1).x, 1e-5); // pushed apart symmetrically
        }
    }

    @Test
    void restoredSnapshotReplaysIdentically() {
        SceneSimulation scene = new SceneSimulation("lab", ROOM, SceneSimulation.ContactModel.ORIENTED_BOX);
        // Body "a" is turned a quarter about Z, moves along x at 1 and spins with wy 2 and wz 1,
        // which exercises oriented contacts.
        scene.put(new SceneBody("a", .5, .25, .5, 5, 3, 5, 0, 0, Math.sqrt(.5), Math.sqrt(.5), 1, 0, 0, 0, 2, 1, false));
        scene.put(moving("b", 5.3, 6, -1));
        scene.setEnabled(true);
        for (int i = 0; i < 5; i++) scene.step();
        SceneSnapshot early = scene.snapshot();
        settle(scene);
        SceneSnapshot settled = scene.snapshot();
        assertTrue(settled.isNewerThan(early));

        // The extra body added after the snapshot must be gone once the scene is restored.
        scene.put(moving("extra", 2, 1, 0));
        scene.restore(early);
        // Restore leaves the scene disabled and puts its tick and revision back to the snapshot's
        // values.
        assertEquals(List.of(false, early.tick, early.revision), List.of(scene.isEnabled(), scene.tick(), scene.revision()));
        scene.setEnabled(true);
        settle(scene);
        // The lists compare doubles exactly, so the replay from the restored state must match the
        // first run bit for bit.
        assertEquals(states(settled), states(scene.snapshot()));

        // A snapshot from another scene name is refused, and so is one with a body outside the
        // bounds, and neither changes the scene.
        assertThrows(IllegalArgumentException.class, () -> scene.restore(new SceneSnapshot("other", 99, 99, List.of())));
        SceneSnapshot outside = new SceneSnapshot("lab", 99, 99, List.of(new SceneBody("c", .5, .5, .5, 50, 5, 5)));
        assertThrows(IllegalArgumentException.class, () -> scene.restore(outside));
        assertEquals(states(settled), states(scene.snapshot())); // unchanged
    }

    /**
     * Gathers every field that a replay must reproduce, in a form whose equals compares them all.
     */
    static List<List<Object>> states(SceneSnapshot snapshot) {
        List<List<Object>> out = new ArrayList<>();
        for (SceneBody b : snapshot.bodies) {
            out.add(List.of(b.id, b.x, b.y, b.z, b.qx, b.qy, b.qz, b.qw, b.vx, b.vy, b.vz, b.wx, b.wy, b.wz, b.sleeping, b.quietTicks));
        }
        return out;
    }
}

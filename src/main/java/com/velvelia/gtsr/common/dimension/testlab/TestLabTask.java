/*
 * Contract for a Test Lab probe with a start, tick and stop lifecycle, plus a timeout in ticks.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import net.minecraft.world.WorldServer;

/** Server-side acceptance probe run in a Test Lab world. */
public interface TestLabTask {
    String id();

    String displayName();

    int timeoutTicks();

    /**
     * Tasks that load their own chunks override this to return false.
     */
    default boolean requiresFixtureChunks() {
        return true;
    }

    /**
     * The phase comes from the id prefix: ids starting with "ui." report "ui.probe", and all
     * others report "machine.execute".
     */
    default String performancePhase() {
        return id().startsWith("ui.") ? "ui.probe" : "machine.execute";
    }

    void start(WorldServer world, int x, int y, int z) throws Exception;

    TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception;

    void stop(WorldServer world);

    default String debug(WorldServer world) {
        return id();
    }
}

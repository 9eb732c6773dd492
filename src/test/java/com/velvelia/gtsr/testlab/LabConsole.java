/*
 * Drives a started server from its console for the lab tests. The constructor points the game
 * directory at a temporary folder and starts a server-side instance. `type` sends one command line
 * and returns the reply text. `typeAndWait` and `waitIdle` tick the server until `TestLabRuntime`
 * is no longer busy. `latest` reads back the report the lab last wrote. Every test class that
 * builds one shares its server, lab runtime and report file across its tests.
 */
package com.velvelia.gtsr.testlab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Path;

import com.velvelia.gtsr.common.dimension.testlab.TestLabReport;
import com.velvelia.gtsr.common.dimension.testlab.TestLabRuntime;
import com.velvelia.gtsr.common.dimension.testlab.TestLabState;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.server.MinecraftServer;

/** A started server whose console types /gtsrtest lines and ticks until the lab is idle. */
final class LabConsole {
    final MinecraftServer server;

    LabConsole(Path game) throws Exception {
        // Set before the start so the world save and config are read from and written to the
        // temporary game folder.
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
    }

    /** The console's replies to one line. */
    String type(String line) {
        return server.executeCommand(line);
    }

    /** Types the line, then ticks until nothing is queued, running or resetting. */
    String typeAndWait(String line) {
        String reply = type(line);
        assertFalse(reply.contains("ERROR"), reply);
        waitIdle();
        return reply;
    }

    void waitIdle() {
        // The loop is capped at 40,000 ticks, so a task that never finishes fails the test with
        // the lab's status instead of hanging it.
        for (int i = 0; i < 40_000 && TestLabRuntime.INSTANCE.busy(); i++) server.tick();
        if (TestLabRuntime.INSTANCE.busy()) fail("lab still busy: " + TestLabRuntime.INSTANCE.status());
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** The last report the lab wrote (latest.json under the world save). */
    TestLabReport latest() throws IOException {
        return new TestLabState(server.func_71218_a(0)).readLatest();
    }

    static TestLabReport.Entry entry(TestLabReport report, String id) {
        for (TestLabReport.Entry entry : report.results) if (entry.id.equals(id)) return entry;
        // `fail` always throws, so this return never yields a value; the message lists the planned
        // tasks so a missing id can be told from a task never planned.
        return fail("no result for " + id + " in " + report.plannedTasks);
    }
}

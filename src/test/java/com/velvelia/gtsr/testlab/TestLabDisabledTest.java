/*
 * Starts a server whose config sets `testLabEnabled` to false, then checks that the lab dimension
 * is never registered and that lab commands are refused with one message.
 */
package com.velvelia.gtsr.testlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.dimension.testlab.TestLabDimension;

import net.minecraftforge.common.DimensionManager;

/** A config that switches the lab off: no dimension, and every lab command says so. */
class TestLabDisabledTest {
    @TempDir
    static Path game;

    @Test
    void aDisabledLabRegistersNoDimensionAndRefusesItsCommands() throws Exception {
        Path config = game.resolve("config/gtsr/gtsr.cfg");
        Files.createDirectories(config.getParent());
        // The config must exist before the server starts, since the lab's enabled flag is read at
        // start.
        Files.writeString(config, "testlab {\n    B:testLabEnabled=false\n}\n");
        LabConsole lab = new LabConsole(game);
        assertFalse(TestLabDimension.enabled());
        // A disabled lab reports id -1, and 180 stays free.
        assertEquals(-1, TestLabDimension.id());
        assertFalse(DimensionManager.isDimensionRegistered(180));
        String off = "[GTSR-TESTLAB] ERROR IllegalStateException: 测试维度已关闭或 ID 冲突；检查 testlab 配置及日志";
        assertEquals(off, lab.type("gtsrtest run air_compressor"));
        assertEquals(off, lab.type("gtsrtest supply list"));
        // `status` still answers, showing IDLE, while commands that need the dimension are
        // refused.
        assertEquals("[GTSR-TESTLAB] state=IDLE", lab.type("gtsrtest status"));
    }
}

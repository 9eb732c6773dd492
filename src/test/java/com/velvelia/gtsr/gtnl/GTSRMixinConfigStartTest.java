/*
 * Starts the game server in a separate JVM for each case and reads from its log which of the
 * addon's mixins the mixin config listed. start builds a fresh game directory with an optional
 * config file and launches the server with or without a GTNL class directory. It then sends the
 * server stop and collects its output. listed and gtnl pick the mixin names out of that output,
 * and withoutDeplete builds a GTNL of another shape by rewriting one class.
 */
package com.velvelia.gtsr.gtnl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The addon's mixin config as the start lists it, each start a new game (the GTNL options are read once, at start):
 * with and without GTNL's classes, with each option on and off, and with a GTNL of another shape.
 */
class GTSRMixinConfigStartTest {
    /**
     * The test classpath entry for the GTNL classes. start removes it from the child's classpath,
     * so the child sees GTNL only when it is passed as -Dgtnl.classes.
     */
    static final Path GTNL = Paths.get("target/gtnl-classes").toAbsolutePath();
    static final String NATIVE = "gtnl.GTNLNativeSteamMachineMixin";
    /**
     * Kept in sorted order because gtnl() sorts its result. NATIVE (GTNLN…) sorts before
     * GTNLSteamTypeMixin, which sorts before SteamMultiMachineBaseGTNLMixin, so NATIVE,
     * ENHANCEMENT.get(0), ENHANCEMENT.get(1) matches gtnl's output.
     */
    static final List<String> ENHANCEMENT = List.of("gtnl.GTNLSteamTypeMixin", "gtnl.SteamMultiMachineBaseGTNLMixin");
    @TempDir
    Path dir;

    /** The start's output, given GTNL's classes (or none) and the config file's text (or none). */
    List<String> start(Path gtnl, String configFile, String config, String side) throws Exception {
        // A fresh game directory for every start, so a config written for one start is never seen
        // by the next.
        Path game = Files.createTempDirectory(dir, "game");
        if (config != null) {
            Files.createDirectories(game.resolve(configFile).getParent());
            // The options are wrapped in a general block. For example, options(true, false) gives
            // a general category holding B:gtnlEnhancement=true and B:gtnlPipelessSteam=false.
            // With a null config no file is written at all.
            Files.writeString(game.resolve(configFile), "general {\n" + config + "\n}\n");
        }
        // Drops every classpath entry whose absolute path equals GTNL, so the child never gets
        // GTNL's classes from the inherited classpath.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !Paths.get(entry).toAbsolutePath().equals(GTNL)).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "-Dfml.coreMods.load=com.velvelia.miaokatzecore.bootstrap.CoreLoadingPlugin",
                "-Dminecraft.gameDir=" + game));
        // Only a non-null gtnl adds both the flag and the class directory. A null gtnl starts the
        // server with no GTNL at all.
        if (gtnl != null) command.addAll(List.of("-Dgtnl=true", "-Dgtnl.classes=" + gtnl));
        command.addAll(List.of("net.minecraft.server.MinecraftServer", side));
        // Standard error is merged into the output, so the log line listed searches for is found
        // whichever stream carries it, and failures show up in assertion messages.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stop is queued on standard input before reading, and closing the stream ends the input,
        // so the child is not left waiting on its console.
        process.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Reading to end of stream blocks until the child closes its output. The 60 second waitFor
        // then fails the case if the process still lingers.
        List<String> output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // A failed start returns two entries: the exit code, then the whole output joined. Callers
        // test get(0) for the "exit " prefix and search get(1) for the message.
        if (process.exitValue() != 0) return List.of("exit " + process.exitValue(), String.join("\n", output));
        return output;
    }

    /** The addon's mixins the start listed. */
    static List<String> listed(List<String> output) {
        // Takes the first matching line, keeps the text from the first '[' at or after index 2 up
        // to but not including the last character, and splits it on comma-space. For "[main] Mixin
        // config mixins.gtsr.json: [a, b]" the search skips the leading bracket and yields [a, b].
        // If no line matches, the assertion error carries the whole output.
        return output.stream().filter(line -> line.contains("] Mixin config mixins.gtsr.json:")).findFirst()
                .map(line -> Arrays.asList(line.substring(line.indexOf('[', 2) + 1, line.length() - 1).split(", ")))
                .orElseThrow(() -> new AssertionError(String.join("\n", output)));
    }

    static List<String> gtnl(List<String> output) {
        // Sorted so that comparisons do not depend on the order in which the config listed the
        // names.
        return listed(output).stream().filter(name -> name.startsWith("gtnl.")).sorted().toList();
    }

    static String options(boolean enhancement, boolean pipeless) {
        return "    B:gtnlEnhancement=" + enhancement + "\n    B:gtnlPipelessSteam=" + pipeless;
    }

    @Test
    void theStartListsTheGtnlMixinsEachOptionSwitchesOn() throws Exception {
        String cfg = "config/gtsr/gtsr.cfg";
        // With both options on and GTNL present, the list holds the native mixin, both enhancement
        // mixins and at least one more, so the pipeless option brings mixins of its own.
        List<String> all = gtnl(start(GTNL, cfg, options(true, true), "--server"));
        assertTrue(all.contains(NATIVE) && all.containsAll(ENHANCEMENT) && all.size() > 3, all.toString());
        // Without GTNL's classes, no gtnl. mixin is listed, even with both options on.
        assertEquals(List.of(), gtnl(start(null, cfg, options(true, true), "--server")));
        assertEquals(List.of(NATIVE), gtnl(start(GTNL, cfg, options(false, false), "--server")));
        // Enhancement alone adds exactly its two mixins to the native one.
        assertEquals(List.of(NATIVE, ENHANCEMENT.get(0), ENHANCEMENT.get(1)), gtnl(start(GTNL, cfg, options(true, false), "--server")));
        List<String> client = start(GTNL, cfg, options(false, true), "--client");
        // On the client with only pipeless on, the list is the all-on server list minus the
        // enhancement mixins.
        assertEquals(all.stream().filter(name -> !ENHANCEMENT.contains(name)).toList(), gtnl(client));
        assertTrue(listed(client).containsAll(List.of("MTEMultiBlockRedstoneLifecycleMixin", "PersonalWorldProviderCriticalNightMixin")));
    }

    @Test
    void aGtnlOfAnotherShapeStopsTheStartOnlyWhenAnOptionIsOn() throws Exception {
        Path other = Files.createDirectories(dir.resolve("gtnl-other"));
        // Copies the GTNL class tree file by file, keeping relative paths. Only
        // SteamMultiMachineBase.class is rewritten on the way.
        try (Stream<Path> files = Files.walk(GTNL)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path copy = other.resolve(GTNL.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                // Path.endsWith compares whole name elements, so only a file named exactly
                // SteamMultiMachineBase.class is stripped.
                Files.write(copy, file.endsWith("SteamMultiMachineBase.class") ? withoutDeplete(Files.readAllBytes(file))
                        : Files.readAllBytes(file));
            }
        }
        // Pipeless on against the stripped base class makes the start exit nonzero. get(1) is the
        // joined output carrying the steam API message.
        List<String> stopped = start(other, "config/gtsr/gtsr.cfg", options(false, true), "--server");
        assertNotEquals(-1, stopped.get(1).indexOf("requires the GTNH 2.9.0 / GTNL 0.2.7-rc2.1 steam API"), stopped.get(1));
        // With both options off, the same altered classes still start and list only the native
        // mixin.
        assertEquals(List.of(NATIVE), gtnl(start(other, "config/gtsr/gtsr.cfg", options(false, false), "--server")));
        // Nor does a GTNL without the pipeless hatch pass.
        Files.write(other.resolve("com/science/gtnl/common/machine/multiMachineBase/SteamMultiMachineBase.class"),
                Files.readAllBytes(GTNL.resolve("com/science/gtnl/common/machine/multiMachineBase/SteamMultiMachineBase.class")));
        Files.delete(other.resolve("com/science/gtnl/common/machine/hatch/WirelessSteamEnergyHatch.class"));
        assertTrue(start(other, "config/gtsr/gtsr.cfg", options(true, false), "--server").get(0).startsWith("exit "));
        // The older config/gtsr.cfg is read only when config/gtsr/gtsr.cfg is absent.
        assertEquals(3, gtnl(start(GTNL, "config/gtsr.cfg", options(true, false), "--server")).size());
    }

    /** GTNL's steam base without depleteInputQuantity. */
    static byte[] withoutDeplete(byte[] bytes) throws IOException {
        // Flags 0: no frames or maximum sizes are recomputed. The other methods pass through
        // unchanged and only whole methods are dropped.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // Returning null instead of a visitor leaves every method named
                // depleteInputQuantity out of the written class.
                return name.equals("depleteInputQuantity") ? null : super.visitMethod(access, name, desc, signature, exceptions);
            }
        }, 0);
        return writer.toByteArray();
    }
}

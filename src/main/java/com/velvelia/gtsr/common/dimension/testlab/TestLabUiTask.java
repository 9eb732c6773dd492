/*
 * Probes a machine's production GUI builder on the server side of the test dimension, without
 * opening any window or sending packets. start places a real registered machine, positions a Forge
 * fake player at it, and builds either the legacy ModularWindow or a ModularUI2 panel. It then
 * hands the result to TestLabUiSnapshot, plus the catalog entry's own checks, and freezes the
 * verdict into result. tick only replays that stored result, and stop tears the placed machine
 * down. The observations map is shared by every phase and is the details map handed to each
 * Result, so later phases add to what earlier ones wrote.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.RecipeViewerSettings;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.gtnewhorizons.modularui.api.screen.ModularWindow;
import com.gtnewhorizons.modularui.api.screen.UIBuildContext;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.gui.MTECriticalMachineTerminalGui;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.mojang.authlib.GameProfile;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.CommonBaseMetaTileEntity;
import gregtech.api.metatileentity.CommonMetaTileEntity;
import gregtech.api.modularui2.GTGuis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;

final class TestLabUiTask implements TestLabTask {

    /**
     * Machine whose controller is placed; in catalog mode it comes from the entry's machine.
     */
    private final MetaTileEntityID type;
    /**
     * True selects the MTECriticalMachineTerminalGui builder instead of the machine's own buildUI;
     * always false in catalog mode.
     */
    private final boolean terminal;
    /**
     * Non-null only for catalog tasks; it then overrides id, display name, builder and expected
     * panel name.
     */
    private final TestLabUiTerminalCatalog.Entry entry;
    /**
     * Stays null until start completes; tick returns it as-is.
     */
    private TestLabReport.Result result;
    /**
     * The placed fixture, kept so stop can remove exactly this tile.
     */
    private IGregTechTileEntity tile;
    private final Map<String, Object> observations = new LinkedHashMap<>();

    TestLabUiTask(MetaTileEntityID type, boolean terminal) {
        this.type = type;
        this.terminal = terminal;
        this.entry = null;
    }

    TestLabUiTask(TestLabUiTerminalCatalog.Entry entry) {
        this.type = entry.machine;
        this.terminal = false;
        this.entry = entry;
    }

    @Override
    public String id() {
        // Catalog tasks are keyed by entry id alone, independent of type.
        if (entry != null) return "ui.terminal." + entry.id;
        // Example: HUB_STORAGE_UNIT with terminal true gives "ui.hub_storage_unit.terminal";
        // Locale.ROOT keeps the lowercasing stable whatever the default locale is.
        return "ui." + type.name().toLowerCase(Locale.ROOT) + (terminal ? ".terminal" : "");
    }

    @Override
    public String displayName() {
        if (entry != null) return entry.id + " production terminal panel";
        return type.name() + (terminal ? " terminal UI" : " controller UI");
    }

    @Override
    public int timeoutTicks() {
        // 100 ticks, five seconds at the standard 20 ticks per second.
        return 20 * 5;
    }

    @Override
    public boolean requiresFixtureChunks() {
        return false;
    }

    @Override
    public void start(WorldServer world, int x, int y, int z) throws Exception {
        // Reset first so a reused task never reports observations or a verdict left over from an
        // earlier run.
        observations.clear();
        result = null;
        observations.put("probeCategory", "UI_SERVER");
        // probePhase is advanced as the probe proceeds, so the generic failure message can say
        // which phase threw.
        observations.put("probePhase", "fixture");
        try {
            startIsolated(world, x, y, z);
        } catch (LinkageError e) {
            recordError(observations, "linkageError", e);
            observations.put("errorClass", e.getClass().getName());
            observations.put("missingClassOrLinkageMessage", e.getMessage());
            observations.put(
                "renderEvidence",
                "NOT_RUN: dedicated-server class linkage does not support this production GUI path"
            );
            result = new TestLabReport.Result(
                TestLabReport.Status.UNSUPPORTED,
                "Production GUI cannot link on dedicated server: " + e,
                observations
            );
        } catch (AssertionError e) {
            recordError(observations, "assertionError", e);
            observations.put("errorClass", e.getClass().getName());
            observations.put("assertion", e.getMessage());
            observations.put("renderEvidence", "NOT_RUN: no client rendering executed");
            result = new TestLabReport.Result(
                TestLabReport.Status.FAIL,
                "Production GUI assertion: " + e,
                observations
            );
        } catch (Exception e) {
            recordError(observations, "probeError", e);
            result = new TestLabReport.Result(
                TestLabReport.Status.FAIL,
                "Production GUI probe failed in " + observations.get("probePhase") + ": " + e,
                observations
            );
        }
    }

    /**
     * Records up to four links of the cause chain, each with type, message and at most 24 stack
     * frames, under key, replacing any earlier value there. Example: an exception with six nested
     * causes yields four entries, outermost first.
     */
    static void recordError(Map<String, Object> details, String key, Throwable error) {
        List<Map<String, Object>> causes = new ArrayList<>();
        for (int depth = 0; error != null && depth < 4; depth++, error = error.getCause()) {
            Map<String, Object> cause = new LinkedHashMap<>();
            cause.put("type", error.getClass().getName());
            cause.put("message", error.getMessage());
            List<String> stack = new ArrayList<>();
            StackTraceElement[] frames = error.getStackTrace();
            for (int index = 0; index < frames.length && index < 24; index++) {
                stack.add(frames[index].toString());
            }
            cause.put("stackTrace", stack);
            causes.add(cause);
        }
        details.put(key, causes);
    }

    private void startIsolated(WorldServer world, int x, int y, int z) throws Exception {
        // Refuses any world whose field is not a TestLabWorldProvider, before anything is placed.
        if (!(world.field_73011_w instanceof TestLabWorldProvider))
            throw new IllegalArgumentException("Not a test lab world");
        world.func_147475_p(x, y, z);
        world.func_147468_f(x, y, z);
        tile = TestLabFixtures.machine(world, x, y, z, type.ID);
        // The fake player carries the fixture owner's id, and builders receive it as the player in
        // their context.
        EntityPlayer player = FakePlayerFactory.get(world, new GameProfile(TestLabFixtures.OWNER, "GTSR UI Probe"));
        player.func_70107_b(x + 0.5, y + 0.5, z + 0.5);

        observations.put("probeCategory", "UI_SERVER");
        observations.put(
            "fixture",
            "REAL_REGISTERED_CONTROLLER_IN_TEST_DIMENSION_WITHOUT_MULTIBLOCK_STRUCTURE"
        );
        observations.put("metaTileId", type.ID);
        observations.put(
            "machineClass",
            tile.getMetaTileEntity()
                .getClass()
                .getName()
        );
        observations.put(
            "renderEvidence",
            "NOT_RUN: client font metrics, OpenGL, textures, full client lifecycle, network transport and final visual acceptance"
        );
        observations.put("playerContext", "Forge FakePlayer, no connected player or packets sent");
        observations.put(
            "actualOpenEvidence",
            "NOT_RUN: builder probe never invokes factory.open or bypasses permissions"
        );
        observations.put(
            "slotTransactionEvidence",
            "NOT_RUN: no actual ModularContainer/player window transaction"
        );
        if (entry != null) {
            observations.put("catalogEntry", entry.id);
            observations.put("productionFactory", entry.factory);
            observations.put("expectedPanelName", entry.panel);
        }
        observations.put(
            "lifecycleBoundary",
            "Production builder and server sync registration; no actual container open, dynamic subpanel open, client global-mode initialization or client screen lifecycle"
        );
        List<String> failures = new ArrayList<>();
        // Cast needed for hasMui2Gui and buildUI; a machine of another class would throw
        // ClassCastException here and end as FAIL.
        CommonMetaTileEntity machine = (CommonMetaTileEntity) tile.getMetaTileEntity();
        observations.put("gtGlobalMui2SwitchObserved", GTGuis.GLOBAL_SWITCH_MUI2);
        observations.put("hasMui2Builder", machine.hasMui2Gui());
        observations.put(
            "builderSelectionEvidence",
            "hasMui2Gui selects a builder only; actual GT open route NOT_RUN"
        );
        // The three hub storage types get an extra note that their builder is inspected but no
        // player can reach it as a window.
        if (type == MetaTileEntityID.HUB_STORAGE_UNIT || type == MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT
            || type == MetaTileEntityID.OVERPRESSURE_HUB_STORAGE_UNIT)
            observations.put(
                "windowReachability",
                "NO_PLAYER_WINDOW: inherited builder inspected only; not a reachable production window"
            );
        // The legacy route is taken only for plain controller tasks whose machine has no MUI2
        // builder; catalog and terminal tasks always go through MUI2.
        if (entry == null && !terminal && !machine.hasMui2Gui()) {
            observations.put("probePhase", "productionMui1Builder");
            long builderTiming = TestLabPerformance.begin();
            ModularWindow window;
            try {
                window = ((CommonBaseMetaTileEntity) tile).createWindow(new UIBuildContext(player));
            } finally {
                TestLabPerformance.end("ui.mui1ProductionBuilder", builderTiming);
            }
            // A null window is UNSUPPORTED, not FAIL, and returns before the failures list or a
            // "complete" phase are recorded.
            if (window == null) {
                observations.put("framework", "NO_MODULAR_WINDOW");
                result = new TestLabReport.Result(
                    TestLabReport.Status.UNSUPPORTED,
                    "Machine does not expose a modular GUI",
                    observations
                );
                return;
            }
            long inspectTiming = TestLabPerformance.begin();
            try {
                TestLabUiSnapshot.inspectLegacy(window, observations, failures);
            } finally {
                TestLabPerformance.end("ui.mui1TreeCallbacks", inspectTiming);
            }
        } else {
            TestLabUiSnapshot.Manager manager = new TestLabUiSnapshot.Manager(player);
            // DUMMY recipe-viewer settings stand in for a client recipe viewer that does not exist
            // on the server.
            UISettings settings = new UISettings(RecipeViewerSettings.DUMMY);
            observations.put(
                "uiSettings",
                "Native server UISettings(RecipeViewerSettings.DUMMY), same as ModularUI2 GuiManager.open"
            );
            observations.put("probePhase", "productionMui2Builder");
            long builderTiming = TestLabPerformance.begin();
            ModularPanel panel;
            try {
                // Builder choice: the catalog entry's own build, else the critical-machine
                // terminal GUI, else the machine's buildUI. The cast through Object compiles
                // regardless of static types; a non-critical machine throws ClassCastException and
                // ends as FAIL.
                panel = entry != null
                    ? entry.build(
                        new PosGuiData(player, x, y, z),
                        machine,
                        manager,
                        settings
                    )
                    : terminal
                        ? new MTECriticalMachineTerminalGui((MTECriticalMachine) (Object) machine).build(
                            new PosGuiData(player, x, y, z),
                            manager,
                            settings
                        )
                        : machine.buildUI(
                            new PosGuiData(player, x, y, z),
                            manager,
                            settings
                        );
            } finally {
                TestLabPerformance.end("ui.mui2ProductionBuilder", builderTiming);
            }
            if (panel == null) {
                // A null panel is a failure, unlike the legacy route where a null window is
                // UNSUPPORTED.
                failures.add("Production MUI2 builder returned null");
            } else {
                observations.put("actualPanelName", panel.getName());
                // Catalog entries must produce a panel whose name equals the name they declare.
                if (entry != null && !entry.panel.equals(panel.getName()))
                    failures.add("Production panel name mismatch: " + panel.getName() + " expected " + entry.panel);
                observations.put(
                    "productionBuilderEvidence",
                    "PASS: actual registered machine production builder returned real ModularPanel"
                );
                long inspectTiming = TestLabPerformance.begin();
                try {
                    TestLabUiSnapshot.inspect(
                        panel,
                        manager,
                        machine,
                        observations,
                        failures
                    );
                    // Entry-specific checks run after the generic inspection, appending to the
                    // same observations and failures.
                    if (entry != null)
                        entry.inspect(
                            panel,
                            manager,
                            machine,
                            observations,
                            failures
                        );
                } finally {
                    TestLabPerformance.end("ui.mui2TreeSyncCallbacks", inspectTiming);
                }
            }
        }
        observations.put("probePhase", "complete");
        observations.put("failures", failures);
        // PASS only when no check added a failure; otherwise the message is every failure joined
        // with "; ".
        result = new TestLabReport.Result(
            failures.isEmpty() ? TestLabReport.Status.PASS : TestLabReport.Status.FAIL,
            failures.isEmpty()
                ? "Production GUI construction and server-observable widget/sync checks passed; visual rendering NOT_RUN"
                : String.join("; ", failures),
            observations
        );
    }

    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) {
        // Construction is synchronous in start, so there is nothing to advance per tick.
        return result;
    }

    @Override
    public void stop(WorldServer world) {
        if (tile != null) {
            // Stop the machine's work before touching the world around it.
            tile.disableWorking();
            TileEntity placed = world.func_147438_o(
                tile.getXCoord(),
                tile.getYCoord(),
                tile.getZCoord()
            );
            // Only remove the block when the tile at those coordinates is still this fixture's own
            // instance, so a tile placed there later by something else is left alone.
            if (placed == tile) {
                world.func_147475_p(
                    tile.getXCoord(),
                    tile.getYCoord(),
                    tile.getZCoord()
                );
                world.func_147468_f(
                    tile.getXCoord(),
                    tile.getYCoord(),
                    tile.getZCoord()
                );
            }
            // Clearing the reference makes a second stop call a no-op.
            tile = null;
        }
    }
}

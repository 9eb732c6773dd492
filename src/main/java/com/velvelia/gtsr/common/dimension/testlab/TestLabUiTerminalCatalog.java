/*
 * Registers the test lab's terminal UI tasks. Each server-side terminal becomes an Entry that
 * holds a machine ID, a factory name and a panel name. Its build method calls that terminal's real
 * panel builder, and its inspect method checks the registered sync handlers, writing into a
 * details map and a failures list. addTasks appends tasks in a fixed order: TCDS, chest,
 * aggregator, cluster, three hubs, ten cache-node and compartment editors, then five client-only
 * placeholders. Each Entry is wrapped in a TestLabUiTask, while ClientOnly tasks report SKIP
 * without building any panel.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.gui.mui2.TcdsTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterSessionSyncHandler;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigPanel;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigSession;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.terminal.TerminalUiType;

import gregtech.api.metatileentity.CommonMetaTileEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.WorldServer;

/** Real MUI2/GT5U production builder entries for every terminal in this plugin. */
final class TestLabUiTerminalCatalog {
    private TestLabUiTerminalCatalog() {}

    /**
     * Describes one terminal under test. Subclasses supply build, and may supply inspect to add
     * checks for that terminal.
     */
    abstract static class Entry {
        final String id;
        final String factory;
        final String panel;
        final MetaTileEntityID machine;

        Entry(String id, MetaTileEntityID machine, String factory, String panel) {
            this.id = id;
            this.machine = machine;
            this.factory = factory;
            this.panel = panel;
        }

        /**
         * The machine arrives as the generic CommonMetaTileEntity, and each override casts it to
         * its concrete class. The machine ID given to the Entry must therefore resolve to that
         * class, or the cast throws ClassCastException.
         */
        abstract ModularPanel build(PosGuiData data, CommonMetaTileEntity mte, TestLabUiSnapshot.Manager manager, UISettings settings);

        /**
         * The default adds nothing to details or failures, so an entry that does not override it
         * records no checks of its own.
         */
        void inspect(ModularPanel panel, TestLabUiSnapshot.Manager manager, CommonMetaTileEntity mte, Map<String, Object> details, List<String> failures) throws Exception {}
    }

    static void addTasks(List<TestLabTask> tasks) {
        tasks.add(new TestLabUiTask(new Entry("tcds", MetaTileEntityID.TCDS_CONTROLLER, "gtsr:tcds_terminal", "tcds_terminal") {
            // The TCDS builder takes no UISettings, so s is not passed on.
            @Override ModularPanel build(PosGuiData d, CommonMetaTileEntity m, TestLabUiSnapshot.Manager h, UISettings s) {
                return TcdsTerminalPanel.build(d, (MTEThermoChemicalDenseSteamGenerator) m, h);
            }
            @Override void inspect(ModularPanel p, TestLabUiSnapshot.Manager h, CommonMetaTileEntity m, Map<String, Object> d, List<String> f) throws Exception {
                TestLabUiTcdsProbe.inspect(p, h, (MTEThermoChemicalDenseSteamGenerator) m, d, f);
            }
        }));
        tasks.add(new TestLabUiChestTask());
        tasks.add(new TestLabUiTask(new Entry("aggregator", MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER, "gtsr:aggregator_config", "aggregator_config") {
            @Override ModularPanel build(PosGuiData d, CommonMetaTileEntity m, TestLabUiSnapshot.Manager h, UISettings s) {
                return AggregatorConfigPanel.build(d, (MTECrustMatterAggregator) m, h, s);
            }
            @Override void inspect(ModularPanel p, TestLabUiSnapshot.Manager h, CommonMetaTileEntity m, Map<String, Object> d, List<String> f) {
                // Looks up the handler by its exact key. A missing key and a handler of another
                // type both fail the instanceof test and add the same message.
                if (!(h.handlers.get("aggregator_session:0") instanceof AggregatorConfigSession)) {
                    f.add("Missing production aggregator_session:0 handler");
                }
                // Counts handlers by key prefix, so the counts are only as accurate as the key
                // naming the panel uses.
                long storage = h.handlers.keySet().stream().filter(k -> k.startsWith("aggregator_dimension:")).count();
                long inventory = h.handlers.keySet().stream().filter(k -> k.startsWith("player:")).count();
                d.put("registeredStorageSlots", storage);
                d.put("registeredPlayerSlots", inventory);
                // The panel must register exactly 25 storage slots and 36 player-inventory slots.
                // For example, 24 storage keys with 36 player keys adds "expected 25+36, got
                // 24+36". Both counts are stored in details before this check, so they are
                // recorded even when it fails.
                if (storage != 25 || inventory != 36) {
                    f.add("Aggregator production slots expected 25+36, got " + storage + "+" + inventory);
                }
                // Marks the aggregator's dynamic behaviour as not exercised, so the report does
                // not suggest it was covered.
                d.put("terminalDynamicStateEvidence", "NOT_RUN: real player session, ore list source transitions and complete client display");
            }
        }));
        tasks.add(new TestLabUiTask(new Entry("cluster", MetaTileEntityID.CLUSTER_CONTROLLER, "gtsr:cluster_terminal", "cluster_terminal") {
            @Override ModularPanel build(PosGuiData d, CommonMetaTileEntity m, TestLabUiSnapshot.Manager h, UISettings s) {
                // The cluster builder needs its own ClusterGuiData, so the player and position are
                // copied out of the generic PosGuiData and passed with fixed trailing arguments.
                return ClusterTerminalPanel.build(new ClusterTerminalFactory.ClusterGuiData(
                    d.getPlayer(), d.getX(), d.getY(), d.getZ(), 0, 1L), (MTESteamMineralLogisticsCluster) m, h);
            }
            @Override void inspect(ModularPanel p, TestLabUiSnapshot.Manager h, CommonMetaTileEntity m, Map<String, Object> d, List<String> f) throws Exception {
                // The handler check and the probe run one after the other and can each add
                // failures.
                if (!(h.handlers.get("cluster_session:0") instanceof ClusterSessionSyncHandler)) f.add("Missing production cluster_session:0 handler");
                TestLabUiClusterProbe.inspect(p, h, (MTESteamMineralLogisticsCluster) m, d, f);
            }
        }));
        // The three hubs share the hub builder and differ only in machine, terminal type and
        // factory name.
        hub(tasks, "steam_hub", MetaTileEntityID.STEAM_HUB_ARRAY, TerminalUiType.STEAM_HUB, "gtsr:steam_hub_terminal");
        hub(tasks, "water_hub", MetaTileEntityID.WATER_HUB_ARRAY, TerminalUiType.WATER_HUB, "gtsr:water_hub_terminal");
        hub(tasks, "drilling_hub", MetaTileEntityID.SINGULARITY_DRILLING_HUB, TerminalUiType.SINGULARITY_HUB, "gtsr:drilling_hub_terminal");
        for (MetaTileEntityID node : new MetaTileEntityID[]{
            MetaTileEntityID.STEAM_CACHE_NODE, MetaTileEntityID.REINFORCED_STEAM_CACHE_NODE, MetaTileEntityID.OVERPRESSURE_STEAM_CACHE_NODE,
            MetaTileEntityID.WATER_CACHE_NODE, MetaTileEntityID.REINFORCED_WATER_CACHE_NODE, MetaTileEntityID.OVERPRESSURE_WATER_CACHE_NODE,
            MetaTileEntityID.SINGULARITY_STEAM_COMPARTMENT, MetaTileEntityID.SINGULARITY_STEAM_OUTPUT_COMPARTMENT,
            MetaTileEntityID.SINGULARITY_FLUID_INPUT_COMPARTMENT, MetaTileEntityID.SINGULARITY_FLUID_OUTPUT_COMPARTMENT}) {
            // Task IDs come from the enum name, so STEAM_CACHE_NODE becomes
            // "node_editor.steam_cache_node". Locale.ROOT keeps this lowercasing independent of
            // the server's default locale.
            hub(tasks, "node_editor." + node.name().toLowerCase(Locale.ROOT), node, TerminalUiType.CACHE_NODE, "gtsr:cache_node_editor");
        }
        // These terminals cannot be built on a dedicated server, so each one gets a placeholder
        // that reports SKIP.
        for (String id : new String[]{"tuning_wand", "machine_debug", "prosperity_journal", "prosperity_navigator", "spacetime_altar_story"}) {
            tasks.add(new ClientOnly(id));
        }
    }

    private static void hub(List<TestLabTask> tasks, String id, MetaTileEntityID machine, TerminalUiType type, String factory) {
        // The panel name is "cache_node_editor" for TerminalUiType.CACHE_NODE and "hub_terminal"
        // for every other type.
        tasks.add(new TestLabUiTask(new Entry(id, machine, factory, type == TerminalUiType.CACHE_NODE ? "cache_node_editor" : "hub_terminal") {
            @Override ModularPanel build(PosGuiData d, CommonMetaTileEntity m, TestLabUiSnapshot.Manager h, UISettings s) {
                // The anonymous class captures type, so the factory is looked up through
                // HubTerminalFactory.forType each time the panel is built.
                return HubTerminalPanel.build(HubTerminalFactory.forType(type), d, m, h);
            }
            @Override void inspect(ModularPanel p, TestLabUiSnapshot.Manager h, CommonMetaTileEntity m, Map<String, Object> d, List<String> f) throws Exception {
                TestLabUiHubProbe.inspect(p, h, d, f);
            }
        }));
    }

    private static final class ClientOnly implements TestLabTask {
        private final String name;
        /**
         * Set only in start. tick returns it unchanged, so it is null if tick runs before start.
         */
        private TestLabReport.Result result;

        ClientOnly(String name) { this.name = name; }

        /**
         * Produces IDs such as "ui.client.tuning_wand".
         */
        @Override public String id() { return "ui.client." + name; }
        @Override public String displayName() { return name + " CLIENT_ONLY (real client required)"; }
        @Override public int timeoutTicks() { return 20; }
        @Override public boolean requiresFixtureChunks() { return false; }

        @Override
        public void start(WorldServer world, int x, int y, int z) {
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("probeCategory", "UI_CLIENT_ONLY");
            details.put("framework", "MUI2_CLIENT_ONLY");
            details.put("executionStatus", "NOT_RUN");
            details.put("productionBuilderEvidence", "NOT_RUN: client-only panel is not loaded on dedicated server");
            details.put("actualOpenEvidence", "NOT_RUN: requires real connected client and authorized production route");
            details.put("renderEvidence", "NOT_RUN: real Minecraft GL/font/input verification belongs to client QA");
            // Coordinates are ignored. The result is fully built here, and tick only hands it
            // back.
            result = new TestLabReport.Result(TestLabReport.Status.SKIP, "CLIENT_ONLY / NOT_RUN on dedicated server", details);
        }

        @Override public TestLabReport.Result tick(WorldServer world, int elapsedTicks) { return result; }
        @Override public void stop(WorldServer world) {}
    }
}

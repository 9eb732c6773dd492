/*
 * Builds the fixed list of test-lab tasks by walking every MetaTileEntityID and sorting each into
 * one task kind, then appends named cluster variants. It also lists all IDs in lower case and
 * recognises the variant IDs as explicit regressions. The checks run in order and the first match
 * wins, so an ID only reaches the generic machine task when no earlier rule claims it.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class TestLabCatalog {

    private TestLabCatalog() {}

    public static List<TestLabTask> tasks() {
        List<TestLabTask> tasks = new ArrayList<>();
        for (MetaTileEntityID id : MetaTileEntityID.values()) {
            // CRITICAL_LOOM is accepted by name, as is any ID equal to CRITICAL_ plus a kind name.
            // The task key is the ID without that prefix in lower case, so CRITICAL_LOOM gives
            // loom.
            if (id == MetaTileEntityID.CRITICAL_LOOM || Arrays.stream(CriticalMachineKind.values())
                    .anyMatch(kind -> id.name().equals("CRITICAL_" + kind.name()))) {
                tasks.add(new TestLabCriticalTask(id.name().substring("CRITICAL_".length()).toLowerCase(Locale.ROOT)));
                continue;
            }
            if (id.name().startsWith("CLUSTER_")) {
                tasks.add(new TestLabClusterTask(id));
                continue;
            }
            if (TestLabHubTask.handles(id)) {
                tasks.add(new TestLabHubTask(id));
                continue;
            }
            if (id == MetaTileEntityID.SINGULARITY_DRILLING_HUB
                    || id == MetaTileEntityID.SINGULARITY_MINER_NODE
                    || id == MetaTileEntityID.SINGULARITY_DRILLING_NODE) {
                tasks.add(new TestLabDrillingTask(id));
                continue;
            }

            // A null result means the ID is not a hatch task, so it falls through to the machine
            // tasks.
            TestLabTask hatch = TestLabMachineTask.hatchTask(id);
            if (hatch != null) {
                tasks.add(hatch);
                continue;
            }

            // Every remaining ID gets a task with 1. The listed steam IDs add one with 2, and
            // HEAVY_STEAM_TURBINE adds one with 2 and one with 3.
            tasks.add(new TestLabMachineTask(id, 1));
            switch (id) {
                case LARGE_COKE_OVEN, LARGE_STEAM_FURNACE, AIR_COMPRESSOR, ATMOSPHERIC_CENTRIFUGE, STEAM_FLUID_DRILL,
                     CRUST_STEAM_BORER, VEIN_STEAM_PYROLYZER, LARGE_GEOTHERMAL_STEAM_BOILER,
                     LARGE_SOLAR_OVERPRESSURE_ARRAY, GEAR_STEAM_COMPRESSOR ->
                        tasks.add(new TestLabMachineTask(id, 2));
                case HEAVY_STEAM_TURBINE -> {
                    tasks.add(new TestLabMachineTask(id, 2));
                    tasks.add(new TestLabMachineTask(id, 3));
                }
                default -> {}
            }
        }
        // These variants are added after the loop, so the ore washer and the furnace also keep the
        // plain cluster task the loop gave them.
        for (String variant : new String[] {
                "water_bulk",
                "residual_distilled_bulk",
                "distilled_bulk"
        }) {
            tasks.add(new TestLabClusterTask(MetaTileEntityID.CLUSTER_UNIT_ORE_WASHER, variant));
        }
        tasks.add(new TestLabClusterTask(
                MetaTileEntityID.CLUSTER_UNIT_FURNACE,
                "output_split"));
        return Collections.unmodifiableList(tasks);
    }

    public static boolean isExplicitRegression(String id) {
        return id.equals("cluster_unit_furnace_output_split")
                || id.equals("cluster_unit_ore_washer_water_bulk")
                || id.equals("cluster_unit_ore_washer_residual_distilled_bulk")
                || id.equals("cluster_unit_ore_washer_distilled_bulk");
    }

    /**
     * Covers every enum constant in declaration order, whichever task kind it maps to.
     */
    public static List<String> machineIds() {
        List<String> result = new ArrayList<>();
        for (MetaTileEntityID id : MetaTileEntityID.values()) {
            result.add(id.name().toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableList(result);
    }
}

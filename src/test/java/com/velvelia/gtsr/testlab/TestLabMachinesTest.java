/*
 * Runs single lab tasks for each machine family through the console and judges each task by its
 * report entry. `run` types the command, waits until the lab is idle, and requires the report to
 * be COMPLETE. `passes` adds the checks for PASS and for an evidence fragment in the detail. All
 * tests share one server, so each task's report replaces the one before.
 */
package com.velvelia.gtsr.testlab;

import static com.velvelia.gtsr.testlab.LabConsole.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.dimension.testlab.TestLabReport;

/** /gtsrtest run for machines of each family, from the console of a started server. */
class TestLabMachinesTest {
    @TempDir
    static Path game;
    static LabConsole lab;

    @BeforeAll
    static void start() throws Exception {
        lab = new LabConsole(game);
    }

    /** Runs one task and returns its result from the report written under the world save. */
    static TestLabReport.Entry run(String id) throws Exception {
        lab.typeAndWait("gtsrtest run " + id);
        TestLabReport report = lab.latest();
        // COMPLETE means the run finished rather than being stopped, so the entry read next
        // belongs to a finished task.
        assertEquals("COMPLETE", report.state);
        return entry(report, id);
    }

    static void passes(String id, String evidence) throws Exception {
        TestLabReport.Entry result = run(id);
        // The detail is passed as the failure message, so a failing task shows its own
        // explanation.
        assertEquals(TestLabReport.Status.PASS, result.status, result.detail);
        assertTrue(result.detail.contains(evidence), result.detail);
    }

    @Test
    void criticalKindsAreWovenOnTheLoomAndRunABatch() throws Exception {
        passes("critical_loom", "目标SUN结构校验完成");
        passes("critical_turbine", "source=steam supplied=1600");
        passes("critical_sun", "nativeFusion=");
        passes("critical_battery", "复合配方真实扣料");
        TestLabReport.Entry solar = run("critical_solar");
        // Not every task must pass: `critical_solar` is expected to be BLOCKED, its detail
        // beginning with a note that the minimal boiler sample cannot pay the full working fluid.
        assertEquals(TestLabReport.Status.BLOCKED, solar.status);
        assertTrue(solar.detail.startsWith("最小锅炉样例不能完整支付工作流体"), solar.detail);
        // `critical_processing` is expected to report UNSUPPORTED.
        assertEquals(TestLabReport.Status.UNSUPPORTED, run("critical_processing").status);
    }

    @Test
    void steamMachinesTurbinesAndHatchesProduce() throws Exception {
        passes("large_solar_overpressure_array", "observed=steam=");
        // The superheated turbine variant records pulsed warm-up as not applicable, while the
        // plain turbine below records a measured warm-up.
        passes("heavy_steam_turbine_superheated", "pulsedWarmup=not_applicable");
        passes("heavy_steam_turbine", "pulsedWarmup=5tick_period_20_actual_workticks_0to2_PASS");
        passes("siemens_martin_furnace", "recipe:100t/120EU");
        passes("redstone_hatch", "redstoneSignalCycle=0_15_0");
        passes("large_coke_oven", "observed=16xminecraft:coal@1 expected=recipe:1200t/0EU inputs=[16xminecraft:log@32767]");
    }

    @Test
    void hubsNodesAndTheDrillingHubMoveWhatTheyHold() throws Exception {
        passes("water_hub_array", "real_input_storage_output_roundtrip=100000");
        passes("singularity_fluid_output_compartment", "mode=node_to_hub");
        passes("singularity_drilling_hub", "seeded_ore_removed=true real_pipe_inventory=true observed=1xminecraft:iron_ore@0");
        passes("singularity_drilling_node", "real_deposit_consumed=");
    }

    @Test
    void singularityMachinesAndTheAggregatorMakeTheirProducts() throws Exception {
        passes("steam_singularity_entangler", "gtsr:SteamEntangledSingularity");
        passes("dense_state_manipulator", "observed=densesteam=");
        passes("singularity_crust_steam_borer", "gregtech:gt.blockores");
    }

    @Test
    void theTcdsBurnsAndTheClusterSmeltsDustFromGTsOreProcessing() throws Exception {
        passes("tcds_controller", "observed=steam=");
        passes("cluster_unit_furnace", "recipeHit=FURNACE");
    }
}

/*
 * Exercises the /gtsrtest command on one server started once for the whole class. The tests mostly
 * type at the console through `LabConsole`, then check both the text replies and the report the
 * lab writes. The tests share that server, the lab dimension, its supply list and the latest
 * report, so any test that starts work waits until the lab is idle before reading results.
 * Player-facing parts run through the server's command manager as real player entities, with an
 * operator and a guest. The supply test places a real GT input hatch in the lab world to feed.
 */
package com.velvelia.gtsr.testlab;

import static com.velvelia.gtsr.testlab.LabConsole.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.dimension.testlab.TestLabCatalog;
import com.velvelia.gtsr.common.dimension.testlab.TestLabDimension;
import com.velvelia.gtsr.common.dimension.testlab.TestLabReport;
import com.velvelia.gtsr.common.machine.MTEAirCompressor;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidRegistry;

/** /gtsrtest typed at the stand-in server's console (and by players), as the addon's start registers it. */
class TestLabCommandTest {
    @TempDir
    static Path game;
    static LabConsole lab;

    @BeforeAll
    static void start() throws Exception {
        lab = new LabConsole(game);
    }

    @Test
    void theConsoleListsAndAnswersWhatItCannotDo() {
        String[] list = lab.type("gtsrtest list").split("\n");
        // `list` prints one line per catalog task, so the line count must equal the catalog size;
        // the first line shows the format `id`, `name`, host details, `timeoutTicks` and origin.
        assertEquals(TestLabCatalog.tasks().size(), list.length);
        assertEquals("[GTSR-TESTLAB] id=large_coke_oven name=LARGE_COKE_OVEN [host=LARGE_COKE_OVEN construction=1] "
            + "timeoutTicks=8000 origin=128,65,0", list[0]);
        // The trailing space keeps the check from matching a longer id that merely begins with
        // `critical_solar`.
        assertTrue(lab.type("gtsrtest list").contains("id=critical_solar "));
        // With nothing running, `status` and `report` give the same text.
        assertEquals(lab.type("gtsrtest status"), lab.type("gtsrtest report"));
        // `stop` answers STOPPED even when nothing is active.
        assertEquals("[GTSR-TESTLAB] state=STOPPED", lab.type("gtsrtest stop"));
        // The console is not a player, so `enter` and `return` fail with the player-lookup
        // exception's message, wrapped in the lab's ERROR prefix.
        String noPlayer = "[GTSR-TESTLAB] ERROR PlayerNotFoundException: You must specify which player you wish to perform this action on.";
        assertEquals(noPlayer, lab.type("gtsrtest enter"));
        assertEquals(noPlayer, lab.type("gtsrtest return"));
        String usage = lab.type("gtsrtest bogus");
        // An unknown subcommand gets the usage line, and a bare /gtsrtest gets exactly the same
        // reply.
        assertTrue(usage.startsWith("[GTSR-TESTLAB] ERROR IllegalArgumentException: /gtsrtest enter|return|list|run <all|id>"), usage);
        assertEquals(usage, lab.type("gtsrtest"));
        // A subcommand given one argument too many is refused with a separate too-many-arguments
        // message.
        assertTrue(lab.type("gtsrtest status now").contains("ERROR IllegalArgumentException: 参数过多；/gtsrtest"));
        // `run` and `regenerate` check the task id against the catalog and refuse an unknown id
        // with the same message.
        assertEquals("[GTSR-TESTLAB] ERROR IllegalArgumentException: 未知测试项：nosuch", lab.type("gtsrtest run nosuch"));
        assertEquals("[GTSR-TESTLAB] ERROR IllegalArgumentException: 未知测试项：nosuch", lab.type("gtsrtest regenerate nosuch"));
        // An unknown UI probe is refused with a hint to use `ui list`.
        assertEquals("[GTSR-TESTLAB] ERROR IllegalArgumentException: 未知 UI 探针：nosuch；使用 ui list", lab.type("gtsrtest ui nosuch"));
        // Wrong argument counts for `perf` and `supply` return their own usage text rather than
        // the general one.
        assertTrue(lab.type("gtsrtest perf machine").contains("ERROR IllegalArgumentException: 用法：/gtsrtest perf"));
        assertTrue(lab.type("gtsrtest supply 1 2").contains("ERROR IllegalArgumentException: 用法：supply x y z fluidName"));
    }

    @Test
    void runClearsBuildsFeedsAndJudgesAMachineAndWritesItsReport() throws Exception {
        // `run` answers at once with RESETTING and names the task to rerun; the task itself only
        // proceeds as the server ticks.
        assertEquals("[GTSR-TESTLAB] state=RESETTING rerun=air_compressor", lab.type("gtsrtest run air_compressor"));
        // A second `run` while the first is still resetting is refused with an
        // IllegalStateException, so only one task or regenerate is in flight at a time.
        assertEquals("[GTSR-TESTLAB] ERROR IllegalStateException: 已有任务/重生成在运行；使用 status 或 stop",
            lab.type("gtsrtest run steam_fluid_drill"));
        assertEquals("[GTSR-TESTLAB] state=RESETTING", lab.type("gtsrtest status"));
        // `waitIdle` is used here rather than `typeAndWait` because the replies were already
        // checked above.
        lab.waitIdle();
        TestLabReport report = lab.latest();
        assertEquals("COMPLETE", report.state);
        assertEquals("MACHINE", report.category);
        assertEquals(List.of("air_compressor"), report.plannedTasks);
        TestLabReport.Entry result = entry(report, "air_compressor");
        assertEquals(TestLabReport.Status.PASS, result.status);
        assertTrue(result.detail.contains("observed=air="), result.detail);
        // Station origins step 256 blocks on x from the coke oven's 128, so 640 is 128 + 2 × 256;
        // with the offset below, the controller's x is 640 + 80 = 720.
        assertEquals(640, result.originX);
        assertTrue(new File(report.reportPath).isFile());
        // The report is written to a gtsr-testlab folder derived from the same dimension-0 world
        // that `latest()` reads from.
        assertEquals(new File(lab.server.func_71218_a(0).func_72860_G().func_75765_b(), "gtsr-testlab"),
            new File(report.reportPath).getParentFile());
        // The controller stands at the station's origin + (80, 12, 48), built from its own structure.
        IGregTechTileEntity controller = (IGregTechTileEntity) TestLabDimension.world().func_147438_o(720, 77, 1328);
        assertInstanceOf(MTEAirCompressor.class, controller.getMetaTileEntity());
        // After the single task finishes, `status` shows COMPLETE with 1 of 1 done.
        assertTrue(lab.type("gtsrtest status").contains("state=COMPLETE completed=1/1"));
    }

    @Test
    void stopBlocksTheActiveTaskAndSkipsTheQueue() throws Exception {
        // `run all` queues the planned tasks; the loop then polls `status` one tick at a time, for
        // at most 200 ticks, until the coke oven is the active task.
        lab.type("gtsrtest run all");
        for (int i = 0; i < 200 && !lab.type("gtsrtest status").contains("active=large_coke_oven "); i++) lab.tick(1);
        String stopped = lab.type("gtsrtest stop");
        // Stopping the active task records it as BLOCKED with 0 ticks and the operator-stop
        // detail.
        assertTrue(stopped.startsWith("[GTSR-TESTLAB] task=large_coke_oven result=BLOCKED ticks=0 detail=操作员停止"), stopped);
        // The stop reply carries the finished task's line, then the report path, then the plain
        // state line; the report is already on disk when the reply is given.
        assertTrue(stopped.endsWith("state=STOPPED report=" + lab.latest().reportPath + "\n[GTSR-TESTLAB] state=STOPPED"), stopped);
        TestLabReport report = lab.latest();
        assertEquals("STOPPED", report.state);
        // `run all` plans the catalog minus 4 tasks, and `cluster_unit_furnace_output_split` is
        // one of those left out.
        assertEquals(TestLabCatalog.tasks().size() - 4, report.plannedTasks.size());
        assertFalse(report.plannedTasks.contains("cluster_unit_furnace_output_split"));
        assertEquals(TestLabReport.Status.BLOCKED, entry(report, "large_coke_oven").status);
        assertEquals("操作员停止", entry(report, "large_coke_oven").detail);
        // Queued tasks after the stopped one are marked SKIP rather than run, so every planned
        // task still gets a result.
        assertEquals(TestLabReport.Status.SKIP, entry(report, "air_compressor").status);
        assertEquals(report.plannedTasks.size(), report.results.size());
    }

    @Test
    void resetRestoresTheFloorAndRegenerateRunsAgain() throws Exception {
        lab.typeAndWait("gtsrtest run steam_fluid_drill");
        WorldServer world = TestLabDimension.world();
        // This is the fourth station's controller spot: x = 128 + 3 × 256 + 80 = 976, z = 768 + 48
        // = 816, y = 77. It uses the same (80, 12, 48) offset as the air compressor above.
        int x = 128 + 3 * 256 + 80, z = 768 + 48;
        assertSame(GregTechAPI.sBlockMachines, world.func_147439_a(x, 77, z));
        // `reset` clears the floor and reruns nothing, hence `rerun=null`.
        assertEquals("[GTSR-TESTLAB] state=RESETTING rerun=null", lab.typeAndWait("gtsrtest reset"));
        assertSame(Blocks.field_150350_a, world.func_147439_a(x, 77, z));
        // The reset leaves air with no tile entity behind, not just a changed block.
        assertNull(world.func_147438_o(x, 77, z));
        // `regenerate` resets like `reset`, then reruns the named task, which rebuilds the machine
        // block and passes again.
        assertEquals("[GTSR-TESTLAB] state=RESETTING rerun=steam_fluid_drill", lab.typeAndWait("gtsrtest regenerate steam_fluid_drill"));
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "steam_fluid_drill").status);
        assertSame(GregTechAPI.sBlockMachines, world.func_147439_a(x, 77, z));
    }

    @Test
    void enterAndReturnMoveAnOperatorAndKeepOthersOut() {
        EntityPlayerMP op = lab.server.addPlayer("Operator");
        // Operator is given the permission that Guest, below, does not have.
        lab.server.func_71203_ab().func_152605_a(op.func_146103_bH());
        // Operator starts in dimension 0 at 10.5, 70, -3.5, which `return` must restore.
        op.func_70012_b(10.5, 70, -3.5, 90, 0);
        lab.server.func_71187_D().func_71556_a(op, "gtsrtest enter");
        // `enter` moves the player to dimension 180 at x 0.5, y 65, the first air layer above the
        // lab floor.
        assertEquals(180, op.field_71093_bK);
        assertEquals(65.0, op.field_70163_u);
        assertEquals(0.5, op.field_70165_t);
        assertTrue(last(op).startsWith("[GTSR-TESTLAB] dimension=180 debug=READY"));
        // The way back is kept in the player's PlayerPersisted data under `gtsrTestLabReturn`,
        // holding dimension 0 and x 10.5.
        NBTTagCompound back = op.getEntityData().func_74775_l("PlayerPersisted").func_74775_l("gtsrTestLabReturn");
        assertEquals(0, back.func_74762_e("dimension"));
        assertEquals(10.5, back.func_74769_h("x"));
        lab.server.func_71187_D().func_71556_a(op, "gtsrtest return");
        assertEquals(0, op.field_71093_bK);
        // `return` restores the saved position, shown here by z going back to -3.5.
        assertEquals(-3.5, op.field_70161_v);
        assertEquals("[GTSR-TESTLAB] 已返回 dimension=0", last(op));
        // The saved return point is removed once used, so a second `return` fails with the
        // not-in-test-dimension error.
        assertFalse(op.getEntityData().func_74775_l("PlayerPersisted").func_74764_b("gtsrTestLabReturn"));
        lab.server.func_71187_D().func_71556_a(op, "gtsrtest return");
        assertEquals("[GTSR-TESTLAB] ERROR IllegalStateException: 玩家当前不在测试维度", last(op));
        EntityPlayerMP guest = lab.server.addPlayer("Guest");
        lab.server.func_71187_D().func_71556_a(guest, "gtsrtest enter");
        // Guest is refused by the command's permission check and stays in dimension 0.
        assertEquals(0, guest.field_71093_bK);
        assertEquals("You do not have permission to use this command", last(guest));
    }

    @Test
    void supplyKeepsARealInputHatchFullUntilTurnedOff() {
        WorldServer world = TestLabDimension.world();
        // The HV input hatch's meta-tile id is the damage value of its item stack; the same id
        // picks the tile type and initializes the tile below.
        int hv = ItemList.Hatch_Input_HV.get(1).func_77960_j();
        world.func_147465_d(8, 70, 8, GregTechAPI.sBlockMachines, GregTechAPI.METATILEENTITIES[hv].getTileEntityBaseType(), 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(8, 70, 8);
        tile.setInitialValuesAsNBT(null, (short) hv);
        MTEHatchInput hatch = (MTEHatchInput) tile.getMetaTileEntity();
        // Supply only targets a GT hatch in the lab world and takes the fluid by its registry
        // name.
        assertTrue(lab.type("gtsrtest supply 8 70 8 water").startsWith("[GTSR-TESTLAB] supply=ON pos=8,70,8 fluid=water"));
        lab.tick(2);
        // Two ticks are enough for the supply to fill the hatch to full capacity.
        assertEquals(hatch.getCapacity(), hatch.getFluidAmount());
        assertSame(FluidRegistry.WATER, hatch.getFluid().getFluid());
        assertEquals("[GTSR-TESTLAB] supply=8,70,8=water;", lab.type("gtsrtest supply list"));
        // `perf` refuses to start while any manual or existing supply is registered, so that
        // supply must be cleared first.
        assertEquals("[GTSR-TESTLAB] ERROR IllegalStateException: 存在手动/既有供液；先保存证据并 supply clear，再执行性能场景",
            lab.type("gtsrtest perf quick"));
        // 1000 is drained before supply is turned off, so a refill after `supply off` would show
        // up in the next check.
        hatch.drain(1000, true);
        assertEquals("[GTSR-TESTLAB] supply=OFF pos=8,70,8", lab.type("gtsrtest supply off 8 70 8"));
        lab.tick(2);
        // The hatch stays 1000 below capacity, so turning supply off stops the refilling.
        assertEquals(hatch.getCapacity() - 1000, hatch.getFluidAmount());
        // One block above the hatch holds no GT machine, so that position is refused.
        assertEquals("[GTSR-TESTLAB] ERROR IllegalArgumentException: 该测试维度坐标不是 GT 仓室", lab.type("gtsrtest supply 8 71 8 water"));
        assertEquals("[GTSR-TESTLAB] ERROR IllegalArgumentException: 未知流体注册名：nosuch", lab.type("gtsrtest supply 8 70 8 nosuch"));
        // `supply clear` drops every entry, leaving an empty list.
        assertTrue(lab.type("gtsrtest supply clear").startsWith("[GTSR-TESTLAB] supply=CLEARED"));
        assertEquals("[GTSR-TESTLAB] supply=", lab.type("gtsrtest supply list"));
    }

    @Test
    void existingLayoutResumesOnlyAStationThatPassedBefore() throws Exception {
        // This station has never passed, so `existing-layout` cannot resume it and records
        // BLOCKED.
        lab.typeAndWait("gtsrtest existing-layout gear_steam_compressor");
        assertEquals("EXISTING_LAYOUT", lab.latest().category);
        assertEquals(TestLabReport.Status.BLOCKED, entry(lab.latest(), "gear_steam_compressor").status);
        // After a passing `run` leaves the station standing, `existing-layout` resumes it without
        // rebuilding and confirms its blocks are unchanged.
        lab.typeAndWait("gtsrtest run gear_steam_compressor");
        lab.typeAndWait("gtsrtest existing-layout gear_steam_compressor");
        TestLabReport.Entry resumed = entry(lab.latest(), "gear_steam_compressor");
        assertEquals(TestLabReport.Status.PASS, resumed.status);
        assertTrue(resumed.detail.startsWith("existing_layout=true no_rebuild=true originalBlocksUnchanged=true"), resumed.detail);
        // "all" takes every multiblock task, the superheated heavy turbine's variant too.
        lab.typeAndWait("gtsrtest existing-layout all");
        assertTrue(lab.latest().plannedTasks.contains("heavy_steam_turbine_superheated"));
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "gear_steam_compressor").status);
    }

    @Test
    void structureUiAndPerformanceProbesReport() throws Exception {
        lab.typeAndWait("gtsrtest structure policy");
        assertEquals("STRUCTURE_CONTRACT", lab.latest().category);
        // The policy contract has exactly 7 entries, and each must pass; the entry id is the
        // failure message.
        assertEquals(7, lab.latest().results.size());
        for (TestLabReport.Entry entry : lab.latest().results) assertEquals(TestLabReport.Status.PASS, entry.status, entry.id);
        // In the negative cases a PASS means the broken shape was correctly rejected; the turbine
        // case below records FAIL.
        lab.typeAndWait("gtsrtest structure negative");
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "structure.negative.cluster_input.ghost_only").status);
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "structure.negative.water_hub_storage.accepted_state").status);
        // The turbine cases walk pieces (base, cap, stack) of another version of the turbine's shape.
        assertEquals(TestLabReport.Status.FAIL, entry(lab.latest(), "structure.negative.turbine_dynamo.ghost_only").status);
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "structure.negative.water_hub_redstone.global4").status);
        // A full contract: the kinetic array's whole shape; the minimum casings of a hub and of the centrifuge
        // (their hatch cells described by the English names the addon registers with GT for its own hatch kinds).
        lab.typeAndWait("gtsrtest structure kinetic_processing_array.c1p1g1h1");
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "structure.kinetic_processing_array.c1p1g1h1").status);
        for (String id : new String[] {"structure.water_hub_array.c1p1g1h1", "structure.atmospheric_centrifuge.c1p1g1h1"}) {
            lab.typeAndWait("gtsrtest structure " + id);
            TestLabReport.Entry minimum = entry(lab.latest(), id);
            // A minimum-casing contract passes with an empty failure list, and also records that
            // one casing fewer fails.
            assertEquals(List.of(), minimum.details.get("failures"), id);
            assertTrue(minimum.details.containsKey("minimumMinusOneFAIL"), id);
        }
        // The UI probe list includes terminal probes as well as machine probes.
        assertTrue(lab.type("gtsrtest ui list").contains("category=UI id=ui.terminal.tcds "));
        lab.typeAndWait("gtsrtest ui air_compressor");
        assertEquals("UI", lab.latest().category);
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "ui.air_compressor").status);
        lab.typeAndWait("gtsrtest ui ui.terminal.cluster");
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "ui.terminal.cluster").status);
        lab.typeAndWait("gtsrtest ui critical_processing");
        // The third argument is only the failure message.
        assertEquals(TestLabReport.Status.PASS, entry(lab.latest(), "ui.critical_processing").status, "a frozen kind's controller");
        lab.typeAndWait("gtsrtest perf quick");
        TestLabReport perf = lab.latest();
        assertEquals("PERFORMANCE", perf.category);
        // `perf quick` plans a baseline, then a reset before and after each machine task, then a
        // UI probe and a cooldown, in this order.
        assertEquals(List.of("perf.baseline", "perf.reset.before.air_compressor", "air_compressor", "perf.reset.after.air_compressor",
            "perf.reset.before.steam_input_hatch_generic", "steam_input_hatch_generic", "perf.reset.after.steam_input_hatch_generic",
            "ui.steam_cache_node", "perf.cooldown"), perf.plannedTasks);
        assertEquals(TestLabReport.Status.PASS, entry(perf, "steam_input_hatch_generic").status);
        // A performance run also writes a separate receipt file beside its report.
        assertTrue(new File(perf.performanceReceiptPath).isFile());
    }

    /**
     * Returns the plain text of the newest chat message; it throws if the player has received
     * none.
     */
    private static String last(EntityPlayerMP player) {
        List<IChatComponent> chat = player.chatMessages();
        return chat.get(chat.size() - 1).func_150260_c();
    }
}

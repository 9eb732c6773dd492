/*
 * Runs the test-lab queue from the server tick loop. The runUi, runExisting, runStructure and
 * runPerformance entry points build a task list and hand it to begin. begin opens a fresh report,
 * holds an anchor ticket, persists the report and queues the tasks. run instead regenerates the
 * fixtures first, and tickEnd calls startRun once that reset finishes. Each tick end, tickEnd
 * refills supply, advances a reset, pops the next task, force-loads its chunk grid in bounded
 * bursts and ticks the task until it yields a result; settleRun then closes the report once
 * nothing is left. A report write that fails with an IOException stays pending and is retried
 * every fifth tick, and while it is pending busy is true and stop is deferred. All state lives on
 * INSTANCE, which serverStarting resets and the unload handler tears down.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.main.GTSteamReborn;
import com.velvelia.miaokatzecore.testkit.Deadline;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public final class TestLabRuntime {
    public static final TestLabRuntime INSTANCE = new TestLabRuntime();
    public static final String PREFIX = "[GTSR-TESTLAB] ";
    /**
     * Tasks of the current run not yet started; tickEnd pops from the front, and stop drains the
     * rest as SKIP entries.
     */
    private final Deque<TestLabTask> pending = new ArrayDeque<TestLabTask>();
    /**
     * Tickets for the active task's fixture chunks; their combined capacity covers at least 169
     * chunks, and complete releases them.
     */
    private final List<ForgeChunkManager.Ticket> tickets = new ArrayList<ForgeChunkManager.Ticket>();
    /**
     * One ticket per manually supplied chunk, keyed by chunk so a repeat request reuses it; capped
     * at 64 entries.
     */
    private final Map<ChunkCoordIntPair, ForgeChunkManager.Ticket> manualSupplyTickets =
        new HashMap<ChunkCoordIntPair, ForgeChunkManager.Ticket>();
    /**
     * Forces chunk 0,0 of the test world while a run or reset is live; acquired once by
     * ensureAnchorInternal and released on terminal states.
     */
    private ForgeChunkManager.Ticket anchorTicket;
    private TestLabTask active;
    private TestLabReport report;
    private TestLabState state;
    private WorldServer world;
    private ICommandSender listener;
    private boolean initialized;
    /**
     * Guards the one-time READY/UNAVAILABLE log line written on the first tick after
     * initialization.
     */
    private boolean readinessAnnounced;
    private boolean resetting;
    /**
     * Task id or all to start when the running reset completes; null means only release the
     * anchor.
     */
    private String afterReset;
    /**
     * ticks counts task ticks after loading; loadIndex and targetChunks (169 or 0) track chunk
     * forcing; watchdog counts reset ticks; originX and originZ are the active plot corner.
     */
    private int ticks, loadIndex, targetChunks, watchdog, originX, originZ;
    /**
     * Non-null while a prepared write that failed with an IOException awaits retry; it keeps busy
     * true and makes persist return false.
     */
    private TestLabState.PendingWrite pendingWrite;
    private int persistenceTicks;
    private int persistenceAttempts;
    private boolean persistenceError;
    /**
     * Reset whenever a task is popped, so ticket requests and the start happen once per task.
     */
    private boolean activePrepared;
    /**
     * Terminal message held until its report write lands, then emitted by announceTerminal.
     */
    private String terminalAnnouncement;
    /**
     * Stop requested during a pending write; tickEnd replays it after the retry succeeds.
     */
    private String deferredStopReason;
    /**
     * Set inside stop so complete skips its own persist; stop's finish writes the BLOCKED and SKIP
     * entries together.
     */
    private boolean stopping;
    private int performanceTicks;
    private int performanceTickLimit;
    /**
     * True inside the server tick handler; performance terminal messages raised then wait for its
     * finally block.
     */
    private boolean handlingTick;
    private String performanceTerminal;
    /**
     * Cleared only by serverStarting; while set, every ticket release is skipped.
     */
    private boolean forgeTicketsUnloaded;

    private TestLabRuntime() {}

    /**
     * Both buses are needed: server and world tick events arrive on the FML bus, world unload
     * events on the Forge bus.
     */
    public static void register() {
        FMLCommonHandler.instance().bus().register(INSTANCE);
        MinecraftForge.EVENT_BUS.register(INSTANCE);
    }

    /**
     * Drops all state left by an earlier server in the same process. Tickets are released before
     * forgeTicketsUnloaded is cleared, so the old flag still decides whether those releases
     * happen; initialized=false makes the next call read the report again.
     */
    public void serverStarting() {
        TestLabPerformance.current = null;
        handlingTick = false;
        performanceTerminal = null;
        TestLabFixtures.cancelReset();
        releaseTickets();
        releaseAnchor();
        clearManualSupply();
        forgeTicketsUnloaded = false;
        pending.clear();
        active = null;
        report = null;
        state = null;
        world = null;
        listener = null;
        resetting = false;
        afterReset = null;
        initialized = false;
        readinessAnnounced = false;
        pendingWrite = null;
        persistenceError = false;
        activePrepared = false;
        terminalAnnouncement = null;
        deferredStopReason = null;
        stopping = false;
    }

    /**
     * Builds the state store from the overworld and loads the latest report; throwing leaves
     * initialized false, so the next call retries.
     */
    private void initialize() {
        if (initialized) return;
        WorldServer overworld = DimensionManager.getWorld(0);
        if (overworld == null) throw new IllegalStateException("主世界尚未加载");
        state = new TestLabState(overworld);
        try {
            report = state.readLatest();
            // A report still RUNNING means the server went down mid-run: each planned task without
            // a result gets a BLOCKED entry instead of being resumed, and the report closes as
            // INTERRUPTED. Example: planned a, b, c with only a recorded adds BLOCKED entries for
            // b and c.
            if (report != null && "RUNNING".equals(report.state)) {
                for (String id : report.plannedTasks) {
                    boolean recorded = false;
                    for (TestLabReport.Entry entry : report.results) if (id.equals(entry.id)) recorded = true;
                    if (!recorded) append(id, id, new TestLabReport.Result(TestLabReport.Status.BLOCKED,
                        "服务器在运行期间中断；未恢复任务，必须显式重新运行"), 0);
                }
                report.state = "INTERRUPTED";
                report.finishedAt = System.currentTimeMillis();
                report.activeTask = null;
                persist();
            }
            initialized = true;
        } catch (Exception e) {
            GTSteamReborn.LOG.error(PREFIX + "无法读取旧报告", e);
            throw new IllegalStateException("旧报告读取失败，请检查日志", e);
        }
    }

    /**
     * Machine runs always start from a regenerated field: reset schedules the rebuild, and tickEnd
     * calls startRun when it completes.
     */
    public void run(String requested, ICommandSender sender) {
        initialize();
        if (busy()) throw new IllegalStateException("已有任务/重生成在运行；使用 status 或 stop");
        reset(requested, sender);
    }

    private void startRun(String requested, ICommandSender sender) {
        List<TestLabTask> selected = new ArrayList<TestLabTask>();
        for (TestLabTask task : TestLabCatalog.tasks()) {
            // all takes every catalog task except explicit regressions, which run only when named
            // by exact id.
            if (("all".equals(requested) && !TestLabCatalog.isExplicitRegression(task.id())) || task.id().equals(requested)) {
                selected.add(task);
            }
        }
        if (selected.isEmpty()) throw new IllegalArgumentException("未知测试项：" + requested + "；使用 list");
        begin(selected, requested, "MACHINE", sender);
    }

    public void runUi(String requested, ICommandSender sender) {
        List<TestLabTask> selected = new ArrayList<TestLabTask>();
        // A probe matches by full id or with the ui. prefix left off, so requested foo matches
        // ui.foo.
        for (TestLabTask task : TestLabUiProbes.tasks()) if ("all".equals(requested)
            || task.id().equals(requested) || task.id().equals("ui." + requested)) selected.add(task);
        if (selected.isEmpty()) throw new IllegalArgumentException("未知 UI 探针：" + requested + "；使用 ui list");
        begin(selected, "ui:" + requested, "UI", sender);
    }

    /**
     * Each supported catalog task is wrapped to run against stations already placed instead of new
     * fixtures; unsupported ones are left out of all.
     */
    public void runExisting(String requested, ICommandSender sender) {
        List<TestLabTask> selected = new ArrayList<TestLabTask>();
        for (TestLabTask task : TestLabCatalog.tasks()) if (("all".equals(requested) || task.id().equals(requested))
            && TestLabExistingLayoutTask.supports(task)) selected.add(new TestLabExistingLayoutTask(task));
        if (selected.isEmpty()) throw new IllegalArgumentException("Unknown non-loom existing-layout task: " + requested);
        begin(selected, "existing-layout:" + requested, "EXISTING_LAYOUT", sender);
    }

    public void runStructure(String requested, ICommandSender sender) {
        begin(TestLabStructureContractTask.select(requested), "structure:" + requested, "STRUCTURE_CONTRACT", sender);
    }

    public void runPerformance(String mode, String id, ICommandSender sender) {
        initialize();
        if (busy()) throw new IllegalStateException("已有任务/重生成在运行；性能场景共用同一队列");
        // Refuses while any manual supply ticket or feed remains, so a scenario starts with no
        // supply from earlier work.
        if (!manualSupplyTickets.isEmpty() || (world != null && TestLabSupply.feedCount(world) != 0)) {
            throw new IllegalStateException("存在手动/既有供液；先保存证据并 supply clear，再执行性能场景");
        }
        List<TestLabTask> selected = TestLabPerformanceTasks.select(mode, id);
        // The recorder is installed before begin so begin's timings and receiptPath see it; if
        // begin throws, it is removed so later ticks sample nothing.
        TestLabPerformance.current = new TestLabPerformance();
        performanceTicks = 0;
        // Server-tick budget for the whole scenario: 7200 for mode all, otherwise 3600.
        performanceTickLimit = "all".equals(mode) ? 7200 : 3600;
        TestLabPerformance.current.plan(mode, performanceTickLimit, selected);
        try {
            begin(selected, "perf:" + mode + (id == null ? "" : ":" + id), "PERFORMANCE", sender);
        } catch (RuntimeException | LinkageError e) {
            TestLabPerformance.current = null;
            throw e;
        }
    }

    /**
     * busy is rechecked here because runUi, runExisting and runStructure call begin without
     * checking it first.
     */
    private void begin(List<TestLabTask> selected, String requested, String category, ICommandSender sender) {
        initialize();
        if (busy()) throw new IllegalStateException("已有任务/重生成在运行；使用 status 或 stop");
        long dimensionTiming = TestLabPerformance.begin();
        // Dimension creation or reuse is timed even when it throws.
        try { world = TestLabDimension.world(); }
        finally { TestLabPerformance.end("dimension.createOrReuse", dimensionTiming); }
        persistenceError = false;
        report = new TestLabReport();
        report.gtsrVersion = "v2.1.28";
        report.gtVersion = Loader.instance().getIndexedModList().containsKey("gregtech") ?
            Loader.instance().getIndexedModList().get("gregtech").getVersion() : "unavailable";
        report.fmlVersion = Loader.instance().getFMLVersionString();
        report.category = category;
        // Scope label chosen by category; any other category, such as MACHINE, gets the
        // real-world-ticks label.
        report.executionScope = "EXISTING_LAYOUT".equals(category)
            ? "EXISTING_SAVED_STATIONS_NO_REBUILD; PRE_MUTATION_STOCK_SNAPSHOT_THEN_ISOLATED_FIXTURE_RESUPPLY_AND_NATURAL_TICKS"
            : "STRUCTURE_CONTRACT".equals(category) ? "ISOLATED_STRUCTURE_CONTRACT_FIXTURES"
            : "PERFORMANCE".equals(category) ? "BOUNDED_MODULE_REPRESENTATIVES_AND_SERVER_UI; NOT_EXHAUSTIVE_MACHINE_COVERAGE; BACKGROUND_NOT_STRICT_ATTRIBUTION"
            : "UI".equals(category) ? "SERVER_UI_MODEL_AND_SYNC_PROBES; CLIENT_GL_AND_FONT_RENDER_NOT_EXECUTED"
            : "REAL_SERVER_WORLD_TICKS";
        // runId is the start time in milliseconds joined with the first 8 UUID characters, e.g.
        // 12345-1a2b3c4d.
        report.runId = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        report.state = "RUNNING";
        report.requested = requested;
        report.dimension = TestLabDimension.id();
        report.startedAt = System.currentTimeMillis();
        if (TestLabPerformance.current != null) report.performanceReceiptPath = state.performanceReceiptPath(report.runId);
        for (TestLabTask task : selected) report.plannedTasks.add(task.id());
        listener = sender; ticks = 0;
        // Anchor and first RUNNING write must succeed before any task is queued; a thrown failure
        // marks ERROR and drops the anchor.
        try {
            ensureAnchor();
            persist();
        } catch (RuntimeException failure) {
            report.state = "ERROR";
            releaseAnchor();
            throw failure;
        }
        // persist routes non-IO failures to failPersistence instead of throwing, so the flag is
        // read here; an IO failure leaves a pendingWrite and the run still proceeds under retry.
        if (persistenceError) throw new IllegalStateException("报告基础设施失败；检查日志");
        pending.addAll(selected);
        announce("runId=" + report.runId + " state=RUNNING tasks=" + selected.size() + " report=" + report.reportPath);
    }

    public boolean busy() { return pendingWrite != null || resetting || active != null || !pending.isEmpty(); }

    /**
     * Catalog position of a task; plots are laid out from it, so reordering the catalog moves
     * every plot.
     */
    public static int slot(String id) {
        List<TestLabTask> tasks = TestLabCatalog.tasks();
        for (int i = 0; i < tasks.size(); i++) if (tasks.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("未知测试项：" + id);
    }
    /**
     * Plots are 256 blocks apart, four per row along X from X 128. Example: slot 5 gives originX
     * 128 + 1*256 = 384 and originZ 1*256 = 256.
     */
    public static int originX(String id) { return 128 + slot(id) % 4 * 256; }
    public static int originZ(String id) { return slot(id) / 4 * 256; }

    /**
     * Keeps the chunk holding block x,z forced for manual supply and adopts target as the runtime
     * world, so later ticks refill and prune there.
     */
    public void retainSupply(WorldServer target, int x, int z) {
        world = target;
        // Arithmetic shift floors, so block -1 maps to chunk -1, not 0.
        ChunkCoordIntPair chunk = new ChunkCoordIntPair(x >> 4, z >> 4);
        if (manualSupplyTickets.containsKey(chunk)) return;
        // A chunk already held returned above, so only new chunks count toward the cap.
        if (manualSupplyTickets.size() >= 64) throw new IllegalStateException("手动供给最多强载64区块；先 supply clear");
        Object mod = Loader.instance().getIndexedModList().get("gtsr").getMod();
        ForgeChunkManager.Ticket ticket = ForgeChunkManager.requestTicket(mod, target, ForgeChunkManager.Type.NORMAL);
        if (ticket == null) throw new IllegalStateException("Forge 无可用强载票");
        // Every ticket this class requests gets the same OwnerType tag in its mod data.
        ticket.getModData().func_74778_a("OwnerType", "TestLabTransient");
        ForgeChunkManager.forceChunk(ticket, chunk);
        manualSupplyTickets.put(chunk, ticket);
    }

    public void clearManualSupply() {
        if (world != null) TestLabSupply.clear(world);
        for (ForgeChunkManager.Ticket ticket : manualSupplyTickets.values()) releaseOwnedTicket(ticket);
        manualSupplyTickets.clear();
    }

    /** 每 tick 释放区块内已无供液的手动强载票。 */
    public void pruneManualSupply() {
        if (world == null) return;
        Iterator<Map.Entry<ChunkCoordIntPair, ForgeChunkManager.Ticket>> iterator =
            manualSupplyTickets.entrySet().iterator();
        // Entries are removed through the iterator so the map can shrink during the walk.
        while (iterator.hasNext()) {
            Map.Entry<ChunkCoordIntPair, ForgeChunkManager.Ticket> entry = iterator.next();
            ChunkCoordIntPair chunk = entry.getKey();
            if (!TestLabSupply.hasFeedAtChunk(world, chunk.field_77276_a, chunk.field_77275_b)) {
                releaseOwnedTicket(entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * Priority: pending retry, then reset, then the last report; loadedChunks shows chunks forced
     * so far for the active task.
     */
    public String status() {
        initialize();
        if (pendingWrite != null) return "state=REPORT_RETRY attempts=" + persistenceAttempts + " ticks=" + persistenceTicks
            + " runId=" + report.runId + " report=" + report.reportPath;
        if (resetting) return "state=RESETTING";
        if (report == null) return "state=IDLE";
        return "runId=" + report.runId + " state=" + report.state + " completed=" + report.results.size() + "/" + report.plannedTasks.size()
            + " active=" + report.activeTask + " ticks=" + ticks + " loadedChunks=" + loadIndex + "/" + targetChunks
            + " report=" + report.reportPath;
    }

    public void reset(String rerun, ICommandSender sender) {
        initialize();
        if (pendingWrite != null) throw new IllegalStateException("报告正在跨 tick 重试写入；使用 status 查询");
        // rerun is validated before anything is stopped, so an unknown id leaves the current run
        // untouched.
        if (rerun != null && !"all".equals(rerun)) {
            boolean found = false;
            for (TestLabTask task : TestLabCatalog.tasks()) if (task.id().equals(rerun)) found = true;
            if (!found) throw new IllegalArgumentException("未知测试项：" + rerun);
        }
        // Stopping records the current run as STOPPED; if that final write is left pending, the
        // reset is refused instead of starting over an unsaved report.
        stop("显式重生成场地");
        if (pendingWrite != null) throw new IllegalStateException("停止报告等待落盘；稍后重新执行重生成");
        persistenceError = false;
        clearManualSupply();
        world = TestLabDimension.world();
        ensureAnchor();
        try {
            // A single rerun rebuilds only its own plot; all or null rebuilds the whole field.
            if (rerun != null && !"all".equals(rerun)) TestLabFixtures.reset(world, originX(rerun), originZ(rerun));
            else TestLabFixtures.reset(world);
        } catch (RuntimeException failure) {
            releaseAnchor();
            throw failure;
        }
        resetting = true; watchdog = 0; afterReset = rerun; listener = sender;
        announce("state=RESETTING rerun=" + rerun);
    }

    /**
     * The active task becomes BLOCKED and queued ones SKIP, then tickets and reset state are
     * cleared and a RUNNING report finishes as STOPPED. The anchor is kept only if that write is
     * pending, and announceTerminal releases it after recovery.
     */
    public void stop(String reason) {
        if (pendingWrite != null) { deferredStopReason = reason; return; }
        stopping = true;
        try {
            if (active != null) complete(new TestLabReport.Result(TestLabReport.Status.BLOCKED, reason));
        } finally {
            stopping = false;
            TestLabFixtures.cancelReset();
            while (!pending.isEmpty()) {
                TestLabTask task = pending.removeFirst();
                append(task.id(), task.displayName(), new TestLabReport.Result(TestLabReport.Status.SKIP, reason), 0);
            }
            resetting = false;
            afterReset = null;
            releaseTickets();
            try {
                if (report != null && "RUNNING".equals(report.state)) finish("STOPPED");
            } finally {
                if (pendingWrite == null) releaseAnchor();
            }
        }
    }

    @SubscribeEvent
    public void worldTick(TickEvent.WorldTickEvent event) {
        TestLabPerformance performance = TestLabPerformance.current;
        if (performance == null || event.side != Side.SERVER || event.world != world) return;
        if (event.phase == TickEvent.Phase.START) performance.worldStart(performancePhase());
        else {
            boolean sample = performance.sampleWorldCounts();
            performance.worldEnd(sample ? world.field_147482_g.size() : -1, sample ? world.field_72996_f.size() : -1);
        }
    }

    /**
     * Timing label: queue when idle, otherwise task id plus chunk.loading while forcing chunks,
     * then the task's phase, e.g. foo.chunk.loading.
     */
    private String performancePhase() {
        return active == null ? "queue" : active.id() + "." + (loadIndex < targetChunks
            ? "chunk.loading" : active.performancePhase());
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        TestLabPerformance performance = TestLabPerformance.current;
        // All work happens at END; START only marks the tick start for the recorder.
        if (event.phase == TickEvent.Phase.START) {
            if (performance != null) performance.serverStart();
            return;
        }
        long timing = TestLabPerformance.begin();
        // Captured before tickEnd, which may complete or replace the active task.
        String eventPhase = performance == null ? null : performancePhase();
        handlingTick = true;
        try {
            // The counter rises every tick, but the budget stop waits while a write is pending,
            // because stop would only be deferred then.
            if (performance != null && ++performanceTicks > performanceTickLimit && pendingWrite == null) {
                stop("性能场景达到总真实tick预算；未执行项SKIP，未完成项BLOCKED"); return;
            }
            tickEnd();
        } finally {
            TestLabPerformance.end("runtime.endTick", timing);
            // serverEnd is skipped when the recorder was replaced or cleared during this tick,
            // e.g. by finishPerformance.
            if (TestLabPerformance.current == performance && performance != null) performance.serverEnd(eventPhase);
            handlingTick = false;
            // Performance terminal messages raised during the tick are emitted here, after
            // serverEnd has recorded it.
            if (performanceTerminal != null) announcePerformanceTerminal();
        }
    }

    /**
     * Order: a pending write blocks everything, a deferred stop runs next, then supply refill,
     * reset, task preparation, chunk loading and task ticks. An exception fails the active task;
     * if recording that also fails, the run is torn down. settleRun always runs last.
     */
    private void tickEnd() {
        if (DimensionManager.getWorld(0) == null) return;
        // Initialization failures are ignored here and retried next tick.
        if (!initialized) try { initialize(); } catch (RuntimeException e) { return; }
        if (pendingWrite != null) { retryPersistence(); return; }
        if (deferredStopReason != null) { String reason = deferredStopReason; deferredStopReason = null; stop(reason); return; }
        if (!readinessAnnounced) {
            readinessAnnounced = true;
            GTSteamReborn.LOG.info(PREFIX + "state=" + (TestLabDimension.enabled()
                    ? "READY" : "UNAVAILABLE")
                + " dimension=" + TestLabDimension.id() + " version=" + "v2.1.28");
        }
        // Nothing to do until a run, reset or manual supply has set the test world.
        if (world == null) return;
        try {
        long supplyTiming = TestLabPerformance.begin();
        try {
        if (TestLabPerformance.current != null) TestLabPerformance.current.supply(TestLabSupply.feedCount(world));
        TestLabSupply.tick(world);
        } finally { TestLabPerformance.end("supply.refill", supplyTiming); }
        pruneManualSupply();
        if (resetting) {
            // A reset past 20000 ticks throws into the catch below, which reports RESET_FAILED.
            if (++watchdog > 20000) throw new IllegalStateException("清场超时");
            if (TestLabFixtures.tickReset(world)) {
                resetting = false; String rerun = afterReset; afterReset = null; announce("state=RESET_COMPLETE");
                // A finished reset starts the requested run, whose begin reuses the held anchor,
                // or releases the anchor when no rerun was asked.
                if (rerun != null) startRun(rerun, listener); else releaseAnchor();
            }
            return;
        }
        if (active == null && !pending.isEmpty()) {
            // Fixture tasks force a 13 by 13 grid, 169 chunks, from their plot origin; other tasks
            // force none and use origin 0,0.
            active = pending.removeFirst(); activePrepared = false; ticks = 0; loadIndex = 0; targetChunks = active.requiresFixtureChunks() ? 169 : 0;
            originX = active.requiresFixtureChunks() ? originX(active.id()) : 0; originZ = active.requiresFixtureChunks() ? originZ(active.id()) : 0;
            // If this write is left pending, the tick ends and retries take over before
            // preparation.
            report.activeTask = active.id(); report.activeTicks = 0; report.activeDebug = null; if (!persist()) return;
        }
        if (active != null && !activePrepared) {
            activePrepared = true;
            if (targetChunks == 0) { startActive(0, 0); announce("task=" + active.id() + " phase=RUNNING category=" + report.category + " fixtureChunks=0"); return; }
            if (!requestTickets()) { complete(new TestLabReport.Result(TestLabReport.Status.BLOCKED, "Forge 强制区块加载票不足（需要169区块，票数按实际每票配额分配）；检查 forgeChunkLoading.cfg")); return; }
            announce("task=" + active.id() + " phase=LOADING origin=" + originX + ",65," + originZ);
        }
        if (active == null) return;
        if (loadIndex < targetChunks) {
            // Each tick forces at least one and at most 16 chunks, stopping once 5 ms have passed,
            // so 169 chunks take at least 11 ticks.
            Deadline deadline = Deadline.afterNanos(5_000_000L);
            for (int burst = 0; loadIndex < targetChunks && burst < 16 && (burst == 0 || deadline.hasTimeRemaining()); burst++) {
                int i = loadIndex++;
                // Index i walks the grid row by row: i = 14 gives offset 1,1 from the origin
                // chunk.
                ChunkCoordIntPair chunk = new ChunkCoordIntPair((originX >> 4) + i % 13, (originZ >> 4) + i / 13);
                int offset = i;
                ForgeChunkManager.Ticket ticket = null;
                // Subtracts each ticket's capacity in turn to find the owning ticket; with
                // capacities 25 and 169, i = 30 lands on the second at offset 5.
                for (ForgeChunkManager.Ticket candidate : tickets) {
                    if (offset < ticketCapacity(candidate)) { ticket = candidate; break; }
                    offset -= ticketCapacity(candidate);
                }
                if (ticket == null) throw new IllegalStateException("强载区块配额不足");
                ForgeChunkManager.forceChunk(ticket, chunk);
                // The chunk list is checked after forcing, so a chunk that did not stay forced
                // fails the task.
                if (!ticket.getChunkList().contains(chunk)) throw new IllegalStateException("强载区块配额不足");
                long chunkTiming = TestLabPerformance.begin();
                try { TestLabFixtures.requireChunk(world, chunk.field_77276_a, chunk.field_77275_b); }
                finally { TestLabPerformance.end("chunk.require", chunkTiming); }
            }
            if (loadIndex == targetChunks) { startActive(originX, originZ); announce("task=" + active.id() + " phase=RUNNING"); }
            return;
        }
        ticks++; report.activeTicks = ticks;
        // Budget is timeoutTicks clamped to 20..72000: 10 becomes 20, 100000 becomes 72000.
        if (ticks > Math.min(72000, Math.max(20, active.timeoutTicks()))) complete(new TestLabReport.Result(TestLabReport.Status.FAIL, "任务超过有限 tick 预算；" + active.debug(world)));
        else {
            long taskTiming = TestLabPerformance.begin();
            String phase = TestLabPerformance.current == null ? null : active.performancePhase();
            TestLabReport.Result result;
            try { result = active.tick(world, ticks); }
            finally { if (taskTiming != 0L) TestLabPerformance.end("direct." + phase, taskTiming); }
            if (result != null) complete(result);
        }
        // Every 200 ticks the debug snapshot, cut to 32768 characters, is stored, persisted and
        // announced; a failing snapshot is stored as text instead of failing the task.
        if (active != null && ticks % 200 == 0) { try { String snapshot = active.debug(world);
            report.activeDebug = snapshot != null && snapshot.length() > 32768
                ? snapshot.substring(0, 32768) + "... (snapshot truncated)" : snapshot; } catch (Exception | LinkageError diagnosticFailure) {
            report.activeDebug = "diagnostic unavailable: " + diagnosticFailure; } persist(); announce("task=" + active.id() + " phase=RUNNING ticks=" + ticks); }
        } catch (Exception | LinkageError e) {
            GTSteamReborn.LOG.error(PREFIX + "任务异常", e);
            try {
                if (active != null) {
                    String debug;
                    try { debug = active.debug(world); }
                    catch (Exception | LinkageError diagnosticFailure) { debug = "diagnostic unavailable: " + diagnosticFailure; }
                    // Exception text plus a best-effort debug snapshot become the FAIL detail.
                    complete(new TestLabReport.Result(TestLabReport.Status.FAIL, e.getClass().getName() + ": " + e.getMessage() + "; " + debug));
                }
                if (resetting) { TestLabFixtures.cancelReset(); resetting = false; afterReset = null;
                    announce("state=RESET_FAILED detail=" + e.getMessage()); releaseAnchor(); }
            } catch (Exception | LinkageError infrastructureFailure) {
                GTSteamReborn.LOG.error(PREFIX + "基础设施失败，终止本轮测试", infrastructureFailure);
                if (active != null) try { active.stop(world); } catch (Exception | LinkageError ignored) {}
                active = null; pending.clear(); TestLabFixtures.cancelReset(); resetting = false; afterReset = null;
                releaseTickets(); releaseAnchor(); if (report != null) report.state = "ERROR";
                if (TestLabPerformance.current != null) performanceTerminal = "state=ERROR cause=INFRASTRUCTURE";
                announce("state=ERROR detail=" + infrastructureFailure.getMessage());
            }
        } finally {
            settleRun();
        }
    }

    private void startActive(int x, int z) throws Exception {
        long timing = TestLabPerformance.begin();
        try { active.start(world, x, 65, z); }
        finally { TestLabPerformance.end(active.id().startsWith("ui.") ? "ui.start" : "task.fixtureStart", timing); }
    }

    /**
     * Finishes a RUNNING report as COMPLETE only when nothing is pending, active, resetting or in
     * error; a throw from that write marks ERROR and drops the anchor.
     */
    private void settleRun() {
        if (pendingWrite != null || persistenceError || resetting || active != null
            || !pending.isEmpty() || report == null || !"RUNNING".equals(report.state)) return;
        try {
            finish("COMPLETE");
        } catch (RuntimeException | LinkageError finalFailure) {
            report.state = "ERROR";
            releaseAnchor();
            if (TestLabPerformance.current != null) performanceTerminal = "state=ERROR cause=FINAL_REPORT";
            GTSteamReborn.LOG.error(PREFIX + "最终报告写入失败", finalFailure);
        }
    }

    private void ensureAnchor() {
        long timing = TestLabPerformance.begin();
        try { ensureAnchorInternal(); }
        finally { TestLabPerformance.end("chunk.anchorAcquire", timing); }
    }

    private void ensureAnchorInternal() {
        // A held anchor is reused, so a reset followed by its rerun keeps one ticket.
        if (anchorTicket != null) return;
        Object mod = Loader.instance().getIndexedModList().get("gtsr").getMod();
        anchorTicket = ForgeChunkManager.requestTicket(mod, world, ForgeChunkManager.Type.NORMAL);
        if (anchorTicket == null) throw new IllegalStateException("Forge 无可用测试维度锚点票");
        anchorTicket.getModData().func_74778_a("OwnerType", "TestLabTransient");
        // Tasks without fixture chunks start at block 0,65,0 inside this chunk.
        ChunkCoordIntPair chunk = new ChunkCoordIntPair(0, 0);
        ForgeChunkManager.forceChunk(anchorTicket, chunk);
        // The ticket is released before throwing, so no half-acquired anchor remains.
        if (!anchorTicket.getChunkList().contains(chunk)) {
            releaseAnchor();
            throw new IllegalStateException("Forge 拒绝测试维度锚点强载");
        }
        try { TestLabFixtures.requireChunk(world, 0, 0); }
        catch (RuntimeException failure) { releaseAnchor(); throw failure; }
    }

    private void releaseAnchor() {
        long timing = TestLabPerformance.begin();
        try { releaseOwnedTicket(anchorTicket); anchorTicket = null; }
        finally { TestLabPerformance.end("cleanup.anchorRelease", timing); }
    }

    private boolean requestTickets() {
        long timing = TestLabPerformance.begin();
        try { return requestTicketsInternal(); }
        finally { TestLabPerformance.end("chunk.taskTicketAcquire", timing); }
    }

    private boolean requestTicketsInternal() {
        Object mod = Loader.instance().getIndexedModList().get("gtsr").getMod();
        // Requests tickets until capacity reaches 169; a depth of 25 needs 7 tickets, 175 chunks.
        // A failed request releases all gathered tickets and returns false.
        for (int capacity = 0; capacity < 169; ) {
            ForgeChunkManager.Ticket ticket = ForgeChunkManager.requestTicket(mod, world, ForgeChunkManager.Type.NORMAL);
            if (ticket == null) { releaseTickets(); return false; }
            ticket.getModData().func_74778_a("OwnerType", "TestLabTransient");
            tickets.add(ticket);
            capacity += ticketCapacity(ticket);
        }
        return true;
    }

    /**
     * A depth of zero or less counts as a full 169-chunk capacity.
     */
    private static int ticketCapacity(ForgeChunkManager.Ticket ticket) {
        return ticket.getChunkListDepth() <= 0 ? 169 : ticket.getChunkListDepth();
    }

    /**
     * A cleanup exception turns the result into FAIL with the original detail plus the error; the
     * entry is appended, a brief of at most 280 characters is announced, tickets are dropped, and
     * the report persists unless stop is running.
     */
    private void complete(TestLabReport.Result result) {
        TestLabTask task = active; if (task == null) return;
        long cleanupTiming = TestLabPerformance.begin();
        try { task.stop(world); }
        catch (Exception | LinkageError e) { result = new TestLabReport.Result(TestLabReport.Status.FAIL, result.detail + "; cleanup=" + e, result.details); }
        finally { TestLabPerformance.end("cleanup.taskStop", cleanupTiming); }
        append(task.id(), task.displayName(), result, ticks);
        // Line breaks are flattened so the announcement stays one chat line.
        String brief = result.detail.replace('\n', ' ').replace('\r', ' ');
        if (brief.length() > 280) brief = brief.substring(0, 280) + "... (完整证据见JSON)";
        announce("task=" + task.id() + " result=" + result.status + " ticks=" + ticks + " detail=" + brief);
        active = null; report.activeTask = null; report.activeDebug = null; releaseTickets();
        if (!stopping) persist();
    }

    private void append(String id, String name, TestLabReport.Result result, int elapsed) {
        TestLabReport.Entry entry = new TestLabReport.Entry();
        entry.id = id; entry.name = name; entry.status = result.status; entry.detail = result.detail;
        // Category follows the run for EXISTING_LAYOUT and STRUCTURE_CONTRACT runs, otherwise the
        // id prefix perf. or ui., falling back to MACHINE.
        entry.category = "EXISTING_LAYOUT".equals(report.category) ? "EXISTING_LAYOUT"
            : "STRUCTURE_CONTRACT".equals(report.category) ? "STRUCTURE_CONTRACT" : id.startsWith("perf.") ? "PERFORMANCE"
            : id.startsWith("ui.") ? "UI" : "MACHINE"; entry.details = new LinkedHashMap<>(result.details);
        // UI entries state that client rendering was not executed.
        if ("UI".equals(entry.category)) { entry.details.put("clientGlExecuted", false); entry.details.put("fontRenderingExecuted", false); }
        entry.elapsedTicks = elapsed; entry.originY = 65;
        // UI entries skip the plot lookup; ids not in the catalog keep default origins because
        // slot throws and that is ignored.
        try { if (!"UI".equals(entry.category)) { entry.originX = originX(id); entry.originZ = originZ(id); } }
        catch (IllegalArgumentException ignored) {}
        report.results.add(entry);
    }

    private void finish(String terminalState) {
        report.state = terminalState; report.finishedAt = System.currentTimeMillis(); report.activeTask = null;
        terminalAnnouncement = "runId=" + report.runId + " state=" + terminalState + " report=" + report.reportPath;
        // If the write is left pending, retryPersistence announces the terminal message after
        // recovery.
        if (persist()) announceTerminal();
    }

    private void releaseTickets() {
        long timing = TestLabPerformance.begin();
        try {
            for (ForgeChunkManager.Ticket ticket : tickets) releaseOwnedTicket(ticket); tickets.clear();
        } finally { TestLabPerformance.end("cleanup.taskTicketRelease", timing); }
    }

    static void releaseOwnedTicket(ForgeChunkManager.Ticket ticket) {
        // Tickets are left to Forge once a server world unloaded after the server stopped running.
        if (!INSTANCE.forgeTicketsUnloaded) ForgeChunkManager.releaseTicket(ticket);
    }

    /**
     * Saves a prepared copy of the report with a non-final performance snapshot. An IOException
     * leaves it pending for retryPersistence; other failures go to failPersistence. While an
     * earlier write is pending, nothing new is prepared.
     */
    private boolean persist() {
        if (pendingWrite != null) return false;
        try {
            if (TestLabPerformance.current != null) {
                report.performance = TestLabPerformance.current.snapshot(false);
            }
            pendingWrite = state.prepare(report);
            // Counters restart per write, so the 200-tick limit is measured from this write.
            persistenceTicks = 0;
            persistenceAttempts = 1;
            state.save(pendingWrite);
            pendingWrite = null;
            return true;
        } catch (IOException failure) {
            GTSteamReborn.LOG.warn(PREFIX + "state=REPORT_RETRY runId=" + report.runId + " detail=" + failure);
            return false;
        } catch (Exception | LinkageError e) {
            failPersistence(e);
            return false;
        }
    }

    private void retryPersistence() {
        persistenceTicks++;
        // Retries the same prepared write every fifth tick; IO failures give up at 200 ticks,
        // after 40 retries.
        if (persistenceTicks % 5 != 0) return;
        try {
            persistenceAttempts++;
            state.save(pendingWrite);
            pendingWrite = null;
            announce("state=REPORT_RECOVERED runId=" + report.runId + " attempts=" + persistenceAttempts);
            // A terminal message held back by finish is released now.
            if (terminalAnnouncement != null) announceTerminal();
        } catch (IOException failure) {
            if (persistenceTicks >= 200) failPersistence(failure);
        } catch (Exception | LinkageError failure) {
            failPersistence(failure);
        }
    }

    /**
     * Releases the anchor; performance runs hold the message for the final receipt, written at
     * once outside a tick or at the tick's end.
     */
    private void announceTerminal() {
        String message = terminalAnnouncement; terminalAnnouncement = null; releaseAnchor();
        if (TestLabPerformance.current == null) announce(message);
        else {
            performanceTerminal = message;
            if (!handlingTick) announcePerformanceTerminal();
        }
    }

    private void announcePerformanceTerminal() {
        String message = performanceTerminal; performanceTerminal = null;
        // If the receipt fails, the report is rewritten as ERROR and that is announced instead.
        if (finishPerformance()) announce(message);
        else { report.state = "ERROR"; persist(); announce("runId=" + report.runId + " state=ERROR cause=PERFORMANCE_RECEIPT report=" + report.reportPath); }
    }

    /**
     * Records leftover task tickets, supply tickets, anchor, feeds and reset ticket, then writes a
     * final snapshot as a separate receipt. uiEmpty is null when no UI probe was planned. The
     * recorder is cleared on every path.
     */
    private boolean finishPerformance() {
        TestLabPerformance performance = TestLabPerformance.current;
        if (performance == null) return true;
        try {
            boolean uiPlanned = false; for (String id : report.plannedTasks) if (id.startsWith("ui.")) uiPlanned = true;
            Boolean uiEmpty = !uiPlanned ? null : (world != null && world.func_147437_c(0, 65, 0) && world.func_147438_o(0, 65, 0) == null);
            performance.cleanup(tickets.size(), manualSupplyTickets.size(), anchorTicket != null,
                world == null ? 0 : TestLabSupply.feedCount(world), TestLabFixtures.hasResetTicket(), uiEmpty);
            report.performance = performance.snapshot(true);
            state.savePerformance(report, report.performance);
            announce("performanceReceipt=" + report.performanceReceiptPath); return true;
        } catch (Exception | LinkageError failure) {
            GTSteamReborn.LOG.error(PREFIX + "最终性能收据写入失败（主报告仍保留先前快照）", failure);
            announce("performanceReceipt=ERROR detail=" + failure.getMessage());
            if (report.performance != null) report.performance.put("receiptError", failure.toString());
            return false;
        } finally { TestLabPerformance.current = null; }
    }

    /**
     * Aborts after an unrecoverable write: cleans up task, queue, reset, tickets and anchor, then
     * tries one direct ERROR write whose failure is only logged. Clearing pendingWrite and the
     * deferred stop prevents any later retry or replay.
     */
    private void failPersistence(Throwable failure) {
        GTSteamReborn.LOG.error(PREFIX + "报告基础设施失败，停止本轮测试", failure);
        pendingWrite = null;
        persistenceError = true;
        terminalAnnouncement = null;
        deferredStopReason = null;
        if (active != null) try { active.stop(world); } catch (Exception | LinkageError cleanupFailure) {
            GTSteamReborn.LOG.error(PREFIX + "报告失败后清理异常", cleanupFailure); }
        active = null;
        pending.clear();
        TestLabFixtures.cancelReset();
        resetting = false;
        afterReset = null;
        releaseTickets();
        releaseAnchor();
        if (report != null) {
            report.state = "ERROR";
            report.finishedAt = System.currentTimeMillis();
            report.activeTask = null;
            try { state.save(state.prepare(report)); }
            catch (Exception | LinkageError receiptFailure) {
                GTSteamReborn.LOG.error(PREFIX + "基础设施 ERROR 报告仍无法落盘", receiptFailure);
            }
            if (TestLabPerformance.current != null) {
                performanceTerminal = "runId=" + report.runId + " state=ERROR cause=REPORT_IO report=" + report.reportPath;
                if (!handlingTick) announcePerformanceTerminal();
            }
            announce("runId=" + report.runId + " state=ERROR cause=REPORT_IO"
                + " attempts=" + persistenceAttempts + " report=" + report.reportPath + " detail=" + failure);
        }
    }

    private void announce(String text) {
        // Every message is logged and echoed to the sender of the latest command, if any.
        GTSteamReborn.LOG.info(PREFIX + text); if (listener != null) listener.func_145747_a(new ChatComponentText(PREFIX + text));
    }

    @SubscribeEvent
    public void unload(WorldEvent.Unload event) {
        if (!event.world.field_72995_K && !MinecraftServer.func_71276_C().func_71278_l()) {
            forgeTicketsUnloaded = true;
        }
        // Unloading the test world stops the run; the finally block drops every ticket and the
        // world even if stop throws.
        if (event.world == world && world != null) try { stop("测试维度卸载/服务器关闭"); }
        finally { TestLabFixtures.cancelReset(); releaseTickets(); releaseAnchor(); clearManualSupply(); world = null; }
    }
}

/*
 * Collects timing and resource evidence for a lab run and assembles it into a report map. Timings
 * come through the static begin/end pair, which measures only while current is set, and through
 * the serverStart/serverEnd and worldStart/worldEnd pairs that time server and lab-world windows.
 * All timings land in per-name Distribution histograms. Heap and GC figures are sampled at
 * construction, after every 20th serverEnd and on a terminal snapshot, and cleanup records
 * leftover handles. snapshot turns all of this into summaries, budget warnings and a before/latest
 * delta.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Whole-server event-window observer and resource receipt collector.
 */
final class TestLabPerformance {
    /**
     * Shared instance read by the static begin/end; while it is null, begin returns 0 and end
     * drops the call, so instrumented code pays only a null check.
     */
    static TestLabPerformance current;

    private final Map<String, Distribution> metrics = new LinkedHashMap<>();
    private final Map<String, Long> before;
    private Map<String, Long> after;
    /**
     * Mutable because resources() appends a note when GC beans fail. Field initializers run before
     * the constructor body, so this list exists before the constructor's first resources() call.
     */
    private final List<String> limitations =
            new ArrayList<>(
                    Arrays.asList(
                            "SERVER_EVENT_WINDOW is this listener's START-to-END wall time; event priority and other listeners bound it, not the exact native tick",
                            "Lab WorldTick START/END wraps MinecraftServer world.tick and updateEntities (including tile updates), but excludes the subsequent entityTracker; listener order still affects boundaries",
                            "Whole-server timing, heap and GC include all mods, players, JIT and OS noise; changes are not strict attribution to this lab",
                            "Direct phases overlap (for example task tick and nested structure build); never sum overlapping metrics",
                            "Percentiles are conservative power-of-two histogram bucket upper bounds, capped at observed max; no raw sample retention",
                            "MXBeans sampled every 20 real server ticks and at boundaries; heap deltas are not allocation or proven memory leaks; no forced GC",
                            "UI probes execute server builders/models/sync only; no client GL, fonts, screen/network rendering or FPS measurement",
                            "Final performance receipt serialization/write is excluded to end self-observation; terminal main-report IO is included",
                            "The final receipt is written after the terminal server END window is recorded; that receipt's own IO remains excluded",
                            "Budgets are heuristic warnings for local comparison, not universal performance requirements or functional assertions"));
    /**
     * elapsedWallNanos in snapshot is measured from this construction time.
     */
    private final long started = System.nanoTime();
    private long serverStart;
    private long worldStart;
    private String worldPhase;
    private int worldTiles;
    private int worldEntities;
    private int peakWorldTiles;
    private int supplyFeedPeak;
    private long nonEmptySupplyTicks;
    private final Map<String, Object> plan = new LinkedHashMap<>();
    private long elapsedTicks;
    private long samplingNanos;
    private boolean gcUnavailable;
    private long peakUsedHeapBytes;
    /**
     * Both budgets are 50 ms: metrics named background.* are checked against tickBudgetNanos, and
     * every other metric against phaseBudgetNanos.
     */
    private final long phaseBudgetNanos = 50_000_000L;
    private final long tickBudgetNanos = 50_000_000L;
    private final long heapGrowthBudgetBytes = 256L * 1024L * 1024L;
    private final Map<String, Object> resources = new LinkedHashMap<>();

    /**
     * before and after start as the same map, so every delta is zero until the first 20-tick
     * sample or a terminal snapshot replaces after.
     */
    TestLabPerformance() {
        before = resources();
        after = before;
    }

    /**
     * Records a fixed 169 fixture chunks for each task that requires them and 0 otherwise; the
     * number is constant, not measured.
     */
    void plan(String mode, int tickLimit, List<TestLabTask> tasks) {
        plan.put("mode", mode);
        plan.put("totalRealServerTickLimit", tickLimit);
        plan.put(
                "scope",
                "quick: two physical representatives plus one UI; all: two physical representatives plus one per specialized task family and all server UI probes; neither is exhaustive per-machine functional coverage");
        plan.put(
                "baselineAndCooldownPolicy",
                "Observed under the current server state; not controlled unloaded/clean-room baselines, no subtraction as strict attribution");
        List<Map<String, Object>> entries = new ArrayList<>();
        for (TestLabTask task : tasks) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", task.id());
            entry.put("timeoutTicks", task.timeoutTicks());
            entry.put("fixtureChunks", task.requiresFixtureChunks() ? 169 : 0);
            entries.add(entry);
        }
        plan.put("tasks", entries);
    }

    /**
     * The peak only ratchets up; nonEmptySupplyTicks counts the calls whose feed count is
     * positive.
     */
    void supply(int feeds) {
        supplyFeedPeak = Math.max(supplyFeedPeak, feeds);
        if (feeds > 0) nonEmptySupplyTicks++;
    }

    /**
     * 0 marks "not measuring": end drops a start of 0, including when current was set between the
     * two calls, and also drops the sample if current was cleared in between.
     */
    static long begin() {
        return current == null ? 0L : System.nanoTime();
    }

    static void end(String name, long start) {
        if (current != null && start != 0L) current.add(name, System.nanoTime() - start);
    }

    /**
     * Caps distinct names at 512. A new name arriving once 512 exist is folded into
     * instrumentation.metricOverflow, which becomes one extra entry, so the map holds at most 513.
     * Negative durations are clamped to 0.
     */
    private void add(String name, long nanos) {
        if (!metrics.containsKey(name) && metrics.size() >= 512) name = "instrumentation.metricOverflow";
        metrics.computeIfAbsent(name, ignored -> new Distribution()).add(Math.max(0L, nanos));
    }

    void serverStart() {
        serverStart = System.nanoTime();
    }

    void worldStart(String phase) {
        worldStart = System.nanoTime();
        worldPhase = phase;
    }

    /**
     * True whenever elapsedTicks is a multiple of 20, including 0 before the first serverEnd. It
     * shares the counter that drives resource sampling in serverEnd.
     */
    boolean sampleWorldCounts() {
        return elapsedTicks % 20L == 0L;
    }

    /**
     * Records the window under an overall name and a per-phase name only if a worldStart is
     * pending, then clears it so a repeated end records nothing. A negative tiles value leaves the
     * latest counts unchanged, and entities is ignored with it.
     */
    void worldEnd(int tiles, int entities) {
        if (worldStart != 0L) {
            long nanos = System.nanoTime() - worldStart;
            add("background.labWorldEventWindow", nanos);
            add("background.labWorldPhase." + worldPhase, nanos);
        }
        worldStart = 0L;
        if (tiles >= 0) {
            worldTiles = tiles;
            worldEntities = entities;
            peakWorldTiles = Math.max(peakWorldTiles, tiles);
        }
    }

    /**
     * Every call advances elapsedTicks, even without a matching serverStart. After the 20th, 40th,
     * and so on, the latest resource map is replaced.
     */
    void serverEnd(String phase) {
        if (serverStart != 0L) {
            long nanos = System.nanoTime() - serverStart;
            add("background.serverEventWindow", nanos);
            add("background.phase." + phase, nanos);
        }
        serverStart = 0L;
        elapsedTicks++;
        if (elapsedTicks % 20L == 0L) after = resources();
    }

    /**
     * Used heap is total minus free at the moment of sampling, so the peak is only as fine as the
     * sampling cadence. Time spent here is added to samplingNanos on both return paths.
     */
    private Map<String, Long> resources() {
        long start = System.nanoTime();
        Map<String, Long> result = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        result.put("usedHeapBytes", runtime.totalMemory() - runtime.freeMemory());
        peakUsedHeapBytes = Math.max(peakUsedHeapBytes, result.get("usedHeapBytes"));
        result.put("committedHeapBytes", runtime.totalMemory());
        result.put("maxHeapBytes", runtime.maxMemory());
        try {
            // A collector failure is an unavailable optional metric; it must not become a
            // later whole-lab failure or be retried on every subsequent sample.
            if (gcUnavailable) {
                samplingNanos += System.nanoTime() - start;
                return result;
            }
            long count = 0L;
            long millis = 0L;
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                // A negative count or time, meaning the bean does not support it, is skipped
                // rather than summed.
                if (bean.getCollectionCount() >= 0L) count += bean.getCollectionCount();
                if (bean.getCollectionTime() >= 0L) millis += bean.getCollectionTime();
            }
            result.put("gcCount", count);
            result.put("gcMillis", millis);
        } catch (RuntimeException | LinkageError unavailable) {
            // Later samples skip the beans entirely. A failure inside the loop leaves no gc keys
            // in this map, because the puts come after the loop.
            gcUnavailable = true;
            limitations.add("GC MXBeans unavailable: " + unavailable.getClass().getSimpleName());
        }
        samplingNanos += System.nanoTime() - start;
        return result;
    }

    /**
     * Released is true only when all counts are 0, both flags are false and uiEmpty is not FALSE.
     * A null uiEmpty does not block it: with all counts zero, no flags and uiEmpty null, the
     * result is true.
     */
    void cleanup(
            int taskTickets,
            int manualTickets,
            boolean anchor,
            int feeds,
            boolean resetTicket,
            Boolean uiEmpty) {
        resources.put("remainingTaskTickets", taskTickets);
        resources.put("remainingManualSupplyTickets", manualTickets);
        resources.put("remainingAnchorTicket", anchor);
        resources.put("remainingSupplyFeeds", feeds);
        resources.put("remainingResetTicket", resetTicket);
        resources.put("uiStationEmptyAfterCleanup", uiEmpty);
        resources.put(
                "ownedTransientResourcesReleased",
                taskTickets == 0
                        && manualTickets == 0
                        && !anchor
                        && feeds == 0
                        && !resetTicket
                        && !Boolean.FALSE.equals(uiEmpty));
        resources.put(
                "baselinePolicy",
                "Performance start rejects pre-existing manual supply tickets or supply feeds; other physical workstations remain outside the selected reset scope");
        resources.put(
                "scope",
                "Lab-owned transient handles only; selected fixture journal positions deliberately retained for repeatable reset; other mods and cached loaded chunks are not claimed as leaks");
    }

    /**
     * A terminal call takes a fresh sample; otherwise after is the latest 20-tick sample. The
     * snapshot's own cost is added only after result is built, so it shows up in later snapshots,
     * never in the one it measures.
     */
    Map<String, Object> snapshot(boolean terminal) {
        long cost = System.nanoTime();
        if (terminal) after = resources();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", 1);
        result.put("coveragePlan", plan);
        result.put("elapsedRealServerTicks", elapsedTicks);
        result.put("elapsedWallNanos", System.nanoTime() - started);
        result.put("limits", limitations);
        result.put("heapAndGcBefore", before);
        result.put("heapAndGcLatest", after);
        result.put("sampledPeakUsedHeapBytes", peakUsedHeapBytes);
        result.put("sampledLabLoadedTilesLatest", worldTiles);
        result.put("sampledLabLoadedEntitiesLatest", worldEntities);
        result.put("sampledLabLoadedTilesPeak", peakWorldTiles);
        result.put("observedSupplyFeedPeak", supplyFeedPeak);
        result.put("nonEmptySupplyTickSamples", nonEmptySupplyTicks);
        Map<String, Long> delta = new LinkedHashMap<>();
        // Deltas cover only keys present in both maps, so GC keys drop out if the beans failed at
        // either end.
        for (String key : before.keySet()) {
            if (after.containsKey(key)) delta.put(key, after.get(key) - before.get(key));
        }
        result.put("backgroundResourceDeltaNotAttribution", delta);
        result.put("resourcesAfterCleanup", new LinkedHashMap<>(resources));
        Map<String, Object> summaries = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        for (Map.Entry<String, Distribution> entry : metrics.entrySet()) {
            Distribution distribution = entry.getValue();
            summaries.put(entry.getKey(), distribution.summary());
            long budget =
                    entry.getKey().startsWith("background.") ? tickBudgetNanos : phaseBudgetNanos;
            // Only the max is compared, so one sample over 50 ms raises a warning even when p95 is
            // far lower.
            if (distribution.max > budget)
                warnings.add(entry.getKey() + " max=" + distribution.max + "ns > heuristic " + budget + "ns");
        }
        // GC and allocation are asynchronous with this coarse sampler; a heap delta is not
        // proof of a leak or of TestLab ownership.
        if (delta.get("usedHeapBytes") > heapGrowthBudgetBytes) {
            warnings.add(
                    "Observed heap growth exceeds heuristic 256 MiB; background/GC noise, investigate, not proof of a leak");
        }
        if (Boolean.FALSE.equals(resources.get("ownedTransientResourcesReleased"))) {
            warnings.add("Lab transient resource handles remain after cleanup");
        }
        result.put("directAndBackgroundMetrics", summaries);
        Map<String, Boolean> observed = new LinkedHashMap<>();
        // Each entry is true when at least one sample was recorded under that exact name; it says
        // nothing about functional success.
        for (String phase :
                Arrays.asList(
                        "dimension.createOrReuse",
                        "chunk.require",
                        "chunk.anchorAcquire",
                        "chunk.taskTicketAcquire",
                        "direct.reset.tick",
                        "structure.definitionScan",
                        "structure.placeBatch",
                        "structure.hatchInstall",
                        "structure.canonicalCheck",
                        "direct.machine.execute",
                        "supply.refill",
                        "ui.mui1ProductionBuilder",
                        "ui.mui2ProductionBuilder",
                        "ui.mui1TreeCallbacks",
                        "ui.mui2TreeSyncCallbacks",
                        "report.serialize",
                        "report.writeBothTargets",
                        "cleanup.taskStop",
                        "cleanup.taskTicketRelease",
                        "cleanup.anchorRelease",
                        "background.serverEventWindow",
                        "background.labWorldEventWindow")) {
            observed.put(phase, metrics.containsKey(phase));
        }
        result.put("instrumentedPhaseObservedNotFunctionalPass", observed);
        result.put("heuristicWarnings", warnings);
        result.put("directCallMaxBudgetNanos", phaseBudgetNanos);
        result.put("serverEventMaxBudgetNanos", tickBudgetNanos);
        result.put("heapGrowthBudgetBytes", heapGrowthBudgetBytes);
        result.put("resourceSamplingCostNanos", samplingNanos);
        result.put(
                "instrumentationTimingPolicy",
                "nanoTime pairs and fixed 64-bucket histograms; resource/snapshot cost observed separately; timer calls and map insert cost are not fully isolated");
        add("instrumentation.snapshot", System.nanoTime() - cost);
        return result;
    }

    /**
     * Bucket index is the bit length of the value: 0 goes to bucket 0, 1 to 1, 2-3 to 2, 4-7 to 3,
     * so bucket i holds 2^(i-1) through 2^i-1. Inputs are clamped non-negative, so the index stays
     * within 0..63.
     */
    private static final class Distribution {
        final long[] buckets = new long[64];
        long count;
        long total;
        long max;

        void add(long nanos) {
            count++;
            total += nanos;
            max = Math.max(max, nanos);
            buckets[nanos == 0L ? 0 : 64 - Long.numberOfLeadingZeros(nanos)]++;
        }

        /**
         * The rank is ceil(count*percent/100), and the result is the upper bound of the first
         * bucket reaching it, capped at max. Example: samples 3, 5 and 1000 give p50 rank 2,
         * bucket 3, bound 7; p95 rank 3, bucket 10, bound 1023, capped to 1000. With no samples
         * the rank is 0, so the result is 0.
         */
        long percentile(int percent) {
            long rank = (count * percent + 99L) / 100L;
            long sum = 0L;
            for (int i = 0; i < buckets.length; i++) {
                sum += buckets[i];
                if (sum >= rank)
                    return Math.min(max, i >= 63 ? Long.MAX_VALUE : (1L << i) - 1L);
            }
            return max;
        }

        Map<String, Long> summary() {
            Map<String, Long> result = new LinkedHashMap<>();
            result.put("samples", count);
            result.put("totalNanos", total);
            result.put("maxNanos", max);
            result.put("p50UpperBoundNanos", percentile(50));
            result.put("p95UpperBoundNanos", percentile(95));
            return result;
        }
    }
}

/*
 * Builds the ordered task list for a bounded performance run and wraps each chosen task so that it
 * stops within a fixed tick budget. select puts the chosen tasks between a baseline Window and a
 * cooldown Window, and places each catalog task between a "before" Reset and an "after" Reset. The
 * Bounded wrapper keeps a reference to its "before" Reset and checks that Reset's complete flag in
 * start, so the list order is what lets cleanup finish before a machine task is placed.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.WorldServer;

/// Creates bounded performance-only runs.
final class TestLabPerformanceTasks {
    private TestLabPerformanceTasks() {}

    /**
     * Mode "all" shortens the per-task budgets but lengthens the baseline and cooldown windows.
     * For example, one machine task gives 100 + 300 + 400 + 300 + 100 ticks under "all" and 40 +
     * 400 + 800 + 400 + 40 ticks otherwise. Throws IllegalArgumentException when no catalog task
     * or UI task matched.
     */
    static List<TestLabTask> select(String mode, String id) {
        boolean all = "all".equals(mode);
        List<TestLabTask> result = new ArrayList<TestLabTask>();
        result.add(new Window("baseline", all ? 100 : 40));
        List<TestLabTask> machineTasks = TestLabCatalog.tasks();
        // Stores class names so that mode "all" samples only the first non-machine task of each
        // class, because add returns false for a repeat.
        Set<String> seenGenericFixtureFamilies = new LinkedHashSet<String>();
        boolean selected = false;
        for (TestLabTask task : machineTasks) {
            // Mode "machine" picks the catalog task whose id equals id, and mode "ui" picks none
            // here. Any other mode picks steam_input_hatch_generic and air_compressor, and "all"
            // also picks the first task of each non-TestLabMachineTask class. Because && binds
            // tighter than ||, the set changes only in that last case.
            boolean choose = "machine".equals(mode) ? task.id().equals(id)
                : !"ui".equals(mode)
                    && (task.id().equals("steam_input_hatch_generic")
                        || task.id().equals("air_compressor")
                        || all && !(task instanceof TestLabMachineTask)
                                && seenGenericFixtureFamilies.add(task.getClass().getName()));
            if (choose) {
                selected = true;
                Reset before = new Reset(task.id(), "before", all ? 300 : 400);
                result.add(before);
                result.add(new Bounded(task, before, all ? 400 : 800));
                result.add(new Reset(task.id(), "after", all ? 300 : 400));
            }
        }
        List<TestLabTask> ui = TestLabUiProbes.tasks();
        for (TestLabTask task : ui) {
            // Machine mode takes no UI probes.
            if ("machine".equals(mode)) break;
            // In ui mode the id can be given with or without its "ui." prefix, so "x" matches "x"
            // and "ui.x". Mode "all" takes every probe, and other modes take only
            // ui.steam_cache_node.
            boolean choose = "ui".equals(mode)
                ? task.id().equals(id) || task.id().equals("ui." + id)
                : all || task.id().equals("ui.steam_cache_node");
            if (choose) {
                selected = true;
                result.add(new Bounded(task, null, 100));
            }
        }
        if (!selected) {
            throw new IllegalArgumentException("性能场景没有匹配项：" + mode + " " + id);
        }
        result.add(new Window("cooldown", all ? 100 : 40));
        return result;
    }

    /// Observes the actual server-tick window without creating competing
    /// fixtures.
    private static final class Window implements TestLabTask {
        private final String name;
        private final int ticks;

        Window(String name, int ticks) {
            this.name = name;
            this.ticks = ticks;
        }

        @Override public String id() { return "perf." + this.name; }
        @Override public String displayName() { return "性能背景观察窗口 " + this.name; }
        /**
         * Leaves a 20-tick margin above the window length; Reset and Bounded use the same margin
         * above their budgets.
         */
        @Override public int timeoutTicks() { return this.ticks + 20; }
        @Override public boolean requiresFixtureChunks() { return false; }
        @Override public void start(WorldServer world, int originX, int originY, int originZ) {}

        /**
         * Returns null until the elapsed tick count reaches the window length, then returns PASS;
         * this task never fails.
         */
        @Override
        public TestLabReport.Result tick(WorldServer world, int ticks) {
            return ticks < this.ticks ? null : new TestLabReport.Result(TestLabReport.Status.PASS,
                "真实服务器tick观察窗口完成；全服背景噪声，不作为测试台严格归因或功能覆盖");
        }

        @Override public void stop(WorldServer world) {}
    }

    private static final class Reset implements TestLabTask {
        private final String target;
        private final String when;
        private final int budget;
        /**
         * Updated on each tick from tickReset and read by the Bounded task that follows this
         * Reset.
         */
        boolean complete;

        Reset(String target, String when, int budget) {
            this.target = target;
            this.when = when;
            this.budget = budget;
        }

        @Override public String id() { return "perf.reset." + this.when + "." + this.target; }
        @Override public String displayName() { return "渐进清场 " + this.when + " " + this.target; }
        @Override public int timeoutTicks() { return this.budget + 20; }
        @Override public boolean requiresFixtureChunks() { return false; }
        @Override public String performancePhase() { return "reset.tick"; }

        @Override
        public void start(WorldServer world, int originX, int originY, int originZ) {
            // Uses the target task's origin from TestLabRuntime and ignores the origin passed in.
            TestLabFixtures.reset(world, TestLabRuntime.originX(this.target),
                TestLabRuntime.originZ(this.target));
        }

        /**
         * A finished reset passes at once. Otherwise it returns BLOCKED once the budget is spent,
         * with complete still false, so the following Bounded task never starts its task.
         */
        @Override
        public TestLabReport.Result tick(WorldServer world, int ticks) {
            this.complete = TestLabFixtures.tickReset(world);
            if (this.complete) {
                return new TestLabReport.Result(TestLabReport.Status.PASS, "所选工位渐进清场与原生逐块验证完成");
            }
            return ticks < this.budget ? null : new TestLabReport.Result(TestLabReport.Status.BLOCKED,
                "清场达到有限性能场景预算；后续物理任务禁止布置，未宣称清场完成");
        }

        @Override public void stop(WorldServer world) { TestLabFixtures.cancelReset(); }
    }

    /// Adapts a real observed task to a finite sample window. If the source
    /// task finishes, its result is preserved; otherwise the horizon is
    /// BLOCKED once the budget runs out.
    private static final class Bounded implements TestLabTask {
        private final TestLabTask task;
        private final Reset reset;
        private final int budget;
        /**
         * Set only after the wrapped task's start has run; tick, stop and debug all depend on it.
         */
        private boolean started;

        Bounded(TestLabTask task, Reset reset, int budget) {
            this.task = task;
            this.reset = reset;
            this.budget = budget;
        }

        @Override public String id() { return this.task.id(); }
        @Override public String displayName() { return this.task.displayName() + " [bounded performance sample]"; }
        @Override public int timeoutTicks() { return this.budget + 20; }
        @Override public boolean requiresFixtureChunks() { return this.task.requiresFixtureChunks(); }
        @Override public String performancePhase() { return this.task.performancePhase(); }

        @Override
        public void start(WorldServer world, int originX, int originY, int originZ)
            throws Exception {
            // The wrapped task starts when there is no preceding reset, as for UI probes, or when
            // that reset completed. Otherwise nothing is placed and tick reports BLOCKED.
            if (this.reset == null || this.reset.complete) {
                this.started = true;
                this.task.start(world, originX, originY, originZ);
            }
        }

        @Override
        public TestLabReport.Result tick(WorldServer world, int ticks) throws Exception {
            if (!this.started) {
                return new TestLabReport.Result(TestLabReport.Status.BLOCKED, "前置清场未完成；禁止覆盖既有工位");
            }
            // Any result from the wrapped task, PASS or FAIL, is returned unchanged. Only an
            // unfinished task past the budget becomes BLOCKED, with its debug text appended.
            TestLabReport.Result result = this.task.tick(world, ticks);
            if (result != null) return result;
            return ticks < this.budget ? null : new TestLabReport.Result(TestLabReport.Status.BLOCKED,
                "有限性能采样窗口结束；未完成的原生工序不作为功能FAIL或PASS；"
                    + this.task.debug(world));
        }

        @Override
        public void stop(WorldServer world) {
            if (this.started) this.task.stop(world);
        }

        @Override
        public String debug(WorldServer world) {
            return this.started ? this.task.debug(world) : "pre-reset incomplete";
        }
    }
}

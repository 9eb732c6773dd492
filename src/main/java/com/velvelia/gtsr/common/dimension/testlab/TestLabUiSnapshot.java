/*
 * Probes a built UI headlessly and records what it finds as rows in a details map and messages in
 * a failures list. For MUI2 panels, inspect walks the widget tree once to reject repeated nodes,
 * records every sync handler through the Manager subclass, runs a partial native layout against a
 * fixed 1920x1080 area, and snapshots each widget's geometry, visibility, text and progress. It
 * then round-trips sample progress values through the int sync codec, hands hub checks to another
 * probe, and fires allowlisted interaction handlers while comparing machine NBT before and after.
 * Legacy MUI1 windows only get their declared bounds through inspectLegacy. probePhase is
 * rewritten before each stage, so if a stage throws, the details map still names it.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.api.widget.IVanillaSlot;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.MouseData;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.AbstractWidget;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widget.sizer.ResizeNode;
import com.cleanroommc.modularui.widget.sizer.StaticResizer;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.ProgressWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.IExpander;
import com.gtnewhorizons.modularui.api.screen.ModularWindow;
import com.gtnewhorizons.modularui.api.widget.IWidgetParent;

import cpw.mods.fml.relauncher.Side;

import gregtech.api.metatileentity.CommonMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

final class TestLabUiSnapshot {

    /**
     * Static-only holder; it is never instantiated.
     */
    private TestLabUiSnapshot() {}

    /**
     * Sync manager that records each handler under the composed key from makeSyncKey, in
     * registration order, while still passing every registration to the normal superclass path.
     */
    static final class Manager extends PanelSyncManager {
        /**
         * LinkedHashMap keeps registration order, so the syncHandlers rows and the callbacks in
         * safeActions follow that order. A later registration under the same key replaces the
         * earlier handler here.
         */
        final Map<String, SyncHandler<?>> handlers = new LinkedHashMap<>();
        /**
         * Gets an entry each time a key receives a handler that differs from the one already
         * stored. A key hit three times with distinct handlers is listed twice. Registering the
         * same instance again does not count.
         */
        final List<String> duplicateIds = new ArrayList<>();
        final EntityPlayer player;
        Manager(EntityPlayer player) {
            super(new ModularSyncManager(false), true);
            this.player = player;
        }
        @Override public EntityPlayer getPlayer() { return player; }
        @Override public PanelSyncManager syncValue(String key, int id, SyncHandler<?> sync) {
            String sourceKey = makeSyncKey(key, id);
            // put returns the replaced handler, which is how a clash is detected without a second
            // lookup.
            SyncHandler<?> previous = handlers.put(sourceKey, sync);
            if (previous != null && previous != sync) duplicateIds.add(sourceKey);
            return super.syncValue(key, id, sync);
        }
    }

    /**
     * Stage order matters: handlers must be recorded before progressSamples and safeActions look
     * them up by key, and layout must run before snapshot reads the Evidence it produces.
     */
    static void inspect(ModularPanel panel, Manager manager, CommonMetaTileEntity machine,
                        Map<String, Object> details, List<String> failures) throws Exception {
        details.put("framework", "MUI2");
        details.put("probePhase", "widgetTree");
        List<IWidget> all = new ArrayList<>();
        Set<IWidget> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Only failures added by collect count here, because the caller may pass a list that
        // already holds entries.
        int beforeFailures = failures.size();
        collect(panel, all, visited, failures);
        details.put("treeNodeCount", all.size());
        // bind and snapshot recurse through getChildren without a visited set, so a repeated or
        // cyclic tree would be processed twice or never finish. Layout and the later stages are
        // therefore skipped.
        if (failures.size() != beforeFailures) {
            details.put("layoutEvidence",
                    "NOT_RUN: repeated/cyclic widget tree");
            return;
        }
        details.put("treeEvidence", "PASS: traversed actual production IWidget children, no repeated/cyclic nodes");

        details.put("probePhase", "nativeSyncCollection");
        // The native collection calls Manager.syncValue for each widget handler, which fills
        // handlers and duplicateIds.
        WidgetTree.collectSyncValues(manager, panel);
        details.put("duplicateSyncIds", manager.duplicateIds);
        if (!manager.duplicateIds.isEmpty()) failures.add("Duplicate sync IDs: " + manager.duplicateIds);
        List<Map<String, Object>> syncRows = new ArrayList<>();
        for (Map.Entry<String, SyncHandler<?>> entry : manager.handlers.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", entry.getKey());
            row.put("type", entry.getValue().getClass().getName());
            syncRows.add(row);
        }
        details.put("syncHandlers", syncRows);
        details.put("syncEvidence", manager.duplicateIds.isEmpty()
                ? "PASS: native WidgetTree.collectSyncValues and unique handler IDs"
                : "FAIL: duplicate handler IDs");

        details.put("probePhase", "partialNativeLayout");
        Evidence evidence;
        // If the whole layout throws, every widget is marked unavailable, so snapshot reports
        // every branch as unresolved rather than as partial geometry.
        try {
            evidence = layout(panel, all);
        } catch (RuntimeException | LinkageError error) {
            evidence = new Evidence();
            evidence.unavailable.addAll(all);
            evidence.unsupported.add("native layout unavailable: " + error);
            TestLabUiTask.recordError(details, "layoutError", error);
        }
        details.put("probePhase", "widgetSnapshot");
        List<Map<String, Object>> nodes = new ArrayList<>();
        details.put("nodes", nodes);
        // The root gets path "0", and its ancestors count as resolved because it has none.
        snapshot(panel, null, "0", nodes, evidence, true, failures);
        // This matches the fixed Area built in layout.
        details.put("logicalViewport", "1920x1080");
        details.put("guiWidth", panel.getArea().width);
        details.put("guiHeight", panel.getArea().height);
        details.put("layoutEvidence", "PARTIAL_NATIVE_RESIZE: native dimension/layout/preApplyPos methods; bounds require local and ancestor calculation/layout/children flags, no unavailable branch, and absolute-position submission. Client postFullResize lifecycle and font-based visual acceptance NOT_RUN");
        details.put("layoutNotRun", evidence.unsupported);
        details.put("textRendererSimulationRestored", evidence.simulationRestored);
        details.put("overlapEvidence", "NOT_RUN: pages, overlays, scrolling and decoration may intentionally share bounds; no generic overlap failure asserted");

        List<Map<String, Object>> stateRows = new ArrayList<>();
        details.put("probePhase", "progressCodecAndFormatter");
        // Progress sampling needs the mProgresstime fields and recipe text that only the
        // multiblock base type exposes.
        if (machine instanceof MTEMultiBlockBase) {
            progressSamples((MTEMultiBlockBase) machine, manager, stateRows, failures);
        }
        details.put("stateSamples", stateRows);

        details.put("probePhase", "hubStorageWarningsAndTextures");
        // The hub probe runs only when the caller has not already stored a catalogEntry; otherwise
        // it records why it is not applicable.
        if (!details.containsKey("catalogEntry")) {
            TestLabHubUiProbe.inspect(all, manager, machine, details, failures);
        } else {
            details.put("machineBodyWarningEvidence",
                    "NOT_APPLICABLE: independent terminal panel; HubStorageGuiHelper warning/source/cache probes run on the registered machine body UI");
        }

        details.put("probePhase", "safeCallbackPackets");
        // safeActions needs a machine to save NBT from, so a null machine skips it.
        if (machine != null) safeActions(manager, machine, details, failures);
    }

    /**
     * Bookkeeping for one layout run, filled by layout and read by snapshot to decide which
     * geometry it can report.
     */
    private static final class Evidence {
        final List<String> unsupported = new ArrayList<>();
        /**
         * Widgets whose update or resize step threw. They are skipped by later resize passes and
         * make their own and their descendants' bounds unresolved.
         */
        final Set<IWidget> unavailable = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<IWidget> absoluteSubmitted = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<IWidget> relativeSubmitted = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Widgets whose update listener threw, mapped to the error text. For these, snapshot
         * reports no enabled state.
         */
        final Map<IWidget, String> updateUnavailable = new IdentityHashMap<>();
        /**
         * Set only once the TextRenderer simulate flag has been written back in the finally block.
         */
        boolean simulationRestored;
        /**
         * Marks the widget unavailable and adds a readable line naming the stage, widget class and
         * error.
         */
        void unavailable(IWidget widget, String stage, Throwable error) {
            unavailable.add(widget);
            unsupported.add(stage + " " + widget.getClass().getName() + ": " + error);
        }
    }

    /**
     * Drives the resizer API by hand: bind, then one update and resize setup per widget, then four
     * resize passes, then absolute and then relative position submission, then a final recheck of
     * children. Failures are isolated per widget and recorded in Evidence.
     */
    private static Evidence layout(ModularPanel panel, List<IWidget> all) throws Exception {
        Evidence evidence = new Evidence();
        // Fixed screen resizer that stands in for the real window, so sizes relative to the screen
        // resolve against 1920x1080.
        StaticResizer screen = new StaticResizer() {
            final Area area = new Area(0, 0, 1920, 1080);
            public Area getArea() { return area; }
            public String getDebugDisplayName() { return "UI probe fixed 1920x1080 logical viewport"; }
            @Override public String toString() { return getDebugDisplayName(); }
        };
        // The same fixed resizer is passed as both screen and window for the root.
        bind(panel, null, panel, screen, screen);
        for (IWidget widget : all) {
            // afterInit is called here, before sizing, because the probe never runs the normal
            // init lifecycle.
            if (widget instanceof PagedWidget) ((PagedWidget<?>) widget).afterInit();
            try {
                // The private update listener is read reflectively and run once, so enable
                // conditions are applied before sizing, as in a real update tick.
                @SuppressWarnings("unchecked") Consumer<IWidget> update =
                        (Consumer<IWidget>) field(Widget.class, "onUpdateListener").get(widget);
                if (update != null) update.accept(widget);
            } catch (RuntimeException | LinkageError error) {
                evidence.updateUnavailable.put(widget, error.toString());
                evidence.unavailable(widget, "update-before-layout", error);
            }
            widget.resizer().initResizing(true);
            ResizeNode parent = widget.resizer().getParent();
            // An expander parent passes its expand axis; any other parent passes null.
            widget.resizer().checkExpanded(parent instanceof IExpander ? ((IExpander) parent).getExpandAxis() : null);
            // Widgets that are not layouts are marked layout-done at once, so they never hold back
            // the children-resized check of their parent.
            if (!widget.resizer().isLayout()) widget.resizer().setLayoutDone(true);
        }
        Object textRenderer = null;
        Field simulate = null;
        boolean previousSimulation = false;
        // The shared TextRenderer simulate flag is saved so the finally block can restore it. If
        // the class or field is missing, simulate stays null and nothing is restored.
        try {
            Class<?> type = Class.forName("com.cleanroommc.modularui.drawable.text.TextRenderer");
            textRenderer = type.getField("SHARED").get(null);
            simulate = field(type, "simulate");
            previousSimulation = simulate.getBoolean(textRenderer);
        } catch (ReflectiveOperationException | LinkageError error) {
            simulate = null;
            evidence.unsupported.add("TextRenderer simulation guard unavailable: " + error);
        }
        try {
            // all is in pre-order, so each pass resizes parents before children and then runs
            // post-layout from the leaves up. Repeating four times lets sizes that depend on both
            // directions settle over later passes.
            for (int pass = 0; pass < 4; pass++) {
                for (IWidget widget : all) if (!evidence.unavailable.contains(widget)) {
                    try {
                        // The argument is true only when the parent is itself a layout widget.
                        widget.resizer().resize(widget.resizer().getParent() != null && widget.resizer().getParent().isLayout());
                    } catch (RuntimeException | LinkageError error) { evidence.unavailable(widget, "resize", error); }
                }
                for (int index = all.size() - 1; index >= 0; index--) {
                    IWidget widget = all.get(index);
                    if (evidence.unavailable.contains(widget)) continue;
                    try {
                        if (widget instanceof ILayoutWidget) {
                            // done is true only if both layoutChildren and postLayoutChildren
                            // report completion, with postResize run between them.
                            boolean done = widget.resizer().layoutChildren();
                            widget.resizer().postResize();
                            done &= widget.resizer().postLayoutChildren();
                            widget.resizer().setLayoutDone(done);
                        }
                        widget.resizer().postResize();
                        boolean childrenDone = true;
                        // A child counts as done only if it is not unavailable and reports full
                        // calculation under this widget's layout mode.
                        for (IWidget child : widget.getChildren()) childrenDone &= !evidence.unavailable.contains(child) && child.resizer().isFullyCalculated(widget.resizer().isLayout());
                        widget.resizer().setChildrenResized(childrenDone);
                    } catch (RuntimeException | LinkageError error) { evidence.unavailable(widget, "post-layout", error); }
                }
            }
            for (IWidget widget : all) {
                // Absolute positions are submitted only when both x and y resolved. Widgets that
                // are missing either are left out of absoluteSubmitted.
                if (widget.resizer().isXCalculated() && widget.resizer().isYCalculated()) {
                    try { widget.resizer().preApplyPos(); evidence.absoluteSubmitted.add(widget); }
                    catch (RuntimeException | LinkageError error) { evidence.unavailable(widget, "absolute-position", error); }
                }
            }
            // Relative positions are applied only to non-root widgets with a submitted
            // absolute position; vanilla slots handled as such are skipped.
            for (IWidget widget : all) {
                if (widget == panel) continue;
                if ((widget instanceof IVanillaSlot && ((IVanillaSlot) widget).handleAsVanillaSlot())
                        || !evidence.absoluteSubmitted.contains(widget)) {
                    continue;
                }
                try {
                    widget.resizer().applyPos();
                    evidence.relativeSubmitted.add(widget);
                } catch (RuntimeException | LinkageError error) {
                    // A failure here is only logged and does not mark the widget unavailable, so
                    // its size evidence still stands.
                    evidence.unsupported.add("relative-position " + widget.getClass().getName() + ": " + error);
                }
            }
            // Children flags are computed again after positions are applied, from the leaves up,
            // so snapshot reads the final state.
            for (int index = all.size() - 1; index >= 0; index--) {
                IWidget widget = all.get(index);
                boolean done = true;
                for (IWidget child : widget.getChildren()) done &= !evidence.unavailable.contains(child) && child.resizer().isFullyCalculated(widget.resizer().isLayout());
                widget.resizer().setChildrenResized(done);
            }
        } finally {
            // Runs even if a pass throws, so the shared renderer flag is never left changed.
            if (simulate != null && textRenderer != null) {
                simulate.setBoolean(textRenderer, previousSimulation);
                evidence.simulationRestored = true;
            }
        }
        return evidence;
    }

    /**
     * Depth-first pre-order walk using identity, so widgets that are equal but distinct count
     * separately. For a root A whose children are B (with child D) and C, all becomes [A, B, D,
     * C]. A node seen again is reported and its subtree is not walked again.
     */
    private static void collect(IWidget widget, List<IWidget> all, Set<IWidget> visited, List<String> failures) {
        if (!visited.add(widget)) { failures.add("Repeated/cyclic tree node: " + widget.getClass().getName()); return; }
        all.add(widget);
        for (IWidget child : widget.getChildren()) collect(child, all, visited, failures);
    }

    /**
     * Sets the private parent and panel fields reflectively, then initializes each resizer. A
     * child gets its parent's resizer as its screen-side parent, while window stays the fixed
     * screen throughout.
     */
    private static void bind(IWidget widget, IWidget parent, ModularPanel panel,
                             ResizeNode screen, ResizeNode window) throws Exception {
        field(AbstractWidget.class, "parent").set(widget, parent);
        field(AbstractWidget.class, "panel").set(widget, panel);
        widget.resizer().initialize(screen, window);
        for (IWidget child : widget.getChildren()) bind(child, widget, panel, widget.resizer(), window);
    }

    /**
     * Path segments are child indexes, so "0/2/1" is the second child of the third child of the
     * root. resolvedAncestors is true only if every ancestor was fully calculated, available and
     * had its absolute position submitted.
     */
    private static void snapshot(IWidget widget, IWidget parent, String path,
                                 List<Map<String, Object>> nodes, Evidence evidence,
                                 boolean resolvedAncestors, List<String> failures) throws Exception {
        Map<String, Object> row = new LinkedHashMap<>();
        Area area = widget.getArea();
        row.put("path", path);
        row.put("name", widget.getName());
        row.put("type", widget.getClass().getName());
        if (evidence.relativeSubmitted.contains(widget)) {
            row.put("relativeX", area.rx); row.put("relativeY", area.ry);
            row.put("relativePositionEvidence", "NATIVE_APPLY_POS");
        } else {
            // Without a successful applyPos, rx and ry are not the final relative position, so
            // they are stored under different keys.
            row.put("resizeParentX", area.rx); row.put("resizeParentY", area.ry);
            row.put("relativePositionEvidence", "NOT_RUN: screen/vanilla-slot dependent applyPos or unresolved position");
        }
        row.put("absoluteX", area.x); row.put("absoluteY", area.y);
        row.put("width", area.width); row.put("height", area.height);
        row.put("xCalculated", widget.resizer().isXCalculated());
        row.put("yCalculated", widget.resizer().isYCalculated());
        row.put("widthCalculated", widget.resizer().isWidthCalculated());
        row.put("heightCalculated", widget.resizer().isHeightCalculated());
        boolean localXywh = widget.resizer().isSelfFullyCalculated();
        boolean calculated = widget.resizer().isFullyCalculated() && !evidence.unavailable.contains(widget);
        // Bounds count as resolved only if this widget's own x, y, width and height are
        // calculated, it and its children are fully calculated and available, every ancestor is
        // resolved, and its absolute position was submitted.
        boolean boundsResolved = localXywh && calculated && resolvedAncestors
                && evidence.absoluteSubmitted.contains(widget);
        row.put("localXywhCalculated", localXywh);
        row.put("layoutDone", widget.resizer().isLayoutDone());
        row.put("childrenCalculated", widget.resizer().areChildrenCalculated());
        row.put("unavailableBranch", evidence.unavailable.contains(widget));
        row.put("ancestorsCalculated", resolvedAncestors);
        row.put("absolutePositionSubmitted", evidence.absoluteSubmitted.contains(widget));
        row.put("boundsEvidence", boundsResolved
                ? "PARTIAL_NATIVE_GEOMETRY_WITH_RESOLVED_ANCESTORS"
                : "NOT_RUN_UNRESOLVED_BRANCH_OR_ANCESTOR");
        row.put("clientLayoutFinalization", "NOT_RUN: actual screen/container postFullResize lifecycle");
        // Negative sizes are checked only when the widget's own size is calculated, so unresolved
        // zeros or leftovers raise no failure.
        if (localXywh && (area.width < 0 || area.height < 0)) failures.add(path + " negative native calculated size");
        if (boundsResolved && parent != null) {
            Area parentArea = parent.getArea();
            // Example: a parent at x=10 with width 100 ends at 110. A child at x=100 with width 20
            // ends at 120, so extendsParent is true. This is recorded without being added to
            // failures.
            boolean outside = area.x < parentArea.x || area.y < parentArea.y
                    || area.x + area.width > parentArea.x + parentArea.width
                    || area.y + area.height > parentArea.y + parentArea.height;
            row.put("extendsParent", outside);
            row.put("extendsParentInterpretation", "REVIEW_ONLY: covers/muffler/scroll/pages intentionally extend parents; unresolved ancestor geometry is not final screen overflow");
        }
        // The enabled state is reported only when the update listener ran without error.
        if (!evidence.updateUnavailable.containsKey(widget)) {
            row.put("enabled", widget.isEnabled());
            row.put("visibilityEvidence", "REAL_UPDATE_CONDITION_BEFORE_LAYOUT; disabled MUI2 widgets are hidden");
        } else row.put("enabledEvidence", "NOT_RUN: " + evidence.updateUnavailable.get(widget));
        if (widget instanceof TextWidget) {
            try {
                String text = ((TextWidget) widget).getKey().getFormatted();
                row.put("text", text);
                // A null, empty or blank formatted text gives false.
                row.put("textNonEmpty", text != null && !text.trim().isEmpty());
            } catch (RuntimeException | LinkageError error) {
                row.put("textEvidence", "NOT_RUN: " + error.getClass().getSimpleName());
            }
        }
        if (widget instanceof ProgressWidget) {
            ProgressWidget progress = (ProgressWidget) widget;
            // Without a linked double value there is no progress to read, so only a note is
            // stored.
            if (progress.getDoubleValue() != null) {
                double value = progress.getCurrentProgress();
                row.put("progress", value);
                // NaN, infinities and values outside 0 to 1 all fail here.
                if (!Double.isFinite(value) || value < 0 || value > 1) failures.add(path + " progress outside [0,1]: " + value);
            } else row.put("progressEvidence", "NOT_RUN: linked value requires container binding");
        }
        nodes.add(row);
        int index = 0;
        // A child's ancestors count as resolved only if this widget is fully calculated and
        // available and had its absolute position submitted. Its own local flag is not required.
        for (IWidget child : widget.getChildren()) snapshot(child, widget, path + "/" + index++, nodes, evidence,
                resolvedAncestors && calculated && evidence.absoluteSubmitted.contains(widget), failures);
    }

    /**
     * Uses the handlers stored under the composed keys for progressTime and maxProgressTime with
     * id 0, and returns quietly unless both are IntSyncValue. Machine fields and handler caches
     * are saved and then restored in finally, so sampling leaves the machine as it found it.
     */
    private static void progressSamples(MTEMultiBlockBase machine, Manager manager,
                                        List<Map<String, Object>> rows, List<String> failures) throws Exception {
        SyncHandler<?> progressHandler = manager.handlers.get("progressTime:0");
        SyncHandler<?> maxHandler = manager.handlers.get("maxProgressTime:0");
        if (!(progressHandler instanceof IntSyncValue) || !(maxHandler instanceof IntSyncValue)) return;
        int savedProgress = machine.mProgresstime;
        int savedMax = machine.mMaxProgresstime;
        int savedProgressCache = ((IntSyncValue) progressHandler).getIntValue();
        int savedMaxCache = ((IntSyncValue) maxHandler).getIntValue();
        try {
            // Samples cover the start, the first tick, the midpoint, one before the end and the
            // end of a 600-tick run. At 300, the cache is refreshed to 300, written, and must read
            // back as 300.
            for (int progress : new int[]{0, 1, 300, 599, 600}) {
                machine.mProgresstime = progress;
                machine.mMaxProgresstime = 600;
                ((IntSyncValue) progressHandler).updateCacheFromSource(false);
                ((IntSyncValue) maxHandler).updateCacheFromSource(false);
                PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
                try {
                    ((IntSyncValue) progressHandler).write(buffer);
                    // A fresh client-side value starting at 0 makes sure a matching read comes
                    // from the buffer and not from a shared cache.
                    IntSyncValue client = new IntSyncValue(() -> 0);
                    client.readOnClient(0, buffer);
                    if (client.getValue() != progress) failures.add("progress native codec mismatch at " + progress);
                } finally { buffer.release(); }
                // The recipe text is generated from the modified progress fields, so each row
                // shows what the machine reports at that sample.
                String text = machine.generateCurrentRecipeInfoString();
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("state", "known_progress_" + progress);
                row.put("progress", progress);
                row.put("duration", 600);
                row.put("productionRecipeText", text);
                rows.add(row);
                if (text == null || text.trim().isEmpty()) failures.add("Empty production recipe text at " + progress);
            }
        } finally {
            machine.mProgresstime = savedProgress;
            machine.mMaxProgresstime = savedMax;
            ((IntSyncValue) progressHandler).setIntValue(savedProgressCache, false, false);
            ((IntSyncValue) maxHandler).setIntValue(savedMaxCache, false, false);
        }
    }

    /**
     * Saves machine NBT, feeds each handler whose key starts with "critical.action." and that is
     * an InteractionSyncHandler a MouseData packet built on the server side, then saves NBT again.
     * Any difference is a failure.
     */
    private static void safeActions(Manager manager, CommonMetaTileEntity machine,
                                    Map<String, Object> details, List<String> failures) throws Exception {
        int safeCallbacks = 0;
        NBTTagCompound before = new NBTTagCompound();
        machine.saveNBTData(before);
        for (Map.Entry<String, SyncHandler<?>> entry : manager.handlers.entrySet()) {
            if (!entry.getKey().startsWith("critical.action.") || !(entry.getValue() instanceof InteractionSyncHandler)) continue;
            PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
            try {
                // Each handler gets its own buffer, filled from the MouseData object and then
                // decoded through readOnServer.
                new MouseData(Side.SERVER, 1, false, false, false).writeToPacket(buffer);
                ((InteractionSyncHandler) entry.getValue()).readOnServer(1, buffer);
                safeCallbacks++;
            } finally { buffer.release(); }
        }
        NBTTagCompound after = new NBTTagCompound();
        machine.saveNBTData(after);
        // NBTTagCompound equality compares tag contents, so any persisted field change shows up.
        boolean unchanged = before.equals(after);
        details.put("safeCallbacksMachineNbtUnchanged", unchanged);
        if (!unchanged) failures.add("Allowlisted non-left callbacks changed persisted machine NBT");
        details.put("safeCallbackPackets", safeCallbacks);
        details.put("safeCallbackEvidence", safeCallbacks == 0
                ? "NOT_RUN: no allowlisted callback"
                : "Native InteractionSyncHandler decodes non-left MouseData; production early-return guards exercised on isolated controller");
    }

    /**
     * MUI1 windows are not laid out. Only the window size, the synced widget count and each
     * widget's declared position and size are recorded. The window itself is not a row, so its
     * children take paths "0/0", "0/1" and so on.
     */
    static void inspectLegacy(ModularWindow window, Map<String, Object> details, List<String> failures) {
        details.put("framework", "MUI1");
        details.put("guiWidth", window.getSize().width);
        details.put("guiHeight", window.getSize().height);
        details.put("syncHandlerCount", window.syncedWidgets.size());
        details.put("layoutEvidence", "DECLARED_BOUNDS_ONLY: legacy init/client layout NOT_RUN");
        List<Map<String, Object>> nodes = new ArrayList<>();
        int root = 0;
        for (com.gtnewhorizons.modularui.api.widget.Widget widget : window.getChildren()) legacy(widget, "0/" + root++, nodes);
        details.put("nodes", nodes);
        details.put("treeNodeCount", nodes.size());
        // Zero or negative declared width or height fails the probe.
        if (window.getSize().width <= 0 || window.getSize().height <= 0) failures.add("Non-positive legacy window size");
    }

    /**
     * Recurses only into widgets that implement IWidgetParent. Other widgets end their branch even
     * if they hold children internally.
     */
    private static void legacy(com.gtnewhorizons.modularui.api.widget.Widget widget, String path,
                               List<Map<String, Object>> nodes) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("path", path); row.put("type", widget.getClass().getName());
        row.put("x", widget.getPos().x); row.put("y", widget.getPos().y);
        row.put("width", widget.getSize().width); row.put("height", widget.getSize().height);
        row.put("boundsEvidence", "DECLARED_ONLY");
        nodes.add(row);
        if (widget instanceof IWidgetParent) {
            int child = 0;
            for (com.gtnewhorizons.modularui.api.widget.Widget item :
                    ((IWidgetParent) widget).getChildren()) legacy(item, path + "/" + child++, nodes);
        }
    }

    /**
     * Walks from type up through its superclasses and returns the first declared field with that
     * name, made accessible. The exception names the starting type, not the class where the search
     * ended.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try { Field field = current.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}

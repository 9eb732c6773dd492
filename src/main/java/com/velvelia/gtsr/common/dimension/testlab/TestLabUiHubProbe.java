/*
 * Drives the hub terminal panel through a scripted series of list states and checks that decoding,
 * session state, visible text and row enablement agree. Each state builds a payload of test node
 * entries, wraps it with a revision and feeds it to the hub_session:0 handler as if it arrived on
 * the client. It then runs the widgets' update listeners and compares what the view and widgets
 * show against the count sent. A stale revision confirms that old data is ignored, and at the end
 * the view is emptied and its revision zeroed.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalSession;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalViewState;
import com.velvelia.gtsr.common.terminal.CacheHubTerminalData;
import com.velvelia.gtsr.common.terminal.SingularityHubTerminalData;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;

final class TestLabUiHubProbe {

    private TestLabUiHubProbe() {}

    static void inspect(ModularPanel panel,
        TestLabUiSnapshot.Manager manager,
        Map<String, Object> details,
        List<String> failures) throws Exception {
        // Without the session handler nothing can be delivered, so the probe records the failure
        // and stops.
        Object value = manager.handlers.get("hub_session:0");
        if (!(value instanceof HubTerminalSession)) {
            failures.add("Missing production hub_session:0 handler");
            return;
        }
        HubTerminalSession session = (HubTerminalSession) value;
        HubTerminalViewState view = session.view;
        List<IWidget> widgets = widgets(panel);
        Map<String, SyncHandler<?>> before = new LinkedHashMap<>(manager.handlers);
        List<Map<String, Object>> samples = new ArrayList<>();
        details.put("terminalStateSamples", samples);
        details.put("terminalStateSource",
            "TEST_DTO_FIXTURE: production Data.write -> Session.readOnClient -> actual panel onUpdate; authoritative world assembly NOT_RUN");
        // Failures added before this probe are excluded from its pass or fail verdict at the end.
        int beforeFailures = failures.size();
        long revision = view.revision;
        // Revisions below start at 1 and rise, so a view that already holds entries or a nonzero
        // revision would skew every check; this throws instead of recording a failure.
        if (view.total() != 0 || revision != 0L) {
            throw new IllegalStateException("Hub probe expected isolated fresh view");
        }
        try {
            // The longer sequence covers empty, one, exactly one page of 32, one past a page,
            // several full pages, and repeated shrinks back to empty; the nearby view uses a short
            // non-empty, empty, non-empty sequence.
            for (int i = 0, counts[] = view.nearby
                ? new int[] { 1, 0, 1 } : new int[] { 0, 1, 32, 33, 256, 255, 1, 0, 256, 0 }; i < counts.length; i++) {
                int count = counts[i];
                byte[] payload = payload(count, view.drilling, i);
                // Each delivery carries a revision one higher than the last, so the session should
                // accept it.
                deliver(session, ++revision, payload);
                update(widgets);
                int decoded = view.drilling
                    ? SingularityHubTerminalData.readList(payload).size()
                    : CacheHubTerminalData.readList(payload).size();
                int enabled = 0;
                for (IWidget widget : widgets) {
                    if (widget.getName() != null
                        && widget.getName().startsWith("hub_row_")
                        && widget.isEnabled()) {
                        enabled++;
                    }
                }
                // Section-sign formatting codes are stripped so the comparison sees only plain
                // text.
                String rawDisplay = text(widgets, view.nearby ? "cache_node_storage" : "hub_page");
                String display = rawDisplay == null ? null : rawDisplay.replaceAll("(?i)§[0-9A-FK-OR]", "");
                // The nearby view shows the stored amount written by payload, 123 plus the state
                // index, so state 2 gives 125 / 20000000000 L. Otherwise the text shows page 1 of
                // ceil(count / 32), at least 1; for example 33 entries give 1 / 2  (33 / 33) and 0
                // entries give 1 / 1  (0 / 0).
                String expected = view.nearby
                    ? (count == 0 ? "—" : (123L + i) + " / 20000000000 L")
                    : "1 / " + Math.max(1, (count + 31) / 32) + "  (" + count + " / " + count + ")";
                boolean handlersEqual = widgets.equals(widgets(panel))
                    && before.equals(manager.handlers);
                boolean stateEqual = decoded == count && view.total() == count
                    && view.filtered() == count && (view.nearby || enabled == Math.min(32, count))
                    && expected.equals(display);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("state", "list_state_" + i);
                row.put("sourceDtoCount", count);
                row.put("decodedCount", decoded);
                row.put("productionViewCount", view.total());
                row.put("enabledProductionRows", enabled);
                row.put("productionText", rawDisplay);
                row.put("productionPlainText", display);
                row.put("payloadBytes", payload.length);
                row.put("samePanelWidgetsAndSyncHandlers", handlersEqual);
                row.put("decodedViewDisplayEqual", stateEqual);
                samples.add(row);
                if (!handlersEqual || !stateEqual) {
                    failures.add("Hub production DTO/session/view/widget mismatch state " + i);
                }
            }
            int oldTotal = view.total();
            // One below the current revision and carrying a different list; the total and the
            // revision must both stay unchanged.
            deliver(session, revision - 1L, payload(1, view.drilling, 0));
            update(widgets);
            details.put("terminalOldRevisionIgnored",
                view.total() == oldTotal && view.revision == revision);
            if (view.total() != oldTotal || view.revision != revision) {
                failures.add("Hub old revision changed current view");
            }
        } finally {
            // An empty list at a newer revision clears the view even if a check threw, and zeroing
            // the revision lets a later probe pass the fresh-view check.
            deliver(session, revision + 1L, payload(0, view.drilling, 0));
            update(widgets);
            view.revision = 0L;
            details.put("terminalViewRestored", view.total() == 0 && view.selected == null);
            if (view.total() != 0 || view.selected != null) {
                failures.add("Hub probe view restoration failed");
            }
        }
        details.put("terminalStateEvidence", failures.size() == beforeFailures
            ? "PASS: same production panel DTO/codec/session/update/text and row-visibility checks; old revision ignored"
            : "FAIL: hub production state checks");
        details.put("terminalActionEvidence",
            "NOT_RUN: factory route, real permissions, C2S actions and network transport");
    }

    /**
     * Builds a list body: the entry count first, then that many entries of the drilling or cache
     * kind; state changes one field, so consecutive states produce different data.
     */
    private static byte[] payload(int count, boolean drilling, int state) {
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        try {
            buffer.func_150787_b(count);
            for (int i = 0; i < count; i++) {
                if (drilling) {
                    SingularityHubTerminalData.write(buffer, new SingularityHubTerminalData.HubNodeInfo(
                        i, 64, i + 1, 0, i % 2 == 0, 1, state % 2 == 0, true, false, true,
                        "Probe node " + i));
                } else {
                    CacheHubTerminalData.write(buffer, new CacheHubTerminalData.CacheNodeInfo(
                        i, 64, i + 1, 0, "steam", "Probe node " + i, "steam",
                        123L + state, 20000000000L, 100, 100, false, false, false,
                        1000L, 2000L, 20000000000L));
                }
            }
            // Copies only the written bytes, and the finally block releases the buffer even if
            // writing fails.
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    /**
     * Frames the body the way the session reads it (revision, body length, then the body) and
     * passes it with id 0.
     */
    private static void deliver(HubTerminalSession session, long revision, byte[] payload)
        throws Exception {
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        try {
            buffer.writeLong(revision);
            buffer.writeInt(payload.length);
            buffer.writeBytes(payload);
            session.readOnClient(0, buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * Runs each widget's onUpdate listener by hand, standing in for a client update pass so that
     * text and row enablement reflect the newly read view.
     */
    private static void update(List<IWidget> widgets) {
        for (IWidget widget : widgets) {
            if (widget instanceof Widget) {
                Widget<?> actual = (Widget<?>) widget;
                Consumer<IWidget> listener = actual.getOnUpdateListener();
                if (listener != null) listener.accept(widget);
            }
        }
    }

    /**
     * Returns the formatted key of the first TextWidget with this name, or null if there is none,
     * which then fails the text comparison.
     */
    private static String text(List<IWidget> widgets, String name) {
        for (IWidget widget : widgets) {
            if (name.equals(widget.getName()) && widget instanceof TextWidget) {
                TextWidget<?> text = (TextWidget<?>) widget;
                return text.getKey().getFormatted();
            }
        }
        return null;
    }

    /**
     * Depth-first with the root first; comparing two such lists exposes widgets that a state
     * change added, removed or reordered.
     */
    private static List<IWidget> widgets(IWidget root) {
        List<IWidget> widgets = new ArrayList<>();
        widgets.add(root);
        for (IWidget child : root.getChildren()) widgets.addAll(widgets(child));
        return widgets;
    }
}

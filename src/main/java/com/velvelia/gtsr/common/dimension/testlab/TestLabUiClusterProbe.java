/*
 * Checks a cluster machine's production panel and its snapshot codec, writing evidence into
 * details and problems into failures. The page check walks every page of the panel's cluster_pages
 * PagedWidget, confirms that each switch leaves the widget tree and sync handlers unchanged, and
 * then restores the original page. The codec check opens a fixed session, assembles a full
 * snapshot and then an immediate second one, and always releases the session.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterSnapshot;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.terminal.ClusterTerminalData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class TestLabUiClusterProbe {

    private TestLabUiClusterProbe() {}

    static void inspect(ModularPanel panel,
        TestLabUiSnapshot.Manager manager,
        MTESteamMineralLogisticsCluster machine,
        Map<String, Object> details,
        List<String> failures) {
        List<IWidget> widgets = widgets(panel);
        // Copied so that later comparisons see the handler map as it was before any page switch; a
        // map rebuilt during a switch compares unequal.
        Map<String, SyncHandler<?>> syncHandlers = new LinkedHashMap<>(manager.handlers);
        for (IWidget widget : widgets) {
            // Only a PagedWidget named cluster_pages is exercised; if several match, the last
            // one's results overwrite the details entries.
            if ("cluster_pages".equals(widget.getName()) && widget instanceof PagedWidget) {
                PagedWidget<?> pages = (PagedWidget<?>) widget;
                int originalPage = pages.getCurrentPageIndex();
                List<Integer> visited = new ArrayList<>();
                try {
                    // A wrong page count is recorded, but the loop still visits every page that
                    // exists.
                    if (pages.getPages().size() != 5) {
                        failures.add("Cluster production panel must contain five pages");
                    }
                    for (int page = 0; page < pages.getPages().size(); page++) {
                        pages.setPage(page);
                        // setPage must land on the requested index and leave that page enabled.
                        if (pages.getCurrentPageIndex() != page || !pages.getCurrentPage().isEnabled()) {
                            failures.add("Cluster native page transition failed " + page);
                        }
                        visited.add(pages.getCurrentPageIndex());
                        if (!widgets.equals(widgets(panel)) || !syncHandlers.equals(manager.handlers)) {
                            failures.add("Cluster page transition rebuilt widget/sync identities " + page);
                        }
                    }
                } finally {
                    // Restores the panel's previous page even if a check throws, so the probe
                    // leaves the panel as it found it.
                    pages.setPage(originalPage);
                }
                details.put("nativePagesVisited", visited);
                details.put("nativePageRestored", pages.getCurrentPageIndex() == originalPage);
            }
        }
        // The visited entry is written only when a matching widget was found, so its absence means
        // the panel lacked one.
        if (!details.containsKey("nativePagesVisited")) {
            failures.add("Missing actual cluster_pages widget");
        }

        // A name-based UUID built from a fixed string, so every run uses the same session id;
        // resetting it first means the next assembly starts with no prior state.
        UUID session = UUID.nameUUIDFromBytes(
            "gtsr-isolated-cluster-ui-codec".getBytes(StandardCharsets.UTF_8));
        ClusterTerminalData.resetSession(session);
        try {
            byte[] full = ClusterTerminalData.assembleSnapshot(machine, session);
            ClusterSnapshot decoded = ClusterSnapshot.merge(null, 1, full);
            // The mask has one bit per key, so -1 means all 32 bits are set;
            // Integer.toUnsignedLong reports it as 4294967295 instead of a negative number.
            int fullMask = ClusterSnapshot.mask(full);
            details.put("productionFullSnapshotBytes", full.length);
            details.put("productionFullChangedMaskUnsigned", Integer.toUnsignedLong(fullMask));
            if (decoded == null || fullMask != -1) {
                failures.add("Cluster production first packet must decode all 32 keys");
            }
            // Assembled again with nothing changed in between, so this second snapshot of the
            // session is expected to flag no keys and give a mask of 0.
            byte[] idle = ClusterTerminalData.assembleSnapshot(machine, session);
            details.put("productionImmediateIdleSnapshotBytes", idle.length);
            details.put("productionImmediateIdleChangedMaskUnsigned",
                Integer.toUnsignedLong(ClusterSnapshot.mask(idle)));
            if (ClusterSnapshot.mask(idle) != 0) {
                failures.add("Cluster unchanged same-tick snapshot emitted changed keys");
            }
            details.put("clusterSessionDisplayEvidence",
                "NOT_RUN: actual Session.clientTick requires a valid client manager; no validity or client-side guard bypassed");
            details.put("clusterPageEvidence",
                "NATIVE_PAGED_WIDGET_ONLY: visited all five pages on one tree; real tab hit-test/scroll/draft/client lifecycle NOT_RUN");
            details.put("clusterCodecEvidence",
                "PRODUCTION_SOURCE_CODEC_ONLY: isolated UUID full/idle assembly and production ClusterSnapshot.merge; real network/client cache NOT_RUN");
        } finally {
            // Released even if assembly throws, pairing with the reset above.
            ClusterTerminalData.releaseSession(session);
        }
    }

    private static List<IWidget> widgets(IWidget root) {
        List<IWidget> widgets = new ArrayList<>();
        widgets.add(root);
        for (IWidget child : root.getChildren()) {
            widgets.addAll(widgets(child));
        }
        return widgets;
    }
}

/*
 * Builds the cluster terminal panel: a header with title, tier badge, status line, power toggle
 * and four readout cards, then five tab buttons over a paged area (topology, links, boosters,
 * stats, performance), then a receipt footer. Every widget reads from one
 * ClusterSessionSyncHandler registered with the panel's sync manager, mostly through suppliers
 * that are evaluated again each time the widget draws or updates. On the client, the View helper
 * turns the session's packed strings into cached rows and item cells, and it does this only when
 * the snapshot object changes. Buttons act through session methods such as submit, draft edits,
 * save and clearStats, and most packed values are parsed leniently with zero or placeholder
 * fallbacks.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.drawable.DynamicDrawable;
import com.cleanroommc.modularui.drawable.Rectangle;
import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.ObjectValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ItemDisplayWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.PageButton;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.menu.AbstractMenuButton;
import com.cleanroommc.modularui.widgets.menu.Menu;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.machine.cluster.ChainLink;
import com.velvelia.gtsr.common.machine.cluster.ClusterChainFSM;
import com.velvelia.gtsr.common.machine.cluster.ClusterParams;
import com.velvelia.gtsr.common.machine.cluster.ClusterUnitStatus;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.terminal.ClusterTerminalActions;
import com.velvelia.gtsr.common.util.GtsrNumFormat;
import com.velvelia.miaokatzecore.ui.mui2.ScrollEdges;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

public final class ClusterTerminalPanel {

    /**
     * Outer size of the canvas and of the panel; build gives both the panel and the viewport these
     * exact values.
     */
    public static final int WIDTH = 496, HEIGHT = 330;
    /**
     * Size of every tab page. The pages sit at (8, 100), so with WIDTH 496 they leave an 8-pixel
     * margin on each side.
     */
    private static final int PAGE_WIDTH = 480, PAGE_HEIGHT = 206;
    /**
     * Tab suffixes for lang keys, in page order. Index i must match the i-th addPage call in
     * build, because PageButton i switches to page i.
     */
    private static final String[] TABS = { "topology", "links", "boosters", "stats", "perf" };
    /**
     * Cached copy of the enum values. Draft ordinals, topology link ids and failure codes all
     * index into this array.
     */
    private static final ChainLink[] LINKS = ChainLink.values();

    private ClusterTerminalPanel() {}

    /**
     * Builds the whole panel. The sync handler is created and registered first because every page
     * builder and supplier captures it, and View is shared by the boosters and stats pages.
     */
    public static ModularPanel build(ClusterTerminalFactory.ClusterGuiData data,
        MTESteamMineralLogisticsCluster machine, PanelSyncManager syncManager) {
        // The session holds the synced snapshot, the draft chain, the receipt and the selection;
        // all widgets below query it.
        ClusterSessionSyncHandler session = new ClusterSessionSyncHandler(data, machine);
        // Registered under a fixed key so the client and server handlers pair up; without it the
        // session would never receive snapshots.
        syncManager.syncValue("cluster_session", session);
        View view = new View(session);
        // One controller is shared by the pager, the five tab buttons and the links page's
        // performance shortcut, which calls setPage(4).
        PagedWidget.Controller controller = new PagedWidget.Controller();
        // initialPage comes from the opening data, so the terminal can open straight onto a tab
        // other than topology.
        PagedWidget<?> pages = new PagedWidget<>().name("cluster_pages").pos(8, 100).size(PAGE_WIDTH, PAGE_HEIGHT)
            .controller(controller).initialPage(data.initialPage);
        // The order of these addPage calls defines the page indices that TABS and setPage(4) rely
        // on: topology 0, links 1, boosters 2, stats 3, performance 4.
        pages.addPage(topology(session));
        pages.addPage(links(session, controller));
        pages.addPage(boosters(session, view));
        pages.addPage(stats(session, view));
        pages.addPage(performance(session));

        // The canvas update listener drives refreshes. The session ticks on both sides, but
        // View.update runs only on the client, where the snapshot strings are read.
        ParentWidget<?> canvas = new ParentWidget<>().name("cluster_canvas").pos(0, 0).size(WIDTH, HEIGHT)
            .background(TerminalUiStyle.CLUSTER_PANEL).onUpdateListener(w -> {
                session.clientTick();
                if (syncManager.isClient()) view.update();
            })
            .child(text("cluster_title", () -> tr("gtsr.cluster.mui2.title")).pos(10, 7).size(290, 13).color(0xFFF0E8D8))
            .child(new ParentWidget<>().name("cluster_tier_badge").pos(306, 11).size(5).background(
                new DynamicDrawable(() -> new Rectangle().color(
                    tierColor(session.integer("cl.tier", -1)))))).child(text(
                        "cluster_tier",
                        () -> tier(session.integer("cl.tier", -1))).pos(316, 7)
                        .size(90, 13)
                        .scale(0.8f))
            .child(text("cluster_status", () -> status(session)).pos(10, 23).size(394, 10).scale(0.75f).color(
                () -> statusColor(session)))
            .child(
                button(
                    "cluster_power",
                    () -> tr(enabled(session) ? "gtsr.gui.cluster.power.on" : "gtsr.gui.cluster.power.off"),
                    () -> session
                        .submit(ClusterTerminalActions.TOGGLE_POWER, -1, new byte[0])).pos(414, 7)
                        .size(72, 22)
                        .addTooltipLine(IKey.lang("gtsr.gui.cluster.power.tip")))
            .child(pages)
            .child(
                text("cluster_receipt", () -> footer(session)).pos(8, 310).size(480, 14)
                    .scale(0.75f)
                    .padding(4, 0)
                    .background(new DynamicDrawable(() -> alert(session) ? TerminalUiStyle.CHIP_ACTIVE : TerminalUiStyle.CHIP_NORMAL))
                    .color(
                        () -> receiptColor(session))
                    .tooltipBuilder(
                        t -> t.addLine(IKey.str(tr(session.receipt()))))
                    .tooltipAutoUpdate(true));
        // Snapshot keys and label keys for the four cards, matched by index. Cards 0 and 1 also
        // correspond to bits 0 and 1 of cl.supply.
        String[] cardKeys = { "cl.steam", "cl.lube", "cl.heat", "cl.thru" };
        String[] cardLabels = { "gtsr.cluster.mui2.steam", "gtsr.cluster.mui2.lube", "gtsr.cluster.mui2.heat",
            "gtsr.cluster.mui2.throughput" };
        // Lays out four cards 121 pixels apart starting at x=8; card 3 ends at 8+3*121+117 = 488,
        // inside WIDTH.
        for (int i = 0; i < 4; i++) {
            // The loop variable is copied into a final local so the lambdas below can capture it.
            final int n = i;
            canvas.child(
                new ParentWidget<>().name("cluster_card_" + i).pos(8 + i * 121, 38).size(117, 32)
                    .background(new Rectangle().color(0xFF26262B)).child(
                        text("cluster_card_label_" + i, () -> tr(cardLabels[n])).pos(5, 3)
                            .size(107, 9)
                            .scale(
                                0.7f)
                            .color(
                                0xFFB8BEC8))
                    .child(
                        text("cluster_card_value_" + i, () -> cardValue(session, n, cardKeys[n])).color(
                            () -> n < 2 && (session.integer("cl.supply", 0)
                                & (1 << n)) != 0 ? 0xFFFF6666 : n == 2 ? 0xFFF0A028 : 0xFFFFFFFF)
                            .pos(
                                5,
                                13)
                            .size(
                                107,
                                12)
                            .scale(
                                0.85f))
                    .child(
                        new ParentWidget<>().name("cluster_heat_bar_" + i).pos(5, 27).size(107, 3).background(
                            new ClusterMeter(
                                () -> session.integer("cl.heat", 0) / 100.0))
                            .setEnabledIf(w -> n == 2))
                    .tooltipBuilder(t -> {
                        // The tooltip repeats the formatted card value. The throughput card adds
                        // the long total, using 0 when there is no snapshot yet.
                        t.addLine(IKey.str(tr(cardLabels[n]) + ": " + cardValue(session, n, cardKeys[n])));
                        // The total is read as a long straight from the snapshot because it can
                        // exceed the int values that session.integer returns.
                        if (n == 3) t.addLine(
                            IKey.lang(
                                "gtsr.cluster.gui.card.thru.total",
                                GtsrNumFormat.grouped(session.snapshot() == null ? 0L
                                    : session.snapshot()
                                        .getLong("cl.total", 0L))));
                        // Bit n of cl.supply flags a shortage for card n; for example, a supply of
                        // 2 marks only card 1 and adds its shortage line.
                        if (n < 2 && (session.integer("cl.supply", 0) & (1 << n)) != 0)
                            t.addLine(IKey.lang(n == 0 ? "gtsr.cluster.gui.card.steam.short" : "gtsr.cluster.gui.card.lube.short"));
                    })
                    .tooltipAutoUpdate(true));
        }
        // Five tab buttons 97 pixels apart. Each one highlights when it is the active page,
        // checking isInitialised first so getActivePageIndex is not read before the pager has set
        // up the controller.
        for (int i = 0; i < 5; i++) {
            final int n = i;
            canvas.child(
                new PageButton(i, controller).name("cluster_tab_" + i).pos(8 + i * 97, 75).size(92, 20)
                    .background(new DynamicDrawable(() -> controller.isInitialised()
                        && controller.getActivePageIndex() == n ? TerminalUiStyle.TAB_ACTIVE : TerminalUiStyle.TAB_INACTIVE))
                    .hoverBackground(TerminalUiStyle.TAB_ACTIVE)
                    .overlay(
                        IKey.lang("gtsr.cluster.gui.tab." + TABS[n])
                            .color(
                                () -> controller.isInitialised() && controller.getActivePageIndex() == n ? 0xFFF0A028
                                    : 0xFFB8BEC8)
                            .scale(
                                0.8f))
                    .addTooltipLine(IKey.lang("gtsr.cluster.gui.tab." + TABS[n])));
        }
        // The canvas is wrapped in a fixed-size viewport that fills the otherwise transparent
        // default panel.
        return ModularPanel.defaultPanel("cluster_terminal", WIDTH, HEIGHT)
            .background(IDrawable.EMPTY)
            .child(
                TerminalViewport
                    .wrapExact("cluster_viewport", canvas, WIDTH, HEIGHT).pos(0, 0)
                    .sizeRel(
                        1f));
    }

    /**
     * Topology page: a summary line, three column headers, a scrolling list with one row per
     * segment and a status legend.
     */
    private static ParentWidget<?> topology(ClusterSessionSyncHandler session) {
        ParentWidget<?> page = page("cluster_topology");
        page.child(
            text("cluster_topology_summary", () -> topologySummary(session)).pos(0, 0).size(PAGE_WIDTH, 14)
                .scale(0.75f));
        // Column order within a segment: slot s*3 is work, s*3+1 is boost and s*3+2 is logistics.
        // LogisticsMenu relies on the s*3+2 layout.
        String[] pads = { "work", "boost", "logi" };
        for (int p = 0; p < 3; p++) {
            final int pad = p;
            page.child(
                text("cluster_topology_header_" + p, () -> tr("gtsr.cluster.gui.topo.pad." + pads[pad])).pos(34 + p * 146, 17)
                    .size(142, 11)
                    .scale(0.75f)
                    .color(0xFFB8BEC8));
        }
        // The list height of 153 leaves room for the legend drawn at y=190 below it.
        ClusterList list = list("cluster_topology_list", 0, 31, PAGE_WIDTH, 153);
        // Rows are added from segment 19 down to 0, so the highest segment is listed first and the
        // base layer last.
        for (int s = 19; s >= 0; s--) {
            final int seg = s;
            // Shows segments 0 through cl.segs. For example, cl.segs=2 shows rows 0, 1 and 2,
            // while a missing or negative value still shows the base row because of the max with
            // 1.
            ParentWidget<?> row = new ParentWidget<>().name("cluster_segment_" + s).widthRel(1f)
                .height(28)
                .setEnabledIf(w -> seg < Math.max(1, session.integer("cl.segs", 0) + 1));
            // Segment 0 is labelled as the base; other segments format their number into the
            // extension label.
            row.child(
                text("cluster_segment_label_" + s, () -> seg == 0 ? tr("gtsr.cluster.gui.topo.layer.base")
                    : String.format(tr("gtsr.cluster.gui.topo.layer.ext"), seg)).pos(0, 6)
                    .size(32, 14)
                    .scale(0.75f));
            for (int p = 0; p < 3; p++) {
                // Global slot index into the session topology; for example, segment 4, column 2 is
                // slot 14.
                final int slot = s * 3 + p;
                // Topology fields used here: 0 is the type id, 1 the tier, 3 the error code and 4
                // the linked chain link. The value 255 marks an unknown type or is treated as no
                // error.
                row.child(
                    new ParentWidget<>().name("cluster_topology_slot_" + slot).pos(34 + p * 146, 0)
                        .size(142, 28)
                        .background(IDrawable.EMPTY)
                        .child(
                            text("cluster_topology_name_" + slot, () -> type(session.topo(slot, 0))).pos(2, 2)
                                .size(128, 11)
                                .scale(0.8f))
                        .child(
                            new ParentWidget<>().name("cluster_topology_tier_" + slot).pos(134, 4).size(4).background(
                                new DynamicDrawable(() -> new Rectangle().color(tierColor(session.topo(slot, 1)))))
                                .setEnabledIf(w -> session.topo(slot, 0) != 0 && session.topo(slot, 0) != 255))
                        .child(
                            text(
                                "cluster_topology_state_" + slot,
                                () -> session.topo(slot, 0) == 0 ? "" : state(session, slot)).color(
                                    () -> session.topo(slot, 3) > 0 && session.topo(slot, 3) != 255 ? 0xFFF05A5A
                                        : runColor(session, slot))
                                .pos(2, 14)
                                .size(136, 10)
                                .scale(
                                    0.75f))
                        .child(
                            new ParentWidget<>().name("cluster_topology_bar_" + slot).pos(1, 25).size(140, 2)
                                .background(new DynamicDrawable(() -> new Rectangle().color(runColor(session, slot)))))
                        .tooltipBuilder(t -> {
                            // The tooltip lists type, tier and state. The linked-link line appears
                            // only when field 4 is a valid index into LINKS.
                            t.addLine(IKey.str(type(session.topo(slot, 0))));
                            t.addLine(IKey.str(tier(session.topo(slot, 1))));
                            t.addLine(IKey.str(state(session, slot)));
                            int link = session.topo(slot, 4);
                            if (link >= 0 && link < LINKS.length) t.addLine(
                                IKey
                                    .str(String.format(tr("gtsr.cluster.gui.topo.linked"), tr(LINKS[link].getLangKey()))));
                            t.addLine(IKey.lang("gtsr.cluster.mui2.slot", slot));
                        })
                        .tooltipAutoUpdate(true));
            }
            // Rows are added to the list one at a time; the enabled check above hides segments
            // that are not built.
            list.child(row);
        }
        page.child(list);
        // The legend shows the first six unit statuses side by side, 80 pixels apart, with a color
        // square and a translated label.
        ParentWidget<?> legend = new ParentWidget<>().name("cluster_topology_legend").pos(0, 190).size(PAGE_WIDTH, 16);
        for (int i = 0; i < 6; i++) {
            // This assumes ClusterUnitStatus has at least six values, and uses the same colors as
            // runColor so squares match the slot bars.
            ClusterUnitStatus status = ClusterUnitStatus.values()[i];
            legend.child(
                new ParentWidget<>().pos(i * 80, 5).size(5)
                    .background(new Rectangle().color(0xFF000000 | status.getColorRgb())));
            legend.child(
                text("cluster_legend_" + i, () -> tr(status.getLangKey())).pos(i * 80 + 8, 1)
                    .size(70, 14)
                    .scale(
                        0.7f)
                    .color(0xFFB8BEC8));
        }
        // The legend is attached last, under the slot list.
        return page.child(legend);
    }

    /**
     * Links page: pick a logistics unit, edit its draft chain of up to 16 steps from the available
     * links, preview the form flow, then save or revert.
     */
    private static ParentWidget<?> links(ClusterSessionSyncHandler session, PagedWidget.Controller controller) {
        ParentWidget<?> page = page("cluster_links");
        // The dropdown selects which logistics unit the draft and the batch button refer to.
        page.child(new LogisticsMenu(session).pos(0, 0).size(260, 20));
        // The batch button's label and tooltip read fields of the selected unit through
        // selectedUnitField.
        page.child(
            button("cluster_batch_toggle", () -> batchLabel(session), session::toggleBatchMode).pos(268, 0)
                .size(212, 20)
                .tooltipBuilder(t -> {
                    t.addLine(IKey.lang("gtsr.cluster.mui2.batch.tip"));
                    t.addLine(IKey.str(batchSummary(session)));
                })
                .tooltipAutoUpdate(true));
        page.child(text("cluster_chain_banner", () -> chainBanner(session)).pos(0, 24).size(PAGE_WIDTH, 12)
            .scale(0.75f));
        page.child(
            text("cluster_available_title", () -> tr("gtsr.cluster.gui.link.avail")).pos(0, 39).size(174, 12)
                .scale(
                    0.8f)
                .color(0xFFF0A028));
        page.child(
            text("cluster_chain_title", () -> tr("gtsr.cluster.gui.link.chain")).pos(184, 39).size(130, 12)
                .scale(
                    0.8f)
                .color(0xFFF0A028));
        // Shows the step count against the 16-step capacity of the draft list, plus whether the
        // draft passes the FSM check; the color follows the same check.
        page.child(
            text("cluster_chain_flow", () -> {
                ClusterDraftState draft = session.draft();
                return draft == null ? "—" : draft.ordinals.size() + "/16 · " + tr("gtsr.cluster.mui2.fsm") + " "
                    + (draft.valid() ? "✔" : "✖");
            }).pos(316, 39).size(164, 12).scale(0.75f)
                .textAlign(Alignment.CenterRight)
                .color(
                    () -> session.draft() != null && session.draft().valid() ? 0xFF4CE08A : 0xFFF05A5A));
        // One append button per ChainLink. Each label counts how many times that link already
        // appears in the draft.
        ClusterList available = list("cluster_available_links", 0, 54, 174, 126);
        for (ChainLink link : LINKS) {
            available.child(
                button("cluster_append_" + link.ordinal(), () -> availableLinkLabel(session, link), () -> {
                    ClusterDraftState draft = session.draft();
                    if (draft != null) draft.append(link.ordinal());
                }).widthRel(1f)
                    .height(32)
                    .padding(5, 4)
                    .overlay(
                        IKey.dynamic(() -> availableLinkLabel(session, link)).alignment(Alignment.TopLeft)
                            .scale(
                                0.8f)
                            .shadow(false)
                            .color(
                                0xFFD8D4C8))
                    .tooltipBuilder(t -> {
                        // The tooltip shows base time and steam use with lock field 1, the medium
                        // the link needs, the lock kind when nonzero and, for CRUSH, the tier
                        // byproduct note.
                        t.addLine(IKey.lang("gtsr.cluster.mui2.add_step"));
                        t.addLine(IKey.lang(link.getLangKey()));
                        t.addLine(
                            IKey.lang(
                                "gtsr.cluster.mui2.link_values",
                                link.getBaseSecondsPrecise(),
                                link.getBaseSteamLps(),
                                lock(session, link.ordinal(), 1)));
                        t.addLine(IKey.lang(mediumKey(link)));
                        int kind = lock(session, link.ordinal(), 0);
                        if (kind != 0) t.addLine(IKey.lang("gtsr.cluster.mui2.lock", kind));
                        if (link == ChainLink.CRUSH) t.addLine(IKey.str(crushNote(session)));
                    })
                    .tooltipAutoUpdate(true));
        }
        page.child(available);
        // The draft list holds a placeholder row plus 16 fixed step rows, which are shown or
        // hidden as the draft grows or shrinks.
        ClusterList chain = list("cluster_draft_list", 184, 54, 296, 100);
        // The placeholder text separates "no unit selected" (null draft) from "empty chain".
        chain.child(
            text("cluster_draft_empty", () -> tr(session.draft() == null ? "gtsr.cluster.gui.link.unit.none" : "gtsr.cluster.gui.link.chain.empty"))
                .widthRel(1f)
                .height(34)
                .padding(5)
                .scale(0.8f)
                .color(0xFFB8BEC8)
                .setEnabledIf(w -> session.draft() == null || session.draft().ordinals.isEmpty()));
        // 16 step rows are built once and indexed by position. Row n is visible only while the
        // draft has more than n steps.
        for (int i = 0; i < 16; i++) {
            final int n = i;
            ParentWidget<?> row = new ParentWidget<>().name("cluster_draft_step_" + n).widthRel(1f).height(34)
                .background(
                    new DynamicDrawable(() -> session.draft() != null && session.draft().peak == n
                        ? new Rectangle().color(0x30C87E3B) : IDrawable.EMPTY))
                .setEnabledIf(w -> session.draft() != null && n < session.draft().ordinals.size());
            row.child(
                text("cluster_draft_number_" + n, () -> (n + 1) + ".").pos(4, 3).size(17, 12)
                    .scale(0.8f)
                    .color(0xFFF0A028));
            row.child(
                text("cluster_draft_label_" + n, () -> {
                    ClusterDraftState draft = session.draft();
                    // Reads the ordinal at this position, so labels follow moves and removals
                    // without rebuilding the widgets.
                    return draft == null || n >= draft.ordinals.size() ? "" : tr(LINKS[draft.ordinals.get(n)].getLangKey());
                }).pos(23, 2).size(100, 20)
                    .scale(0.8f)
                    .color(() -> failedDraftStep(session, n) ? 0xFFF05A5A : 0xFFD8D4C8)
                    .tooltipBuilder(t -> {
                        ClusterDraftState draft = session.draft();
                        if (draft == null || n >= draft.ordinals.size()) return;
                        t.addLine(IKey.lang(LINKS[draft.ordinals.get(n)].getLangKey()));
                        t.addLine(IKey.str(draftStepTime(session, n)));
                        String note = draftStepNote(session, n);
                        if (!note.isEmpty()) t.addLine(IKey.str(note));
                    })
                    .tooltipAutoUpdate(true));
            row.child(
                text("cluster_draft_time_" + n, () -> draftStepTime(session, n)).pos(126, 3).size(45, 12)
                    .scale(0.75f)
                    .color(0xFF4CE08A));
            row.child(
                button("cluster_move_up_" + n, () -> "↑", () -> {
                    if (session.draft() != null) session.draft().move(n, -1);
                }).pos(174, 6).size(20, 20)
                    .addTooltipLine(IKey.lang("gtsr.cluster.mui2.move_up")));
            row.child(
                button("cluster_move_down_" + n, () -> "↓", () -> {
                    if (session.draft() != null) session.draft().move(n, 1);
                }).pos(196, 6).size(20, 20)
                    .addTooltipLine(IKey.lang("gtsr.cluster.mui2.move_down")));
            row.child(
                button("cluster_remove_" + n, () -> "§c×", () -> {
                    if (session.draft() != null) session.draft().remove(n);
                }).pos(218, 6).size(20, 20)
                    .addTooltipLine(IKey.lang("gtsr.cluster.mui2.remove_step")));
            // Marks this step as the peak. The label shows a filled diamond only on the step that
            // draft.peak currently points to.
            row.child(
                button(
                    "cluster_peak_" + n,
                    () -> session.draft() != null && session.draft().peak == n ? "§6◆ "
                        + tr("gtsr.cluster.mui2.peak") : "◇ " + tr("gtsr.cluster.mui2.peak"),
                    () -> {
                        if (session.draft() != null) session.draft().peak(n);
                    }).pos(240, 6)
                        .size(42, 20)
                        .addTooltipLine(IKey.lang("gtsr.terminal.le.chains.peak", n + 1)));
            row.child(
                text("cluster_draft_note_" + n, () -> draftStepNote(session, n)).pos(23, 24).size(148, 8)
                    .scale(
                        0.65f)
                    .color(
                        0xFFF0A028));
            chain.child(row);
        }
        page.child(chain);
        // A one-line panel showing the FSM form sequence of the current draft, rebuilt from flow
        // on each read.
        page.child(
            list("cluster_flow_diagram", 184, 158, 296, 22).padding(6, 6, 2, 2)
                .child(
                    new PerformanceText(IKey.dynamic(() -> flow(session.draft())))
                        .name("cluster_flow_text").widthRel(1f).padding(0, 0, 3, 3)
                        .scale(
                            0.75f)
                        .color(0xFFD8D4C8)
                        .textAlign(Alignment.TopLeft)));
        // Jumps to the performance tab, index 4 in the addPage order.
        page.child(
            button("cluster_link_performance", () -> tr("gtsr.cluster.gui.link.perf"), () -> controller.setPage(4))
                .pos(0, 186)
                .size(
                    174,
                    20)
                .tooltipBuilder(t -> {
                    // Time and throughput arrive as integers scaled by 100; for example,
                    // cl.f.time=1234 shows as 12.34.
                    t.addLine(
                        IKey.lang(
                            "gtsr.cluster.mui2.performance_preview",
                            String.format(Locale.ROOT, "%.2f", session.integer("cl.f.time", 0) / 100.0),
                            session.integer("cl.f.par", 0),
                            String.format(Locale.ROOT, "%.2f", session.integer("cl.f.thru", 0) / 100.0)));
                    // The formula string is split into lines by ClusterFormulaText and each line
                    // becomes a tooltip line.
                    for (ClusterFormulaText.Line line : ClusterFormulaText.parse(session.string("cl.f.formula")))
                        t.addLine(IKey.str(line.text));
                })
                .tooltipAutoUpdate(true));
        // Revert throws away local draft edits through the session. Clear only empties the draft
        // in place, and save sends it.
        page.child(
            button("cluster_chain_revert", () -> tr("gtsr.cluster.mui2.revert"), session::discardDraft)
                .pos(184, 186)
                .size(94, 20));
        page.child(
            button("cluster_chain_clear", () -> tr("gtsr.cluster.gui.link.chain.clear"), () -> {
                if (session.draft() != null) session.draft().clear();
            }).pos(282, 186)
                .size(
                    94,
                    20));
        page.child(
            button("cluster_chain_save", () -> tr("gtsr.cluster.gui.link.chain.save"), session::save).pos(380, 186)
                .size(
                    100,
                    20)
                .addTooltipLine(IKey.lang("gtsr.cluster.mui2.save_tip")));
        return page;
    }

    /**
     * Dropdown button listing the logistics units of all 20 segments; the chosen one becomes the
     * session's selected slot.
     */
    private static final class LogisticsMenu extends AbstractMenuButton<LogisticsMenu> {

        private final ClusterSessionSyncHandler session;

        LogisticsMenu(ClusterSessionSyncHandler session) {
            super("cluster_logistics_dropdown");
            this.session = session;
            // Opens only on click, so moving the pointer over the links page does not pop the
            // menu.
            this.openOnHover = false;
            this.background(TerminalUiStyle.CHIP_NORMAL.withColorOverride(0xFFFFFFFF));
            this.hoverBackground(TerminalUiStyle.CHIP_ACTIVE.withColorOverride(0xFFFFFFFF));
            this.padding(5, 0);
            // The label names the selected unit only when its slot holds type 13, the type the
            // code treats as logistics; the number shown is slot/3, the segment.
            this.overlay(
                IKey
                    .dynamic(
                        () -> session.topo(session.selectedSlot(), 0) == 13
                            ? tr("gtsr.cluster.mui2.logistics") + " #"
                                                  + session.selectedSlot() / 3 + " · " + unitState(session, session.selectedSlot()) + " ▾"
                            : tr("gtsr.cluster.gui.link.unit.none") + " ▾")
                    .alignment(
                        Alignment.CenterLeft)
                    .scale(0.75f)
                    .shadow(false)
                    .color(0xFFD8D4C8));
        }

        @Override
        protected Menu<?> createMenu() {
            ListWidget<IWidget, ?> options = new ListWidget<>().widthRel(1f).maxSize(140);
            for (int segment = 0; segment < 20; segment++) {
                // Logistics units sit in column 2, so segment 5 maps to slot 17.
                final int slot = segment * 3 + 2;
                options.child(
                    button("cluster_dropdown_unit_" + slot, () -> tr("gtsr.cluster.mui2.logistics") + " #" + slot / 3
                        + " · " + unitState(session, slot), () -> {
                            // Selects the unit before closing, so the draft and batch button
                            // switch to it.
                            session.select(slot);
                            closeMenu(false);
                        }).widthRel(1f)
                            .height(14)
                            .setEnabledIf(w -> session.topo(slot, 0) == 13));
            }
            options.child(
                text("cluster_dropdown_empty", () -> tr("gtsr.cluster.gui.link.unit.none")).widthRel(1f)
                    .height(14)
                    .scale(
                        0.75f)
                    .setEnabledIf(w -> {
                        // The fallback line stays hidden as soon as any of the 20 logistics slots
                        // holds type 13.
                        for (int i = 0; i < 20; i++)
                            if (session.topo(i * 3 + 2, 0) == 13) return false;
                        return true;
                    }));
            // The option list is capped at 140 pixels tall by maxSize, and the menu matches the
            // dropdown's 260-pixel width.
            return new Menu<>().width(260).coverChildrenHeight().background(TerminalUiStyle.CARD.withColorOverride(0xFFFFFFFF))
                .child(options);
        }
    }

    /**
     * Builds the two-line label for an append button: the name with a count of draft occurrences,
     * a check or cross from lock field 0, then base time and steam.
     */
    private static String availableLinkLabel(ClusterSessionSyncHandler session, ChainLink link) {
        int count = 0;
        ClusterDraftState draft = session.draft();
        if (draft != null) for (int ordinal : draft.ordinals)
            if (ordinal == link.ordinal()) count++;
        // The count appears only when nonzero; for example, a draft holding this link twice adds
        // "×2".
        String title = "+ " + tr(link.getLangKey()) + (count == 0 ? "" : "  §a×" + count);
        String stats = String.format(Locale.ROOT, "%.2fs", link.getBaseSecondsPrecise()) + " · " + link.getBaseSteamLps()
            + " L/s";
        int kind = lock(session, link.ordinal(), 0);
        // A lock kind of 0 counts as available (check mark); any other value shows a cross.
        return title + (kind == 0 ? " §a✔" : " §c✖") + "\n§r" + stats;
    }

    /**
     * Time for one draft step: base seconds times the tier time factor, divided by lock field 1
     * with a floor of 1. For example, 4.0 s with a factor of 0.5 and field value 2 gives 1.00s.
     */
    private static String draftStepTime(ClusterSessionSyncHandler session, int index) {
        ClusterDraftState draft = session.draft();
        if (draft == null || index >= draft.ordinals.size()) return "";
        int link = draft.ordinals.get(index);
        // The tier is clamped to 0..3 so an unformed tier of -1 or a bad value cannot index past
        // TIER_TIME_FACTOR.
        int tier = Math.max(
            0,
            Math.min(3, session.integer("cl.tier", 0)));
        // Math.max(1, ...) keeps a missing or zero lock field from dividing by zero.
        double seconds = LINKS[link].getBaseSecondsPrecise() * ClusterParams.TIER_TIME_FACTOR[tier]
            / Math.max(1, lock(session, link, 1));
        return String.format(Locale.ROOT, "%.2fs", seconds);
    }

    /**
     * Only CRUSH steps carry a note; every other step, and any index past the draft, gives an
     * empty string so the tooltip skips the line.
     */
    private static String draftStepNote(ClusterSessionSyncHandler session, int index) {
        ClusterDraftState draft = session.draft();
        if (draft == null || index >= draft.ordinals.size() || LINKS[draft.ordinals.get(index)] != ChainLink.CRUSH)
            return "";
        return crushNote(session);
    }

    /**
     * Byproduct penalty by tier: tier 2 or above keeps all byproducts, tier 1 keeps half (shown as
     * 50%), and tier 0 or below keeps 0.1 (shown as 90%).
     */
    private static String crushNote(ClusterSessionSyncHandler session) {
        int tier = session.integer("cl.tier", 0);
        double multiplier = tier >= 2 ? 1.0 : tier == 1 ? 0.5 : 0.1;
        return multiplier >= 1.0 ? tr("gtsr.gui.cluster.link.crush.byproduct_none") : String.format(
            tr("gtsr.gui.cluster.link.crush.byproduct_debuff"),
            Math.round((1.0 - multiplier) * 100));
    }

    /**
     * Boosters page: a header, up to 20 booster rows from View, a rule line and six summary cards.
     */
    private static ParentWidget<?> boosters(ClusterSessionSyncHandler session, View view) {
        ParentWidget<?> page = page("cluster_boosters");
        page.child(
            text("cluster_booster_title", () -> tr("gtsr.cluster.gui.boost.title")).pos(0, 0).size(PAGE_WIDTH, 12)
                .scale(
                    0.8f)
                .color(0xFFF0A028)
                .addTooltipLine(IKey.lang("gtsr.cluster.gui.boost.rule.stack")));
        // Column x positions and widths, indexed by column. Columns 2 and 3 share the x range of
        // columns 0 to 3 but sit on the second line of each row.
        int[] columns = { 4, 140, 4, 158, 214, 292 }, widths = { 134, 68, 150, 310, 72, 176 };
        String[] headers = { "module", "tier", "fluid", "supply", "gain", "status" };
        // Only columns 0, 1, 4 and 5 get headers, because fluid and supply are drawn under module
        // and tier rather than in their own header slots.
        for (int c : new int[] { 0, 1, 4, 5 }) {
            final int column = c;
            page.child(
                text("cluster_booster_header_" + c, () -> tr("gtsr.cluster.gui.boost.col." + headers[column])).pos(columns[c], 13)
                    .size(widths[c], 10)
                    .scale(0.7f)
                    .color(0xFFB8BEC8));
        }
        ClusterList list = list("cluster_booster_list", 0, 25, PAGE_WIDTH, 100);
        // The empty hint shows only when View has parsed no booster rows.
        list.child(
            text("cluster_booster_empty", () -> tr("gtsr.cluster.gui.boost.empty.hint")).widthRel(1f)
                .height(42)
                .padding(5)
                .scale(0.8f)
                .color(0xFFB8BEC8)
                .setEnabledIf(w -> view.boosterRows.isEmpty()));
        for (int i = 0; i < 20; i++) {
            final int index = i;
            // Row i is visible while View has more than i parsed rows; the background shows
            // whether live data marks the booster active.
            ParentWidget<?> row = new ParentWidget<>().name("cluster_booster_row_" + i).widthRel(1f).height(32)
                .setEnabledIf(w -> index < view.boosterRows.size())
                .background(new DynamicDrawable(() -> new Rectangle().color(view.boosterActive(index) ? 0xFF26262B : 0xFF3A1E1E)))
                .tooltipBuilder(t -> {
                    t.addLine(IKey.str(view.booster(index)));
                    t.addLine(IKey.str(view.boosterFormula(index)));
                })
                .tooltipAutoUpdate(true);
            for (int c = 0; c < 6; c++) {
                final int col = c;
                // Columns 2 and 3 go on the second line at y=18 with smaller text. Column 5, the
                // status, is colored by whether the booster is active.
                row.child(
                    text("cluster_booster_cell_" + i + "_" + c, () -> view.boosterCell(index, col)).pos(columns[c], c == 2 || c == 3 ? 18 : 3)
                        .size(
                            widths[c],
                            11)
                        .scale(
                            c == 2 || c == 3 ? 0.7f : 0.8f)
                        .color(() -> col == 5 ? view.boosterActive(index) ? 0xFF4CE08A : 0xFFF05A5A : 0xFFD8D4C8));
            }
            list.child(row);
        }
        page.child(list);
        // The rule line checks in order: no boosters, power off, summary[7] above zero (a failure
        // count formatted into the message), otherwise OK.
        page.child(
            text(
                "cluster_booster_rule_state",
                () -> view.boosterRows.isEmpty() ? tr("gtsr.cluster.gui.boost.rule.none")
                    : !enabled(session) ? tr("gtsr.cluster.gui.boost.empty.off") : view.summary[7] > 0
                        ? String.format(tr("gtsr.cluster.gui.boost.rule.fail"), view.summary[7]) : tr("gtsr.cluster.gui.boost.rule.ok"))
                .pos(0, 127)
                .size(
                    PAGE_WIDTH,
                    11)
                .scale(
                    0.75f)
                .color(
                    () -> view.summary[7] > 0 ? 0xFFF05A5A : 0xFFB8BEC8)
                .addTooltipLine(
                    IKey.lang("gtsr.cluster.gui.boost.rule.stack")));
        // The six summary cards follow View.summary indices 0 to 5, which decide how each value is
        // formatted.
        String[] summaries = { "speed", "parallel", "primary", "secondary", "saver", "mult" };
        for (int i = 0; i < summaries.length; i++) {
            final int index = i;
            // Laid out as two rows of three; for example, card 4 sits at x=162, y=174.
            page.child(
                new ParentWidget<>().name("cluster_booster_card_" + i).pos(i % 3 * 162, 140 + i / 3 * 34)
                    .size(156, 30)
                    .background(new Rectangle().color(0xFF26262B))
                    .child(
                        text("cluster_booster_summary_label_" + i, () -> tr("gtsr.cluster.gui.boost.sum." + summaries[index])).pos(5, 3)
                            .size(
                                146,
                                10)
                            .scale(
                                0.7f)
                            .color(0xFFF0A028))
                    .child(
                        text("cluster_booster_summary_" + i, () -> view.summary(index)).pos(5, 15).size(146, 13)
                            .scale(
                                0.95f)
                            .color(0xFFFFFFFF))
                    .tooltipBuilder(t -> {
                        t.addLine(IKey.str(view.summaryNote(index)));
                        t.addLine(IKey.lang("gtsr.cluster.gui.boost.rule.stack"));
                    })
                    .tooltipAutoUpdate(true));
        }
        return page;
    }

    /**
     * Stats page: a two-press clear button and three item ledgers (in, out, bonus), each a grid of
     * up to 64 cells from View.stats.
     */
    private static ParentWidget<?> stats(ClusterSessionSyncHandler session, View view) {
        ParentWidget<?> page = page("cluster_stats");
        // The first press arms the clear and the label switches to the confirm key; the session
        // decides when the second press actually clears.
        page.child(
            button(
                "cluster_clear_stats",
                () -> tr(session.clearArmed() ? "gtsr.terminal.stats.clear.confirm" : "gtsr.terminal.stats.clear"),
                session::clearStats).pos(364, 0)
                    .size(116, 20)
                    .background(
                        new DynamicDrawable(() -> session.clearArmed() ? TerminalUiStyle.CHIP_ACTIVE : TerminalUiStyle.BUTTON.withColorOverride(0xFFFFFFFF))));
        page.child(
            text("cluster_stats_heading", () -> tr("gtsr.terminal.stats.title")).pos(0, 0).size(354, 20)
                .scale(
                    0.8f)
                .color(
                    0xFFF0A028));
        String[] ledgers = { "in", "out", "bonus" };
        for (int c = 0; c < 3; c++) {
            final int col = c;
            page.child(
                text("cluster_stats_title_" + c, () -> tr("gtsr.terminal.stats." + ledgers[col])).pos(c * 162, 24).size(156, 12)
                    .scale(
                        0.75f)
                    .color(0xFFC8C2B2));
            // Each ledger is a scrolling list 162 pixels apart, with its own empty placeholder.
            ClusterList list = list("cluster_stats_list_" + c, c * 162, 38, 156, 168);
            // The placeholder shows while cell 0 is empty; View fills cells from index 0 in the
            // order of the parsed entries.
            list.child(
                text("cluster_stats_empty_" + c, () -> tr("gtsr.cluster.mui2.stats_empty")).widthRel(1f)
                    .height(32)
                    .padding(4)
                    .scale(
                        0.8f)
                    .color(0xFFB8BEC8)
                    .setEnabledIf(w -> view.stats[col][0].stack == null));
            // Ten rows of seven cells give 70 positions, and the loop stops at entry 64. The last
            // row holds only entry 63.
            for (int rowIndex = 0; rowIndex < 10; rowIndex++) {
                final int first = rowIndex * 7;
                Flow row = Flow.row().name("cluster_stats_row_" + c + "_" + rowIndex).widthRel(1f).height(28)
                    .mainAxisAlignment(Alignment.MainAxis.START)
                    .crossAxisAlignment(Alignment.CrossAxis.START)
                    .setEnabledIf(w -> first < 64 && view.stats[col][first].stack != null);
                for (int i = 0; i < 7; i++) {
                    final int entry = first + i;
                    // Stops at the 64-cell capacity of View.stats so the index cannot go past the
                    // array.
                    if (entry >= 64) break;
                    row.child(
                        new ParentWidget<>().name("cluster_stat_" + c + "_" + entry).size(20, 28).child(
                            new ItemDisplayWidget().name("cluster_stat_icon_" + c + "_" + entry).pos(2, 2).size(16)
                                .background(IDrawable.EMPTY)
                                .item(
                                    new ObjectValue.Dynamic<>(
                                        ItemStack.class,
                                        () -> view.stats[col][entry].stack,
                                        stack -> {})))
                            .child(
                                text(
                                    "cluster_stat_count_" + c + "_" + entry,
                                    () -> view.stats[col][entry].stack == null ? ""
                                        : GtsrNumFormat.compact3(view.stats[col][entry].count)).scale(0.65f)
                                        .pos(0, 19)
                                        .size(20, 8)
                                        .textAlign(Alignment.TopCenter))
                            .tooltipBuilder(t -> {
                                StatCell cell = view.stats[col][entry];
                                if (cell.stack != null) {
                                    t.addLine(IKey.str(cell.stack.func_82833_r()));
                                    t.addLine(IKey.str("×" + GtsrNumFormat.grouped(cell.count)));
                                }
                            })
                            .tooltipAutoUpdate(true));
                }
                list.child(row);
            }
            page.child(list);
        }
        return page;
    }

    /**
     * Performance page: three columns of 160 reusable row buttons, filled from the session's
     * performance model by column and index.
     */
    private static ParentWidget<?> performance(ClusterSessionSyncHandler session) {
        ParentWidget<?> page = page("cluster_performance");
        page.child(
            text("cluster_perf_title", () -> tr("gtsr.terminal.perf.title")).pos(0, 0).size(PAGE_WIDTH, 14)
                .scale(
                    0.8f)
                .color(0xFFF0A028));
        for (int c = 0; c < 3; c++) {
            final int column = c;
            ClusterList list = list("cluster_perf_list_" + c, c * 162, 18, 156, 188);
            for (int i = 0; i < 160; i++) {
                final int index = i;
                // Clicking a row toggles its entry key in the model; rows without a key do
                // nothing.
                ButtonWidget<?> row = button("cluster_perf_row_" + c + "_" + i, () -> "", () -> {
                    ClusterPerformanceModel.PerfRow perf = session.performance.row(column, index);
                    if (perf != null && perf.entryKey != null) session.performance.toggle(perf.entryKey);
                }).widthRel(1f)
                    .coverChildrenHeight(18)
                    .padding(4, 4, 0, 0)
                    .background(IDrawable.EMPTY)
                    .hoverBackground(TerminalUiStyle.ROW_HOVER)
                    .setEnabledIf(w -> session.performance.row(column, index) != null);
                row.child(
                    new PerformanceText(
                        IKey.dynamic(
                            () -> {
                                ClusterPerformanceModel.PerfRow perf = session.performance.row(column, index);
                                return perf == null ? "" : perf.text;
                            }))
                        .name(
                            "cluster_perf_text_" + c + "_" + i).widthRel(1f).scale(0.8f)
                        .color(0xFFD8D4C8)
                        .padding(0, 0, 4, 4)
                        .onUpdateListener(w -> {
                            ClusterPerformanceModel.PerfRow perf = session.performance.row(column, index);
                            w.scale((perf != null && perf.small ? 0.7f : 0.8f));
                        })
                        .textAlign(Alignment.TopLeft));
                // Tooltip lines come from the model only for rows that carry a tip key.
                row.tooltipBuilder(t -> {
                    ClusterPerformanceModel.PerfRow perf = session.performance.row(column, index);
                    if (perf != null && perf.tipKey != null) for (String line : ClusterPerformanceModel
                        .tipLines(perf)) t.addLine(IKey.str(line));
                }).tooltipAutoUpdate(true);
                list.child(row);
            }
            page.child(list);
        }
        return page;
    }

    /**
     * A plain container of page size; the cast fixes the generic type that the chained builder
     * returns.
     */
    private static ParentWidget<?> page(String name) {
        return (ParentWidget<?>) new ParentWidget<>().name(name).size(PAGE_WIDTH, PAGE_HEIGHT);
    }

    /**
     * Creates a styled vertical scroll list. Every list on the panel is built here so they share
     * the scrollbar texture, background and edge overlay.
     */
    private static ClusterList list(String name, int x, int y, int width, int height) {
        VerticalScrollData scroll = new VerticalScrollData(false, 4);
        scroll.setCancelScrollEdge(false);
        scroll.texture(TerminalUiStyle.SCROLLBAR_THUMB);
        return new ClusterList().name(name).pos(x, y).size(width, height).padding(2)
            .background(TerminalUiStyle.CARD.withColorOverride(0xFFFFFFFF))
            .scrollDirection(scroll)
            .showScrollShadows(false);
    }

    /**
     * A list that draws the ScrollEdges overlay over its own area after its normal drawing.
     */
    private static final class ClusterList extends ListWidget<IWidget, ClusterList> {

        private static final ScrollEdges.Style EDGES = new ScrollEdges.Style(7, 5, 0x80202025, 0xA0202025, 0x60202025, 0xFF62656B, 0xFF17191D);

        @Override
        public void postDraw(ModularGuiContext context, boolean transformed) {
            super.postDraw(context, transformed);
            // The overlay is drawn only on the pass where transformed is false, sized to the
            // list's area, after super has drawn the contents.
            if (!transformed) ScrollEdges.draw(0, 0, this.getArea().width, this.getArea().height, EDGES);
        }
    }

    /**
     * Text widget whose default height is fixed at 14 unless NetworkUtils reports a dedicated
     * client, in which case the normal text height is used.
     */
    private static final class PerformanceText extends TextWidget<PerformanceText> {

        PerformanceText(IKey key) {
            super(key);
        }

        @Override
        public int getDefaultHeight() {
            return NetworkUtils.isDedicatedClient() ? super.getDefaultHeight() : 14;
        }
    }

    /**
     * Shared factory for dynamic text with no shadow, a default color and a scale of 0.85. Callers
     * often replace the color and scale.
     */
    private static TextWidget<?> text(String name, Supplier<String> supplier) {
        return new TextWidget<>(IKey.dynamic(supplier).shadow(false)).name(name).color(0xFFD8D4C8)
            .scale(0.85f);
    }

    /**
     * Shared button factory. The label is a supplier, so it updates live, and the action runs only
     * for mouse button 0.
     */
    private static ButtonWidget<?> button(String name, Supplier<String> label, Runnable action) {
        return new ButtonWidget<>().name(name).background(TerminalUiStyle.BUTTON.withColorOverride(0xFFFFFFFF))
            .hoverBackground(TerminalUiStyle.HOVER.withColorOverride(0xFFFFFFFF))
            .overlay(
                IKey.dynamic(label).color(0xFFD8D4C8).shadow(false).scale(
                    0.8f))
            .onMousePressed(b -> {
                if (b == 0) action.run();
                // Returns true for every button, so right or middle clicks are consumed without
                // running the action.
                return true;
            });
    }

    /**
     * Translates a lang key with the client string table; keys that are not found come back as
     * returned by StatCollector.
     */
    private static String tr(String key) {
        return StatCollector.func_74838_a(key);
    }

    /**
     * Maps tier 0 to 3 through ClusterTier; any other value, including the -1 default, shows as
     * unformed.
     */
    private static String tier(int tier) {
        return tier < 0 || tier >= 4 ? tr("gtsr.cluster.gui.title.unformed")
            : tr(ClusterParams.ClusterTier.get(tier)
                .getLangKey());
    }

    /**
     * Names a topology type id: 0 is empty, 255 unknown, 13 logistics, 8 to 12 the booster types
     * in order (type 8 is booster ordinal 0), 1 to 7 chain links via the table, and anything else
     * "#id".
     */
    private static String type(int type) {
        if (type == 0 || type == 255) return tr(type == 0 ? "gtsr.cluster.mui2.empty" : "gtsr.cluster.mui2.unknown");
        if (type == 13) return tr("gtsr.cluster.mui2.logistics");
        if (type >= 8 && type <= 12) return tr(ClusterParams.BoosterType.values()[type - 8].getLangKey());
        // Work unit type ids 1..7 mapped to chain link ordinals
        int[] ordinal = { 0, 0, 3, 5, 6, 7, 8, 9 };
        return type < 1 || type > 7 ? "#" + type : tr(LINKS[ordinal[type]].getLangKey());
    }

    /**
     * An error in field 3 (above 0 and not 255) wins: codes 1 to 3 have their own keys and others
     * use a generic one. Otherwise the run status index is translated, and any index past the enum
     * shows "--".
     */
    private static String state(ClusterSessionSyncHandler session, int index) {
        int error = session.topo(index, 3);
        if (error > 0 && error != 255) return tr(
            switch (error) {
                case 1 -> "gtsr.cluster.gui.topo.err.conflict";
                case 2 -> "gtsr.cluster.gui.topo.err.tier";
                case 3 -> "gtsr.cluster.gui.topo.err.unlinked";
                default -> "gtsr.cluster.gui.topo.err.generic";
            });
        int run = session.run(index);
        ClusterUnitStatus[] statuses = ClusterUnitStatus.values();
        return run < statuses.length ? tr(statuses[run].getLangKey()) : "--";
    }

    /**
     * One color per tier 0 to 3; any value outside that range gets a fallback color, which also
     * covers unformed clusters.
     */
    private static int tierColor(int tier) {
        int[] colors = { 0xFFC87E3B, 0xFFC2C8D0, 0xFF8EA2C8, 0xFF6E7F8C };
        return tier < 0 || tier >= colors.length ? 0xFF6E6E6E : colors[tier];
    }

    /**
     * False until a snapshot has arrived, so the power button and status line show off or standby
     * at first.
     */
    private static boolean enabled(ClusterSessionSyncHandler session) {
        return session.snapshot() != null && session.snapshot()
            .getBool("cl.enabled", false);
    }

    /**
     * Alert means any supply shortage bit is set or cl.brk is at least 1; the -1 default means no
     * broken extension.
     */
    private static boolean alert(ClusterSessionSyncHandler session) {
        return session.integer("cl.supply", 0) != 0
            || session.integer("cl.brk", -1) >= 1;
    }

    /**
     * Pending gets its own color. Alerts, rejections and target changes share the error color, and
     * everything else uses the neutral color.
     */
    private static int receiptColor(ClusterSessionSyncHandler session) {
        String receipt = session.receipt();
        if (receipt.equals("gtsr.cluster.mui2.pending")) return 0xFFF0A028;
        return alert(session) || receipt.equals("gtsr.cluster.mui2.rejected") || receipt.equals("gtsr.cluster.mui2.target_changed")
            ? 0xFFF05A5A : 0xFFB8BEC8;
    }

    /**
     * Follows the branches of status: neutral when unformed or off, the run color at heat 100 or
     * above, otherwise the preheating color.
     */
    private static int statusColor(ClusterSessionSyncHandler session) {
        return session.integer("cl.tier", -1) < 0
            || !enabled(session) ? 0xFFB8BEC8
                : session.integer("cl.heat", 0) >= 100 ? 0xFF4CE08A : 0xFFF0A028;
    }

    /**
     * Empty slots and run values outside the status enum get a dark fallback; otherwise the status
     * RGB is made opaque by setting the alpha byte.
     */
    private static int runColor(ClusterSessionSyncHandler session, int index) {
        int run = session.run(index);
        return session.topo(index, 0) == 0 || run < 0 || run >= ClusterUnitStatus.values().length ? 0xFF3A3A3F
            : 0xFF000000 | ClusterUnitStatus.values()[run].getColorRgb();
    }

    /**
     * Formats a card: a warning prefix if its supply bit is set, then the grouped value with "%"
     * for heat, the throughput unit for card 3, or L/s for steam and lube.
     */
    private static String cardValue(ClusterSessionSyncHandler session, int index, String key) {
        boolean shortSupply = index < 2
            && (session.integer("cl.supply", 0) & (1 << index)) != 0;
        return (shortSupply ? "§c⚠ " : "") + GtsrNumFormat.grouped(session.integer(key, 0))
            + (index == 2 ? "%" : index == 3 ? " " + tr("gtsr.cluster.gui.card.thru.unit") : " L/s");
    }

    /**
     * Counts unit types over all 60 slots (20 segments × 3) and counts the set bits of
     * cl.le.avail; for example, 0b1011 counts as 3.
     */
    private static String topologySummary(ClusterSessionSyncHandler session) {
        int work = 0, boost = 0, logistics = 0;
        for (int i = 0; i < 60; i++) {
            int type = session.topo(i, 0);
            if (type >= 1 && type <= 7) work++;
            else if (type >= 8 && type <= 12) boost++;
            else if (type == 13) logistics++;
        }
        return String.format(
            tr("gtsr.cluster.mui2.topology_summary"),
            session.integer("cl.segs", 0),
            work,
            boost,
            logistics,
            Integer.bitCount(session.integer("cl.le.avail", 0)));
    }

    /**
     * Picks the medium hint: water for the two wash links, chemicals for the bath, power for links
     * that need continuous power, or none.
     */
    private static String mediumKey(ChainLink link) {
        return link == ChainLink.ORE_WASH || link == ChainLink.SIMPLE_WASH ? "gtsr.cluster.gui.link.need_water"
            : link == ChainLink.CHEM_BATH ? "gtsr.cluster.gui.link.need_chem" : link.requiresContinuousPower()
                ? "gtsr.cluster.gui.link.need_power" : "gtsr.cluster.gui.link.no_medium";
    }

    /**
     * cl.le.fail holds the failing link's ordinal plus one, so every draft step using that link is
     * flagged, not just one position.
     */
    private static boolean failedDraftStep(ClusterSessionSyncHandler session, int index) {
        ClusterDraftState draft = session.draft();
        return draft != null && index < draft.ordinals.size() && session.integer("cl.le.fail", 0) == draft.ordinals.get(index) + 1;
    }

    /**
     * Two-part banner: the structure is OK when cl.le.exec is 1 or more, execution is OK only when
     * it is exactly 2, and otherwise the failing link is named from the 1-based cl.le.fail.
     */
    private static String chainBanner(ClusterSessionSyncHandler session) {
        int exec = session.integer("cl.le.exec", 0);
        int fail = session.integer("cl.le.fail", 0);
        String failed = fail <= 0 || fail > LINKS.length ? "--" : tr(LINKS[fail - 1].getLangKey());
        return (exec >= 1 ? "§a✔ " + tr("gtsr.cluster.gui.link.banner.struct_ok") : "§c✖ " + tr("gtsr.cluster.gui.link.banner.struct_bad")) + "§r | " + (exec == 2
            ? "§a✔ " + tr("gtsr.cluster.gui.link.banner.exec_ok") : "§c✖ " + String.format(tr("gtsr.cluster.gui.link.banner.exec_bad"), failed));
    }

    /**
     * Scans "segment:flags" entries in cl.le.units for the slot's segment; flag bit 1 means linked
     * and bit 4 means authorized. For example, "3:5" shows segment 3 as both.
     */
    private static String unitState(ClusterSessionSyncHandler session, int slot) {
        for (String entry : session.string("cl.le.units").split(",")) {
            String[] fields = entry.split(":");
            try {
                if (fields.length >= 2 && Integer.parseInt(fields[0]) == slot / 3) {
                    int flags = Integer.parseInt(fields[1]);
                    return ((flags & 1) != 0 ? "§a" + tr("gtsr.cluster.gui.link.unit.linked") : "§c" + tr("gtsr.cluster.gui.link.unit.unlinked")) + "§r · " + ((flags
                        & 4) != 0 ? "§a" + tr("gtsr.cluster.gui.link.unit.authorized") : "§c" + tr("gtsr.cluster.gui.link.unit.unauthorized"));
                }
            } catch (NumberFormatException ignored) {}
        }
        return "--";
    }

    /**
     * Reads a field of the selected unit from the snapshot, giving 0 before any snapshot exists.
     */
    private static int selectedUnitField(ClusterSessionSyncHandler session, int field) {
        return session.snapshot() == null ? 0 : session.snapshot().selectedUnitField(field, 0);
    }

    /**
     * With no selection (negative slot) the label asks the user to pick a unit; otherwise bit 0x10
     * of unit field 1 decides on or off.
     */
    private static String batchLabel(ClusterSessionSyncHandler session) {
        if (session.selectedSlot() < 0) return tr("gtsr.cluster.mui2.batch.unselected");
        return tr(
            (selectedUnitField(session, 1) & 0x10) != 0 ? "gtsr.cluster.mui2.batch.on"
                : "gtsr.cluster.mui2.batch.off");
    }

    /**
     * Last batch sample: field 2 is the parallel count, field 3 the size and field 4 an extra
     * value. For example, a size of 640 with 16 parallel gives 40.0 per parallel; a parallel below
     * 1 shows the no-sample text.
     */
    private static String batchSummary(ClusterSessionSyncHandler session) {
        int parallel = selectedUnitField(session, 2);
        int size = selectedUnitField(session, 3);
        return parallel < 1 ? tr("gtsr.cluster.mui2.batch.no_sample")
            : String.format(
                tr("gtsr.cluster.mui2.batch.last").replace("\\n", "\n"),
                GtsrNumFormat.grouped(size),
                GtsrNumFormat.grouped(parallel),
                (double) size / parallel,
                selectedUnitField(session, 4));
    }

    /**
     * Status order: unformed when there is no tier, standby when disabled or no snapshot, then run
     * once heat reaches 100, otherwise preheating.
     */
    private static String status(ClusterSessionSyncHandler session) {
        return session.integer("cl.tier", -1) < 0
            ? tr("gtsr.cluster.gui.title.unformed") : session.snapshot() == null || !session.snapshot()
                .getBool("cl.enabled", false) ? tr("gtsr.cluster.gui.title.standby")
                    : tr(
                        session.integer("cl.heat", 0) >= 100 ? "gtsr.cluster.gui.title.run"
                            : "gtsr.cluster.gui.title.preheating");
    }

    /**
     * Any receipt other than ready or applied is shown as is. Otherwise the footer shows, in
     * priority order, steam shortage, lube shortage, a broken extension number, and finally the
     * receipt.
     */
    private static String footer(ClusterSessionSyncHandler session) {
        String receipt = session.receipt();
        if (!receipt.equals("gtsr.cluster.mui2.ready") && !receipt.equals("gtsr.cluster.mui2.applied")) return tr(receipt);
        int supply = session.integer("cl.supply", 0);
        if ((supply & 1) != 0) return "⚠ " + tr("gtsr.cluster.gui.foot.steam_short");
        if ((supply & 2) != 0) return "⚠ " + tr("gtsr.cluster.gui.foot.lube_short");
        int broken = session.integer("cl.brk", -1);
        return broken >= 1 ? String.format(tr("gtsr.cluster.gui.topo.error.ext"), broken) : tr(session.receipt());
    }

    /**
     * Reads one colon field of the lock entry at index link in cl.le.lock. For example, with
     * "0:1,2:3", link 1 field 0 gives 2; missing entries, fields or numbers give 0.
     */
    private static int lock(ClusterSessionSyncHandler session, int link, int field) {
        String[] entries = session.string("cl.le.lock").split(",");
        if (link >= entries.length) return 0;
        String[] values = entries[link].split(":");
        try {
            if (field >= values.length) return 0;
            return Integer.parseInt(values[field]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Runs the draft through the chain FSM from its start form, writing each link and the form it
     * leads to, as in "A →(link)→ B →(link)→ C".
     */
    private static String flow(ClusterDraftState draft) {
        if (draft == null) return "";
        ClusterChainFSM.Form form = ClusterChainFSM.start();
        StringBuilder line = new StringBuilder(tr(ClusterChainFSM.formLangKey(form)));
        for (int ordinal : draft.ordinals) {
            form = ClusterChainFSM.next(form, LINKS[ordinal]);
            line.append(" →(")
                .append(tr(LINKS[ordinal].getLangKey()))
                .append(")→ ")
                .append(tr(ClusterChainFSM.formLangKey(form)));
        }
        return line.toString();
    }

    /**
     * Client-side cache that turns the packed snapshot strings into booster rows, a summary array
     * and item ledgers for the boosters and stats pages.
     */
    private static final class View {

        final ClusterSessionSyncHandler session;
        /**
         * Three ledgers of 64 cells each, made once in the constructor and updated in place so
         * widgets can keep their references.
         */
        final StatCell[][] stats = new StatCell[3][64];
        /**
         * Parallel lists indexed by booster row: structure (type, tier, number, flags), live
         * (amount, active) and cost (tenths of a liter per round).
         */
        final List<int[]> boosterRows = new ArrayList<>(), boosterLive = new ArrayList<>(), boosterCost = new ArrayList<>();
        /**
         * Compared by identity, so a parse happens only when the session returns a new snapshot
         * object.
         */
        private ClusterSnapshot previous;
        /**
         * Eight values. Indices 0 to 5 feed the summary cards; 6 and 7 feed the multiplier note,
         * and 7 also drives the rule failure message.
         */
        private int[] summary = new int[8];

        View(ClusterSessionSyncHandler session) {
            this.session = session;
            for (int c = 0; c < 3; c++)
                for (int i = 0; i < 64; i++)
                    stats[c][i] = new StatCell();
        }

        /**
         * Refreshes only the parts whose changedMask bit is set in the new snapshot; unchanged
         * parts keep their previous parsed values.
         */
        void update() {
            ClusterSnapshot next = session.snapshot();
            if (next == null || next == previous) return;
            previous = next;
            // Each changedMask bit marks a snapshot field that was refreshed
            if ((next.changedMask & 0x2000000) != 0) parseRows(
                session.string("cl.bo.struct"),
                boosterRows);
            if ((next.changedMask & 0x4000000) != 0) parseRows(
                session.string("cl.bo.live"),
                boosterLive);
            if ((next.changedMask & 0x10000000) != 0) parseRows(
                session.string("cl.bo.cost"),
                boosterCost);
            if ((next.changedMask & 0x8000000) != 0) summary = ints(
                session.string("cl.bo.sum"),
                ",",
                8);
            // The stats parse runs last and only when its bit is set, so an early return skips
            // just that part.
            if ((next.changedMask & 0x40000000) == 0) return;
            // The -1 limit keeps trailing empty segments, so the three ledgers keep their
            // positions even when the last ones are empty.
            String[] segments = session.string("cl.stats")
                .split("\\|", -1);
            for (int c = 0; c < 3; c++) {
                String[] entries = c < segments.length ? segments[c].split(",") : new String[0];
                for (int i = 0; i < 64; i++) {
                    StatCell cell = stats[c][i];
                    try {
                        // Cells past the entry count are cleared, so a shrinking ledger hides its
                        // old items.
                        if (i >= entries.length) {
                            cell.stack = null;
                            cell.id = -1;
                            continue;
                        }
                        String[] values = entries[i].split(":");
                        // Each entry is "id:meta:count". An entry with too few fields or a bad
                        // number throws and lands in the catch, which clears the cell.
                        int id = Integer.parseInt(values[0]), meta = Integer.parseInt(values[1]);
                        long count = Long.parseLong(values[2]);
                        Item item = Item.func_150899_d(id);
                        // Ids that do not resolve to an item clear the cell rather than showing a
                        // blank stack.
                        if (item == null) {
                            cell.stack = null;
                            cell.id = -1;
                            continue;
                        }
                        // A stack is rebuilt only when id or meta changes, so a change in count
                        // alone keeps the same ItemStack object for the display widget.
                        if (cell.stack == null || cell.id != id || cell.meta != meta) cell.stack = new ItemStack(item, 1, meta);
                        cell.id = id;
                        cell.meta = meta;
                        cell.count = count;
                    } catch (RuntimeException ignored) {
                        cell.stack = null;
                        cell.id = -1;
                    }
                }
            }
        }

        /**
         * Formats summary card values: index 1 is a plain "+n", index 4 is shown as a negative
         * percent capped at 48, index 5 is a multiplier in hundredths (125 shows as ×1.25), and
         * the rest are "+n%".
         */
        String summary(int index) {
            int raw = summary[index];
            if (index == 1) return "+" + raw;
            if (index == 4) return "-" + Math.min(raw, 48) + "%";
            if (index == 5) return "×" + String.format(Locale.ROOT, "%.2f", raw / 100.0);
            return "+" + raw + "%";
        }

        /**
         * Active means the live row has a second value and it is nonzero; missing live data counts
         * as inactive.
         */
        boolean boosterActive(int index) {
            return index < boosterLive.size() && boosterLive.get(index).length > 1 && boosterLive.get(index)[1] != 0;
        }

        /**
         * Text for one booster table cell. Rows shorter than 4 fields or with a type outside the
         * enum show "--".
         */
        String boosterCell(int index, int column) {
            if (index >= boosterRows.size()) return "";
            int[] row = boosterRows.get(index);
            if (row.length < 4 || row[0] < 0 || row[0] >= ClusterParams.BoosterType.values().length) return "--";
            ClusterParams.BoosterType type = ClusterParams.BoosterType.values()[row[0]];
            if (column == 0) return tr(type.getLangKey()) + " @" + row[2];
            if (column == 1) return tier(row[1]);
            if (column == 2) return tr(type.getFluidLangKey());
            if (column == 3) {
                // Live amount and cost each default to 0 when their lists are shorter than the
                // structure list; a cost of 25 shows as 2.5.
                int amount = index < boosterLive.size() && boosterLive.get(index).length > 0 ? boosterLive.get(index)[0] : 0;
                int cost = index < boosterCost.size() && boosterCost.get(index).length > 0 ? boosterCost.get(index)[0] : 0;
                return GtsrNumFormat.grouped(amount) + " L · " + String.format(Locale.ROOT, "%.1f", cost / 10.0) + " "
                    + tr("gtsr.cluster.mui2.liters_per_round");
            }
            // Gain needs a tier of 0 to 3 and both flag bits 1 and 2 in row[3]; PARALLEL gains
            // have no percent sign.
            if (column == 4) return row[1] < 0 || row[1] >= 4 || (row[3] & 3) != 3 ? "--"
                : "+" + type.getBoosterValue(row[1]) + (type == ClusterParams.BoosterType.PARALLEL ? "" : "%");
            // Status checks linked (bit 1), then formed (bit 2), then active; a formed but
            // inactive booster names its fluid in the failure text.
            return (row[3] & 1) == 0 ? tr("gtsr.cluster.gui.boost.state.unlinked") : (row[3] & 2) == 0
                ? tr("gtsr.cluster.gui.boost.state.unformed") : boosterActive(index) ? "✔ " + tr("gtsr.cluster.gui.boost.active")
                    : String.format(tr("gtsr.cluster.gui.boost.fail"), tr(type.getFluidLangKey()));
        }

        /**
         * Index 5 reports summary[6] and summary[7], index 4 notes when the raw saver value was
         * over the 48 cap, and the rest use the primary or additive rule key.
         */
        String summaryNote(int index) {
            if (index == 5) return String.format(tr("gtsr.cluster.gui.boost.sum.count"), summary[6], summary[7]);
            if (index == 4) return summary[4] > 48 ? tr("gtsr.cluster.gui.boost.saver_capped") : "≤ 48%";
            return tr(index == 2 ? "gtsr.cluster.gui.boost.note.primary" : "gtsr.cluster.gui.boost.note.additive");
        }

        /**
         * Builds the two-line row tooltip from the same rules as boosterCell, with missing live
         * and cost values shown as 0.
         */
        String booster(int index) {
            if (index >= boosterRows.size()) return "";
            int[] row = boosterRows.get(index);
            if (row.length < 4 || row[0] < 0 || row[0] >= ClusterParams.BoosterType.values().length) return "--";
            int[] live = index < boosterLive.size() ? boosterLive.get(index) : new int[0];
            int[] cost = index < boosterCost.size() ? boosterCost.get(index) : new int[0];
            ClusterParams.BoosterType type = ClusterParams.BoosterType.values()[row[0]];
            String status = (row[3] & 1) == 0 ? tr("gtsr.cluster.gui.boost.state.unlinked")
                : (row[3] & 2) == 0 ? tr("gtsr.cluster.gui.boost.state.unformed")
                    : live.length > 1 && live[1] != 0 ? "✔ " + tr("gtsr.cluster.gui.boost.active")
                        : String.format(tr("gtsr.cluster.gui.boost.fail"), tr(type.getFluidLangKey()));
            String gain = row[1] < 0 || row[1] >= 4 || (row[3] & 3) != 3 ? "--"
                : "+" + type.getBoosterValue(row[1]) + (type == ClusterParams.BoosterType.PARALLEL ? "" : "%");
            return "#" + row[2] + " " + tr(type.getLangKey()) + " · " + tier(row[1]) + " · " + tr(type.getFluidLangKey())
                + " · " + gain + "\n" + status + " · " + (live.length > 0 ? live[0] : 0) + " L · "
                + String.format(Locale.ROOT, "%.1f", cost.length > 0 ? cost[0] / 10.0 : 0) + " "
                + tr("gtsr.cluster.mui2.liters_per_round");
        }

        /**
         * The cost formula text comes from the performance model, using the raw cost row.
         */
        String boosterFormula(int index) {
            return index < boosterCost.size() ? ClusterPerformanceModel.costFormulaText(boosterCost.get(index)) : "";
        }

        /**
         * Replaces the list contents with one int array per non-empty comma entry, so a blank
         * string leaves the list empty.
         */
        private static void parseRows(String raw, List<int[]> output) {
            output.clear();
            for (String row : raw.split(","))
                if (!row.isEmpty()) output.add(ints(row, ":", -1));
        }

        /**
         * Splits and parses ints. A negative length keeps every field; a fixed length pads with
         * zeros or drops extra fields. Bad fields stay 0, so "3:x:2" gives [3, 0, 2].
         */
        private static int[] ints(String raw, String delimiter, int length) {
            String[] fields = raw.split(delimiter);
            int[] out = new int[length < 0 ? fields.length : length];
            for (int i = 0; i < out.length && i < fields.length; i++)
                try {
                    out[i] = Integer.parseInt(fields[i]);
                } catch (NumberFormatException ignored) {}
            return out;
        }
    }

    /**
     * One ledger cell. An id of -1 with a null stack means empty; count holds the full long total
     * shown in the tooltip.
     */
    private static final class StatCell {

        ItemStack stack;
        long count;
        int id = -1, meta;
    }
}

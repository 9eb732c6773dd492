/*
 * Turns the synced business snapshot into ModularUI widgets for three layouts: a construction
 * page, a terminal-style construction overview and a terminal materials page. Every text widget is
 * fed by a Supplier that re-reads the sync value when it refreshes, so no snapshot data is cached
 * and the boolean disclosure array is the only local state. All three builders share that array:
 * the ten economy-family toggles appear on both the construction page and the materials page, so
 * opening a family in one shows it open in the other when both come from the same instance. Rows
 * whose supplier returns an empty string are disabled rather than removed, which is how
 * conditional rows appear and vanish. The private helpers decide which of dismantle, repair scan,
 * damage, validation or normal construction wording wins.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalTier;

import gregtech.api.enums.GTValues;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.util.StatCollector;

/** Builds the construction and material pages from the synced business snapshot. */
final class CriticalConstructionView {

    /**
     * Read lazily through getValue() inside every supplier and tooltip, so each refresh reflects
     * the latest synced snapshot rather than the one present when the widgets were built.
     */
    private final GenericSyncValue<CriticalBusinessSnapshot, ?> business;
    // Disclosure state: 0-9 economy families, 10-13 detail sections.
    private final boolean[] expanded = new boolean[14];
    /**
     * Order matters: position i pairs with expanded[i], and the string is reused as the
     * widget-name suffix, the translation-key suffix and the value compared against identity
     * column 0 in familyLines.
     */
    private static final String[] FAMILIES = { "controller", "equipment", "S", "H", "E", "O", "F", "M", "C", "G" };

    /**
     * Registers the business snapshot sync value on the panel's sync manager, then delegates, so
     * this view never holds the machine state itself.
     */
    CriticalConstructionView(CriticalMachineState state, PanelSyncManager manager) {
        this(CriticalBusinessSnapshot.register(manager, state, null));
    }

    /**
     * Slots 11 and 12 start open, so the next-cost and missing-material sections are visible on
     * first open, while every economy family and the construction-detail slot 10 start collapsed.
     */
    CriticalConstructionView(GenericSyncValue<CriticalBusinessSnapshot, ?> business) {
        this.business = business;
        expanded[12] = true;
        expanded[11] = true;
    }

    ParentWidget<?> create() {
        // The 286-wide drawing card sits at x 0 and both side lists start at x 292, which leaves a
        // 6-pixel gutter inside the 463-wide page.
        var page = new ParentWidget<>().name("critical_page_construction").size(463, 202);
        var lens = new ParentWidget<>().size(286, 202)
            .background(CriticalGuiStyle.CARD);
        // The header repeats phaseName() in a tooltip, so a long phase label clipped by the
        // 270-wide box can still be read in full.
        lens.child(IKey.dynamic(() ->
                tr("view.progress") + " · " + phaseName()).color(0xFFF0A028).asWidget()
                .pos(8, 5)
            .size(270, 12)
            .tooltipBuilder(t -> t.add(phaseName()))
            .tooltipAutoUpdate(true));
        lens.child(IKey.dynamic(this::progressText).color(0xFFF0E8D8).scale(1.45f)
                .asWidget().pos(8, 22)
            .size(122, 20));
        // Stage counts are wrapped in a scrolling list because the text can outgrow the 139x18
        // slot, for example with large cell or block totals.
        lens.child(new ListWidget<>()
            .name("critical_construction_stage_counts").pos(139, 23).size(139, 18)
            .scrollDirection(CriticalGuiStyle.scroll())
            .child(CriticalGuiStyle.text(IKey.dynamic(this::stageCounts)).color(0xFFD8D4C8)
                .fullWidth()));
        // The preview draws from the same sync value. Its tooltip switches between grid and ghost
        // hints each time it refreshes, because tooltipAutoUpdate rebuilds it as showsFoundation()
        // changes.
        lens.child(new ParentWidget<>().name("critical_construction_preview")
            .pos(6, 46).size(274, 108)
            .background(new CriticalConstructionPreview(business::getValue))
            .tooltipBuilder(t -> t.add(IKey.lang(key(sample().showsFoundation()
                ? "view.grid_hint" : "view.ghost_hint"))))
            .tooltipAutoUpdate(true));
        lens.child(IKey.dynamic(this::stepTime).color(0xFFD8D4C8).asWidget()
            .pos(8, 157)
            .size(270, 12));
        lens.child(IKey.dynamic(() -> tr(sample().showsFoundation()
                ? "view.grid_legend" : "view.ghost_legend")).color(0xFFB8BEC8).asWidget()
                .pos(8, 171)
            .size(270, 10));
        // The 2-pixel bar uses displayProgress(), so it shows the repair-scan ratio during repair
        // phase 1 and sits at zero during dismantle, damage or validation.
        lens.child(new ParentWidget<>().pos(8, 181).size(270, 2)
            .background(new CriticalProgressBar(this::displayProgress)));
        page.child(lens);
        ListWidget<IWidget, ?> status = new ListWidget<>()
            .name("critical_construction_priority").pos(292, 0).size(171, 67).padding(7)
            .background(CriticalGuiStyle.CARD).scrollDirection(CriticalGuiStyle.scroll())
            .overlay(CriticalGuiStyle.SCROLL_EDGES);
        line(status, () -> tr(business.getValue().engineeringStatusKey()), 0xFFF0E8D8);
        line(status, () -> tr(business.getValue().engineeringReasonKey()), 0xFFF0A028);
        line(status, this::nextAction, 0xFFB8BEC8);
        // The notice string is shown as it comes, without translation, and the row hides itself
        // when the snapshot's notice is empty.
        line(status, () -> business.getValue().supplyTerraceNotice(), 0xFFB8BEC8);
        line(status, () -> tr("ui.highlight.entry_hint"), 0xFFB8BEC8);
        page.child(status);
        ListWidget<IWidget, ?> information = new ListWidget<>()
            .name("critical_construction_live_details").pos(292, 72).size(171, 130)
            .padding(7)
            .background(CriticalGuiStyle.CARD).scrollDirection(CriticalGuiStyle.scroll())
            .overlay(CriticalGuiStyle.SCROLL_EDGES);
        disclosure(information, 10, "ui.details.construction");
        var timing = detailGroup(information, 10);
        line(timing, () -> tr("ui.journal_owner") + ": " + tr(sample().loomOwner()
            ? "ui.journal.loom" : "ui.journal.main"));
        line(timing, () -> tr("view.chunks") + " " + sample().chunkCount());
        line(timing, this::activeLocation);
        line(timing, () -> tr("view.base_power") + " " + constructionVoltage() + " EU/t");
        // Funding status only matters in phase 1. Every other phase returns an empty string, and
        // line() then disables the row.
        line(timing, () -> sample().phase() == 1
            ? tr(sample().cellFunded() ? "construction.funded"
                : "construction.unfunded") : "");
        disclosure(information, 11, "construction.next_cost");
        var costs = detailGroup(information, 11);
        line(costs, () -> business.getValue().nextItems());
        line(costs, () -> business.getValue().nextFluids());
        // Fallback row: it shows only when both next-cost strings are empty, and noPendingCost()
        // then explains why nothing is due.
        line(costs, () -> business.getValue().nextItems().isEmpty()
            && business.getValue().nextFluids().isEmpty() ? noPendingCost() : "");
        disclosure(information, 12, "construction.missing");
        var missing = detailGroup(information, 12);
        line(missing, () -> business.getValue().missingItems(), 0xFFF05A5A);
        line(missing, () -> business.getValue().missingFluids(), 0xFFF05A5A);
        // Same pattern for deficits. When nothing is missing, availableMaterials() either reports
        // supplied or defers to the dismantle or repair explanation.
        line(missing, () -> business.getValue().missingItems().isEmpty()
            && business.getValue().missingFluids().isEmpty() ? availableMaterials() : "",
            0xFF4CE08A);
        disclosure(information, 13, "ui.economy.layers");
        var ledger = detailGroup(information, 13);
        line(ledger, () -> tr(business.getValue().economyVersion == 2
            ? "ui.economy.rc2" : "ui.economy.legacy"));
        line(ledger, () -> tr("ui.economy.network_unpaid"), 0xFFB8BEC8);
        // Each family gets a toggle button and a detail text. The copy into index is required
        // because the lambdas can only capture an effectively final variable.
        for (int family = 0; family < FAMILIES.length; family++) {
            int index = family;
            ledger.child(new ButtonWidget<>()
                .name("critical_economy_family_" + FAMILIES[index]).height(16).widthRel(1)
                .background(CriticalGuiStyle.BUTTON)
                .hoverBackground(CriticalGuiStyle.HOVER)
                .overlay(IKey.dynamic(() -> (expanded[index] ? "− " : "+ ")
                    + tr("ui.economy.family." + FAMILIES[index])).scale(0.8f)
                    .color(0xFFF0A028))
                .onMousePressed(button -> {
                    // Only button 0 toggles. Returning false for other buttons leaves the click
                    // unconsumed.
                    if (button != 0) return false;
                    expanded[index] = !expanded[index];
                    return true;
                }));
            // The detail text is rebuilt from the snapshot on every refresh and is enabled only
            // while its family slot is open. Collapsed families still exist in the list but take
            // no space.
            ledger.child(CriticalGuiStyle.text(IKey.dynamic(() -> familyLines(
                    FAMILIES[index])))
                .color(0xFFD8D4C8).fullWidth()
                .marginBottom(4).setEnabledIf(w -> expanded[index]));
        }
        page.child(information);
        return page;
    }

    /**
     * The caller supplies the highlight button. This method positions and sizes it, then adds it
     * as a child of the drawing card, so the same button instance should not be placed in another
     * page.
     */
    ParentWidget<?> createTerminalOverview(ButtonWidget<?> highlightEntry) {
        // The page is 252 tall, 50 more than the construction page, to fit the 44-high material
        // strip placed at y 208.
        var page = new ParentWidget<>().name("critical_page_construction").size(463, 252);
        var lens = new ParentWidget<>().name("critical_construction_drawing").size(286, 202)
            .background(CriticalGuiStyle.CARD);
        lens.child(CriticalGuiStyle.label(this::phaseName, () -> 0xFFF0A028,
                Alignment.CenterLeft).name("critical_construction_phase")
            .pos(5, 3).size(276, 16)
            .tooltipBuilder(t -> t.add(phaseName()))
            .tooltipAutoUpdate(true));
        lens.child(IKey.dynamic(this::progressText).scale(1.25f)
                .color(0xFFF0E8D8).asWidget().name("critical_construction_percent")
            .pos(9, 24).size(108, 18));
        lens.child(CriticalGuiStyle.label(this::stageCounts, () -> 0xFFD8D4C8,
                Alignment.CenterRight).name("critical_construction_stage_counts")
            .pos(120, 24).size(158, 18)
            .tooltipBuilder(t -> t.add(stageCounts()))
            .tooltipAutoUpdate(true));
        // Unlike the construction page, the hint is translated immediately with tr(). Both forms
        // resolve the same prefixed key.
        lens.child(new ParentWidget<>().name("critical_construction_preview")
            .pos(6, 48).size(274, 120)
            .background(new CriticalConstructionPreview(business::getValue))
            .tooltipBuilder(t -> t.add(tr(sample().showsFoundation()
                ? "view.grid_hint" : "view.ghost_hint")))
            .tooltipAutoUpdate(true));
        lens.child(CriticalGuiStyle.label(this::stepTime, () -> 0xFFD8D4C8,
                Alignment.CenterLeft).name("critical_construction_time")
            .pos(5, 174).size(163, 14)
            .tooltipBuilder(t -> t.add(stepTime()))
            .tooltipAutoUpdate(true));
        lens.child(highlightEntry.pos(174, 173).size(105, 17));
        lens.child(new ParentWidget<>().name("critical_construction_progress_bar")
            .pos(9, 192).size(268, 4)
            .background(new CriticalProgressBar(this::displayProgress)));
        page.child(lens);
        // The diagnostics list folds the timing rows from the construction page's collapsible
        // section into one always-visible column, using terminalLine's compact text.
        ListWidget<IWidget, ?> diagnostics = new ListWidget<>()
            .name("critical_construction_priority").pos(292, 0).size(171, 202).padding(8)
            .background(CriticalGuiStyle.CARD).scrollDirection(CriticalGuiStyle.scroll())
            .overlay(CriticalGuiStyle.SCROLL_EDGES);
        terminalLine(diagnostics, () -> tr(business.getValue().engineeringStatusKey()), 0xFFF0E8D8);
        terminalLine(diagnostics, () -> tr(business.getValue().engineeringReasonKey()), 0xFFF0A028);
        terminalLine(diagnostics, this::nextAction, 0xFFD8D4C8);
        terminalLine(diagnostics, () -> tr("ui.journal_owner") + ": " + tr(
            sample().loomOwner() ? "ui.journal.loom" : "ui.journal.main"), 0xFFB8BEC8);
        terminalLine(diagnostics, () -> tr("view.base_power") + " "
            + constructionVoltage() + " EU/t", 0xFFB8BEC8);
        terminalLine(diagnostics, this::activeLocation, 0xFFB8BEC8);
        terminalLine(diagnostics, () -> sample().phase() == 1
            ? tr(sample().cellFunded() ? "construction.funded" : "construction.unfunded") : "",
            0xFFB8BEC8);
        terminalLine(diagnostics, () -> business.getValue().supplyTerraceNotice(), 0xFFF0A028);
        page.child(diagnostics);
        // The summary strip's header and colour follow hasDeficit(): red "missing" when anything
        // is short, otherwise grey "next cost". materialSummary() picks the matching strings.
        var queue = new ParentWidget<>().name("critical_construction_material_summary")
            .pos(0, 208).size(463, 44).background(CriticalGuiStyle.CARD);
        queue.child(CriticalGuiStyle.label(() -> tr(hasDeficit()
                ? "construction.missing" : "construction.next_cost"),
                () -> hasDeficit() ? 0xFFF05A5A : 0xFFB8BEC8, Alignment.CenterLeft)
            .pos(5, 1).size(450, 13));
        ListWidget<IWidget, ?> items = new ListWidget<>()
            .name("critical_construction_cost_summary").pos(9, 16).size(445, 23)
            .scrollDirection(CriticalGuiStyle.scroll());
        terminalLine(items, this::materialSummary, 0xFFD8D4C8);
        queue.child(items);
        page.child(queue);
        return page;
    }

    ParentWidget<?> createTerminalMaterials() {
        var page = new ParentWidget<>().name("critical_page_materials").size(463, 252);
        // Builds two side-by-side cards: deficit 0 is the next-cost card at x 0, and deficit 1 is
        // the missing card at x 235. The card's role is fixed through the captured boolean
        // missing.
        for (int deficit = 0; deficit < 2; deficit++) {
            boolean missing = deficit == 1;
            var card = new ParentWidget<>().name("critical_material_card_" + deficit)
                .pos(deficit * 235, 0).size(228, 96).background(CriticalGuiStyle.CARD);
            card.child(CriticalGuiStyle.label(() -> tr(missing
                    ? "construction.missing" : "construction.next_cost"),
                    () -> missing ? 0xFFF05A5A : 0xFFF0A028, Alignment.CenterLeft)
                .pos(5, 3).size(216, 14));
            ListWidget<IWidget, ?> list = new ListWidget<>()
                .name(missing ? "critical_material_deficit" : "critical_material_next")
                .pos(7, 21).size(214, 68).padding(3)
                .scrollDirection(CriticalGuiStyle.scroll())
                .overlay(CriticalGuiStyle.SCROLL_EDGES);
            terminalLine(list, () -> missing ? business.getValue().missingItems()
                : business.getValue().nextItems(), 0xFFD8D4C8);
            terminalLine(list, () -> missing ? business.getValue().missingFluids()
                : business.getValue().nextFluids(), 0xFFD8D4C8);
            // The third row is a fallback. On the missing card it appears only when there is no
            // deficit. On the next-cost card it appears only when both next strings are empty.
            terminalLine(list, () -> missing ? (hasDeficit() ? "" : availableMaterials())
                    : (business.getValue().nextItems().isEmpty()
                    && business.getValue().nextFluids().isEmpty() ? noPendingCost() : ""),
                0xFFB8BEC8);
            card.child(list);
            page.child(card);
        }
        var ledger = new ParentWidget<>().name("critical_material_ledger_card")
            .pos(0, 102).size(463, 150).background(CriticalGuiStyle.CARD);
        // The ledger header carries the economy-version and unpaid-network notes as a tooltip
        // instead of rows, to leave the 121-high list for the families.
        ledger.child(CriticalGuiStyle.label(() -> tr("ui.economy.layers"),
                () -> 0xFFF0A028, Alignment.CenterLeft).pos(5, 3).size(450, 14)
            .tooltipBuilder(t -> {
                t.add(tr(business.getValue().economyVersion == 2
                    ? "ui.economy.rc2" : "ui.economy.legacy"));
                t.add(tr("ui.economy.network_unpaid"));
            })
            .tooltipAutoUpdate(true));
        ListWidget<IWidget, ?> families = new ListWidget<>()
            .name("critical_economy_families").pos(7, 22).size(449, 121).padding(3)
            .scrollDirection(CriticalGuiStyle.scroll())
            .overlay(CriticalGuiStyle.SCROLL_EDGES);
        // Mirrors the family loop in create() and toggles the same expanded slots 0-9, so the open
        // or closed state carries across both pages.
        for (int family = 0; family < FAMILIES.length; family++) {
            int index = family;
            families.child(new ButtonWidget<>()
                .name("critical_economy_family_" + FAMILIES[index]).height(16).fullWidth().marginBottom(3)
                .background(CriticalGuiStyle.BUTTON).hoverBackground(CriticalGuiStyle.HOVER)
                .overlay(CriticalGuiStyle.fitted(() -> (expanded[index] ? "− " : "+ ")
                    + tr("ui.economy.family." + FAMILIES[index]), () -> 0xFFD8D4C8, Alignment.CenterLeft))
                .onMousePressed(button -> {
                    if (button != 0) return false;
                    expanded[index] = !expanded[index];
                    return true;
                }));
            families.child(CriticalGuiStyle.compactText(IKey.dynamic(() -> familyLines(FAMILIES[index])))
                .color(0xFFD8D4C8).fullWidth().marginBottom(5).setEnabledIf(w -> expanded[index]));
        }
        ledger.child(families);
        page.child(ledger);
        return page;
    }

    /**
     * A deficit exists when either missing string is non-empty. Several suppliers call this on
     * every refresh, each reading the current snapshot.
     */
    private boolean hasDeficit() {
        return !business.getValue().missingItems().isEmpty()
            || !business.getValue().missingFluids().isEmpty();
    }

    /**
     * Chooses the missing strings when there is a deficit, otherwise the next-cost strings. A
     * newline is added only when both parts are non-empty: items "A" with fluids "" gives "A",
     * while "A" and "B" gives "A\nB".
     */
    private String materialSummary() {
        var snapshot = business.getValue();
        String items = hasDeficit() ? snapshot.missingItems() : snapshot.nextItems();
        String fluids = hasDeficit() ? snapshot.missingFluids() : snapshot.nextFluids();
        return items.isEmpty() && fluids.isEmpty() ? noPendingCost()
            : items + (items.isEmpty() || fluids.isEmpty() ? "" : "\n") + fluids;
    }

    /**
     * Precedence: a dismantle request wins, then repair phase 1 or a damaged structure, then
     * validation in progress. The plain no-pending-cost text is used only when none applies.
     */
    private String noPendingCost() {
        var snapshot = business.getValue();
        if (snapshot.dismantleRequested()) return tr("ui.dismantle.queued_detail");
        if (snapshot.repairPhase() == 1 || snapshot.structureDamaged()) {
            return tr("ui.repair.cost_after_scan");
        }
        return tr(snapshot.structureChecking()
            ? "ui.repair.cost_during_validation" : "view.no_pending_cost");
    }

    /**
     * In any dismantle, repair-scan, damaged or checking state, an empty deficit does not mean the
     * materials are supplied, so the reason text from noPendingCost() is shown instead.
     */
    private String availableMaterials() {
        var snapshot = business.getValue();
        return snapshot.dismantleRequested() || snapshot.repairPhase() == 1
            || snapshot.structureDamaged() || snapshot.structureChecking()
            ? noPendingCost() : tr("construction.supplied");
    }

    /**
     * Compact counterpart of line(), with a 5-pixel margin. The supplier runs for both the text
     * and the enable check, so it must never return null, because isEmpty() would throw.
     */
    private static void terminalLine(ListWidget<IWidget, ?> target, Supplier<String> value, int color) {
        target.child(CriticalGuiStyle.compactText(IKey.dynamic(value)).color(color)
            .fullWidth().marginBottom(5).setEnabledIf(w -> !value.get().isEmpty()));
    }

    /**
     * Checks dismantle, then repair scan, then damage, then validation, before falling back to
     * construction counts. For example, repair scan progress 12 of 40 gives the scan-positions
     * label followed by "12 / 40".
     */
    private String stageCounts() {
        var snapshot = business.getValue();
        if (snapshot.dismantleRequested()) {
            return tr("ui.dismantle.await_delivery_short");
        }
        if (snapshot.repairPhase() == 1) {
            return tr("view.scan_positions") + " " + snapshot.repairScanProgress()
                + " / " + snapshot.repairScanTotal();
        }
        if (snapshot.structureDamaged()) return tr("ui.repair.at_loom_short");
        if (snapshot.structureChecking()) return tr("ui.repair.validation_pending");
        var snapshotView = sample();
        // Counting by chunks applies only to a foundation whose schedule version equals 6. Other
        // foundation versions count cells, and non-foundation builds count placed blocks.
        if (snapshotView.showsFoundation() && snapshotView.foundationScheduleVersion() == 6) {
            return tr("view.chunks") + " " + snapshotView.completedChunks()
                + " / " + snapshotView.chunkCount();
        }
        return snapshotView.showsFoundation()
            ? tr("view.cells") + " " + snapshotView.completedCells() + " / "
                + snapshotView.totalCells()
            : tr("view.blocks") + " " + snapshotView.placed() + " / "
                + snapshotView.total();
    }

    /**
     * Adds a full-width header button that flips expanded[index]. The label's sign shows "−" when
     * the section is open and "+" when it is closed.
     */
    private void disclosure(ListWidget<IWidget, ?> parent, int index, String label) {
        parent.child(new ButtonWidget<>().name("critical_details_" + index).height(19).fullWidth()
            .marginBottom(3).background(CriticalGuiStyle.BUTTON)
            .hoverBackground(CriticalGuiStyle.HOVER)
            .overlay(IKey.dynamic(() -> (expanded[index] ? "− " : "+ ") + tr(label))
                .color(0xFFF0A028))
            .tooltipBuilder(t -> t.add(IKey.lang(key(label))))
            .onMousePressed(button -> {
                if (button != 0) return false;
                expanded[index] = !expanded[index];
                return true;
            }));
    }

    /**
     * The group sizes itself to its children and is disabled as a whole while its slot is closed.
     * Rows added to it afterwards inherit that visibility.
     */
    private ListWidget<IWidget, ?> detailGroup(ListWidget<IWidget, ?> parent, int index) {
        ListWidget<IWidget, ?> group = new ListWidget<>()
            .fullWidth().coverChildrenHeight().scrollDirection(CriticalGuiStyle.scroll())
            .setEnabledIf(w -> expanded[index]);
        parent.child(group);
        return group;
    }

    /**
     * Shortcut to the construction part of the current business snapshot. It is re-read on each
     * call, so it is never stale.
     */
    private CriticalConstructionSnapshot sample() {
        return business.getValue().construction;
    }

    /**
     * Returns empty, hiding the row, during dismantle or whenever status is not 1, except in
     * repair phase 2. Foundation phases 1, 2 and 4 get phase-specific timers, and everything else
     * shows elapsed against duration.
     */
    private String stepTime() {
        var sample = sample();
        if (business.getValue().dismantleRequested()) return "";
        if (sample.status() != 1
            && business.getValue().repairPhase() != 2) return "";
        if (sample.showsFoundation() && sample.phase() == 1) {
            return tr("view.cell_time") + " " + seconds(sample.cellTicks()) + " / "
                + seconds(sample.cellDuration());
        }
        if (sample.showsFoundation() && sample.phase() == 2) {
            return tr("view.curing_remaining") + " " + clock(sample.curingRemaining());
        }
        if (sample.showsFoundation() && sample.phase() == 4) {
            return tr("view.heating_remaining") + " " + clock(sample.heatingRemaining());
        }
        return tr("construction.elapsed") + " " + seconds(sample.constructionTicks())
            + " / " + seconds(sample.constructionDuration());
    }

    /**
     * Combines a fixed label with the translated recovery key taken from the snapshot, so the
     * advice changes whenever the server-side key does.
     */
    String nextAction() {
        return tr("ui.next_action") + ": "
            + tr(business.getValue().engineeringRecoveryKey());
    }

    /**
     * Collects every identity row whose column 0 equals the family and separates entries with a
     * blank line. If no row matches, it shows the no-pending-cost text rather than an empty block.
     */
    private String familyLines(String family) {
        StringBuilder text = new StringBuilder();
        var snapshot = business.getValue();
        for (int i = 0; i < snapshot.identityCount(); i++) {
            if (family.equals(snapshot.identity(i, 0))) {
                if (text.length() > 0) text.append("\n\n");
                text.append(identityLine(i));
            }
        }
        return text.length() == 0 ? tr("view.no_pending_cost") : text.toString();
    }

    /**
     * Reads identity columns 1 to 7 into a four-line block. An index at or past identityCount()
     * returns an empty string instead of reading out of range.
     */
    private String identityLine(int index) {
        var snapshot = business.getValue();
        if (index >= snapshot.identityCount()) return "";
        return snapshot.identity(index, 2) + " [" + snapshot.identity(index, 1) + "]\n"
            + tr("ui.economy.demand") + " " + snapshot.identity(index, 3)
            + " | " + tr("ui.economy.installed") + " " + snapshot.identity(index, 4) + "\n"
            + tr("ui.economy.escrow") + " " + snapshot.identity(index, 5)
            + " | " + tr("ui.economy.missing") + " " + snapshot.identity(index, 6) + "\n"
            + tr("ui.economy.next") + " " + snapshot.identity(index, 7);
    }

    /**
     * Precedence: a dismantle request, status 0, status 3, then status 2 or repair phase 1. Only
     * after these does it fall through to the construction phase name, which gets a repair prefix
     * in repair phase 2.
     */
    String phaseName() {
        var snapshot = business.getValue();
        var data = sample();
        if (snapshot.dismantleRequested()) return tr(snapshot.engineeringStatusKey());
        if (data.status() == 0) {
            return tr("view.phase.planned");
        }
        if (data.status() == 3) {
            return tr("status.3");
        }
        if (data.status() == 2
            || snapshot.repairPhase() == 1) {
            return tr(snapshot.engineeringStatusKey());
        }
        String phase = constructionPhaseName(data);
        return snapshot.repairPhase() == 2 ? tr("view.phase.repair") + " · " + phase : phase;
    }

    private static String constructionPhaseName(CriticalConstructionSnapshot data) {
        if (data.showsFoundation() && data.phase() == 1) return tr("view.phase.pouring");
        if (data.showsFoundation() && data.phase() == 2) return tr("view.phase.curing");
        if (data.showsFoundation() && data.phase() == 4) return tr("view.phase.heating");
        // Stage 0 is caught here, before the part arithmetic below.
        if (data.stage() == 0) return tr("view.phase.loom");
        if (data.threePartConstruction()) {
            String group = data.stage() <= 3 ? "view.phase.base"
                : data.equipmentStage() ? "view.phase.equipment" : "view.phase.body";
            // Maps stages onto parts of three: stage 1 gives 1, stage 3 gives 3, stage 5 gives (4
            // % 3) + 1 = 2. The clamp keeps a stage of -1, which computes (-2 % 3) + 1 = -1,
            // displayed as 1.
            int part = (data.stage() - 1) % 3 + 1;
            return tr(group) + " " + Math.max(1, Math.min(3, part)) + "/3";
        }
        // Outside three-part construction only stage 5 is labelled equipment. Stages above 3 other
        // than 5 are labelled body.
        return tr(data.stage() <= 3 ? "view.phase.base"
            : data.stage() == 5 ? "view.phase.equipment" : "view.phase.body");
    }

    /**
     * A dash replaces the percentage in dismantle, damaged or checking states, where
     * displayProgress() would report zero.
     */
    private String progressText() {
        var snapshot = business.getValue();
        return snapshot.dismantleRequested() || snapshot.structureDamaged()
            || snapshot.structureChecking() ? "—" : percent(displayProgress());
    }

    /**
     * The repair scan is checked first, so its ratio is used even though the fallback below would
     * force zero for damaged or checking structures.
     */
    private double displayProgress() {
        var snapshot = business.getValue();
        if (snapshot.repairPhase() == 1) {
            return CriticalConstructionSnapshot.ratio(snapshot.repairScanProgress(),
                snapshot.repairScanTotal());
        }
        return snapshot.dismantleRequested() || snapshot.structureDamaged()
            || snapshot.structureChecking()
            ? 0.0 : sample().progress();
    }

    /**
     * Empty unless this is a foundation in phase 1 with a valid chunk index and a non-negative
     * cell. The cell is read as four per row: cell 6 gives "3, 2".
     */
    private String activeLocation() {
        var data = sample();
        int chunk = data.activeChunk();
        int cell = data.activeCell();
        if (!data.showsFoundation() || data.phase() != 1 || chunk < 0
            || chunk >= data.chunkCount() || cell < 0) return "";
        return tr("view.active_chunk") + " [" + data.chunkX(chunk) + ", "
            + data.chunkZ(chunk) + "]\n" + tr("view.active_cell") + " "
            + (cell % 4 + 1) + ", " + (cell / 4 + 1);
    }

    /**
     * Loom-owned work and foundation phases 1, 2 and 4 report the fixed GTValues.V[9] entry. Other
     * work uses the voltage of the tier looked up from the snapshot's tier id.
     */
    long constructionVoltage() {
        var data = sample();
        return data.loomOwner() || data.phase() == 1 || data.phase() == 2
            || data.phase() == 4
            ? GTValues.V[9]
            : CriticalTier.byId(data.tier()).constructionVoltage();
    }

    private static void line(ListWidget<IWidget, ?> parent, Supplier<String> text) {
        line(parent, text, 0xFFD8D4C8);
    }

    /**
     * Rows stay in the list permanently. The enable predicate re-runs the supplier, so empty text
     * hides the row without rebuilding the list.
     */
    private static void line(ListWidget<IWidget, ?> parent, Supplier<String> text, int color) {
        parent.child(CriticalGuiStyle.text(IKey.dynamic(text)).color(color).fullWidth()
            .marginBottom(4).setEnabledIf(w -> !text.get().isEmpty()));
    }

    /**
     * Locale.ROOT keeps the decimal point stable: 0.4567 formats as "45.7%".
     */
    private static String percent(double progress) {
        return String.format(Locale.ROOT, "%.1f%%", progress * 100.0);
    }

    /**
     * Assumes 20 ticks per second, so 30 ticks gives "1.5 s".
     */
    private static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1f s", ticks / 20.0);
    }

    private static String clock(int ticks) {
        // Negative tick counts clamp to zero. For example, 3725 ticks is 186 seconds, which gives
        // "00:03:06".
        long seconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600,
            (seconds / 60) % 60, seconds % 60);
    }

    private static String key(String key) { return "gtsr.critical." + key; }
    /**
     * Every call site passes an unprefixed key, and this adds the "gtsr.critical." prefix before
     * StatCollector looks up the localised text.
     */
    private static String tr(String key) { return StatCollector.func_74838_a(key(key)); }
}

/*
 * Builds the client panel for a hub terminal. `build` registers a new session with the panel sync
 * manager, and `View` lays out widgets whose text, colours, enablement and click handlers are
 * lambdas that re-read the session and its view state, so the tree is built once and never
 * rebuilt. In nearby mode one node card replaces the searchable, sorted, paged list.
 * `factory.type` and `view.drilling` pick between the worker and cache action bars. Each panel
 * update hands the view to `session.consume`, refreshes on a language change, and drops back from
 * the numeric editor page once no edit is active.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.drawable.DynamicDrawable;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.drawable.Rectangle;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.StringValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.item.ItemStack;

/**
 * Holds only static members and nested helpers; `build` is its single public entry.
 */
public final class HubTerminalPanel {

    private HubTerminalPanel() {}

    /**
     * Creates one session per opened panel, registers it with the sync manager under
     * "hub_session", then builds the widget tree around that same instance, so every widget lambda
     * reads the object the sync manager holds.
     */
    public static ModularPanel build(
        HubTerminalFactory factory, PosGuiData data, IMetaTileEntity machine,
        PanelSyncManager sync) {
        HubTerminalSession session = new HubTerminalSession(factory, data, machine);
        sync.syncValue("hub_session", session);
        return new View(factory, session).build();
    }

    /**
     * Per-panel builder and callback target. `view` aliases `session.view`, and `pages` switches
     * between page 0 (main) and page 1 (numeric editor), in the order `terminal` adds them.
     * `language` remembers the last language seen by the update listener.
     */
    private static final class View {

        final HubTerminalFactory factory;
        final HubTerminalSession session;
        final HubTerminalViewState view;
        final PagedWidget.Controller pages = new PagedWidget.Controller();
        /**
         * Assigned by `editor`, which `terminal` calls while building the paged widget. `edit` and
         * `confirm` dereference it, so they depend on `terminal` having run.
         */
        TextFieldWidget numberField;
        /**
         * Starts empty, so the first update tick calls `view.refresh()` whenever
         * `HubClientText.language()` returns a non-empty string.
         */
        String language = "";

        View(HubTerminalFactory factory, HubTerminalSession session) {
            this.factory = factory;
            this.session = session;
            this.view = session.view;
            // Sets the view state's search text function. Every row contributes its display name
            // and type. Only rows with a cache also append the fluid's display name and its raw
            // value, so worker rows, whose cache is null, are matched on name and type alone.
            this.view.searchText = row -> HubClientText.name(row)
                + " " + row.type()
                + (row.cache == null
                    ? ""
                    : " " + HubClientText.fluid(row.cache.fluid) + " " + row.cache.fluid);
        }

        ModularPanel build() {
            return terminal();
        }

        /**
         * Lays out a fixed 384x234 tree. The title and receipt labels are children of the root
         * rather than of a page, so they stay visible while the numeric editor page is shown.
         */
        ModularPanel terminal() {
            // This size must match the 384x234 passed to `TerminalViewport.wrapExact` at the end
            // of this method.
            ParentWidget<?> terminal = new ParentWidget<>().size(384, 234).pos(0, 0);
            terminal.child(label(IKey.lang(title()), 0, 3, 206, 12, 1f, 0xFFF0E8D8)
                .name("hub_title")
                .addTooltipLine(IKey.lang(title())));

            ParentWidget<?> main = new ParentWidget<>().size(384, 234);
            // The search field and sort button exist only in list mode. Nearby mode shows a single
            // node, so it has nothing to filter or order.
            if (!view.nearby) {
                // With `autoUpdateOnChange`, each keystroke is pushed straight into `view.query`
                // through the setter half of the dynamic value, and input is capped at 64
                // characters.
                main.child(new TextFieldWidget()
                    .name("hub_search")
                    .pos(242, 3)
                    .size(110, 12)
                    .setMaxLength(64)
                    .autoUpdateOnChange(true)
                    .value(
                        new StringValue.Dynamic(() -> view.query, view::query))
                    .addTooltipLine(IKey.lang("gtsr.cache_hub_status.filter")));
                // Unlike buttons made by `compact`, this one is not gated on `session.awaiting`.
                // Its tooltip key is rebuilt from `view.sort` on each update.
                main.child(new ButtonWidget<>()
                    .name("hub_sort")
                    .pos(356, 3)
                    .size(28, 12)
                    .background(TerminalUiStyle.BUTTON)
                    .hoverBackground(TerminalUiStyle.HOVER)
                    .overlay(
                        IKey.str("#")
                            .color(0xFFD8D4C8))
                    .addTooltipLine(IKey.dynamicKey(
                        () -> IKey.lang("gtsr.mui2.hub.sort." + view.sort)))
                    .tooltipAutoUpdate(true)
                    .onMousePressed(button -> {
                        // Only the left button (0) cycles the sort, but returning true consumes
                        // every button press.
                        if (button == 0) view.nextSort();
                        return true;
                    }));
            }
            // The header is 9 pixels tall at y 15, so the list or node card starts at y 24.
            main.child(header()
                .pos(0, 15));
            if (view.nearby) {
                main.child(nodeCard()
                    .pos(0, 24));
            } else {
                VerticalScrollData data = new VerticalScrollData(false, 4);
                data.texture(TerminalUiStyle.SCROLLBAR_THUMB);
                data.setCancelScrollEdge(false);
                // Disabled children take no space because of `collapseDisabledChild`. Row slots
                // with no data are disabled, so a short last page shrinks instead of leaving gaps.
                ListWidget<IWidget, ?> rows = new ListWidget<>()
                    .name("hub_nodes")
                    .pos(0, 24)
                    .size(384, 160)
                    .scrollDirection(data)
                    .crossAxisAlignment(Alignment.CrossAxis.START)
                    .background(TerminalUiStyle.CARD)
                    .collapseDisabledChild();
                // Creates exactly PAGE_SIZE row widgets once. Each slot reads `view.row(i)` on
                // every update, so paging and filtering change what the slots show without adding
                // or removing widgets.
                for (int i = 0; i < HubTerminalViewState.PAGE_SIZE; i++) rows.child(row(i));
                main.child(rows);
                // Drawn over the top of the list area and shown only while the filtered count is
                // zero.
                main.child(
                    label(
                        IKey.lang("gtsr.hub_status.empty"),
                        6,
                        30,
                        360,
                        14,
                        1f,
                        0xFFB8BEC8)
                            .setEnabledIf(w -> view.filtered() == 0));
                // Moving back is enabled only when `view.page` is above 0. The "<" glyph turns
                // bright only under that same condition and when no submission is awaiting.
                main.child(compact(
                    "gtsr.mui2.hub.previous",
                    "hub_previous",
                    40,
                    () -> view.page > 0,
                    () -> view.page(-1)).pos(0, 186)
                        .overlay(
                            IKey.str("<")
                                .color(
                                    () -> !session.awaiting && view.page > 0
                                        ? 0xFFD8D4C8
                                        : 0xFFB8BEC8)));
                // Shows the page 1-based. For example, page 0 of 3 with 25 of 40 rows matching
                // reads "1 / 3  (25 / 40)". At scale .75 the 96-pixel label clips text to 128
                // unscaled pixels.
                main.child(
                    label(
                        IKey.dynamic(() -> view.page + 1 + " / " + view.pages()
                            + "  (" + view.filtered() + " / " + view.total() + ")"),
                        44,
                        186,
                        96,
                        14,
                        .75f,
                        0xFFC8C2B2)
                            .name("hub_page"));
                // Moving forward is enabled only while `page + 1 < pages()`. For example, with 3
                // pages, index 2 gives 3 < 3, which is false, so the last page disables it.
                main.child(compact(
                    "gtsr.mui2.hub.next",
                    "hub_next",
                    40,
                    () -> view.page + 1 < view.pages(),
                    () -> view.page(1)).pos(144, 186)
                        .overlay(
                            IKey.str(">")
                                .color(
                                    () -> !session.awaiting && view.page + 1 < view.pages()
                                        ? 0xFFD8D4C8
                                        : 0xFFB8BEC8)));
            }
            // Position and width depend on the layout: x 0 and width 280 in nearby mode, and x 190
            // and width 194 for drilling hubs (ending at 384). Cache hubs get width 92, ending at
            // 282, which leaves room for the direction label at x 286.
            main.child(
                label(
                    IKey.dynamic(
                        () -> selected() ? view.selectedRow().key.toString()
                            : IKey.lang("gtsr.mui2.hub.select")
                                .getFormatted()),
                    view.nearby ? 0 : 190,
                    186,
                    view.nearby ? 280 : view.drilling ? 194 : 92,
                    14,
                    .7f,
                    0xFFB8BEC8)
                        .name("hub_selection")
                        .addTooltipLine(IKey.dynamic(
                            () -> selected() ? view.selectedRow().key.toString()
                                : IKey.lang("gtsr.mui2.hub.select")
                                    .getFormatted()))
                        .tooltipAutoUpdate(true));
            // A read-only copy of the name draft sits at the same spot as the editable field below
            // it. The two `setEnabledIf` tests are exact opposites, so only one of them shows at a
            // time.
            main.child(new ParentWidget<>()
                .pos(0, 204)
                .size(140, 14)
                .background(
                    new Rectangle().color(0xFF101216),
                    new Rectangle().color(0xFF62666A)
                        .hollow())
                .child(label(IKey.dynamic(view::nameDraft), 3, 0, 134, 14, 1f, 0xFFB8BEC8))
                .setEnabledIf(w -> !live())
                .addTooltipLine(IKey.lang("gtsr.hub_status.rename_hint")));
            // Enter calls `rename`, and Escape does nothing beyond dropping focus. Names are
            // capped at 24 characters.
            main.child(new CommandField(this::rename, () -> {})
                .name("hub_name")
                .pos(0, 204)
                .size(140, 14)
                .setMaxLength(24)
                .autoUpdateOnChange(true)
                .value(
                    new StringValue.Dynamic(view::nameDraft, view::nameDraft))
                        .setEnabledIf(w -> live())
                        .addTooltipLine(IKey.lang("gtsr.hub_status.rename_hint")));
            main.child(compact("gtsr.mui2.hub.rename", "hub_rename", 64, this::live, this::rename)
                .pos(144, 204));
            // Worker hubs send command codes 5 (teleport), 1 (start or stop), 2 (recycle) and 3
            // (upgrade), and `rename` uses 4. These codes overlap with the cache hub codes in the
            // other branch.
            if (view.drilling) {
                main.child(compact(
                    "gtsr.mui2.hub.teleport",
                    "hub_teleport",
                    64,
                    this::selected,
                    () -> send(5, null)).pos(0, 219));
                // Sends the inverse of the row's current allowed flag. The lambda dereferences
                // `selectedRow()`, so it relies on the `selected()` gate that `action` checks
                // before running work.
                main.child(compact(
                    "gtsr.mui2.hub.toggle",
                    "hub_toggle",
                    78,
                    this::selected,
                    () -> send(
                        1,
                        !view.selectedRow().worker.allowed)).pos(66, 219)
                            .overlay(caption(
                                IKey.dynamicKey(
                                    () -> IKey.lang(
                                        selected() && view.selectedRow().worker.allowed
                                            ? "gtsr.hub_status.stop"
                                            : "gtsr.hub_status.start")),
                                78)
                                    .color(
                                        () -> !session.awaiting && selected() ? 0xFFD8D4C8
                                            : 0xFFB8BEC8)));
                // Enabled only when a row is selected and its worker reports it as recyclable.
                main.child(compact(
                    "gtsr.mui2.hub.recycle",
                    "hub_recycle",
                    78,
                    () -> selected() && view.selectedRow().worker.recyclable,
                    () -> send(2, null)).pos(146, 219));
                main.child(compact(
                    "gtsr.mui2.hub.upgrade",
                    "hub_upgrade",
                    78,
                    this::selected,
                    () -> send(3, null))
                        .pos(226, 219));
                // `workerStatus` and `workerColor` both accept null, so this label is safe to
                // evaluate with no selection and then shows the stopped text in red.
                main.child(
                    label(
                        IKey
                            .dynamicKey(() -> IKey.lang(workerStatus(view.selectedRow()))),
                        308,
                        219,
                        76,
                        14,
                        .7f,
                        0xFFD8D4C8)
                            .name("hub_working")
                            .color(() -> workerColor(view.selectedRow())));
            } else {
                // Cache hubs use 5 (teleport), 7 (rate edit), 8 (capacity edit), 2 (mode), 4
                // (auto) and 3 (rename). Teleport is disabled in nearby mode.
                main.child(compact(
                    "gtsr.mui2.hub.teleport",
                    "hub_teleport",
                    56,
                    () -> !view.nearby && selected(),
                    () -> send(5, null)).pos(0, 219));
                main.child(compact(
                    "gtsr.cache_hub_status.edit_rate",
                    "hub_rate",
                    48,
                    this::live,
                    () -> edit(7)).pos(58, 219));
                // On top of `live()`, the capacity editor requires the row's `capacity()` check.
                main.child(compact(
                    "gtsr.cache_hub_status.edit_capacity",
                    "hub_capacity",
                    48,
                    () -> live() && view.selectedRow().capacity(),
                    () -> edit(8)).pos(108, 219));
                // Sends the inverse of the row's `out` flag. The caption shows the input key when
                // `out` is set, matching the value the click sends. The button is disabled while
                // the mode is locked or in nearby mode.
                main.child(compact(
                    "gtsr.mui2.hub.mode",
                    "hub_mode",
                    136,
                    () -> !view.nearby && live() && !view.selectedRow().cache.modeLocked,
                    () -> send(
                        2,
                        !view.selectedRow().cache.out)).pos(158, 219)
                            .overlay(caption(
                                IKey.dynamicKey(
                                    () -> IKey.lang(
                                        selected() && view.selectedRow().cache.out
                                            ? "gtsr.cache_hub_status.mode_short_input"
                                            : "gtsr.cache_hub_status.mode_short_output")),
                                136)
                                    .color(
                                        () -> !session.awaiting && !view.nearby && live()
                                            && !view.selectedRow().cache.modeLocked
                                                ? 0xFFD8D4C8
                                                : 0xFFB8BEC8)));
                // Sends the inverse of the row's auto flag. It is enabled only for a live
                // selection outside nearby mode.
                main.child(compact(
                    "gtsr.mui2.hub.auto",
                    "hub_auto",
                    68,
                    () -> !view.nearby && live(),
                    () -> send(
                        4,
                        !view.selectedRow().cache.auto)).pos(296, 219)
                            .overlay(caption(
                                IKey.dynamicKey(
                                    () -> IKey.lang(
                                        selected() && view.selectedRow().cache.auto
                                            ? "gtsr.cache_hub_status.auto_on"
                                            : "gtsr.cache_hub_status.auto_off")),
                                68)
                                    .color(
                                        () -> !session.awaiting && !view.nearby && live() ? 0xFFD8D4C8
                                            : 0xFFB8BEC8)));
                // Picks the direction_in key when the selected row's `out` flag is set, and
                // direction_out otherwise, including when nothing is selected.
                main.child(
                    label(
                        IKey.dynamicKey(
                            () -> IKey.lang(
                                selected() && view.selectedRow().cache.out
                                    ? "gtsr.mui2.hub.direction_in"
                                    : "gtsr.mui2.hub.direction_out")),
                        286,
                        186,
                        98,
                        14,
                        .7f,
                        0xFFF0A028)
                            .name("hub_mode_state"));
            }

            // Page order fixes the indices that `pages` uses: `main` is 0 and the editor is 1.
            // `edit`, `confirm`, `cancel` and the update listener all rely on those numbers.
            terminal.child(new PagedWidget<>()
                .name("hub_pages")
                .size(384, 234)
                .controller(pages)
                .addPage(main)
                .addPage(editor(196).pos(4, 28)
                    .background(TerminalUiStyle.CARD)));
            // Reads `session.receiptKey` on every update. `confirm` writes the invalid value key
            // into it when parsing fails.
            terminal.child(
                label(IKey.dynamicKey(() -> IKey.lang(session.receiptKey)), 216, 204, 168, 14, .65f, 0xFFF0A028)
                    .name("hub_receipt")
                    .addTooltipLine(IKey.dynamicKey(() -> IKey.lang(session.receiptKey)))
                    .tooltipAutoUpdate(true));

            // The panel ID depends on whether the node is nearby. The viewport fills the 400x240
            // panel minus 8 pixels on each side horizontally and 6 pixels vertically.
            return ModularPanel.defaultPanel(view.nearby ? "cache_node_editor" : "hub_terminal", 400, 240)
                .background(TerminalUiStyle.HUB_PANEL)
                .child(TerminalViewport.wrapExact("hub_viewport", terminal, 384, 234)
                    .pos(8, 0)
                    .widthRelOffset(1f, -16)
                    .heightRelOffset(1f, -6))
                .onUpdateListener(panel -> {
                    // Runs first on each update, so the language check and the page check below
                    // see the state after the session has been consumed into the view.
                    session.consume(view);
                    String nextLanguage = HubClientText.language();
                    // Refreshes the view only when the reported language actually changes, not on
                    // every tick.
                    if (!language.equals(nextLanguage)) {
                        language = nextLanguage;
                        view.refresh();
                    }
                    // Leaves the editor page whenever no edit is active, for example after
                    // `cancelEdit`. `isInitialised` keeps the controller from being queried before
                    // the paged widget has set it up.
                    if (pages.isInitialised() && view.editing == null
                        && pages.getActivePageIndex() == 1) pages.setPage(0);
                });
        }

        /**
         * Builds a standard `action` button, then sets its height to 14 in place of 18. The greyed
         * look uses the same predicate, not awaiting and enabled, that `action`'s click handler
         * checks, so a button that looks disabled never runs.
         */
        ButtonWidget<?> compact(String key, String name, int width, BooleanSupplier enable, Runnable action) {
            return action(key, name, width, enable, action).height(14)
                .background(new DynamicDrawable(
                    () -> !session.awaiting && enable.getAsBoolean() ? TerminalUiStyle.BUTTON
                        : TerminalUiStyle.DISABLED))
                .hoverBackground(new DynamicDrawable(
                    () -> !session.awaiting && enable.getAsBoolean() ? TerminalUiStyle.HOVER
                        : TerminalUiStyle.DISABLED))
                .overlay(caption(IKey.lang(key), width).color(
                    () -> !session.awaiting && enable.getAsBoolean() ? 0xFFD8D4C8
                        : 0xFFB8BEC8))
                .addTooltipLine(IKey.lang(key));
        }

        /**
         * Clips the formatted text to the button width minus 4 on every update. For example, a
         * 40-wide button clips its caption to 36.
         */
        IKey caption(IKey label, int width) {
            return IKey.dynamic(() -> HubClientText.clip(label.getFormatted(), width - 4))
                .color(0xFFD8D4C8)
                .shadow(true);
        }

        /**
         * Text is drawn at `scale`, so the clip width is `width / scale` in unscaled units. For
         * example, width 92 at scale .7 allows 131 units.
         */
        TextWidget<?> label(IKey key, int x, int y, int width, int height, float scale, int color) {
            return IKey.dynamic(() -> HubClientText.clip(key.getFormatted(), (int) (width / scale)))
                .asWidget()
                .pos(x, y)
                .size(width, height)
                .scale(scale)
                .color(color)
                .shadow(true)
                .textAlign(Alignment.CenterLeft);
        }

        /**
         * A null row or a disallowed worker reads as stopped. Otherwise the working flag picks
         * running or idle.
         */
        String workerStatus(HubTerminalViewState.Row row) {
            return row == null || !row.worker.allowed ? "gtsr.hub_status.status.stopped"
                : row.worker.working ? "gtsr.gui.status.running" : "gtsr.gui.status.idle";
        }

        /**
         * Follows the same branches as `workerStatus`: red for stopped, green for running and
         * amber for idle.
         */
        int workerColor(HubTerminalViewState.Row row) {
            return row == null || !row.worker.allowed ? 0xFFF05A5A
                : row.worker.working ? 0xFF4CE08A : 0xFFF0B03C;
        }

        /**
         * Any factory type not listed here falls back to the generic hub title.
         */
        String title() {
            return switch (factory.type) {
                case STEAM_HUB -> "gtsr.cache_hub_status.title.steam";
                case WATER_HUB -> "gtsr.cache_hub_status.title.water";
                case CACHE_NODE -> "gtsr.cache_hub_status.node_editor";
                default -> "gtsr.hub_status.title";
            };
        }

        boolean selected() {
            return view.selectedRow() != null;
        }

        /**
         * Requires a selected row that is also online. Rename, rate, capacity, mode, auto and
         * confirm all gate on this.
         */
        boolean live() {
            return selected() && view.selectedRow().online();
        }

        /**
         * Worker rows have no numeric columns, so the drilling header stays empty. The offsets and
         * widths (70, 70, 60) match the right-aligned columns in `row`.
         */
        ParentWidget<?> header() {
            ParentWidget<?> header = new ParentWidget<>().size(376, 9);
            if (!view.drilling) {
                String[] names = { "stored", "cap", "rate" };
                int[] offsets = { 162, 238, 314 };
                for (int i = 0; i < names.length; i++) {
                    header.child(
                        label(IKey.lang("gtsr.cache_hub_status.col." + names[i]), offsets[i], 0,
                            i == 2 ? 60 : 70, 9, 1f, 0xFFC8C2B2)
                                .textAlign(Alignment.CenterRight));
                }
            }
            return header;
        }

        /**
         * Builds one list slot bound to `index` within the current page. Every child lambda
         * re-reads `view.row(index)`, which may be null for slots past the end of the data.
         */
        ButtonWidget<?> row(int index) {
            ParentWidget<?> content = new ParentWidget<>().size(376, 20);
            // One drawable is reused for the slot, and its item is reset on every draw from
            // whatever row currently fills the index.
            ItemDrawable icon = new ItemDrawable();
            content.child(new Decoration()
                .background(
                    new DynamicDrawable(() -> {
                        // Rows without a worker get an icon from their type. Worker rows show a
                        // miner node stack or a drilling node stack, depending on `isMiner`.
                        HubTerminalViewState.Row row = view.row(index);
                        ItemStack item = row == null ? null
                            : row.worker == null ? HubClientText.icon(row.type())
                                : (row.worker.isMiner ? GTSRItemList.SingularityMinerNode
                                    : GTSRItemList.SingularityDrillingNode).get(1);
                        return icon.setItem(item);
                    }))
                .pos(4, 2)
                .size(16, 16));
            // A 2-pixel accent stripe appears only when this slot's row key equals
            // `view.selected`.
            content
                .child(
                    new Decoration().background(new Rectangle().color(0xFFF0A028))
                        .size(2, 20)
                        .setEnabledIf(
                            w -> view.row(index) != null && view.row(index).key.equals(view.selected)));
            // Worker rows have two lines: name, tier and status on top, and the row key below. The
            // tier is shown 1-based, so tier 0 reads "Mk1".
            if (view.drilling) {
                content.child(
                    label(IKey.dynamic(() -> HubClientText.name(view.row(index))), 24, 0, 170, 10, 1f, 0xFFD8D4C8));
                content.child(
                    label(IKey.dynamic(() -> view.row(index) == null ? "" : "Mk" + (view.row(index).worker.tier + 1)),
                        198, 0, 40, 10, 1f, 0xFFF0A028));
                content.child(
                    label(IKey.dynamicKey(() -> IKey.lang(workerStatus(view.row(index)))), 242, 0, 128, 10, 1f, 0xFFD8D4C8)
                        .color(() -> workerColor(view.row(index))));
                content
                    .child(
                        label(IKey.dynamic(() -> view.row(index) == null ? "" : view.row(index).key.toString()),
                            24, 10, 346, 10, 1f, 0xFFB8BEC8));
            } else {
                // "<" in green marks a row whose `out` flag is set, and ">" in amber marks all
                // others.
                content.child(label(
                    IKey.dynamic(() -> view.row(index) == null ? "" : view.row(index).cache.out ? "<" : ">"),
                    23,
                    0,
                    10,
                    20,
                    1f,
                    0xFFF0A028).color(() -> view.row(index) != null && view.row(index).cache.out ? 0xFF4CE08A : 0xFFF0A028));
                // Offline rows lose 54 pixels of name width, 122 down to 68, so the red-coded
                // offline suffix still fits in the 122-pixel label.
                content.child(label(IKey.dynamic(() -> {
                    HubTerminalViewState.Row row = view.row(index);
                    if (row == null) return "";
                    String suffix = row.online() ? ""
                        : " \u00a7c" + IKey.lang("gtsr.cache_hub_status.offline")
                            .getFormatted();
                    return HubClientText.clip(HubClientText.name(row), 122 - (row.online() ? 0 : 54))
                        + suffix;
                }), 34, 0, 122, 10, 1f, 0xFFD8D4C8));
                content.child(
                    label(IKey.dynamic(
                        () -> view.row(index) == null ? ""
                            : HubClientText.fluid(view.row(index).cache.fluid)),
                        34,
                        10,
                        122,
                        10,
                        1f,
                        0xFFF0A028));
                // Columns 0, 1 and 2 read `row.number(0..2)` through `amount`. Only column 2 gets
                // "/s", and each column has its own colour.
                int[] offsets = { 162, 238, 314 };
                for (int i = 0; i < 3; i++) {
                    // Effectively final copy of the loop index, needed for capture in the lambda
                    // below.
                    final int value = i;
                    content.child(label(IKey.dynamic(
                        () -> view.row(index) == null
                            ? ""
                            : amount(view.row(index).number(value)) + (value == 2 ? "/s" : "")),
                        offsets[i],
                        0,
                        i == 2 ? 60 : 70,
                        20,
                        1f,
                        i == 0 ? 0xFFD8D4C8 : i == 1 ? 0xFFB8BEC8 : 0xFFF0A028)
                            .textAlign(Alignment.CenterRight));
                }
            }
            // Slots with no row are disabled, which lets the list collapse them. The highlight
            // background appears only for the selected key.
            return new ButtonWidget<>().name("hub_row_" + index)
                .size(376, 20)
                .background(
                    new DynamicDrawable(
                        () -> view.row(index) != null && view.row(index).key.equals(view.selected)
                            ? new Rectangle().color(0xAA805020)
                            : null))
                .hoverBackground(TerminalUiStyle.ROW_HOVER)
                .child(content)
                .setEnabledIf(w -> view.row(index) != null)
                .onMousePressed(
                    button -> {
                        // A left click selects this slot's index in the view state. Every button
                        // press is consumed.
                        if (button == 0) view.select(index);
                        return true;
                    })
                .tooltipBuilder(
                    tooltip -> {
                        HubTerminalViewState.Row row = view.row(index);
                        // Empty slots build no tooltip at all.
                        if (row == null) return;
                        tooltip.addLine(IKey.str(HubClientText.name(row)));
                        tooltip.addLine(IKey.str(row.key.toString()));
                        // Cache rows list stored, rate and limit figures in litres. Other rows
                        // list the worker's four flags.
                        if (row.cache != null) {
                            tooltip.addLine(IKey.str(row.cache.stored + " / " + row.cache.cap + " L"));
                            tooltip.addLine(IKey.str(row.cache.actualRate + " / " + row.cache.maxRate + " L/s"));
                            tooltip.addLine(
                                IKey.lang(
                                    "gtsr.mui2.hub.limits",
                                    row.cache.maxCap,
                                    row.cache.rate,
                                    row.cache.capPct));
                        } else {
                            tooltip.addLine(
                                IKey.lang(
                                    "gtsr.mui2.hub.worker_flags",
                                    row.worker.allowed,
                                    row.worker.working,
                                    row.worker.retractable,
                                    row.worker.recyclable));
                        }
                    })
                .tooltipAutoUpdate(true);
        }

        /// Short amount text with K/M/G suffixes for the fixed-width columns.
        String amount(long value) {
            // Values below 1000 print as whole litres; for example, 999 gives "999L", and negative
            // values also take this branch. Larger values are scaled with two decimals: 1500 gives
            // "1.50K" and 2_500_000 gives "2.50M". `Locale.ROOT` keeps the decimal point a dot.
            if (value < 1000L) return value + "L";
            if (value >= 1_000_000_000L)
                return String.format(Locale.ROOT, "%.2fG", value / 1_000_000_000.0);
            if (value >= 1_000_000L)
                return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
            return String.format(Locale.ROOT, "%.2fK", value / 1_000.0);
        }

        /**
         * In nearby mode the single row sits on top, with storage, rate and fluid lines below.
         * Each line shows an em dash while nothing is selected.
         */
        ParentWidget<?> nodeCard() {
            return new ParentWidget<>().name("cache_node_card")
                .size(384, 160)
                .background(TerminalUiStyle.CARD)
                .child(row(0).pos(0, 0))
                .child(
                    label(IKey.lang("gtsr.cache_hub_status.col.stored"), 12, 42, 164, 14, 1f, 0xFFC8C2B2))
                .child(
                    label(IKey.dynamic(() -> selected()
                        ? view.selectedRow().cache.stored + " / " + view.selectedRow().cache.cap + " L"
                        : "\u2014"), 12, 58, 356, 16, 1f, 0xFFD8D4C8).name("cache_node_storage"))
                .child(
                    label(IKey.lang("gtsr.cache_hub_status.col.rate"), 12, 86, 164, 14, 1f, 0xFFC8C2B2))
                .child(
                    label(IKey.dynamic(() -> selected()
                        ? view.selectedRow().cache.actualRate + " / " + view.selectedRow().cache.maxRate + " L/s"
                        : "\u2014"), 12, 102, 356, 16, 1f, 0xFFF0A028).name("cache_node_rate"))
                .child(label(IKey.dynamic(
                    () -> selected() ? HubClientText.fluid(view.selectedRow().cache.fluid)
                        : "\u2014"), 12, 136, 356, 14, 1f, 0xFFB8BEC8));
        }

        /**
         * Builds page 1: a title, the allowed range, the numeric field, and confirm and cancel
         * buttons. Cancel, whether by button or Escape, clears the edit and returns to page 0.
         */
        Flow editor(int height) {
            Runnable cancel = () -> {
                view.cancelEdit();
                pages.setPage(0);
            };
            // 19 characters is the digit count of `Long.MAX_VALUE`. Its Enter and Escape handlers
            // are `confirm` and `cancel`.
            numberField = new CommandField(this::confirm, cancel).name("hub_numeric_input")
                .size(360, 20)
                .setMaxLength(19)
                .autoUpdateOnChange(true)
                .value(new StringValue.Dynamic(() -> view.numericDraft, value -> view.numericDraft = value));
            return Flow.col()
                .name("hub_numeric_editor")
                .size(376, height)
                .padding(8)
                .childPadding(8)
                .child(IKey.dynamicKey(
                    () -> IKey.lang(
                        view.editingAction == 7
                            ? "gtsr.cache_hub_status.edit_rate"
                            : "gtsr.cache_hub_status.edit_capacity"))
                        .asWidget()
                        .color(0xFFD8D4C8)
                        .size(360, 20))
                .child(
                    IKey.dynamic(() -> {
                        // Rate edits (action 7) show a range starting at 0, and capacity edits a
                        // range starting at 1. This text only displays the limits; parsing happens
                        // in `view.numericPayload`.
                        HubTerminalViewState.Row row = view.selectedRow();
                        return row == null ? "\u2014"
                            : view.editingAction == 7
                                ? "0 .. " + row.cache.maxRate + " L/s"
                                : "1 .. " + row.cache.maxCap + " L";
                    }).asWidget()
                        .color(0xFFD8D4C8)
                        .name("hub_numeric_range")
                        .size(360, 20))
                .child(numberField)
                .child(
                    Flow.row().size(360, 20)
                        .childPadding(8)
                        .child(
                            action(
                                "gtsr.cache_hub_status.confirm",
                                "hub_numeric_apply",
                                176,
                                this::live,
                                this::confirm))
                        .child(action("gtsr.cache_hub_status.cancel", "hub_numeric_cancel", 176, () -> true, cancel)));
        }

        /**
         * Switches to the editor only if `view.edit` left an edit active. Otherwise the click has
         * no visible effect. The field text is copied from the draft before focusing, so it opens
         * with the current value.
         */
        void edit(int action) {
            view.edit(action);
            if (view.editing == null) {
                return;
            }
            pages.setPage(1);
            numberField.setText(view.numericDraft);
            numberField.getContext()
                .focus(
                    numberField);
        }

        /**
         * Does nothing while a submission is pending. If `numericPayload` rejects the text, the
         * receipt shows the invalid value key and the editor stays open. On success it submits,
         * clears the edit and returns to page 0.
         */
        void confirm() {
            if (session.awaiting) {
                return;
            }
            try {
                byte[] payload = view.numericPayload(numberField.getText());
                session.submit(view.editingAction, payload);
                view.cancelEdit();
                pages.setPage(0);
            } catch (IllegalArgumentException exception) {
                session.receiptKey = "gtsr.cache_hub_status.invalid_value";
            }
        }

        /**
         * Worker hubs rename with code 4 and cache hubs with code 3. The payload carries the name
         * draft and no state flag.
         */
        void rename() {
            if (!live()) return;
            session.submit(
                view.drilling ? 4
                    : 3,
                view.selectedPayload(null, view.nameDraft()));
        }

        // Action ids are the session's command codes; they differ between worker and cache hubs.
        void send(int action, Boolean state) {
            // Without a selection there is no row to build a payload from. A null state is passed
            // for commands that take none, such as teleport, recycle and upgrade.
            if (!selected()) {
                return;
            }
            session.submit(action, view.selectedPayload(state, null));
        }

        /**
         * This is the shared button factory, and `compact` builds on it. Clicks run `work` only
         * for the left button, when no submission is awaiting and the enable predicate holds.
         */
        ButtonWidget<?> action(String key, String id, int width, BooleanSupplier enable, Runnable work) {
            ButtonWidget<?> button = TerminalUiStyle.button(key).name(id)
                .size(width, 18)
                .background(new DynamicDrawable(() -> !session.awaiting && enable.getAsBoolean() ? TerminalUiStyle.BUTTON
                    : TerminalUiStyle.DISABLED))
                .hoverBackground(
                    new DynamicDrawable(
                        () -> !session.awaiting && enable.getAsBoolean() ? TerminalUiStyle.HOVER
                            : TerminalUiStyle.DISABLED))
                .overlay(caption(IKey.lang(key), width).color(() -> !session.awaiting && enable.getAsBoolean() ? 0xFFD8D4C8
                    : 0xFFB8BEC8))
                .onMousePressed(
                    mouse -> {
                        if (mouse == 0 && !session.awaiting && enable.getAsBoolean()) work.run();
                        return true;
                    });
            // IDs without a case here, such as paging, toggle or the numeric buttons, get no extra
            // tooltip from this switch.
            String tip = switch (id) {
                case "hub_rename" -> "gtsr.hub_status.rename_hint";
                case "hub_teleport" -> "gtsr.hub_status.teleport";
                case "hub_upgrade" -> "gtsr.hub_status.upgrade";
                case "hub_recycle" -> "gtsr.hub_status.recycle";
                case "hub_rate" -> "gtsr.cache_hub_status.rate_tip";
                case "hub_capacity" -> "gtsr.cache_hub_status.cap_tip";
                case "hub_auto" -> "gtsr.cache_hub_status.auto_tip";
                default -> null;
            };
            if (tip != null) button.addTooltipLine(IKey.lang(tip));
            // The mode tooltip follows the selected row's `out` flag, so it is built dynamically
            // rather than from the switch above.
            if (id.equals("hub_mode")) {
                button.addTooltipLine(
                    IKey.dynamicKey(
                        () -> IKey.lang(
                            selected() && view.selectedRow().cache.out
                                ? "gtsr.cache_hub_status.mode_tip_input"
                                : "gtsr.cache_hub_status.mode_tip_output")));
            }
            return button;
        }
    }

    /// Non-hoverable widget that only draws its background.
    private static final class Decoration extends Widget<Decoration> {

        /**
         * Reporting false keeps the icon and stripe from being hover targets on top of the row
         * button they sit in.
         */
        public boolean canHover() {
            return false;
        }
    }

    /**
     * A text field that routes Enter and Escape to callbacks. Either key runs its callback and
     * then drops focus, even when the callback rejected the input.
     */
    private static final class CommandField extends TextFieldWidget {

        private final Runnable enter;
        private final Runnable escape;

        CommandField(Runnable enter, Runnable escape) {
            this.enter = enter;
            this.escape = escape;
        }

        @Override
        public Interactable.Result onKeyPressed(char character, int key) {
            // Both the main Return key and numpad Enter count, but only while this field has
            // focus.
            if (isFocused() && (key == org.lwjgl.input.Keyboard.KEY_RETURN
                || key == org.lwjgl.input.Keyboard.KEY_NUMPADENTER)) {
                enter.run();
                getContext().removeFocus();
                return Interactable.Result.SUCCESS;
            }
            if (isFocused() && key == org.lwjgl.input.Keyboard.KEY_ESCAPE) {
                escape.run();
                getContext().removeFocus();
                return Interactable.Result.SUCCESS;
            }
            // Every other key, and these keys while unfocused, get normal text field handling.
            return super.onKeyPressed(character, key);
        }
    }
}

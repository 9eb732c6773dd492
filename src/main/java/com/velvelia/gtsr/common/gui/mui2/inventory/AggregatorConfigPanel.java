/*
 * Builds the crust matter aggregator's configuration screen as a fixed 475×350 canvas inside a
 * viewport. The screen has command buttons, dimension item slots backed by the machine's
 * controller and plugin inventories, the player inventory, and a paged ore browser. Command
 * buttons and ore-row buttons send numbered actions with AggregatorConfigSession.submit. Search
 * text, category, sort and scroll offset stay in the local View and are never sent. Every label
 * reads session.snapshot() on each evaluation. View rebuilds its filtered, sorted ore list only
 * when the snapshot object or one of those settings changes.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.DynamicDrawable;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.utils.item.IItemHandler;
import com.cleanroommc.modularui.utils.item.InvWrapper;
import com.cleanroommc.modularui.utils.item.ItemStackHandler;
import com.cleanroommc.modularui.value.DoubleValue;
import com.cleanroommc.modularui.value.ObjectValue;
import com.cleanroommc.modularui.value.StringValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ItemDisplayWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.SliderWidget;
import com.cleanroommc.modularui.widgets.SlotGroupWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.terminal.AggregatorTerminalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

/**
 * Builds the aggregator configuration panel. The browser view only sorts,
 * filters and pages the synced snapshot; configuration changes are submitted
 * through the session.
 */
public final class AggregatorConfigPanel {

    /**
     * Key prefix that tr prepends, so every key passed to tr elsewhere is relative to this
     * namespace.
     */
    private static final String PREFIX = "gtsr.aggregator_config.";
    /**
     * Number of ore row widgets built, and the window size used to clamp the offset: with 20
     * entries the largest offset is 20 - 7 = 13.
     */
    private static final int VISIBLE_ROWS = 7;
    /**
     * Indexed by oreMode clamped to 0..2; the same index selects the entry in
     * ORE_MODE_STEAM_BONUS.
     */
    private static final String[] MODES = {"raw", "crushed", "purified"};
    /**
     * Indexed by View.category, which cycles 0..2: 0 shows all ores, 1 hides filtered ones and 2
     * shows only filtered ones.
     */
    private static final String[] CATEGORIES = {"all", "unfiltered", "filtered"};
    /**
     * Indexed by level = (fortune - 3) / 2 clamped to 0..6, so fortune 3 shows III and fortune 9
     * gives (9 - 3) / 2 = 3, which shows IX.
     */
    private static final String[] ROMAN = {"III", "V", "VII", "IX", "XI", "XIII", "XV"};

    private AggregatorConfigPanel() {}

    /**
     * Registers the session, slot group and slot sync handlers on the manager, then builds widgets
     * that refer to them by the same names. It returns a root panel whose only child is the
     * viewport-wrapped canvas.
     */
    public static ModularPanel build(PosGuiData data, MTECrustMatterAggregator machine,
                                     PanelSyncManager manager, UISettings settings) {
        settings.customContainer(AggregatorConfigModularContainer::new);
        // The session is registered as a sync value, so its snapshot and submitted actions travel
        // through this panel's sync manager.
        AggregatorConfigSession session = new AggregatorConfigSession(data, machine);
        manager.syncValue("aggregator_session", session);
        // The group's row size of 5 matches the five-column slot layout below, and sorting is
        // disabled so the slot order is never rearranged.
        manager.registerSlotGroup(new SlotGroup("aggregator_dimensions", 5).setAllowSorting(false));
        // Holds browser-only state shared by every label and button closure created below.
        View view = new View(session);

        // The root has no background of its own; all visible art belongs to the canvas that is
        // scaled by the viewport.
        ModularPanel root = ModularPanel.defaultPanel("aggregator_config", 475, 350)
            .background(IDrawable.EMPTY);

        ParentWidget<?> canvas = new ParentWidget<>()
            .name("aggregator_canvas")
            .pos(0, 0)
            .size(475, 350)
            .background(TerminalUiStyle.AGGREGATOR_PANEL);
        canvas.child(IKey.lang(PREFIX + "title")
            .asWidget().name("aggregator_title").pos(8, 6).size(450, 14)
            .color(0xFFF0E8D8));

        // Status and commands
        canvas.child(action("aggregator_ore_mode", view::modeLabel, session, 1)
            .pos(8, 22).size(104, 18).addTooltipLine(IKey.lang(PREFIX + "ore_mode.tip")));
        // Action 2 is gated in action(): while the snapshot's ore mode is 0, clicks send nothing
        // and the button shows the disabled texture.
        canvas.child(action("aggregator_fortune", view::fortuneLabel, session, 2)
            .pos(116, 22).size(104, 18).addTooltipLine(IKey.lang(PREFIX + "fortune.tip"))
            .addTooltipLine(IKey.lang(PREFIX + "fortune.gate")));
        // Both steam widgets recompute their text from the current snapshot each time it is read.
        canvas.child(text("aggregator_steam", view::steamLabel).pos(224, 22).size(246, 10)
            .color(0xFFFFFFFF).addTooltipLine(IKey.lang(PREFIX + "steam_formula"))
            .addTooltipLine(IKey.dynamic(view::steamDetail)));
        canvas.child(text("aggregator_steam_formula", view::steamFormula).pos(224, 32).size(246, 10)
            .scale(0.8F).addTooltipLine(IKey.dynamic(view::steamDetail)));

        // Dimension slots
        canvas.child(IKey.lang(PREFIX + "slots_title").asWidget()
            .pos(18, 44).size(92, 14).color(0xFFD8D4C8));
        // Action 4 is sent with no ore entry, like every other button built through action().
        canvas.child(action("aggregator_refresh", () -> tr("refresh"), session, 4)
            .pos(50, 44).size(26, 16).addTooltipLine(IKey.lang(PREFIX + "refresh.tip")));
        // Passing false selects the snapshot's dimIncrease; the browser header passes true to
        // select weightIncrease.
        canvas.child(text("aggregator_dimension_increase",
                () -> "§l" + view.increase(false))
            .pos(80, 45).size(96, 12).color(0xFFFFFFFF));
        // Empty row used only as a card background behind the slot grid.
        canvas.child(Flow.row().pos(18, 58).size(158, 110)
            .background(TerminalUiStyle.CARD));

        // Without a machine, 24-slot and 1-slot stack handlers stand in, so the panel can still be
        // built and laid out.
        IItemHandler pluginHandler = machine == null
            ? new ItemStackHandler(24)
            : new InvWrapper(machine.getPluginSlotInventory());
        IItemHandler controllerHandler = machine == null
            ? new ItemStackHandler(1) : machine.inventoryHandler;
        // Slot 0 is the controller slot, slots 1..24 are plugin slots.
        for (int i = 0; i < AggregatorConfigModularContainer.MACHINE_SLOTS; i++) {
            // Slot 0 reads the controller slot index from the machine, or index 0 with no machine.
            // Every slot holds one item and accepts only stacks that isDimensionDisplayItem
            // allows.
            boolean controller = i == 0;
            ModularSlot slot = controller
                ? new PureInventorySlot(controllerHandler,
                    machine == null ? 0 : machine.getControllerSlotIndex()).limit(1)
                    .filter(MTECrustMatterAggregator::isDimensionDisplayItem)
                : new PureInventorySlot(pluginHandler, i - 1).limit(1)
                    .filter(MTECrustMatterAggregator::isDimensionDisplayItem);
            // Joining the group registered above keeps shift-click transfers grouped with the
            // other dimension slots.
            slot.slotGroup("aggregator_dimensions");
            if (!controller) {
                // Server-side plugin slot edits mark the machine's plugin inventory dirty.
                slot.changeListener((stack, amount, client, init) -> {
                    // Only server-side changes outside initial population react, so client
                    // predictions and the first sync do not mark the inventory.
                    if (!client && !init && machine != null) machine.getPluginSlotInventory().func_70296_d();
                });
            }
            // The handler is registered under the name "aggregator_dimension" and index i, the
            // same pair the widget binds to on the next line.
            manager.itemSlot("aggregator_dimension", i, slot);
            // Slots are placed five per row, 32 px apart horizontally and 20 px vertically, so
            // slot 7 lands at column 2, row 1, which is position (88, 83).
            ItemSlot widget = new ItemSlot().syncHandler("aggregator_dimension", i)
                .name("aggregator_slot_" + i)
                .background(TerminalUiStyle.SLOT_FRAME)
                .pos(24 + i % 5 * 32, 63 + i / 5 * 20);
            // Only the controller slot gets the hint tooltip.
            if (controller) widget.addTooltipLine(IKey.lang(PREFIX + "slot1_hint"));
            canvas.child(widget);
        }

        // Player slots are registered with the manager before the player-inventory widget that
        // binds to them is added.
        InventorySlots.registerPlayer(manager, data.getPlayer());
        canvas.child(SlotGroupWidget.playerInventory((index, slot) ->
            (ItemSlot) slot.background(TerminalUiStyle.SLOT_FRAME))
            .name("aggregator_player_inventory").pos(303, 264));

        // Dimension cost and configuration commands
        canvas.child(text("aggregator_dimension_cost",
                () -> tr("dim_text." + (view.directional() ? "directional" : "filtered")))
            .pos(18, 172).size(158, 10).scale(0.85F)
            .addTooltipLine(IKey.dynamic(() -> tr("dim_text." + (view.directional() ? "directional" : "filtered")))));
        // Action 5 is sent with no entry; the label shows on or off from the snapshot's
        // directionalMode.
        canvas.child(action("aggregator_directional", () ->
                tr("directional." + (view.directional() ? "on" : "off")), session, 5)
            .pos(18, 184).size(90, 18).addTooltipLine(IKey.lang(PREFIX + "directional.tip")));

        // Scrollable hint area whose title and body lang keys switch between the directional and
        // filtered variants at render time.
        canvas.child(new ListWidget<>().name("aggregator_mode_hint")
            .pos(18, 204).size(158, 60)
            .scrollDirection(new VerticalScrollData().cancelScrollEdge(false))
            .child(text("aggregator_mode_hint_title",
                    () -> tr("mode_hint." + (view.directional() ? "directional" : "filtered") + ".title"))
                .width(148).height(12).color(0xFFF0A028))
            .child(IKey.dynamic(() -> tr("mode_hint." + (view.directional() ? "directional" : "filtered")))
                .asWidget().width(148).textAlign(Alignment.TopLeft)
                .color(0xFFD8D4C8)));
        // Shows the off text unless directional mode is on.
        canvas.child(text("aggregator_uu_cost", view::uuLabel).pos(18, 266).size(270, 12)
            .scale(0.85F).color(0xFFE080E8).addTooltipLine(IKey.lang(PREFIX + "uu_formula")));
        canvas.child(new ListWidget<>().name("aggregator_help")
            .pos(18, 280).size(280, 44)
            .scrollDirection(new VerticalScrollData().cancelScrollEdge(false))
            .child(IKey.lang(PREFIX + "help.slots").asWidget()
                .width(266).scale(0.9F).color(0xFFC8C2B2))
            .child(IKey.lang(() -> PREFIX + "help." + (view.directional() ? "directional" : "filter"))
                .asWidget().width(266).scale(0.9F).color(0xFFC8C2B2)));
        // The lang key is pulled from the session each time, so the receipt line follows whatever
        // key the session currently reports.
        canvas.child(IKey.lang(session::receiptKey).asWidget()
            .name("aggregator_receipt").pos(18, 332).size(440, 12)
            .color(0xFFF0A028));

        // The browser widgets are added after the slots and the player inventory, all on the same
        // canvas.
        addBrowser(canvas, view, session);
        // Wrapped at exactly the canvas size and stretched to the full root, so the viewport
        // decides how the 475×350 layout is scaled.
        return root.child(TerminalViewport.wrapExact(
                "aggregator_viewport", canvas, 475, 350)
            .pos(0, 0).sizeRel(1.0F));
    }

    /**
     * Adds the ore browser: a search box, category and clear buttons, sortable column headers,
     * seven reusable rows, a scroll area, a scrollbar and an entry counter. Every row reads from
     * View, so nothing is rebuilt when the data changes.
     */
    private static void addBrowser(ParentWidget<?> panel, View view, AggregatorConfigSession session) {
        panel.child(text("aggregator_browser_title", () -> tr("browser_title"))
            .pos(180, 45).size(54, 12));
        panel.child(text("aggregator_weight_increase", () -> "§l" + view.increase(true))
            .pos(234, 45).size(236, 12).color(0xFFFFFFFF));
        panel.child(new ParentWidget<>().name("aggregator_browser_background")
            .pos(180, 58).size(290, 208).background(TerminalUiStyle.CARD));

        // Typing updates only view.draft; the list is refiltered only when the search button
        // copies the field text into view.search.
        TextFieldWidget search = (TextFieldWidget) new TextFieldWidget()
            .name("aggregator_search_input")
            .pos(184, 62).size(138, 16)
            .setMaxLength(128)
            .autoUpdateOnChange(true)
            .value(new StringValue.Dynamic(() -> view.draft, value -> view.draft = value))
            .addTooltipLine(IKey.lang(PREFIX + "search_hint"));
        panel.child(search);
        panel.child(localButton("aggregator_search", () -> tr("search"), () -> {
            // Resets to the first page because the filtered list may now be much shorter.
            view.search = search.getText();
            view.offset = 0;
        }).pos(326, 62).size(44, 16));
        panel.child(localButton("aggregator_category", () -> tr("category." + CATEGORIES[view.category]), () -> {
            // Cycles all, unfiltered, filtered and back to all.
            view.category = (view.category + 1) % 3;
            view.offset = 0;
        }).pos(374, 62).size(44, 16).addTooltipLine(IKey.lang(PREFIX + "category.tip")));
        // Action 7 is a session command, unlike the local search, category and sort buttons beside
        // it.
        panel.child(action("aggregator_clear", () -> tr("clear_config"), session, 7)
            .pos(422, 62).size(44, 16).addTooltipLine(IKey.lang(PREFIX + "clear_config.tip")));

        // Parallel arrays: sort index 0 is name, 1 is weight and 2 is dims. The x offsets match
        // the row text columns at 20, 124 and 172.
        String[] sortNames = {"name", "weight", "dim"};
        int[] sortX = {20, 124, 172};
        int[] sortWidth = {100, 44, 56};
        for (int i = 0; i < 3; i++) {
            final int target = i;
            panel.child(localButton("aggregator_sort_" + sortNames[i],
                    () -> "§6§l" + tr("col." + sortNames[target])
                        + (view.sort == target ? (view.ascending ? " ▲" : " ▼") : ""), () -> {
                    // Clicking the active column flips its direction; clicking another column
                    // selects it and starts ascending.
                    if (view.sort == target) {
                        view.ascending = !view.ascending;
                    } else {
                        view.sort = target;
                        view.ascending = true;
                    }
                    view.offset = 0;
                }).pos(184 + sortX[i], 80).size(sortWidth[i], 14)
                .background(IDrawable.EMPTY).hoverBackground(TerminalUiStyle.ROW_HOVER));
        }
        panel.child(IKey.lang(PREFIX + "col.action").asWidget()
            .name("aggregator_action_header").pos(416, 82).size(44, 12)
            .color(0xFFF0A028));

        // Seven rows of 22 px fill the 154 px height exactly.
        Flow list = Flow.column().size(274, 154);
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            final int row = i;
            // Rows past the end of the filtered list get a null entry and are disabled, which
            // hides them on short lists.
            ParentWidget<?> line = (ParentWidget<?>) new ParentWidget<>()
                .name("aggregator_ore_row_" + i).size(274, 22).hoverBackground(TerminalUiStyle.ROW_HOVER)
                .setEnabledIf(widget -> view.entry(row) != null);
            line.child(new ItemDisplayWidget()
                .item(new ObjectValue.Dynamic<>(ItemStack.class,
                    () -> view.entry(row) == null ? null : view.entry(row).displayStack, null))
                .pos(0, 3).size(16));
            line.child(text("aggregator_ore_name_" + i, () -> shorten(view.name(view.entry(row)), 15))
                .pos(20, 6).size(100, 12).color(0xFFFFFFFF)
                .addTooltipLine(IKey.dynamic(() -> view.name(view.entry(row)))));
            line.child(text("aggregator_ore_weight_" + i, () -> view.entry(row) == null ? "" : formatWeight(view.entry(row).weight))
                .pos(124, 6).size(44, 12).color(0xFFFFFFFF)
                .addTooltipLine(IKey.dynamic(() -> view.entry(row) == null ? "" : Float.toString(view.entry(row).weight))));
            line.child(text("aggregator_ore_dims_" + i, () -> view.entry(row) == null ? ""
                    : shorten(String.join("+", view.entry(row).dimAbbrs), 9))
                .pos(172, 6).size(56, 12).color(0xFFFFFFFF)
                .addTooltipLine(IKey.dynamic(() -> view.entry(row) == null ? ""
                    : String.join("+", view.entry(row).dimAbbrs))));
            // Sends action 6 in directional mode and action 3 otherwise, together with the row's
            // entry. The chip shows active when the entry is already aimed or filtered in the
            // current mode.
            line.child(localButton("aggregator_ore_action_" + i, () -> view.rowAction(row), () -> {
                    AggregatorTerminalData.OreEntry entry = view.entry(row);
                    if (entry != null) session.submit(view.directional() ? 6 : 3, entry);
                }).pos(232, 4).size(44, 14)
                .background(new DynamicDrawable(() -> view.entry(row) != null
                    && (view.directional() ? view.entry(row).aimed : view.entry(row).filtered)
                    ? TerminalUiStyle.CHIP_ACTIVE : TerminalUiStyle.CHIP_NORMAL))
                .addTooltipLine(IKey.lang(() -> PREFIX + (view.directional() ? "directional_ore_hint" : "filtered_hint"))));
            list.child(line);
        }

        // Acts as a mouse-capturing viewport: presses are consumed so they do not fall through to
        // the canvas, and the wheel moves the page offset.
        ButtonWidget<?> listPort = new ButtonWidget<>().name("aggregator_ore_list")
            .pos(180, 100).size(290, 156).background(IDrawable.EMPTY)
            .child(list.pos(4, 1))
            .onMousePressed(mouse -> true)
            .onMouseScrolled((dir, scroll) -> {
                int before = view.offset;
                // Moves at least one row per notch, opposite in sign to the direction modifier.
                // The handler reports the event as handled only when the offset actually changed,
                // so scrolling at an edge returns false.
                int amount = (int)-Math.copySign(Math.max(1, scroll), dir.modifier);
                view.scroll(amount);
                return view.offset != before;
            });
        panel.child(listPort);
        // Maps the offset to the 0..1 range and back. With 20 entries the largest offset is 13, so
        // a thumb value of 0.5 sets offset Math.round(6.5) = 7. Out-of-range values are clamped on
        // the next entries() call.
        panel.child(new SliderWidget().name("aggregator_ore_scrollbar").pos(459, 101).size(9, 153)
            .background(TerminalUiStyle.SCROLLBAR_TRACK).sliderTexture(TerminalUiStyle.SCROLLBAR_THUMB)
            .setAxis(GuiAxis.Y).bounds(0, 1).sliderWidth(8).sliderHeight(18)
            .value(new DoubleValue.Dynamic(
                () -> view.maxOffset() == 0 ? 0D : view.offset / (double) view.maxOffset(),
                value -> view.offset = (int)Math.round(value * view.maxOffset()))));
        // With 20 entries and offset 0 this reads "1–7 / 20"; the upper bound is capped at the
        // entry count for the last page.
        panel.child(text("aggregator_ore_count", () -> view.entries().isEmpty() ? tr("empty")
                : view.offset + 1 + "–" + Math.min(view.offset + VISIBLE_ROWS, view.entries().size())
                    + " / " + view.entries().size())
            .pos(180, 256).size(290, 10).scale(0.8F));
    }

    /**
     * Uses a dynamic key, so the supplier is evaluated again on every render.
     */
    private static TextWidget<?> text(String name, Supplier<String> value) {
        return (TextWidget<?>) IKey.dynamic(value).asWidget().name(name).color(0xFFD8D4C8);
    }

    /**
     * Wraps session.submit(action, null). Action 2 is the only code checked, and only against
     * fortuneAvailable, both for sending and for choosing the disabled background.
     */
    private static ButtonWidget<?> action(String name, Supplier<String> label,
                                          AggregatorConfigSession session, int action) {
        return localButton(name, label, () -> {
                if (action != 2 || fortuneAvailable(session)) session.submit(action, null);
            })
            .background(new DynamicDrawable(() -> action == 2 && !fortuneAvailable(session)
                ? TerminalUiStyle.DISABLED : TerminalUiStyle.BUTTON))
            .hoverBackground(new DynamicDrawable(() -> action == 2 && !fortuneAvailable(session)
                ? TerminalUiStyle.DISABLED : TerminalUiStyle.HOVER));
    }

    /**
     * Fortune is unavailable with no snapshot or while the ore mode is 0.
     */
    private static boolean fortuneAvailable(AggregatorConfigSession session) {
        return session.snapshot() != null && session.snapshot().oreMode != 0;
    }

    /**
     * Runs the given action directly in the press handler and only for button 0. Every click is
     * consumed, including other mouse buttons that do nothing.
     */
    private static ButtonWidget<?> localButton(String name, Supplier<String> label,
                                               Runnable action) {
        return (ButtonWidget<?>) new ButtonWidget<>()
            .name(name).background(TerminalUiStyle.BUTTON).hoverBackground(TerminalUiStyle.HOVER)
            .child(text(name + "_label", label).sizeRel(1F).scale(1F).textAlign(Alignment.Center))
            .onMousePressed(button -> {
                if (button == 0) action.run();
                return true;
            });
    }

    private static String tr(String key) {
        return StatCollector.func_74838_a(PREFIX + key);
    }

    /**
     * Whole values drop the decimals, so 4.0 shows "4" and 2.5 shows "2.5". The row tooltip shows
     * the unrounded Float.toString value.
     */
    private static String formatWeight(float weight) {
        return weight == Math.floor(weight)
            ? String.format(Locale.ROOT, "%.0f", weight)
            : String.format(Locale.ROOT, "%.1f", weight);
    }

    /**
     * Keeps the total at max characters by cutting to max - 1 and adding an ellipsis, so
     * "AB+CD+EF+GH" with max 9 becomes "AB+CD+EF…".
     */
    private static String shorten(String text, int max) {
        return text.length() > max ? text.substring(0, max - 1) + "…" : text;
    }

    /**
     * Client-side browser state and label formatters over the session's current snapshot. Every
     * accessor goes through entries(), which keeps the cached list and the offset consistent.
     */
    private static final class View {

        private final AggregatorConfigSession session;
        /**
         * draft follows the text field while typing; search holds the text last applied with the
         * search button.
         */
        private String draft = "";
        private String search = "";
        /**
         * The cached fields record the inputs of the last rebuild. A null search and -1 category
         * and sort make the first entries() call always rebuild.
         */
        private String cachedSearch;
        private int category;
        private int sort;
        private int offset;
        private int cachedCategory = -1;
        private int cachedSort = -1;
        private boolean ascending = true;
        private boolean cachedAscending;
        private AggregatorTerminalData.Snapshot cachedSnapshot;
        /**
         * Starts empty so the list has a value before the first rebuild.
         */
        private List<AggregatorTerminalData.OreEntry> visible = Collections.emptyList();

        private View(AggregatorConfigSession session) {
            this.session = session;
        }

        /**
         * False while no snapshot has arrived.
         */
        private boolean directional() {
            return session.snapshot() != null && session.snapshot().directionalMode;
        }

        /**
         * Rebuilds when the snapshot reference differs or any filter or sort input changed. The
         * snapshot is compared by identity, so a newly received snapshot triggers a rebuild even
         * if its content is equal.
         */
        private List<AggregatorTerminalData.OreEntry> entries() {
            AggregatorTerminalData.Snapshot snapshot = session.snapshot();
            if (cachedSnapshot != snapshot || !search.equals(cachedSearch)
                || category != cachedCategory || sort != cachedSort || ascending != cachedAscending) {
                List<AggregatorTerminalData.OreEntry> result = new ArrayList<>();
                if (snapshot != null) {
                    for (AggregatorTerminalData.OreEntry entry : snapshot.ores) {
                        // Matches the search text case-insensitively as a substring of the display
                        // name; an empty search keeps every entry that the category allows.
                        if ((category == 1 && entry.filtered) || (category == 2 && !entry.filtered)
                            || !name(entry).toLowerCase(Locale.ROOT)
                            .contains(search.toLowerCase(Locale.ROOT))) continue;
                        result.add(entry);
                    }
                }
                // List.sort is stable, so entries that compare equal keep their snapshot order.
                // Descending order negates the comparison.
                result.sort((a, b) -> {
                    int compared = sort == 1 ? Float.compare(a.weight, b.weight)
                        : sort == 2 ? String.join("+", a.dimAbbrs)
                        .compareToIgnoreCase(String.join("+", b.dimAbbrs))
                        : name(a).compareToIgnoreCase(name(b));
                    return ascending ? compared : -compared;
                });
                visible = result;
                cachedSnapshot = snapshot;
                cachedSearch = search;
                cachedCategory = category;
                cachedSort = sort;
                cachedAscending = ascending;
            }
            // Re-clamped on every read, so a shrinking list or a raw slider write is corrected.
            // For example, 10 entries with offset 5 become offset 3.
            offset = Math.max(0, Math.min(offset, Math.max(0, visible.size() - VISIBLE_ROWS)));
            return visible;
        }

        private int maxOffset() {
            // Calls entries(), so it also refreshes the cache and the offset clamp.
            return Math.max(0, entries().size() - VISIBLE_ROWS);
        }

        private void scroll(int delta) {
            // Clamps to 0..maxOffset, so scrolling past either end leaves the offset unchanged.
            offset = Math.max(0, Math.min(maxOffset(), offset + delta));
        }

        private AggregatorTerminalData.OreEntry entry(int row) {
            List<AggregatorTerminalData.OreEntry> list = entries();
            // Returns null for rows beyond the filtered list, which is what disables those row
            // widgets.
            return offset + row < list.size() ? list.get(offset + row) : null;
        }

        private String name(AggregatorTerminalData.OreEntry entry) {
            // Falls back to the entry's uniqueId when it has no display stack, and returns an
            // empty string for a null entry, so sorting, search and shorten always get a non-null
            // name.
            return entry == null ? ""
                : entry.displayStack == null ? entry.uniqueId : entry.displayStack.func_82833_r();
        }

        /**
         * The label names the action a click would perform: "unfilter" for an entry that is
         * already filtered, or the off key for an entry that is already aimed.
         */
        private String rowAction(int row) {
            AggregatorTerminalData.OreEntry entry = entry(row);
            if (entry == null) return "";
            return tr(directional()
                ? (entry.aimed ? "directional_ore.off" : "directional_ore")
                : (entry.filtered ? "unfilter" : "filter"));
        }

        private String modeLabel() {
            // oreMode is clamped to 0..2 before indexing, so an out-of-range value cannot overrun
            // MODES or the bonus table. The bonus fraction is shown as a rounded percentage.
            int mode = session.snapshot() == null ? 0
                : Math.max(0, Math.min(2, session.snapshot().oreMode));
            return tr("ore_mode." + MODES[mode]) + " +"
                + Math.round(MTECrustMatterAggregator.ORE_MODE_STEAM_BONUS[mode] * 100.0) + "%";
        }

        private String fortuneLabel() {
            // Without a snapshot this uses fortune 3, which is level 0. Values below 3, or even
            // ones such as 4 giving (4 - 3) / 2 = 0, also map down to level 0.
            int fortune = session.snapshot() == null ? 3 : session.snapshot().fortune;
            int level = Math.max(0, Math.min(6, (fortune - 3) / 2));
            // A §7 prefix greys the label while fortune is unavailable; the translated text is
            // used as the format pattern for the numeral and the percentage.
            return (fortuneAvailable(session) ? "" : "§7")
                + String.format(tr("fortune_level"), ROMAN[level],
                Math.round(MTECrustMatterAggregator.FORTUNE_STEAM_BONUS[level] * 100.0));
        }

        private String increase(boolean weight) {
            // Shows a dash until a snapshot arrives; otherwise the chosen increase is printed with
            // no decimals and a percent sign.
            if (session.snapshot() == null) return "—";
            return "+" + String.format(Locale.ROOT, "%.0f",
                weight ? session.snapshot().weightIncrease : session.snapshot().dimIncrease) + "%";
        }

        private String steamLabel() {
            AggregatorTerminalData.Snapshot s = session.snapshot();
            // The base rate is 240 in the dense state and 24000 otherwise, multiplied by
            // steamMult. For example, steamMult 1.5 outside the dense state shows "36,000 L/s
            // ×1.50".
            return s == null ? "—" : "§l" + tr("steam_cost")
                + String.format(Locale.ROOT, "%,.0f L/s §6§l×%.2f",
                (s.denseState ? 240D : 24000D) * s.steamMult, s.steamMult);
        }

        private String steamFormula() {
            AggregatorTerminalData.Snapshot s = session.snapshot();
            if (s == null) return "—";
            // Same base and multiplier as steamLabel, shown as an equation such as "24000 × 1.50 =
            // 36,000 L/s" with the base printed ungrouped.
            long base = s.denseState ? 240L : 24000L;
            return base + " × " + String.format(Locale.ROOT, "%.2f", s.steamMult)
                + " = " + String.format(Locale.ROOT, "%,.0f L/s", base * s.steamMult);
        }

        private String steamDetail() {
            AggregatorTerminalData.Snapshot s = session.snapshot();
            if (s == null) return "—";
            // modeFactor is 1 plus the clamped ore-mode bonus plus the clamped fortune bonus; the
            // same clamping rules as the labels apply.
            double modeFactor = 1.0D + MTECrustMatterAggregator.ORE_MODE_STEAM_BONUS[
                Math.max(0, Math.min(2, s.oreMode))]
                + MTECrustMatterAggregator.FORTUNE_STEAM_BONUS[Math.max(0, Math.min(6,
                    (s.fortune - 3) / 2))];
            // Splits the total multiplier into modeFactor and the remainder. For example,
            // steamMult 3.0 with modeFactor 1.5 shows "1.50 × 2.00". Directional mode uses uuMult
            // instead and also lists 1 + dimIncrease / 100.
            return s.directionalMode
                ? tr("steam_cost.detail_dir") + String.format(Locale.ROOT,
                "%.2f × %.2f × %.2f", modeFactor, 1D + s.dimIncrease / 100D,
                s.uuMult / modeFactor)
                : tr("steam_cost.detail") + String.format(Locale.ROOT,
                "%.2f × %.2f", modeFactor, s.steamMult / modeFactor);
        }

        private String uuLabel() {
            // directional() is true only when a snapshot exists, so the snapshot reads in the
            // formatted branch always have a value to read.
            return tr("uu_cost") + (!directional() ? tr("uu_cost.off")
                : String.format(Locale.ROOT, "%,.0f L/s (×%.2f)",
                session.snapshot().uuMult, session.snapshot().uuMult));
        }
    }
}

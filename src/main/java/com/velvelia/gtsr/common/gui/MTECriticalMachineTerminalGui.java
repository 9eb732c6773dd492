/*
 * Builds the ModularUI terminal panel for a Critical multiblock and wires its buttons to
 * server-side state changes. `build` captures the viewing player, registers the synced values
 * (permission, the kind-selector flag, the last action's result and a business snapshot), then
 * assembles a header, a tab row, four paged views and an action bar inside a fixed 475×350
 * viewport. Most views hold two overlapping layouts, and the synced `loomController` flag decides
 * which one is enabled. Action buttons are gated and confirmed on the client by `ActionButton`.
 * Their commands are queued on the server through an `InteractionSyncHandler`, which checks the
 * player and container again before it runs them and writes the outcome into fields that sync
 * back. `registerSyncValues` must run before any widget is built, because nearly every widget
 * supplier reads `permitted`, `loomController`, `business` or `constructionView`.
 */
package com.velvelia.gtsr.common.gui;

import codechicken.nei.recipe.GuiCraftingRecipe;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.drawable.DynamicDrawable;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.SlotGroupWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps;
import com.velvelia.gtsr.common.critical.CompoundRecipe;
import com.velvelia.gtsr.common.critical.CriticalChemicalRecipes;
import com.velvelia.gtsr.common.critical.CriticalConfiguration;
import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalPlasmaCatalog;
import com.velvelia.gtsr.common.critical.CriticalTier;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.modularui2.GTGuiTextures;
import gregtech.api.recipe.RecipeMap;
import gregtech.common.modularui2.widget.GTProgressWidget;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.StatCollector;

/**
 * Holds the terminal's UI state. Widget suppliers read it on both sides, and queued server actions
 * write the `last*` fields, which sync values then publish to the client.
 */
public final class MTECriticalMachineTerminalGui {

    private final MTECriticalMachine multiblock;
    /**
     * Null when no multiblock was supplied. Suppliers and commands that dereference it either run
     * only on the server or are short-circuited by `manager.isClient()`, and `build` refuses a
     * null target on the server.
     */
    private final CriticalMachineState state;
    /** Player who opened the terminal; used for permission checks and action ownership. */
    private EntityPlayer viewer;
    /**
     * Allows at most one queued action per terminal. It is set by compareAndSet when a click is
     * enqueued and cleared in the queued task's finally block, so clicks that arrive while a task
     * is pending are dropped, not queued.
     */
    private final AtomicBoolean actionPending = new AtomicBoolean();
    private BooleanSyncValue permitted;
    private BooleanSyncValue loomController;
    private StringSyncValue actionName;
    private StringSyncValue actionDetail;
    private BooleanSyncValue actionAccepted;
    /**
     * Server-side record of the last executed action. It is written only inside the queued task in
     * `interaction` and published through the `actionName`, `actionDetail` and `actionAccepted`
     * sync values.
     */
    private String lastAction = "";
    private String lastActionDetail = "";
    private boolean lastActionAccepted;
    /**
     * Mirrors the PagedWidget's current page through `onPageChange`. Tab backgrounds and label
     * colours compare against it, so it must track every page switch.
     */
    private int selectedPage;
    /**
     * Name of a dangerous action waiting for its confirming second click, or empty when nothing is
     * armed. It is cleared on a page change, on a recipe preview click and when any other
     * available action is pressed.
     */
    private String armedAction = "";
    private CriticalConstructionView constructionView;
    /**
     * Synced snapshot of the machine's construction, runtime and configuration data. It is the
     * single source of the values the terminal displays, and `configuration()` reads the machine
     * kind from it.
     */
    private GenericSyncValue<CriticalBusinessSnapshot, ?> business;

    public MTECriticalMachineTerminalGui(MTECriticalMachine multiblock) {
        this.multiblock = multiblock;
        // Derives the state once, so `state` stays null whenever `multiblock` is null.
        state = multiblock == null ? null : multiblock.getCriticalState();
    }

    public ModularPanel build(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        // A client may build the panel without a multiblock, but the server needs one because its
        // sync suppliers and commands call into `multiblock` and `state`.
        if (!manager.isClient() && multiblock == null) {
            throw new IllegalStateException("Missing server Critical target");
        }
        // The viewer must be set before `registerSyncValues` and `createMainColumn`. The
        // permission supplier reads it, and `interaction` binds each button's handler to this
        // player.
        viewer = data.getPlayer();
        registerSyncValues(manager);
        ModularPanel panel = getBasePanel(data, manager, settings);
        return panel.child(createMainColumn(panel, manager));
    }

    /** Creates the fixed-size root panel of the terminal. */
    protected ModularPanel getBasePanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        // The 475×350 size from the two getters below matches the literal size of the content flow
        // and viewport in `createMainColumn`, so changing one without the other misaligns the
        // layout.
        return ModularPanel.defaultPanel("gtsr_critical_terminal", getBasePanelWidth(), getBasePanelHeight())
                .background(CriticalGuiStyle.PANEL);
    }

    /**
     * Together with `getBasePanelHeight`, this must stay in step with the padding-6 column in
     * `createMainColumn`: 475 minus 2×6 gives the 463-wide cards used throughout.
     */
    protected int getBasePanelWidth() {
        return 475;
    }

    protected int getBasePanelHeight() {
        return 350;
    }

    protected void registerSyncValues(PanelSyncManager manager) {
        // On the client this supplier always yields false, so the client sees whatever value the
        // server computes with `state.canUse(viewer)` and syncs.
        permitted = new BooleanSyncValue(() -> !manager.isClient() && state.canUse(viewer));
        // Same server-only pattern: the client learns whether this machine is the kind selector
        // only through the synced value.
        loomController = new BooleanSyncValue(() -> !manager.isClient() && multiblock.isKindSelector());
        actionName = new StringSyncValue(() -> lastAction);
        actionDetail = new StringSyncValue(() -> lastActionDetail);
        actionAccepted = new BooleanSyncValue(() -> lastActionAccepted);
        // The same keys are registered on both sides each time the panel is built, so they must be
        // unique within the panel and identical on client and server.
        manager.syncValue("critical.permitted", permitted);
        manager.syncValue("critical.loomController", loomController);
        manager.syncValue("critical.actionName", actionName);
        manager.syncValue("critical.actionDetail", actionDetail);
        manager.syncValue("critical.actionAccepted", actionAccepted);
        // The snapshot has to exist before `CriticalConstructionView` is created, because the view
        // reads all of its data from it.
        business = CriticalBusinessSnapshot.register(manager, state, multiblock);
        constructionView = new CriticalConstructionView(business);
    }

    public Flow createMainColumn(ModularPanel panel, PanelSyncManager manager) {
        // Changing page disarms any pending confirmation, so a dangerous action armed on one page
        // cannot be confirmed after switching views.
        PagedWidget<?> pages = new PagedWidget<>().name("critical_pages")
                .size(463, 252)
                .onPageChange(page -> {
                    selectedPage = page;
                    armedAction = "";
                });
        // The highlight request is passed into the overview, so it appears only in the
        // kind-selector layout of page 0.
        ButtonWidget<?> highlight = action(manager, "highlight_damage",
                player -> CriticalDamageHighlights.request(player, multiblock))
                .tooltipBuilder(t -> t.addLine(tr("ui.highlight.hint")));
        // Page 0 stacks two children of the same size. `setEnabledIf` on `loomController` keeps
        // exactly one of them active, and page 1 below repeats the same pattern.
        pages.addPage(new ParentWidget<>().name("critical_page_overview").size(463, 252)
                .child(constructionView.createTerminalOverview(highlight)
                        .setEnabledIf(w -> loomController.getValue()))
                .child(controlPage(manager).setEnabledIf(w -> !loomController.getValue())));
        pages.addPage(new ParentWidget<>().name("critical_page_details").size(463, 252)
                .child(constructionView.createTerminalMaterials()
                        .setEnabledIf(w -> loomController.getValue()))
                .child(runtimeDetailsPage().setEnabledIf(w -> !loomController.getValue())));
        // The engineering page is index 2 and the inventory page index 3. The tab arrays below
        // refer to pages by these indices.
        pages.addPage(engineeringPage(manager));
        pages.addPage(inventoryPage(manager));

        ParentWidget<?> tabs = new ParentWidget<>().name("critical_navigation").size(463, 20);
        // The four kind-selector tabs sit at x = i×117 with width 112, so the last one spans 351
        // to 463, the full row width.
        String[] loomTabs = {"ui.terminal.tab.progress", "ui.terminal.tab.materials",
                "ui.terminal.tab.engineering", "tab.inventory"};
        for (int i = 0; i < loomTabs.length; i++) {
            tabs.child(tab(pages, "critical_tab_" + i, loomTabs[i], i, i * 117, 112)
                    .setEnabledIf(w -> loomController.getValue()));
        }
        String[] mainTabs = {"ui.terminal.tab.overview", "ui.terminal.tab.runtime", "tab.inventory"};
        // Production mode has no engineering tab, so its three tabs map to pages 0, 1 and 3. At x
        // = i×156 with width 151, the last tab spans 312 to 463.
        int[] mainPages = {0, 1, 3};
        for (int i = 0; i < mainTabs.length; i++) {
            tabs.child(tab(pages, "critical_main_tab_" + mainPages[i], mainTabs[i], mainPages[i], i * 156, 151)
                    .setEnabledIf(w -> !loomController.getValue()));
        }
        // A padding of 6 on each side leaves 463 pixels, the width of the header, tabs, pages and
        // action bar stacked here.
        Flow content = Flow.column().pos(0, 0).size(475, 350).padding(6)
                .child(statusHeader(manager))
                .child(tabs)
                .child(pages)
                .child(actionBar(manager));
        return Flow.column().child(TerminalViewport
                .wrapExact("critical_terminal_viewport", content, 475, 350).sizeRel(1));
    }

    private ButtonWidget<?> tab(PagedWidget<?> pages, String name, String label, int page, int x, int width) {
        // The selected look and the label colour are re-evaluated against `selectedPage` each
        // draw, so the highlight follows the page even when it is changed elsewhere.
        return new ButtonWidget<>().name(name).pos(x, 0).size(width, 18)
                .background(new DynamicDrawable(
                        () -> selectedPage == page ? CriticalGuiStyle.SELECTED_TAB : CriticalGuiStyle.TAB))
                .hoverBackground(CriticalGuiStyle.HOVER)
                .overlay(CriticalGuiStyle.fitted(() -> tr(label),
                        () -> selectedPage == page ? 0xFFF0A028 : 0xFFD8D4C8, Alignment.CENTER))
                .tooltipBuilder(t -> t.add(tr(label)))
                .onMousePressed(button -> {
                    // Only the left button switches pages. `setPage` fires `onPageChange`, which
                    // updates `selectedPage` and clears `armedAction`.
                    if (button != 0) return false;
                    pages.setPage(page);
                    return true;
                });
    }

    private IWidget statusHeader(PanelSyncManager manager) {
        ParentWidget<?> header = new ParentWidget<>().name("critical_status_header")
                .size(463, 32).background(CriticalGuiStyle.CARD);
        header.child(CriticalGuiStyle.label(
                        this::terminalTitle, () -> CriticalGuiStyle.TEXT_TITLE, Alignment.CenterLeft)
                .name("critical_terminal_title")
                .pos(5, 2).size(365, 14)
                .tooltipBuilder(t -> t.add(terminalTitle())).tooltipAutoUpdate(true));
        header.child(CriticalGuiStyle.label(
                        this::headerStatus, this::statusColor, Alignment.CenterLeft)
                .name("critical_status_detail")
                .pos(5, 16).size(450, 12)
                .tooltipBuilder(t -> t.add(headerStatus())).tooltipAutoUpdate(true));
        // Shows edit or view-only access from the synced permission. The tooltip falls back to the
        // same permission-refusal text that action tooltips use.
        header.child(CriticalGuiStyle.label(
                        () -> tr(permitted.getValue() ? "ui.terminal.access.edit" : "ui.terminal.access.view"),
                        () -> permitted.getValue() ? 0xFFB8BEC8 : 0xFFF05A5A, Alignment.CenterRight)
                .name("critical_access_state")
                .pos(371, 3).size(84, 12)
                .tooltipBuilder(t -> t.add(tr(permitted.getValue() ? "ui.terminal.access.edit_hint" : "action.permission")))
                .tooltipAutoUpdate(true));
        return header;
    }

    /**
     * Kind-selector machines report the construction power switch, while others report the
     * production switch. The power button's label and colour both depend on this.
     */
    private boolean powerEnabled() {
        return loomController.getValue() ? business.getValue().construction.enabled()
                : business.getValue().productionEnabled();
    }

    private String powerLabel() {
        // The boolean is appended as text, so the key ends in "true" or "false", for example
        // "ui.terminal.power.production.true".
        return tr((loomController.getValue() ? "ui.terminal.power.construction." : "ui.terminal.power.production.")
                + powerEnabled());
    }

    /**
     * In production mode, the runtime status key is shown only while no dismantle is requested and
     * the structure is neither damaged nor being checked. Otherwise the engineering status key
     * replaces it.
     */
    private String headerStatus() {
        CriticalBusinessSnapshot sample = business.getValue();
        return tr(loomController.getValue() ? "ui.engineering_status" : "ui.running_status") + ": "
                + (loomController.getValue() ? constructionView.phaseName() : tr(
                !sample.dismantleRequested() && !sample.structureDamaged()
                        && !sample.structureChecking()
                        ? sample.runtimeStatusKey() : sample.engineeringStatusKey()));
    }

    /**
     * The kind-selector title combines the machine name, read from a full translation key rather
     * than through `tr`, with the currently targeted kind.
     */
    private String terminalTitle() {
        return loomController.getValue()
                ? StatCollector.func_74838_a("gt.blockmachines.gtsr.critical.loom.name")
                + " \u00b7 " + tr("ui.target") + ": "
                + tr("machine." + configuration().kind.key)
                : tr("machine." + configuration().kind.key);
    }

    /**
     * Checks run in priority order: dismantle request, damage, then structure check. After that,
     * production machines colour by runtime status key, and kind selectors colour by construction
     * reason and status.
     */
    private int statusColor() {
        if (business.getValue().dismantleRequested()) return 0xFFF0A028;
        if (business.getValue().structureDamaged()) return 0xFFF05A5A;
        if (business.getValue().structureChecking()) return 0xFFF0A028;
        if (!loomController.getValue()) {
            String status = business.getValue().runtimeStatusKey();
            if ("runtime.working".equals(status)) return 0xFF4CE08A;
            return "runtime.ready".equals(status) || "runtime.power_off".equals(status)
                    ? 0xFFF0B03C : 0xFFF0A028;
        }
        int cause = business.getValue().construction.reason();
        // Any reason other than 0 or 7 gets the same colour as damage. With reason 7 and status 2,
        // for example, the result matches the "runtime.working" colour.
        if (cause != 0 && cause != 7) {
            return 0xFFF05A5A;
        }
        return business.getValue().construction.status() == 2 ? 0xFF4CE08A : 0xFFF0A028;
    }

    private ParentWidget<?> engineeringPage(PanelSyncManager manager) {
        ParentWidget<?> page = new ParentWidget<>().name("critical_page_engineering")
                .size(463, 252);
        ParentWidget<?> target = new ParentWidget<>().name("critical_engineering_target")
                .size(463, 56).background(CriticalGuiStyle.CARD);
        target.child(CriticalGuiStyle.label(() -> tr("ui.target"),
                        () -> 0xFFB8BEC8, Alignment.CenterLeft)
                .pos(5, 5).size(345, 12));
        target.child(CriticalGuiStyle.label(
                        () -> tr("machine." + configuration().kind.key),
                        () -> 0xFFF0E8D8, Alignment.CenterLeft)
                .name("critical_target_name")
                .pos(5, 22).size(345, 22)
                .tooltipBuilder(t -> t.add(tr("machine." + configuration().kind.key)))
                .tooltipAutoUpdate(true));
        // `change` with field 1 advances the configured kind to the next released one. For that
        // field the delta is ignored.
        target.child(action(manager, "kind", player -> change(player, 1, 1))
                .pos(355, 21).size(100, 20)
                .tooltipBuilder(t -> t.add(tr("configuration_hint"))));
        page.child(target);
        // Both texts read keys from the snapshot, so the recovery card updates as the server's
        // engineering state changes.
        page.child(new ParentWidget<>().name("critical_engineering_recovery_card")
                .pos(0, 62).size(463, 84).background(CriticalGuiStyle.CARD)
                .child(CriticalGuiStyle.label(() -> tr("ui.next_action"),
                                () -> 0xFFF0A028, Alignment.CenterLeft)
                        .pos(5, 4).size(450, 14))
                .child(textViewport("critical_engineering_status", () -> tr(business.getValue().engineeringReasonKey()), 443, 24, this::statusColor)
                        .pos(10, 23))
                .child(textViewport("critical_engineering_recovery", () -> tr(business.getValue().engineeringRecoveryKey()), 443, 26)
                        .pos(10, 49)));
        page.child(new ParentWidget<>().name("critical_engineering_help_card")
                .pos(0, 152).size(463, 100).background(CriticalGuiStyle.CARD)
                .child(CriticalGuiStyle.label(
                                () -> tr("ui.terminal.engineering.connections"),
                                () -> 0xFFB8BEC8, Alignment.CenterLeft)
                        .pos(5, 4).size(450, 14))
                .child(textViewport("critical_engineering_guidance", () -> tr("ui.engineering.guide"), 443, 64)
                        .pos(10, 25)
                        .overlay(CriticalGuiStyle.SCROLL_EDGES)));
        return page;
    }

    private ParentWidget<?> controlPage(PanelSyncManager manager) {
        ParentWidget<?> page = new ParentWidget<>().name("critical_page_control")
                .size(463, 252);
        // The primary metric's progress bar is disabled inside `metric` for the "ui.energy" card,
        // so this constant 0.0 is never drawn.
        page.child(metric("ui.energy", this::primaryMetricValue, () -> 0.0, 0, 0));
        // The secondary card's bar shows batch progress, for example 30 of 120 ticks gives 0.25.
        // `metric` hides this bar for BATTERY machines.
        page.child(metric("ui.secondary", this::secondaryMetricValue,
                () -> ratio(business.getValue().batchTicks(), business.getValue().batchDuration()), 235, 0));

        ParentWidget<?> process = new ParentWidget<>().name("critical_runtime_process_card")
                .pos(0, 58).size(463, 72).background(CriticalGuiStyle.CARD);
        process.child(CriticalGuiStyle.label(this::sampleScope,
                        () -> 0xFFB8BEC8, Alignment.CenterLeft)
                .name("critical_runtime_sample_scope")
                .pos(5, 3).size(450, 14)
                .tooltipBuilder(t -> t.add(sampleScope()))
                .tooltipAutoUpdate(true));
        process.child(new ParentWidget<>().name("critical_runtime_process")
                .pos(10, 27).size(190, 37)
                .background(new CriticalRuntimeDiagram(business::getValue))
                .tooltipBuilder(this::operationTooltip)
                .tooltipAutoUpdate(true));
        // The flow text is enabled only for BATTERY machines, and its position lies over the
        // runtime diagram's area.
        process.child(textViewport("critical_chemical_flow", this::chemicalFlowSummary, 164, 37)
                .pos(31, 27)
                .setEnabledIf(w -> configuration().kind == CriticalMachineKind.BATTERY));
        // BATTERY machines show the three-line chemical summary. Other kinds show their runtime
        // status plus elapsed and total batch time in seconds.
        process.child(textViewport("critical_runtime_priority", () -> configuration().kind
                        == CriticalMachineKind.BATTERY ? chemicalProgressSummary()
                        : tr(business.getValue().runtimeStatusKey()) + "\n"
                        + tr("batch") + ": " + time(business.getValue().batchTicks(), business.getValue().batchDuration()),
                218, 37, this::statusColor)
                .pos(210, 27));
        // Clicking the progress arrow opens the NEI recipe view for the current kind's recipe map.
        // With no map the click is ignored before the default handling runs.
        GTProgressWidget batchProgress = new GTProgressWidget() {
            @Override
            public Interactable.Result onMousePressed(int button) {
                RecipeMap<?> map = catalogue();
                if (map == null) return Interactable.Result.IGNORE;
                neiTransferRect(map);
                return super.onMousePressed(button);
            }
        };
        process.child(batchProgress
                .texture(GTGuiTextures.PROGRESSBAR_ARROW_STANDARD, 20)
                .progress(() -> ratio(business.getValue().batchTicks(), business.getValue().batchDuration()))
                .pos(435, 43).size(20, 16));
        page.child(process);

        page.child(new ParentWidget<>().name("critical_runtime_guidance_card")
                .pos(0, 136).size(463, 84).background(CriticalGuiStyle.CARD)
                .child(CriticalGuiStyle.label(() -> tr("ui.next_action"),
                                () -> 0xFFF0A028, Alignment.CenterLeft)
                        .pos(5, 3).size(450, 14))
                .child(textViewport("critical_runtime_guidance", this::runtimeGuidance, 443, 58)
                        .pos(10, 21)));
        // This label and the runtime hint below share one position, and their kind conditions are
        // complementary, so only one of them is active.
        page.child(CriticalGuiStyle.label(this::chemicalRecipeTitle,
                        () -> 0xFFD8D4C8, Alignment.CenterLeft)
                .name("critical_chemical_recipe")
                .pos(5, 225).size(450, 20)
                .setEnabledIf(w -> configuration().kind == CriticalMachineKind.BATTERY)
                .tooltipBuilder(t -> t.add(chemicalRecipeTitle()))
                .tooltipAutoUpdate(true));
        page.child(CriticalGuiStyle.label(() -> tr("ui.terminal.runtime_hint"),
                        () -> 0xFFB8BEC8, Alignment.CenterLeft)
                .name("critical_runtime_hint")
                .pos(5, 225).size(450, 20)
                .setEnabledIf(w -> configuration().kind != CriticalMachineKind.BATTERY));
        return page;
    }

    /**
     * Builds a scrolling list of up to 40 runtime rows. Rows at or past the snapshot's
     * `runtimeCount` produce empty text and are disabled by `constructionLine`, so with 12 rows,
     * for example, rows 12 to 39 stay hidden.
     */
    private ParentWidget<?> runtimeDetailsPage() {
        ParentWidget<?> page = new ParentWidget<>().name("critical_page_runtime_details")
                .size(463, 252).background(CriticalGuiStyle.CARD);
        page.child(CriticalGuiStyle.label(() -> tr("ui.details.runtime"),
                        () -> 0xFFF0A028, Alignment.CenterLeft)
                .pos(5, 3).size(450, 16));
        ListWidget<IWidget, ?> rows = new ListWidget<>()
                .name("critical_status_summary")
                .pos(8, 24).size(447, 220)
                .padding(5)
                .scrollDirection(CriticalGuiStyle.scroll())
                .overlay(CriticalGuiStyle.SCROLL_EDGES);
        // Released kinds produce empty text, which hides this warning line.
        constructionLine(rows, () -> configuration().kind.isReleased() ? "" : tr("tooltip.frozen"),
                () -> 0xFFF0A028);
        for (int i = 0; i < 40; i++) {
            // Copies the loop index into a final variable so each row's supplier keeps its own
            // index.
            int row = i;
            constructionLine(rows, () -> runtimeLine(row));
        }
        page.child(rows);
        return page;
    }

    /**
     * Buttons share positions and rely on mutually exclusive enable conditions. At x 111 there are
     * build (kind selector), solar route (SOLAR) and production pause (SUN). At x 361 there are
     * recipe preview and legacy batch cancel, split by `canCancelLegacyStellarBatch`.
     */
    private ParentWidget<?> actionBar(PanelSyncManager manager) {
        ParentWidget<?> bar = new ParentWidget<>().name("critical_action_bar")
                .size(463, 34).background(CriticalGuiStyle.CARD);
        bar.child(action(manager, "power", player -> {
            // On the server the live `isKindSelector()` chooses which switch to flip, and each
            // branch toggles its switch to the opposite of the current value.
            if (multiblock.isKindSelector()) return state.setEnabled(player, !state.isConstructionEnabled());
            return state.setProductionEnabled(player, !state.isProductionEnabled());
        }).overlay(CriticalGuiStyle.fitted(this::powerLabel,
                        () -> !actionAvailable("power") ? 0xFFB8BEC8
                                : powerEnabled() ? 0xFF4CE08A : 0xFFD8D4C8, Alignment.CENTER))
                .pos(4, 2).size(101, 18)
                .tooltipBuilder(t -> {
                    t.add(tr(loomController.getValue() ? "ui.power.construction_hint"
                            : configuration().kind == CriticalMachineKind.SOLAR
                            ? "ui.power.solar_hint" : "ui.power.production_hint"));
                    // SUN machines get an extra tooltip line in production mode.
                    if (!loomController.getValue() && configuration().kind == CriticalMachineKind.SUN) {
                        t.add(tr("ui.sun.power_hint"));
                    }
                }));
        bar.child(action(manager, "build", player -> state.startConstruction(player))
                .pos(111, 2).size(105, 18)
                .setEnabledIf(w -> loomController.getValue())
                .tooltipBuilder(this::constructionTooltip)
                .tooltipAutoUpdate(true));
        bar.child(action(manager, "repair", player -> state.repairStructure(player))
                .pos(222, 2).size(105, 18)
                .setEnabledIf(w -> loomController.getValue())
                .tooltipBuilder(this::repairTooltip)
                .tooltipAutoUpdate(true));
        bar.child(action(manager, "dismantle", player -> state.startDismantle(player))
                .pos(333, 2).size(126, 18)
                .setEnabledIf(w -> loomController.getValue())
                .tooltipBuilder(this::dismantleTooltip)
                .tooltipAutoUpdate(true));
        // The label comes from the "solar.route" runtime row, translated under "ui.solar.route.".
        bar.child(action(manager, "ui.solar.change_route",
                player -> state.selectSolarSaltMode(player))
                .overlay(CriticalGuiStyle.fitted(
                        () -> tr("ui.solar.route." + runtimeValue("solar.route")),
                        () -> actionAvailable("ui.solar.change_route") ? 0xFFD8D4C8 : 0xFFB8BEC8,
                        Alignment.CENTER))
                .pos(111, 2).size(137, 18)
                .setEnabledIf(w -> !loomController.getValue()
                        && configuration().kind == CriticalMachineKind.SOLAR)
                .tooltipBuilder(t -> t.add(tr("ui.solar.route_hint"))));
        bar.child(action(manager, "ui.change_mode",
                player -> state.selectSteamMode(player))
                .overlay(CriticalGuiStyle.fitted(
                        () -> tr("steam_mode." + business.getValue().steamMode()),
                        () -> actionAvailable("ui.change_mode") ? 0xFFD8D4C8 : 0xFFB8BEC8, Alignment.CENTER))
                .pos(254, 2).size(101, 18)
                .setEnabledIf(w -> !loomController.getValue()
                        && configuration().kind == CriticalMachineKind.SOLAR)
                .tooltipBuilder(t -> t.add(tr("steam_mode." + business.getValue().steamMode())))
                .tooltipAutoUpdate(true));
        bar.child(action(manager, "ui.sun.production_pause",
                player -> state.selectStellarProductionPaused(player))
                .overlay(CriticalGuiStyle.fitted(
                        () -> tr("ui.sun.production_pause."
                                + runtimeValue("sun.production_paused")),
                        () -> actionAvailable("ui.sun.production_pause")
                                ? 0xFFD8D4C8 : 0xFFB8BEC8, Alignment.CENTER))
                .pos(111, 2).size(137, 18)
                .setEnabledIf(w -> !loomController.getValue()
                        && configuration().kind == CriticalMachineKind.SUN)
                .tooltipBuilder(t -> t.add(tr("ui.sun.power_hint"))));
        bar.child(action(manager, "ui.sun.extinguish",
                player -> state.shutdownStellar(player))
                .pos(254, 2).size(101, 18)
                .setEnabledIf(w -> !loomController.getValue()
                        && configuration().kind == CriticalMachineKind.SUN)
                .tooltipBuilder(t -> t.add(tr("ui.sun.extinguish_hint"))));
        // The preview is a plain button without a sync handler, so it acts only on the client and
        // is not gated by `actionAvailable`. It also clears any armed confirmation.
        bar.child(new ButtonWidget<>().name("critical_recipe_preview").pos(361, 2).size(98, 18)
                .background(CriticalGuiStyle.BUTTON)
                .hoverBackground(CriticalGuiStyle.HOVER)
                .overlay(CriticalGuiStyle.fitted(
                        () -> tr("ui.terminal.action.recipe"),
                        () -> 0xFFD8D4C8, Alignment.CENTER))
                .onMousePressed(button -> {
                    if (button != 0) {
                        return false;
                    }
                    armedAction = "";
                    openRecipeCatalogue();
                    return true;
                })
                .setEnabledIf(w -> !loomController.getValue()
                        && !business.getValue().canCancelLegacyStellarBatch())
                .tooltipBuilder(this::operationTooltip)
                .tooltipAutoUpdate(true));
        bar.child(action(manager, "ui.sun.cancel_legacy",
                player -> state.cancelLegacyStellarBatch(player))
                .pos(361, 2).size(98, 18)
                .setEnabledIf(w -> !loomController.getValue()
                        && business.getValue().canCancelLegacyStellarBatch())
                .tooltipBuilder(t -> t.add(tr("ui.sun.cancel_legacy_hint"))));
        bar.child(CriticalGuiStyle.label(this::actionFeedback, this::feedbackColor,
                        Alignment.CenterLeft)
                .name("critical_action_feedback")
                .pos(4, 21).size(455, 11)
                .tooltipBuilder(t -> {
                    t.add(actionFeedback());
                    // The detail key is shown only after an action has been recorded, so an idle
                    // terminal has a one-line tooltip.
                    if (!actionName.getValue().isEmpty()) {
                        t.add(tr(actionDetail.getValue()));
                    }
                })
                .tooltipAutoUpdate(true));
        return bar;
    }

    /**
     * Priority order: an armed dismantle shows its dedicated confirmation text, another armed
     * action shows the generic confirm hint with its name, no recorded action shows idle, and
     * otherwise the last action shows as accepted or refused.
     */
    private String actionFeedback() {
        if ("dismantle".equals(armedAction)) {
            return tr("ui.dismantle.confirm");
        }
        if (!armedAction.isEmpty()) {
            return tr("ui.terminal.confirm_hint") + " ? " + tr(armedAction);
        }
        if (actionName.getValue().isEmpty()) {
            return tr("ui.terminal.feedback.idle");
        }
        return tr(actionName.getValue()) + " ? "
                + tr(actionAccepted.getValue() ? "action.accepted" : "action.refused");
    }

    /**
     * Uses the same order as `actionFeedback`: an armed action takes the refusal colour, idle
     * takes the muted colour, and recorded results are coloured by acceptance.
     */
    private int feedbackColor() {
        return !armedAction.isEmpty() ? 0xFFF05A5A : actionName.getValue().isEmpty()
                ? 0xFFB8BEC8 : actionAccepted.getValue() ? 0xFF4CE08A : 0xFFF05A5A;
    }

    /**
     * This kind switch must stay aligned with `primaryMetricValue`. Kinds without a case fall back
     * to the energy label and the energy/capacity value.
     */
    private String primaryMetricLabel() {
        return tr(switch (configuration().kind) {
            case BATTERY -> "ui.runtime.chemical.heat";
            case TURBINE -> "ui.runtime.steam.heat";
            case SOLAR -> "ui.runtime.solar.dimension";
            case SUN -> "ui.runtime.sun.reserve";
            default -> "ui.energy";
        });
    }

    private String primaryMetricValue() {
        return switch (configuration().kind) {
            case BATTERY -> runtimeValue("chemical.heat");
            case TURBINE -> runtimeValue("steam.heat");
            case SOLAR -> runtimeValue("solar.dimension");
            // SUN shows two stacked values: the sustain power row, then the sustain fuel row
            // suffixed with "He-3".
            case SUN -> runtimeValue("sun.sustain_power") + "\n"
                    + runtimeValue("sun.sustain_fuel") + " He-3";
            default -> business.getValue().energy() + " / " + business.getValue().capacity() + " EU";
        };
    }

    /**
     * BATTERY and other kinds use different key prefixes for the same "sample_scope" row. SUN
     * instead shows its phase row.
     */
    private String sampleScope() {
        if (configuration().kind == CriticalMachineKind.BATTERY) {
            return tr("ui.chemical.sample_scope." + runtimeValue("sample_scope"));
        }
        return configuration().kind == CriticalMachineKind.SUN
                ? tr("ui.sun.phase." + runtimeValue("sun.phase"))
                : tr("ui.sample_scope." + runtimeValue("sample_scope"));
    }

    /**
     * This must stay aligned with `secondaryMetricValue`. The default case shows batch time.
     */
    private String secondaryMetricLabel() {
        return tr(switch (configuration().kind) {
            case BATTERY -> "ui.runtime.chemical.efficiency";
            case TURBINE -> "ui.runtime.steam.multiplier";
            case SOLAR -> "ui.runtime.solar.route";
            case SUN -> "ui.runtime.sun.ignition_paid";
            default -> "batch";
        });
    }

    private String secondaryMetricValue() {
        return switch (configuration().kind) {
            case BATTERY -> runtimeValue("chemical.efficiency");
            case TURBINE -> runtimeValue("steam.multiplier");
            case SOLAR -> tr("ui.solar.route." + runtimeValue("solar.route"));
            // Splits the paid/total pair onto two lines, for example "5 / 10" becomes "5 EU"
            // followed by "/ 10".
            case SUN -> runtimeValue("sun.ignition_paid").replace(" / ", " EU\n/ ");
            default -> time(business.getValue().batchTicks(), business.getValue().batchDuration());
        };
    }

    private String chemicalProgressSummary() {
        // Reads the snapshot once, so all three lines come from the same sample.
        CriticalBusinessSnapshot sample = business.getValue();
        return tr("ui.chemical.state." + runtimeValue(sample, "chemical.state")) + "\n"
                + tr("ui.chemical.sample_scope." + runtimeValue(sample, "sample_scope")) + "\n"
                + tr("ui.chemical.progress") + ": "
                + time(sample.batchTicks(), sample.batchDuration());
    }

    /**
     * Only the "current" state shows the recipe's name. "legacy" shows the legacy text, and any
     * other value, including a missing row's dash, shows the awaiting text.
     */
    private String chemicalRecipeTitle() {
        CriticalBusinessSnapshot sample = business.getValue();
        String status = runtimeValue(sample, "chemical.state");
        return "current".equals(status)
                ? chemicalRecipeName(runtimeValue(sample, "chemical.recipe"))
                : tr("ui.chemical.state." + ("legacy".equals(status)
                ? "legacy" : "awaiting"));
    }

    /**
     * An empty id means no recipe yet, and an id that `CriticalChemicalRecipes` does not know
     * shows the unknown text. A known recipe lists each component's fuel fluid name, for example
     * two components give "A + B".
     */
    private static String chemicalRecipeName(String id) {
        if (id.isEmpty()) {
            return tr("ui.chemical.state.awaiting");
        }
        CompoundRecipe recipe = CriticalChemicalRecipes.byId(id);
        if (recipe == null) {
            return tr("ui.chemical.recipe.unknown");
        }
        StringJoiner names = new StringJoiner(" + ");
        for (CompoundRecipe.Component component : recipe.components) {
            names.add(component.fuel.fluid.getLocalizedName());
        }
        return names.toString();
    }

    private String chemicalFlowSummary() {
        CriticalBusinessSnapshot sample = business.getValue();
        return tr("ui.chemical.efficiency_scale") + "\n"
                + tr("ui.runtime.chemical.flow") + ": " + runtimeValue(sample, "chemical.flow") + "\n"
                + tr("ui.runtime.chemical.litres") + ": " + runtimeValue(sample, "chemical.litres");
    }

    /**
     * A convenience overload that reads the current synced snapshot.
     */
    private String runtimeValue(String suffix) {
        return runtimeValue(business.getValue(), suffix);
    }

    /**
     * Does a linear scan of the snapshot's runtime rows, where column 0 is the label key and
     * column 1 the value. The suffix "solar.route" matches the row labelled
     * "ui.runtime.solar.route". If no row matches, it returns an em dash.
     */
    private static String runtimeValue(CriticalBusinessSnapshot sample, String suffix) {
        for (int i = 0; i < sample.runtimeCount(); i++) {
            if (("ui.runtime." + suffix).equals(sample.runtime(i, 0))) {
                return sample.runtime(i, 1);
            }
        }
        return "—";
    }

    /**
     * Translates a row's raw value according to its label, and for BATTERY machines also renames
     * two wireless labels. A row index at or past `runtimeCount` returns an empty string, which
     * hides the line.
     */
    private String runtimeLine(int row) {
        CriticalBusinessSnapshot sample = business.getValue();
        if (row >= sample.runtimeCount()) return "";
        String label = sample.runtime(row, 0);
        String value = sample.runtime(row, 1);
        if (label.equals("ui.runtime.chemical.state")) {
            value = tr("ui.chemical.state." + value);
        } else if (label.equals("ui.runtime.chemical.recipe")) {
            value = chemicalRecipeName(value);
        } else if (label.equals("ui.runtime.solar.water_status") || label.equals("ui.runtime.solar.salt_status")) {
            // An empty branch value is shown with the "none" key rather than a bare prefix.
            value = tr("ui.branch." + (value.isEmpty() ? "none" : value));
        } else if (label.equals("ui.runtime.solar.night")) {
            value = tr("ui.solar.night." + value);
        } else if (label.equals("ui.runtime.sample_scope")) {
            // Both the sample scope and the wireless relabelling below depend on the snapshot's
            // configured kind.
            value = tr((sample.configuration().kind == CriticalMachineKind.BATTERY
                    ? "ui.chemical.sample_scope." : "ui.sample_scope.") + value);
        } else if (label.equals("ui.runtime.sun.phase")) {
            value = tr("ui.sun.phase." + value);
        } else if (label.equals("ui.runtime.sun.production_paused")) {
            value = tr("ui.sun.paused." + value);
        } else if (label.equals("ui.runtime.solar.mode") || label.equals("ui.runtime.solar.batch_mode")) {
            value = tr("steam_mode." + value);
        } else if (label.equals("ui.runtime.solar.route") || label.equals("ui.runtime.solar.batch_route")) {
            value = tr("ui.solar.route." + value);
        } else if (label.equals("ui.runtime.solar.coolant")) {
            value = value.isEmpty() ? "—" : tr("solar.coolant." + value);
        } else if (label.equals("ui.runtime.solar.exciter")) {
            value = value.isEmpty() ? "—" : tr("solar.exciter." + value);
        } else if (label.equals("ui.runtime.solar.plasma")) {
            value = value.isEmpty() ? "—" : CriticalPlasmaCatalog.displayName(value);
        } else if (label.equals("ui.runtime.settlement")) {
            value = tr("ui.settlement." + value);
        }
        if (sample.configuration().kind == CriticalMachineKind.BATTERY) {
            if (label.equals("ui.runtime.batch_wireless")) {
                label = "ui.chemical.receivable";
            } else if (label.equals("ui.runtime.last_wireless")) {
                label = "ui.chemical.last_wireless";
            }
        }
        return tr(label) + ": " + value;
    }

    /**
     * Clamps to 0..1 and returns 0 for a non-positive maximum, which also avoids dividing by zero.
     * For example, 30/120 gives 0.25 and 150/120 gives 1.0.
     */
    private static double ratio(long value, long maximum) {
        return maximum <= 0L ? 0.0 : Math.max(0.0, Math.min(1.0, value / (double) maximum));
    }

    /**
     * Converts ticks to seconds at 20 per second, so 30 and 120 give "1.5 / 6.0 s". Locale.ROOT
     * keeps the decimal separator a dot.
     */
    private static String time(int elapsed, int duration) {
        return String.format(Locale.ROOT, "%.1f / %.1f s",
                elapsed / 20.0, duration / 20.0);
    }

    /**
     * The label string also works as a selector: "ui.energy" and "ui.secondary" pick the
     * kind-specific label suppliers, and other labels are translated directly. The progress bar is
     * hidden for the primary card and for the secondary card on BATTERY machines.
     */
    private ParentWidget<?> metric(String label, Supplier<String> value,
                                   DoubleSupplier progress, int x, int y) {
        return new ParentWidget<>().name("critical_metric_card_" + label)
                .pos(x, y).size(228, 52)
                .background(CriticalGuiStyle.CARD)
                .child(CriticalGuiStyle.label(() -> "ui.energy".equals(label)
                                        ? primaryMetricLabel() : "ui.secondary".equals(label)
                                        ? secondaryMetricLabel() : tr(label), () -> 0xFFB8BEC8,
                                Alignment.CenterLeft)
                        .pos(4, 3).size(220, 13))
                .child(textViewport("critical_metric_" + label, value, 212, 25, () -> 0xFFF0E8D8)
                        .pos(8, 18)
                        .tooltipBuilder(t -> t.add(value.get()))
                        .tooltipAutoUpdate(true))
                .child(new ParentWidget<>().pos(8, 45).size(212, 3)
                        .background(new CriticalProgressBar(progress))
                        .setEnabledIf(w -> !"ui.energy".equals(label)
                                && (configuration().kind != CriticalMachineKind.BATTERY
                                || !"ui.secondary".equals(label))));
    }

    protected ListWidget<IWidget, ?> createTerminalTextWidget(PanelSyncManager manager, ModularPanel parent) {
        ListWidget<IWidget, ?> list = new ListWidget<>();
        list.child(IKey.dynamic(() -> "EU " + business.getValue().energy() + " / " + business.getValue().capacity())
                .color(0xFFD8D4C8)
                .asWidget()
                .fullWidth()
                .marginBottom(3));
        list.child(IKey.dynamic(
                () -> tr("construction") + ' ' + business.getValue().construction.stage() + " · " + business.getValue().construction.placed()
                        + " / " + business.getValue().construction.total())
                .color(0xFFD8D4C8)
                .asWidget()
                .fullWidth()
                .marginBottom(3));
        list.child(IKey.dynamic(
                () -> tr("batch") + ' ' + business.getValue().batchTicks() + " / " + business.getValue().batchDuration() + " t")
                .color(0xFFD8D4C8)
                .asWidget()
                .fullWidth()
                .marginBottom(3));
        list.child(IKey.dynamic(() -> business.getValue().power() + " EU/t")
                .color(0xFFD8D4C8)
                .asWidget()
                .fullWidth()
                .marginBottom(3));
        list.child(IKey.dynamic(() -> tr("construction_power") + ' '
                        + configuration().tier.constructionVoltage() + " EU/t")
                .color(0xFFD8D4C8)
                .asWidget()
                .fullWidth());
        return list;
    }

    private boolean editable() {
        return permitted.getValue() && business.getValue().construction.status() == 0;
    }

    /**
     * Adds a dynamic text line in the default colour. The line disables itself whenever its text
     * is empty.
     */
    private static void constructionLine(ListWidget<IWidget, ?> list, Supplier<String> text) {
        constructionLine(list, text, () -> 0xFFD8D4C8);
    }

    private static void constructionLine(
            ListWidget<IWidget, ?> list, Supplier<String> text,
            IntSupplier color) {
        // The enable check re-runs the text supplier, so a line appears or disappears as its
        // content changes.
        list.child(CriticalGuiStyle.compactText(IKey.dynamic(text))
                .color(color)
                .fullWidth()
                .marginBottom(3)
                .setEnabledIf(w -> !text.get().isEmpty()));
    }

    /**
     * Runs on the server inside a queued action. It refuses unless the state is 0, and a kind
     * change also requires a kind-selector machine. Field 0 cycles the tier, wrapping the last
     * ordinal back to 0. Field 1 moves to the next released kind. Fields 2, 3 and 4 add the delta
     * to parallel, speed or economy. `configure` decides acceptance.
     */
    private boolean change(EntityPlayer player, int field, int delta) {
        if (state.getState() != 0
                || (field == 1 && !multiblock.isKindSelector())) {
            return false;
        }
        CriticalConfiguration cfg = state.getConfiguration();
        CriticalTier nextTier = field == 0
                ? CriticalTier.byId((cfg.tier.ordinal() + 1) % CriticalTier.values().length)
                : cfg.tier;
        CriticalMachineKind nextKind = field == 1 ? cfg.kind.nextReleased() : cfg.kind;
        return state.configure(player, nextTier, nextKind,
                cfg.parallel + (field == 2 ? delta : 0), cfg.speed + (field == 3 ? delta : 0),
                cfg.economy + (field == 4 ? delta : 0));
    }

    /**
     * Builds a gated button whose style and tooltip follow `actionAvailable` and `dangerous`. Its
     * sync handler carries the command to the server. Each call registers one sync value named
     * after the action, so action names must be unique in the panel.
     */
    private ButtonWidget<?> action(
            PanelSyncManager manager, String name, Predicate<EntityPlayer> command) {
        return new ActionButton(name)
                .name("critical_action_" + name)
                .background(new DynamicDrawable(() -> actionAvailable(name)
                        ? CriticalGuiStyle.BUTTON : CriticalGuiStyle.DISABLED))
                .hoverBackground(new DynamicDrawable(() -> actionAvailable(name)
                        ? CriticalGuiStyle.HOVER : CriticalGuiStyle.DISABLED))
                .overlay(CriticalGuiStyle.fitted(() -> actionLabel(name), () -> !actionAvailable(name)
                                ? 0xFFB8BEC8 : dangerous(name)
                                ? 0xFFF05A5A : 0xFFD8D4C8,
                        Alignment.CENTER))
                .syncHandler(interaction(manager, name, command))
                .tooltipBuilder(t -> {
                    t.addLine(tr(name));
                    if (!actionAvailable(name)) {
                        t.addLine(actionDisabledReason(name));
                    } else if (dangerous(name)) {
                        t.addLine(tr("ui.terminal.confirm_hint"));
                    }
                })
                .tooltipAutoUpdate(true);
    }

    /**
     * A requested dismantle shows a waiting label, and an armed action shows the confirm label.
     * The four named actions map to "ui.terminal.action." keys, and every other name is used as
     * its own key suffix.
     */
    private String actionLabel(String name) {
        if ("dismantle".equals(name) && business.getValue().dismantleRequested()) {
            return tr("ui.terminal.action.dismantle_waiting");
        }
        if (name.equals(armedAction)) {
            return tr("ui.terminal.action.confirm");
        }
        return tr(switch (name) {
            case "kind", "build", "repair", "dismantle" -> "ui.terminal.action." + name;
            default -> name;
        });
    }

    /**
     * These three actions need a confirming second click through `ActionButton`, and they are
     * drawn in the refusal colour while available.
     */
    private static boolean dangerous(String name) {
        return "dismantle".equals(name)
                || "ui.sun.extinguish".equals(name)
                || "ui.sun.cancel_legacy".equals(name);
    }

    /** Blocks unavailable actions and requires a second click to confirm dangerous ones. */
    private final class ActionButton extends ButtonWidget<ActionButton> {
        private final String action;

        private ActionButton(String action) {
            this.action = action;
        }

        /**
         * An unavailable action returns STOP for any mouse button before `super.onMousePressed`,
         * so the press never reaches the default button handling.
         */
        @Override
        public Result onMousePressed(int button) {
            if (!actionAvailable(action)) {
                return Result.STOP;
            }
            if (button == 0) {
                // The first left click on a dangerous action only arms it. A second left click on
                // the same armed action falls through. Other mouse buttons skip arming, but the
                // server handler ignores them anyway.
                if (dangerous(action) && !action.equals(armedAction)) {
                    armedAction = action;
                    return Result.STOP;
                }
                // Any available left-clicked action clears the armed state, so pressing another
                // button cancels a pending confirmation.
                armedAction = "";
            }
            return super.onMousePressed(button);
        }
    }

    /**
     * Client-side gating: permission comes first, then the snapshot's construction status code
     * decides. Names without a case are available whenever permitted. The server still re-checks
     * `canUse`, and each state method decides whether the command itself is accepted.
     */
    private boolean actionAvailable(String name) {
        if (!permitted.getValue()) {
            return false;
        }
        int status = business.getValue().construction.status();
        return switch (name) {
            case "kind" -> status == 0
                    && loomController.getValue();
            case "power" -> loomController.getValue()
                    || status == 2;
            case "build", "ui.build_context" -> status == 0;
            case "ui.resume_context" -> !business.getValue().construction.enabled();
            case "dismantle" -> !business.getValue().dismantleRequested()
                    && (status == 1
                    || status == 2
                    || status == 4);
            case "repair" -> status != 0;
            case "highlight_damage" -> loomController.getValue()
                    && (status == 2
                    || status == 4);
            default -> true;
        };
    }

    /**
     * Permission refusal takes precedence. After that, the dismantle-waiting and highlight cases
     * get their own texts, and the remaining names map to reason keys such as "kind" to
     * configuration and "repair" to repair.
     */
    private String actionDisabledReason(String name) {
        if (!permitted.getValue()) {
            return tr("action.permission");
        }
        if ("dismantle".equals(name) && business.getValue().dismantleRequested()) {
            return tr("ui.dismantle.await_delivery");
        }
        if ("highlight_damage".equals(name)) {
            return tr("ui.highlight.unavailable");
        }
        return tr("power".equals(name) ? "ui.power.unbuilt"
                : "ui.resume_context".equals(name) ? "ui.action.unavailable.running"
                : "ui.action.unavailable." + ("kind".equals(name) ? "configuration"
                : "build".equals(name) || "ui.build_context".equals(name) ? "build"
                : "dismantle".equals(name) ? "dismantle" : "repair"));
    }

    /**
     * Server-side handler for an action button. The command is queued and only runs
     * while the same player still has this terminal open and may use the machine.
     */
    private InteractionSyncHandler interaction(
            PanelSyncManager manager, String name, Predicate<EntityPlayer> command) {
        // Captures the opening player and their connection when the button is built, so the
        // handler stays tied to that player for its whole life.
        EntityPlayer player = viewer;
        NetHandlerPlayServer connection = ServerPacketAuthority.connection(player);
        // Counts panel openings. The click records the current count, and the queued task drops
        // itself if the panel was opened again in the meantime.
        AtomicLong openGeneration = new AtomicLong();
        manager.addOpenListener(ignored -> openGeneration.incrementAndGet());
        InteractionSyncHandler handler = new InteractionSyncHandler().setOnMousePressed(data -> {
            // Only left clicks handled on the server proceed.
            if (manager.isClient() || data.mouseButton != 0) {
                return;
            }
            ModularContainer container = manager.getContainer();
            long generation = openGeneration.get();
            // The click is ignored unless the panel is open, a container exists, the player's
            // field_71070_bA is that container and no other action is pending. The compareAndSet
            // comes last so the flag is taken only when every other check passed.
            if (!manager.getModularSyncManager().isOpen() || container == null || player == null
                    || player.field_71070_bA != container
                    || !actionPending.compareAndSet(false, true)) {
                return;
            }
            // Re-check the opening player, connection and container when the queued action runs.
            Mui2ServerActions.enqueue(() -> {
                try {
                    // The checks are repeated because state may change between click and
                    // execution. The player and connection, the open count, the open flag, the
                    // manager's player, its container and the container's own check on the player
                    // must all still match.
                    if (!ServerPacketAuthority.isCurrentPlayer(player, connection)
                            || openGeneration.get() != generation
                            || !manager.getModularSyncManager().isOpen()
                            || manager.getPlayer() != player
                            || manager.getContainer() != container
                            || player.field_71070_bA != container
                            || !container.func_75145_c(player)) {
                        return;
                    }
                    // The name is stored before the permission check, so a refused action still
                    // reports which action was refused.
                    lastAction = name;
                    if (!state.canUse(player)) {
                        lastActionAccepted = false;
                        lastActionDetail = "action.permission";
                        player.func_145747_a(new ChatComponentTranslation(
                                key("action.permission")));
                        return;
                    }
                    // The command's boolean becomes the accepted flag, and the state's display
                    // status key becomes the detail. A rejection also sends the player a chat
                    // message built from translated keys.
                    lastActionAccepted = command.test(player);
                    lastActionDetail = state.getDisplayStatusKey();
                    if (!lastActionAccepted) {
                        player.func_145747_a(new ChatComponentTranslation(key("action.rejected"),
                                new ChatComponentTranslation(key(lastAction)),
                                new ChatComponentTranslation(key(lastActionDetail))));
                    }
                } finally {
                    // Runs on every path, including early returns and exceptions, so a single
                    // failed task cannot block later clicks.
                    actionPending.set(false);
                }
            });

        });
        manager.syncValue("critical.action." + name, handler);
        return handler;
    }


    /**
     * Side 0 is the input card at x 0 and side 1 the output card at x 235. The input card lists
     * physical inputs, then network inputs, under their own headings. Below both cards sit the
     * hint text and the player's inventory slots.
     */
    private IWidget inventoryPage(PanelSyncManager manager) {
        ParentWidget<?> page = new ParentWidget<>().name("critical_page_inventory").size(463, 252);
        for (int side = 0; side < 2; side++) {
            int index = side;
            ParentWidget<?> card = new ParentWidget<>().name("critical_inventory_card_" + side)
                    .pos(side * 235, 0).size(228, 142).background(CriticalGuiStyle.CARD);
            card.child(CriticalGuiStyle.label(
                            () -> tr(index == 0 ? "input" : "output"),
                            () -> 0xFFF0A028, Alignment.CenterLeft)
                    .pos(4, 3).size(220, 14));
            ListWidget<IWidget, ?> contents = new ListWidget<>()
                    .name("critical_inventory_" + side)
                    .pos(7, 23).size(214, 112)
                    .padding(3)
                    .scrollDirection(CriticalGuiStyle.scroll())
                    .overlay(CriticalGuiStyle.SCROLL_EDGES);
            if (index == 0) {
                // The heading wording depends on whether the machine is the kind selector. The
                // lines underneath show the same snapshot inputs in both modes.
                constructionLine(contents, () -> tr(loomController.getValue()
                        ? "ui.inventory.construction_physical" : "ui.inventory.physical"),
                        () -> 0xFFF0A028);
                constructionLine(contents, () -> inventoryText(business.getValue().inputs()));
                constructionLine(contents, () -> tr("ui.inventory.network"),
                        () -> 0xFFF0A028);
                constructionLine(contents, () -> inventoryText(business.getValue().networkInputs()));
            } else {
                constructionLine(contents, () -> inventoryText(business.getValue().outputs()));
            }
            card.child(contents);
            page.child(card);
        }
        ParentWidget<?> backpack = new ParentWidget<>().name("critical_player_inventory_card")
                .pos(0, 148).size(463, 104).background(CriticalGuiStyle.CARD);
        backpack.child(CriticalGuiStyle.label(() -> tr("ui.terminal.player_inventory"),
                        () -> 0xFFB8BEC8, Alignment.CenterLeft)
                .pos(4, 3).size(220, 14));
        backpack.child(textViewport("critical_inventory_hint",
                () -> tr("ui.terminal.inventory_hint"), 205, 70).pos(9, 23));
        // Adds the player's inventory slot group, with every slot using the same background when
        // idle and when hovered.
        backpack.child(SlotGroupWidget.playerInventory((index, slot) ->
                        slot.background(CriticalGuiStyle.SLOT)
                                .hoverBackground(CriticalGuiStyle.SLOT))
                .pos(267, 19));
        page.child(backpack);
        return page;
    }

    /**
     * Engineering problems take precedence and show their status and recovery, adding the
     * highlight hint unless a dismantle is requested. Any construction status other than 2 shows
     * the unbuilt text. Otherwise a blocker's detail, or the runtime status, selects the next
     * step. For example, no blocker with "runtime.working" gives the key
     * "ui.runtime.next.working".
     */
    private String runtimeGuidance() {
        CriticalBusinessSnapshot sample = business.getValue();
        if (sample.dismantleRequested() || sample.structureDamaged()
                || sample.structureChecking()) {
            return tr("ui.engineering_status") + ": "
                    + tr(sample.engineeringStatusKey()) + "\n"
                    + tr("ui.next_action") + ": "
                    + tr(sample.engineeringRecoveryKey())
                    + (sample.dismantleRequested() ? ""
                    : "\n" + tr("ui.highlight.entry_hint"));
        }
        if (sample.construction.status() != 2) {
            return tr("ui.power.unbuilt");
        }
        String blocker = sample.runtimeBlockerKey();
        String reason = blocker.isEmpty() ? tr(sample.runtimeStatusKey())
                : sample.runtimeBlockerDetail();
        String next = blocker.isEmpty()
                ? ("runtime.working".equals(sample.runtimeStatusKey()) ? "working" : "ready")
                : blocker;
        // For SUN machines, a "runtime.power_off" blocker points to the ignition step instead of
        // the generic power-off advice.
        if (configuration().kind == CriticalMachineKind.SUN
                && "runtime.power_off".equals(blocker)) {
            next = "sun_ignite";
        }
        // The last recorded action result is appended only once an action has run.
        return tr("ui.running_status") + ": " + reason + "\n"
                + tr("ui.next_action") + ": " + tr("ui.runtime.next." + next)
                + (actionName.getValue().isEmpty() ? ""
                : "\n" + tr(actionName.getValue()) + ": "
                + tr(actionAccepted.getValue() ? "action.accepted" : "action.refused"));
    }

    /**
     * Whitespace-only inventory text counts as empty and shows the empty label.
     */
    private static String inventoryText(String value) {
        return value.trim().isEmpty() ? tr("ui.inventory.empty") : value;
    }

    /** Long Critical descriptions scroll inside their card instead of clipping. */
    private static ListWidget<IWidget, ?> textViewport(
            String name, Supplier<String> text, int width, int height) {
        // Uses the default text colour. Long text scrolls within the given size rather than
        // clipping.
        return textViewport(name, text, width, height, () -> 0xFFD8D4C8);
    }

    private static ListWidget<IWidget, ?> textViewport(
            String name, Supplier<String> text, int width, int height,
            IntSupplier color) {
        // Holds a single full-width dynamic text child, so the list's scrolling is what keeps
        // oversized text inside the card.
        return new ListWidget<>()
                .name(name).size(width, height)
                .scrollDirection(CriticalGuiStyle.scroll())
                .child(CriticalGuiStyle.compactText(IKey.dynamic(text))
                        .color(color)
                        .fullWidth());
    }

    /**
     * Reads the configuration from the synced snapshot, so the client and the server see the same
     * kind when toggling layouts.
     */
    private CriticalConfiguration configuration() {
        return business.getValue().configuration();
    }

    /**
     * Item and fluid lines are added only when non-empty. The phase, construction voltage and cost
     * hint are always shown.
     */
    private void constructionTooltip(RichTooltip tooltip) {
        tooltip.addLine(constructionView.phaseName());
        String items = business.getValue().nextItems();
        String fluids = business.getValue().nextFluids();
        if (!items.isEmpty()) tooltip.addLine(items);
        if (!fluids.isEmpty()) tooltip.addLine(fluids);
        tooltip.addLine(tr("construction_power") + ' '
                + constructionView.constructionVoltage() + " EU/t");
        tooltip.addLine(tr("cost_hint"));
    }

    private void repairTooltip(RichTooltip tooltip) {
        tooltip.addLine(tr("ui.repair.button_hint"));
        tooltip.addLine(tr("ui.repair.controller_hint"));
        tooltip.addLine(tr(business.getValue().engineeringRecoveryKey()));
        // The repair tooltip ends with the full construction tooltip.
        constructionTooltip(tooltip);
    }

    private void dismantleTooltip(RichTooltip tooltip) {
        if (!business.getValue().dismantleRequested()) {
            tooltip.addLine(tr("ui.dismantle.flow"));
        }
        // Snapshots with an economy version of 2 or higher show the current refund text. Earlier
        // versions show the legacy wording.
        tooltip.addLine(tr(business.getValue().economyVersion >= 2
                ? "ui.dismantle.refund" : "ui.dismantle.refund_legacy"));
        tooltip.addLine(tr("ui.dismantle.keep"));
        tooltip.addLine(tr("ui.dismantle.output"));
    }

    /**
     * A kind that is not released shows only the frozen line. Otherwise six per-kind sections
     * follow, then kind-specific extras, and the SUN lines are formatted with fixed numeric
     * arguments. The decorative note always comes last.
     */
    private void operationTooltip(RichTooltip tooltip) {
        CriticalMachineKind current = configuration().kind;
        if (!current.isReleased()) {
            tooltip.add(tr("tooltip.frozen"));
            return;
        }
        for (String section : new String[]{"input", "cycle", "parallel", "energy", "efficiency", "output"}) {
            tooltip.add(operationLine(section));
        }
        if (current == CriticalMachineKind.TURBINE) {
            tooltip.add(tr("operation.warmup"));
            tooltip.add(tr("operation.idle"));
        }
        if (current == CriticalMachineKind.BATTERY) {
            tooltip.add(tr("operation.battery.windows"));
            tooltip.add(tr("operation.battery.paid"));
        }
        if (current == CriticalMachineKind.SUN) {
            tooltip.add(StatCollector.func_74837_a(key("operation.sun.ignition"),
                    25_000_000_000L, 125_000L));
            tooltip.add(StatCollector.func_74837_a(key("operation.sun.heat"),
                    1_000_000L, 100L));
            tooltip.add(tr("operation.sun.pause"));
        }
        if (current == CriticalMachineKind.SOLAR) {
            tooltip.add(tr("operation.solar.night"));
        }
        tooltip.add(tr("functional.decorative"));
    }

    /**
     * Builds keys of the form "operation.<kind key>.<section>". The frozen guard returns blank
     * text for every section except "input".
     */
    private String operationLine(String section) {
        CriticalMachineKind current = configuration().kind;
        if (!current.isReleased()) {
            return "input".equals(section) ? tr("tooltip.frozen") : "";
        }
        return tr("operation." + current.key + '.' + section);
    }

    /**
     * Kind-selector terminals pass a null kind to `CriticalRecipeMaps.forKind`. Production
     * terminals pass their configured kind.
     */
    private RecipeMap<?> catalogue() {
        return CriticalRecipeMaps.forKind(
                loomController.getValue() ? null : configuration().kind);
    }

    @SideOnly(Side.CLIENT)
    private void openRecipeCatalogue() {
        RecipeMap<?> map = catalogue();
        if (map != null) {
            GuiCraftingRecipe.openRecipeGui(
                    map.getFrontend().getUIProperties().neiTransferRectId);
        }
    }

    /**
     * Every key used in this terminal is built from this prefix, for example "batch" becomes
     * "gtsr.critical.batch".
     */
    private static String key(String suffix) {
        return "gtsr.critical." + suffix;
    }

    /**
     * Translates a suffix under the prefix from `key`, so callers pass only the part after
     * "gtsr.critical.".
     */
    private static String tr(String suffix) {
        return StatCollector.func_74838_a(key(suffix));
    }

}

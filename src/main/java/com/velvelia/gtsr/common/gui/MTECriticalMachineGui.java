/*
 * Builds the ModularUI screen for a critical machine multiblock. registerSyncValues publishes
 * values read from the machine's CriticalMachineState under "critical.native.*" keys and creates
 * the synced construction panel. The extra "C" button opens that panel, and
 * createTerminalTextWidget finds the same handlers by key to draw its text lines, so both depend
 * on registration having run first. Loom controllers (isKindSelector) show loom formation and a
 * status line. Other controllers show runtime, repair or dismantle progress, and blocker lines.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;

import java.util.function.Supplier;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

public final class MTECriticalMachineGui extends MTEMultiBlockBaseGui<MTECriticalMachine> {

    /**
     * Captured once in the constructor. Every sync supplier reads from this object.
     */
    private final CriticalMachineState state;
    /**
     * Fixed at construction. It gates the construction button and picks which set of terminal
     * lines is built.
     */
    private final boolean loomController;
    /**
     * Assigned only in registerSyncValues and null before that, so the construction button's press
     * handler relies on registration having happened.
     */
    private IPanelHandler constructionPanel;

    public MTECriticalMachineGui(MTECriticalMachine multiblock) {
        super(multiblock);
        state = multiblock.getCriticalState();
        loomController = multiblock.isKindSelector();
    }

    protected Flow createButtonColumn(ModularPanel panel, PanelSyncManager syncManager) {
        return Flow.column()
            .width(18)
            .leftRel(1f, -2, 1f)
            .mainAxisAlignment(Alignment.MainAxis.END)
            .reverseLayout(true)
            .child(createPowerSwitchButton())
            .child(createStructureUpdateButton(syncManager))
            .child(new ButtonWidget<>().name("critical_native_construction")
                .setEnabledIf(widget -> loomController)
                .size(18)
                .overlay(IKey.str("C"))
                .tooltipBuilder(tooltip -> tooltip.add(IKey.lang("gtsr.critical.tab.construction")))
                .onMousePressed(button -> {
                    // Only the left mouse button (0) opens the panel. Returning false for other
                    // buttons leaves the click unconsumed.
                    if (button != 0) {
                        return false;
                    }
                    constructionPanel.openPanel();
                    return true;
                }));
    }

    @Override
    protected void registerSyncValues(PanelSyncManager syncManager) {
        super.registerSyncValues(syncManager);
        // Each key string here is looked up again by name in createTerminalTextWidget, so a
        // renamed key must change in both places.
        syncManager.syncValue("critical.native.loom", new BooleanSyncValue(state::isLoomStructureValid));
        syncManager.syncValue("critical.native.status", new IntSyncValue(state::getStatusCode));
        syncManager.syncValue("critical.native.dismantleQueued", new BooleanSyncValue(state::isDismantleRequested));
        // 0 = intact, 1 = awaiting geometry validation, 2 = known structure damage (only while status is 2)
        syncManager.syncValue(
            "critical.native.integrity",
            new IntSyncValue(
                () -> !syncManager.isClient() && state.getStatusCode() == 2
                    ? state.hasKnownStructureDamage() ? 2 : state.isGeometryValidated() ? 0 : 1
                    : 0));
        // Holds a translation suffix that the terminal passes through tr.
        syncManager.syncValue("critical.native.runtime", new StringSyncValue(state::getRuntimeStatusKey));
        // Sends the full status text only when the blocker key is exactly "runtime.blocked". Any
        // other key, including null, yields an empty string, which hides the terminal line.
        syncManager.syncValue(
            "critical.native.blocker",
            new StringSyncValue(
                () -> "runtime.blocked".equals(state.getRuntimeBlockerKey()) ? state.getStatus() : ""));
        // The builder wraps a CriticalConstructionView, bound to the child sync manager, in fixed
        // 475x230 content. TerminalViewport wraps it at that same size so it fills the panel.
        constructionPanel = syncManager.syncedPanel("critical.native.construction", true, (childSync, sync) -> {
            CriticalConstructionView constructionView = new CriticalConstructionView(state, childSync);
            ParentWidget<?> content = new ParentWidget<>().size(475, 230)
                .child(
                    (TextWidget<?>) IKey.lang("gtsr.critical.tab.construction")
                        .color(CriticalGuiStyle.TEXT_TITLE)
                        .asWidget()
                        .pos(8, 7)
                        .size(435, 12))
                .child(constructionView.create()
                    .pos(6, 22));
            return new ModularPanel("critical_native_construction").size(475, 230)
                .background(CriticalGuiStyle.PANEL)
                .child(TerminalViewport.wrapExact("critical_native_construction_viewport", content, 475, 230)
                    .sizeRel(1f))
                .child(ButtonWidget.panelCloseButton());
        });
    }

    @Override
    protected ListWidget<IWidget, ?> createTerminalTextWidget(PanelSyncManager syncManager, ModularPanel parent) {
        // These lookups by key return the handlers registered in registerSyncValues.
        BooleanSyncValue loomSync = syncManager.findSyncHandler("critical.native.loom", BooleanSyncValue.class);
        IntSyncValue statusSync = syncManager.findSyncHandler("critical.native.status", IntSyncValue.class);
        BooleanSyncValue dismantleQueuedSync = syncManager
            .findSyncHandler("critical.native.dismantleQueued", BooleanSyncValue.class);
        IntSyncValue integritySync = syncManager.findSyncHandler("critical.native.integrity", IntSyncValue.class);
        ListWidget<IWidget, ?> list = super.createTerminalTextWidget(syncManager, parent);
        if (loomController) {
            line(
                list,
                () -> (loomSync.getValue() ? EnumChatFormatting.GREEN : EnumChatFormatting.RED)
                    + tr(loomSync.getValue() ? "loom.formed" : "loom.unformed"));
            // Checks run in priority order: a queued dismantle, then damage (integrity 2), then
            // validation (1), then "status.<code>". For example, with no dismantle queued,
            // integrity 0 and status 3, the key becomes "status.3".
            line(
                list,
                () -> EnumChatFormatting.YELLOW + tr(
                    dismantleQueuedSync.getValue() ? "ui.dismantle.queued"
                        : integritySync.getValue() == 2 ? "ui.repair.damaged"
                            : integritySync.getValue() == 1 ? "ui.repair.validating" : "status." + statusSync.getValue()));
            line(list, () -> EnumChatFormatting.GRAY + tr("ui.native.loom_hint"));
        } else {
            // The runtime and blocker handlers are looked up only here because only non-loom
            // controllers display them.
            StringSyncValue runtimeSync = syncManager.findSyncHandler("critical.native.runtime", StringSyncValue.class);
            StringSyncValue blockerSync = syncManager.findSyncHandler("critical.native.blocker", StringSyncValue.class);
            line(
                list,
                () -> EnumChatFormatting.YELLOW + tr("ui.running_status") + ": " + tr(runtimeSync.getValue()));
            // Blank unless a dismantle is queued or integrity is nonzero. The server reports a
            // nonzero integrity only while the status code is 2.
            line(
                list,
                () -> !(dismantleQueuedSync.getValue() || integritySync.getValue() != 0) ? ""
                    : EnumChatFormatting.YELLOW + tr(
                        dismantleQueuedSync.getValue() ? "ui.dismantle.queued"
                            : integritySync.getValue() == 2 ? "ui.repair.damaged" : "ui.repair.validating"));
            // Shares the condition above and gives the matching follow-up hint. With integrity 1
            // and no dismantle queued, it shows "ui.repair.await_validation".
            line(
                list,
                () -> !(dismantleQueuedSync.getValue() || integritySync.getValue() != 0) ? ""
                    : EnumChatFormatting.GRAY + tr(
                        dismantleQueuedSync.getValue() ? "ui.dismantle.await_delivery"
                            : integritySync.getValue() == 2 ? "ui.repair.at_loom" : "ui.repair.await_validation"));
            // The blocker string is the machine's status text rather than a key, so it is shown
            // without tr.
            line(
                list,
                () -> blockerSync.getValue()
                    .isEmpty() ? ""
                        : EnumChatFormatting.YELLOW + blockerSync.getValue());
            line(list, () -> EnumChatFormatting.GRAY + tr("ui.native.main_hint"));
        }
        // Appended for both controller kinds, after the branch-specific lines.
        line(list, () -> EnumChatFormatting.GRAY + tr("ui.highlight.entry_hint"));
        return list;
    }

    private static void line(ListWidget<IWidget, ?> list, Supplier<String> text) {
        // IKey.dynamic re-evaluates the supplier when drawn, so the line follows sync value
        // changes without being rebuilt.
        list.child((IWidget) IKey.dynamic(text)
            .asWidget()
            .fullWidth()
            .marginBottom(2));
    }

    /**
     * Prefixes the suffix and looks it up through StatCollector. For example, "loom.formed"
     * becomes "gtsr.critical.loom.formed".
     */
    private static String tr(String suffix) {
        return StatCollector.func_74838_a("gtsr.critical." + suffix);
    }
}

/*
 * Builds the panel for a remote worker node that runs as either a miner or a driller, with three
 * pipe slots, an upgrade button and status lines. A WorkerUiSession, synced as "worker_session",
 * holds the snapshot, awaiting flag and receipt key that the widgets read. It also decides who may
 * interact, and consume() is called on it on each panel update. The next upgrade's item and cost
 * are computed only on the server and synced to the client for the button tooltip. Each
 * snapshot-based line shows a placeholder while the snapshot is null.
 */
package com.velvelia.gtsr.common.gui.mui2.worker;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.item.IItemHandler;
import com.cleanroommc.modularui.utils.item.ItemStackHandler;
import com.cleanroommc.modularui.utils.serialization.ByteBufAdapters;
import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.SlotGroupWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.gui.mui2.hub.HubClientText;
import com.velvelia.gtsr.common.gui.mui2.inventory.InventorySlots;
import com.velvelia.gtsr.common.gui.mui2.inventory.PureInventorySlot;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;

import net.minecraft.item.ItemStack;

public final class RemoteWorkerNodePanel {

    public static final String PANEL_NAME = "remote_worker_node";

    private RemoteWorkerNodePanel() {
    }

    public static ModularPanel build(MTERemoteWorkerNode machine, PosGuiData data,
                                     PanelSyncManager manager, UISettings settings) {
        WorkerUiSession session = new WorkerUiSession(data, machine);
        manager.syncValue("worker_session", session);
        // Interaction depends only on the session, so the screen stays usable just while
        // session.canUse() is true.
        settings.canInteractWith(player -> session.canUse());
        // The server asks for the item of the tier after the current one. The client and a null
        // machine yield null, and the tooltip treats a null synced item as the max-tier case.
        GenericSyncValue<ItemStack, ?> upgradeItem = GenericSyncValue.builder(ItemStack.class)
                .getter(() -> manager.isClient() || machine == null ? null
                        : machine.getWorkerUpgradeItem(machine.getWorkerUiSnapshot().tier + 1))
                .adapter(ByteBufAdapters.ITEM_STACK)
                .build();
        // This is the cost of that same next tier, or 0 on the client or without a machine. For
        // example, a snapshot at tier 2 asks for the tier 3 cost.
        IntSyncValue upgradeCost = new IntSyncValue(() -> manager.isClient() || machine == null ? 0
                : machine.getWorkerUpgradeCost(machine.getWorkerUiSnapshot().tier + 1));
        manager.syncValue("worker_upgrade_item", upgradeItem);
        manager.syncValue("worker_upgrade_cost", upgradeCost);
        // Without a machine, a fresh 3-slot handler backs the slots, so the three pipe slots and
        // their sync keys still exist.
        IItemHandler inventory = machine == null ? new ItemStackHandler(3) : machine.inventoryHandler;
        // A group size of 3 matches the "III" slot matrix below, whose widgets bind to worker_pipe
        // indices 0 to 2.
        manager.registerSlotGroup("worker_pipes", 3);
        for (int i = 0; i < 3; i++) {
            ModularSlot slot = new PureInventorySlot(inventory, i).slotGroup("worker_pipes");
            manager.itemSlot("worker_pipe", i, slot);
        }
        // The player slots are registered here; their widgets are placed at (39, 190) in the body.
        InventorySlots.registerPlayer(manager, data.getPlayer());
        Flow top = Flow.col()
                .name("worker_content")
                .pos(8, 8)
                .size(224, 176)
                .childPadding(3);
        // Before any snapshot, the title is the machine's local name, or empty without a machine.
        // With a snapshot, an empty title becomes the miner or driller default name; otherwise the
        // snapshot title is shown.
        top.child(IKey.dynamic(() -> session.snapshot == null
                                ? machine == null ? "" : machine.getLocalName()
                                : session.snapshot.title.isEmpty()
                                        ? IKey.lang(session.snapshot.miner
                                                ? "gtsr.drilling.node_miner" : "gtsr.drilling.node_driller")
                                                .getFormatted()
                                        : session.snapshot.title)
                        .asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_title")
                        .color(0xFFF0E8D8)
                        .size(224, 18))
                .child(Flow.row().size(224, 20).childPadding(10)
                        .child(SlotGroupWidget.builder()
                                .matrix("III")
                                .key('I', index -> new ItemSlot()
                                        .syncHandler("worker_pipe", index)
                                        .name("worker_pipe_" + index))
                                .slotGroup("worker_pipes")
                                .build())
                        .child(TerminalUiStyle.button("gtsr.mui2.hub.upgrade")
                                .name("worker_upgrade")
                                .size(100, 18)
                                .setEnabledIf(widget -> !session.awaiting)
                                .onMousePressed(button -> {
                                    // Only button 0 requests an upgrade, but every press is
                                    // reported as handled. The button stays disabled while
                                    // session.awaiting is set.
                                    if (button == 0) session.upgrade();
                                    return true;
                                })
                                .tooltipBuilder(tooltip -> {
                                    WorkerUiSnapshot snapshot = session.snapshot;
                                    tooltip.addLine(IKey.lang("gtsr.gui.node_upgrade.tooltip.title"));
                                    // Without a snapshot the tier counts as 0, so the tooltip
                                    // names tier 1 as next.
                                    int tier = snapshot == null ? 0 : snapshot.tier;
                                    ItemStack item = upgradeItem.getValue();
                                    if (item == null) {
                                        tooltip.addLine(IKey.lang("gtsr.gui.node_upgrade.tooltip.max"));
                                    } else {
                                        // For example, tier 2 gives the next-tier line ending in "
                                        // 3", followed by the item name and the synced cost.
                                        tooltip.addLine(IKey.str(
                                                IKey.lang("gtsr.gui.node_upgrade.tooltip.next").getFormatted()
                                                        + " " + (tier + 1)));
                                        tooltip.addLine(IKey.str(item.func_82833_r()));
                                        tooltip.addLine(IKey.str(
                                                IKey.lang("gtsr.gui.node_upgrade.tooltip.singularity").getFormatted()
                                                        + " " + upgradeCost.getIntValue()));
                                    }
                                })
                                .tooltipAutoUpdate(true)))
                .child(IKey.dynamicKey(() -> IKey.lang(session.snapshot == null
                                ? "gtsr.node.status.unknown" : session.snapshot.statusKey))
                        .asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_status")
                        .size(224, 16))
                .child(IKey.dynamic(() -> IKey.lang("gtsr.node.depth").getFormatted()
                        + ": " + (session.snapshot == null ? "—" : session.snapshot.depth))
                        .asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_depth")
                        .size(224, 14))
                .child(IKey.dynamic(() -> {
                    WorkerUiSnapshot s = session.snapshot;
                    // Miners use the pipes_retracted label and others the driller_bedrock label. A
                    // null snapshot shows the driller label with the no value.
                    return IKey.lang(s != null && s.miner
                            ? "gtsr.node.pipes_retracted" : "gtsr.node.driller_bedrock").getFormatted()
                            + ": " + IKey.lang(s != null && s.flag
                            ? "gtsr.node.yes" : "gtsr.node.no").getFormatted();
                }).asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_flag")
                        .size(224, 14))
                .child(IKey.dynamic(() -> {
                    WorkerUiSnapshot s = session.snapshot;
                    if (s == null) return "—";
                    // Tier 0 shows the base name with no numeral. Tier 3 shows enhanced III, and
                    // tier 6 shows enhanced 6, because roman() only spells out 1 to 4.
                    String prefix = s.miner ? "gtsr.gui.miner_node." : "gtsr.gui.drilling_node.";
                    return IKey.lang(prefix + "tier").getFormatted() + " "
                            + IKey.lang(prefix + (s.tier == 0 ? "base" : "enhanced")).getFormatted()
                            + (s.tier == 0 ? "" : " " + roman(s.tier));
                }).asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_tier")
                        .size(224, 14))
                .child(IKey.dynamic(() -> {
                    WorkerUiSnapshot s = session.snapshot;
                    if (s == null) return "—";
                    // Miners show their crushed mode as on or off instead of a fluid line.
                    if (s.miner) {
                        return IKey.lang("gtsr.gui.miner_node.crushed_mode").getFormatted() + ": "
                                + IKey.lang(s.crushed
                                ? "gtsr.gui.miner_node.crushed_mode.on"
                                : "gtsr.gui.miner_node.crushed_mode.off").getFormatted();
                    }
                    // Drillers show fluid name, rate and the per-8s unit, cut by
                    // HubClientText.clip at 220 within the 224-wide line.
                    return HubClientText.clip(s.fluidName + " " + s.displayRate + " "
                            + IKey.lang("gtsr.gui.drilling_node.output_per_8s").getFormatted(), 220);
                }).asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_extra")
                        .size(224, 14))
                .child(IKey.lang("gtsr.gui.node.hub_status_hint").asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_hub_hint")
                        .size(224, 22)
                        .scale(0.8f))
                .child(IKey.dynamicKey(() -> IKey.lang(session.receiptKey))
                        .asWidget()
                        .color(0xFFD8D4C8)
                        .name("worker_receipt")
                        .color(0xFFF0A028)
                        .size(224, 14));
        // The body keeps a fixed 240 by 274 layout: the content column at (8, 8) and the player
        // inventory below it.
        ParentWidget<?> body = new ParentWidget<>()
                .name("worker_body")
                .pos(0, 0)
                .size(240, 274)
                .child(top)
                .child(InventorySlots.playerWidgets().pos(39, 190));
        ModularPanel panel = ModularPanel
                .defaultPanel(PANEL_NAME, 240, 274)
                .background(TerminalUiStyle.PANEL);
        // The viewport fills the panel through sizeRel(1f), and every panel update calls
        // session.consume().
        return panel
                .child(TerminalViewport.wrap("worker_viewport", body, 240, 274).sizeRel(1f))
                .onUpdateListener(ignored -> session.consume());
    }

    /**
     * Numerals exist only for 1 to 4; any other tier, such as 5, prints as a plain number.
     */
    private static String roman(int tier) {
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> Integer.toString(tier);
        };
    }
}

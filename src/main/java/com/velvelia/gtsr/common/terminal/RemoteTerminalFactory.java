/*
 * Opens remote machine terminals for a player through one ModularUI factory instance, starting
 * from a MachineTerminalHistory entry. open checks that the entry is ready, resolves its tile,
 * wraps a Grant in the GUI data and hands it to GuiManager. On the server, createPanel picks a
 * panel builder by terminal kind; on the client, createScreen picks the screen bounds.
 * writeGuiData and readGuiData carry position, dimension, kind ordinal and epoch across the
 * network, so the client copy has no Grant. Both panel access and the canInteractWith hook go
 * through canUseRemote.
 */
package com.velvelia.gtsr.common.terminal;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.gui.MTECriticalMachineTerminalGui;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.gui.mui2.TcdsTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.entanglement.EntanglementTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalPanel;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigPanel;
import com.velvelia.gtsr.common.gui.mui2.inventory.GuardedModularContainer;
import com.velvelia.gtsr.common.gui.mui2.worker.RemoteWorkerNodePanel;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;

public final class RemoteTerminalFactory implements UIFactory<ClusterTerminalFactory.ClusterGuiData> {

    private static final RemoteTerminalFactory INSTANCE = new RemoteTerminalFactory();
    /**
     * Set by the first register call, so later calls return early instead of registering INSTANCE
     * again with GuiManager.
     */
    private static boolean registered;

    private RemoteTerminalFactory() {}

    public static void register() {
        if (registered) return;
        registered = true;
        GuiManager.registerFactory(INSTANCE);
    }

    /**
     * Returns false when the entry status is not "ready", when canUseRemote rejects the player, or
     * when GuiManager.open leaves field_71070_bA unchanged. recordOpened runs after every open
     * attempt that gets past the checks, whether or not the GUI opened.
     */
    static boolean open(EntityPlayerMP player, MachineTerminalHistory.Entry entry) {
        if (!("ready".equals(MachineTerminalHistory.status(player, entry)))) return false;
        IGregTechTileEntity base = MachineTerminalHistory.resolve(entry);

        MachineTerminalHistory.Grant grant = new MachineTerminalHistory.Grant(player, entry, base);
        ClusterTerminalFactory.ClusterGuiData data = new ClusterTerminalFactory.ClusterGuiData(
            new RemoteTerminalGuiData(player, entry.x, entry.y, entry.z, entry.dimension, entry.kind, grant));
        if (!data.canUseRemote(player)) return false;

        // Snapshot taken before opening, so the return value can tell whether GuiManager.open
        // actually replaced it.
        Object previous = player.field_71070_bA;
        GuiManager.open(INSTANCE, data, player);
        MachineTerminalHistory.recordOpened(player, base, previous);
        return player.field_71070_bA != previous;
    }

    public String getFactoryName() {
        return "gtsr:remote_machine_terminal";
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, ClusterTerminalFactory.ClusterGuiData data) {
        return data.canUseRemote(player);
    }

    @Override
    public ModularPanel createPanel(ClusterTerminalFactory.ClusterGuiData data, PanelSyncManager manager,
        UISettings settings) {
        // The check failed, so a placeholder panel is returned whose interaction predicate always
        // rejects, instead of building a machine panel.
        if (!canInteractWith(data.getPlayer(), data)) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("remote_terminal_denied");
        }
        // The stored predicate calls canUseRemote again for whichever player is checked, so this
        // check is not limited to panel creation.
        settings.canInteractWith(player -> data.canUseRemote(player));
        settings.customContainer(GuardedModularContainer::new);
        // machine is null when the tile is missing or is not a GregTech tile. The casts below pass
        // that null through, but a tile whose class does not match terminalKind fails with a
        // ClassCastException.
        IMetaTileEntity machine = data.getTileEntity() instanceof IGregTechTileEntity base ? base.getMetaTileEntity()
            : null;
        return switch (data.terminalKind) {
            case CLUSTER -> ClusterTerminalPanel
                .build(data, (MTESteamMineralLogisticsCluster) machine, manager);
            case CRITICAL -> new MTECriticalMachineTerminalGui((MTECriticalMachine) machine)
                .build(data, manager, settings);
            case TCDS -> TcdsTerminalPanel.build(data, (MTEThermoChemicalDenseSteamGenerator) machine, manager);
            case AGGREGATOR -> AggregatorConfigPanel
                .build(data, (MTECrustMatterAggregator) machine, manager, settings);
            case ENTANGLEMENT -> EntanglementTerminalPanel
                .build(data, (MTESingularityMachineBase) machine, manager);
            case WORKER -> RemoteWorkerNodePanel
                .build((MTERemoteWorkerNode) machine, data, manager, settings);
            // Every other kind is treated as a hub. hubType throws for any kind it does not map.
            default -> HubTerminalPanel.build(
                HubTerminalFactory.forType(hubType(data.terminalKind)),
                data,
                machine,
                manager);
        };
    }

    /**
     * Maps history kinds to hub UI types. DRILLING_HUB is the one renamed, becoming
     * SINGULARITY_HUB.
     */
    private static TerminalUiType hubType(MachineTerminalHistory.Kind kind) {
        return switch (kind) {
            case STEAM_HUB -> TerminalUiType.STEAM_HUB;
            case WATER_HUB -> TerminalUiType.WATER_HUB;
            case DRILLING_HUB -> TerminalUiType.SINGULARITY_HUB;
            case CACHE_NODE -> TerminalUiType.CACHE_NODE;
            default -> throw new IllegalArgumentException("Not a hub: " + kind);
        };
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(ClusterTerminalFactory.ClusterGuiData data, ModularPanel panel) {
        // Screen bounds depend only on the kind. CRITICAL and AGGREGATOR also pass a fifth
        // argument of 5.
        return switch (data.terminalKind) {
            case CRITICAL, AGGREGATOR -> new BoundedTerminalScreen("gtsr", panel, 475, 350, 5);
            case CLUSTER, ENTANGLEMENT -> new BoundedTerminalScreen("gtsr", panel, 620, 340);
            case WORKER -> new BoundedTerminalScreen("gtsr", panel, 240, 274);
            default -> new BoundedTerminalScreen("gtsr", panel, 400, 240);
        };
    }

    @Override
    public void writeGuiData(ClusterTerminalFactory.ClusterGuiData data, PacketBuffer buffer) {
        // Field order must match readGuiData exactly: four ints, one byte and one long, 25 bytes
        // in all. The kind is sent as its ordinal in a single byte.
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
        buffer.writeInt(data.targetDimension);
        buffer.writeByte(data.terminalKind.ordinal());
        buffer.writeLong(data.epoch);
    }

    @Override
    public ClusterTerminalFactory.ClusterGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        int x = buffer.readInt();
        int y = buffer.readInt();
        int z = buffer.readInt();
        int dimension = buffer.readInt();
        int kind = buffer.readUnsignedByte();
        long epoch = buffer.readLong();
        // Rejects an ordinal beyond the Kind values and any trailing bytes. For example, a 26-byte
        // buffer leaves one readable byte and throws.
        if (kind >= MachineTerminalHistory.Kind.values().length || buffer.isReadable())
            throw new IllegalArgumentException("Invalid remote terminal descriptor");

        // The client-side data gets a null Grant, so it carries only the descriptor and the epoch.
        return new ClusterTerminalFactory.ClusterGuiData(
            new RemoteTerminalGuiData(player, x, y, z, dimension, MachineTerminalHistory.Kind.values()[kind], null),
            epoch);
    }
}

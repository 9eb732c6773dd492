/*
 * Opens and guards the cluster monitoring terminal GUI as a ModularUI factory. open resolves a
 * clicked controller or logistics unit to the cluster controller. It then builds a ClusterGuiData
 * from the controller's coordinates, a clamped initial page and a fresh epoch, checks it, hands it
 * to GuiManager and records the opening in terminal history. canUse and machine run again in
 * canInteractWith, in createPanel and in the panel's interaction predicate, so access is rechecked
 * while the panel stays open. writeGuiData and readGuiData must keep the same field order: three
 * ints, one byte, one long.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.RemoteTerminalGuiData;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.FakePlayer;

/**
 * 集群监测终端的 MUI2 Factory。
 */
public final class ClusterTerminalFactory implements UIFactory<ClusterTerminalFactory.ClusterGuiData> {

    public static final String FACTORY_NAME = "gtsr:cluster_terminal";
    public static final String PANEL_NAME = "cluster_terminal";

    private static final ClusterTerminalFactory INSTANCE = new ClusterTerminalFactory();
    /**
     * Counter shared by the whole process; open and the single-argument remote constructor each
     * take its next value, so successive openings carry different epochs.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    /**
     * Plain static flag with no synchronization; it stops the factory and the server actions from
     * being registered twice.
     */
    private static boolean registered;

    public static void register() {
        if (!registered) {
            GuiManager.registerFactory(INSTANCE);
            Mui2ServerActions.register();
            registered = true;
        }
    }

    /** 从集群控制器或其所属物流单元打开终端；物流单元打开时固定进入第 1 页。 */
    public static boolean open(EntityPlayer player, IGregTechTileEntity clicked, int initialPage) {
        // Only real server-side players get past this check; fake players, client-side player
        // objects and a null tile are refused before any lookup.
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer
            || clicked == null) {
            return false;
        }
        MTESteamMineralLogisticsCluster machine;
        IMetaTileEntity mte = clicked.getMetaTileEntity();
        if (mte instanceof MTESteamMineralLogisticsCluster) {
            machine = (MTESteamMineralLogisticsCluster) mte;
        } else if (clicked.getMetaTileEntity() instanceof MTEBasicLogisticsUnit) {
            MTEBasicLogisticsUnit unit = (MTEBasicLogisticsUnit) clicked.getMetaTileEntity();
            machine = unit.getCluster();
            // A unit whose cluster no longer lists it in its topology is rejected, so the terminal
            // never opens for a cluster the unit has left.
            if (machine == null || !machine.getTopology().getLogisticsUnits().contains(unit))
                return false;
            // Replaces whatever page the caller passed; the constructor's clamp leaves 1
            // unchanged.
            initialPage = 1;
        } else {
            return false;
        }

        IGregTechTileEntity base = machine.getBaseMetaTileEntity();
        if (base == null || base.getWorld() != player.field_70170_p) {
            return false;
        }

        ClusterGuiData data = new ClusterGuiData(
            player, base.getXCoord(), base.getYCoord(), base.getZCoord(),
            initialPage, EPOCH.incrementAndGet());
        // Resolves the tile again from the data's coordinates; a mismatch means that position no
        // longer holds the controller found above.
        if (data.getTileEntity() != base || !canUse(data)) {
            return false;
        }
        // Read before GuiManager.open so that history receives the container that was open before
        // this terminal.
        Object previousContainer = player.field_71070_bA;
        GuiManager.open(INSTANCE, data, (EntityPlayerMP) player);
        MachineTerminalHistory.recordOpened(player, base, previousContainer);
        return true;
    }

    static MTESteamMineralLogisticsCluster machine(ClusterGuiData data) {
        TileEntity tile = data.getTileEntity();
        // Returns null unless the tile, its GregTech base and its meta tile entity still resolve
        // to a live cluster controller; canUse treats null as denial.
        if (tile == null || tile.func_145837_r() || !(tile instanceof IGregTechTileEntity)) {
            return null;
        }
        IGregTechTileEntity base = (IGregTechTileEntity) tile;
        if (base.isDead() || !base.canAccessData()) {
            return null;
        }
        IMetaTileEntity mte = base.getMetaTileEntity();
        return mte instanceof MTESteamMineralLogisticsCluster
            ? (MTESteamMineralLogisticsCluster) mte
            : null;
    }

    /** 远程终端走远程校验；本地终端要求玩家在 64 格内、机器有效，服务端还需开启集群终端路由。 */
    static boolean canUse(ClusterGuiData data) {
        EntityPlayer player = data.getPlayer();
        if (MachineTerminalHistory.remote(data)) {
            return MachineTerminalHistory.canUseRemote(player, data);
        }
        // Reach is compared squared: 64 * 64 = 4096, so a player offset by dx=40, dz=50 (1600 +
        // 2500 = 4100) is out of range.
        final double REACH = 64.0D;
        if (!TerminalServerSessions.canInspectLocalPosition(player, data, REACH * REACH)) {
            return false;
        }
        // The final term lets a client-side world pass without the route flag; on the server,
        // Mui2TerminalRoutes.clusterTerminal must also be set.
        return player != null
            && !player.field_70128_L
            && !(player instanceof FakePlayer)
            && player.field_70170_p == data.getWorld()
            && machine(data) != null
            && data.getSquaredDistance(player) <= REACH * REACH
            && (data.getWorld().field_72995_K || Mui2TerminalRoutes.clusterTerminal);
    }

    @Override
    public String getFactoryName() {
        return FACTORY_NAME;
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, ClusterGuiData data) {
        return player == data.getPlayer() && canUse(data);
    }

    @Override
    public ModularPanel createPanel(ClusterGuiData data, PanelSyncManager manager, UISettings settings) {
        // When access fails, returns a bare panel whose interaction predicate is always false
        // instead of building the terminal.
        if (!canUse(data)) {
            settings.canInteractWith(ep -> false);
            return ModularPanel.defaultPanel("cluster_terminal_denied");
        }
        MTESteamMineralLogisticsCluster machine = machine(data);
        TileEntity bindingTile = data.getTileEntity();
        // Captures the tile and controller at build time; if the position later holds a different
        // tile or meta tile entity, interaction fails even when canUse alone would pass.
        settings.canInteractWith(ep -> ep == data.getPlayer()
            && data.getTileEntity() == bindingTile
            && machine(data) == machine
            && canUse(data));
        return ClusterTerminalPanel.build(data, machine, manager);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(ClusterGuiData data, ModularPanel mainPanel) {
        return new BoundedTerminalScreen("gtsr", mainPanel, ClusterTerminalPanel.WIDTH, ClusterTerminalPanel.HEIGHT);
    }

    @Override
    public void writeGuiData(ClusterGuiData data, PacketBuffer buffer) {
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
        // writeByte keeps the low 8 bits; because initialPage is clamped to 0..4, readUnsignedByte
        // on the other side gets the same value back.
        buffer.writeByte(data.initialPage);
        buffer.writeLong(data.epoch);
    }

    @Override
    public ClusterGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        // Java evaluates arguments left to right, which matches the write order x, y, z, page,
        // epoch.
        return new ClusterGuiData(player,
            buffer.readInt(), buffer.readInt(), buffer.readInt(),
            buffer.readUnsignedByte(), buffer.readLong());
    }

    /** 携带初始页签和 epoch 的 GUI 数据。 */
    public static final class ClusterGuiData extends RemoteTerminalGuiData {
        public final int initialPage;
        public final long epoch;
        /**
         * Data opened through the remote path always starts at page 0 and draws a new epoch.
         */
        public ClusterGuiData(RemoteTerminalGuiData remote) {
            this(remote, EPOCH.incrementAndGet());
        }
        public ClusterGuiData(RemoteTerminalGuiData remote, long epoch) {
            super(remote);
            this.initialPage = 0;
            this.epoch = epoch;
        }
        /**
         * Clamps the page into 0..4, so 7 becomes 4 and -2 becomes 0; the epoch is kept as given,
         * so readGuiData reproduces the sender's value.
         */
        public ClusterGuiData(EntityPlayer player, int x, int y, int z,
                             int initialPage, long epoch) {
            super(player, x, y, z);
            // clamp 0..4
            this.initialPage = Math.max(0, Math.min(4, initialPage));
            this.epoch = epoch;
        }
    }
}

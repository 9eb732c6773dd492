/*
 * Lets a player open the crust matter aggregator's configuration screen for a machine at a block
 * position, using ModularUI's factory system. register adds the factory to GuiManager together
 * with Mui2ServerActions. open checks the server player and tile, opens the GUI and records the
 * container that was open before in MachineTerminalHistory. canInteractWith is the one access
 * gate: open uses it, createPanel uses it, and the predicate that createPanel installs in the
 * panel settings uses it too. The position reaches the client as three ints, written by
 * writeGuiData and read back in the same x, y, z order by readGuiData.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.FakePlayer;

public final class AggregatorConfigFactory implements UIFactory<PosGuiData> {

    /**
     * Returned by getFactoryName, which GuiManager uses to identify this factory.
     */
    public static final String FACTORY_NAME = "gtsr:aggregator_config";
    public static final String PANEL_NAME = "aggregator_config";

    private static final AggregatorConfigFactory INSTANCE = new AggregatorConfigFactory();
    /**
     * Set only after both registrations have returned, so repeated register calls do nothing; if
     * registerFactory throws, the flag stays false.
     */
    private static boolean registered;

    private AggregatorConfigFactory() {}

    public static void register() {
        if (registered) {
            return;
        }
        GuiManager.registerFactory(INSTANCE);
        // Registered here because AggregatorConfigSession queues its server-side actions through
        // Mui2ServerActions.
        Mui2ServerActions.register();
        registered = true;
    }

    /**
     * Returns false without opening anything unless the player is an EntityPlayerMP whose
     * field_70170_p is the tile's world, the tile found at base's coordinates is base itself, and
     * canInteractWith passes.
     */
    public static boolean open(EntityPlayer player, IGregTechTileEntity base) {
        if (!(player instanceof EntityPlayerMP) || base == null || player.field_70170_p != base.getWorld()) {
            return false;
        }
        EntityPlayerMP server = (EntityPlayerMP) player;
        PosGuiData data = new PosGuiData(player, base.getXCoord(), base.getYCoord(), base.getZCoord());
        // The identity check rejects a position that currently holds a different tile than the
        // base passed in.
        if (data.getTileEntity() != base || !INSTANCE.canInteractWith(player, data)) {
            return false;
        }
        // Read before GuiManager.open swaps in the new container, so the history records what was
        // open before this screen.
        Object previousContainer = player.field_71070_bA;
        GuiManager.open(INSTANCE, data, server);
        MachineTerminalHistory.recordOpened(player, base, previousContainer);
        return true;
    }

    /**
     * Returns null unless the position holds a GregTech tile whose data is accessible, the tile
     * does not report func_145837_r, and its meta tile is an aggregator. Callers treat null as "no
     * usable machine".
     */
    static MTECrustMatterAggregator machine(PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        if (!(tile instanceof IGregTechTileEntity)) {
            return null;
        }
        IGregTechTileEntity base = (IGregTechTileEntity) tile;
        if (!base.canAccessData() || data.getTileEntity().func_145837_r()) {
            return null;
        }
        IMetaTileEntity metaTile = base.getMetaTileEntity();
        return metaTile instanceof MTECrustMatterAggregator ? (MTECrustMatterAggregator) metaTile : null;
    }

    /**
     * Checks with the player stored in the data, for the session's server-side checks.
     */
    static boolean canUse(PosGuiData data) {
        return INSTANCE.canInteractWith(data.getPlayer(), data);
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        // Remote views are decided entirely by MachineTerminalHistory, and the local distance and
        // world checks below are skipped.
        if (MachineTerminalHistory.remote(data)) {
            return MachineTerminalHistory.canUseRemote(player, data);
        }
        if (!TerminalServerSessions.canInspectLocalPosition(player, data, 64.0D)) return false;
        // The route flag is consulted only when the data's world does not have field_72995_K set.
        // Squared distance must be at most 64: an offset of (4,4,4) gives 48 and passes, while
        // (5,5,5) gives 75 and fails.
        return (data.getWorld().field_72995_K || Mui2TerminalRoutes.aggregatorConfig)
                && player == data.getPlayer()
                && player.func_70089_S()
                && !(player instanceof FakePlayer)
                && player.field_70170_p == data.getWorld()
                && data.getSquaredDistance(player) <= 64.0D
                && machine(data) != null;
    }

    @Override
    public ModularPanel createPanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        // A failed check still returns a placeholder panel, but its settings predicate always
        // returns false.
        if (!canInteractWith(data.getPlayer(), data)) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("aggregator_config_denied");
        }
        MTECrustMatterAggregator machine = machine(data);
        TileEntity tile = data.getTileEntity();
        if (machine == null) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("aggregator_config_denied");
        }
        // Captures the tile and machine seen at creation, so the predicate also fails once the
        // position holds another tile or meta tile, on top of the normal access checks.
        settings.canInteractWith(player -> data.getTileEntity() == tile
                && machine(data) == machine
                && canInteractWith(player, data));
        return AggregatorConfigPanel.build(data, machine, manager, settings);
    }

    public String getFactoryName() {
        return FACTORY_NAME;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(PosGuiData data, ModularPanel panel) {
        return new BoundedTerminalScreen("gtsr", panel, 475, 350, 5);
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        // The field order must match readGuiData, which reads x, y, z.
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        return new PosGuiData(player, buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}

/*
 * Opens and serves the handheld TCDS terminal through ModularUI, keyed by machine block
 * coordinates. register installs the factory and the server action queue. open runs on the server,
 * checks the target, opens the UI and records it in the terminal history. Both sides rebuild the
 * position from the coordinates written by writeGuiData. canInteractWith is used at open time, at
 * panel creation and as the panel's ongoing access check, and on the server it adds the config
 * switch and held-item rules.
 */
package com.velvelia.gtsr.common.gui.mui2;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.items.HubTerminal;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.FakePlayer;

/**
 * MUI2 entrypoint for the handheld TCDS terminal, addressed by machine
 * coordinates.
 */
public final class TcdsTerminalFactory implements UIFactory<PosGuiData> {

    public static final String FACTORY_NAME = "gtsr:tcds_terminal";
    public static final String PANEL_NAME = "tcds_terminal";

    private static final TcdsTerminalFactory INSTANCE = new TcdsTerminalFactory();
    private static boolean registered;

    private TcdsTerminalFactory() {}

    public static void register() {
        if (!registered) {
            GuiManager.registerFactory(INSTANCE);
            Mui2ServerActions.register();
            registered = true;
        }
    }

    /**
     * Opens the terminal on the server for the given machine and records the open
     * in the terminal history.
     */
    public static boolean open(EntityPlayer player, IGregTechTileEntity base) {
        // Only server-side players can open the terminal, and the tile must be in the player's own
        // world.
        if (!(player instanceof EntityPlayerMP serverPlayer) || base == null
            || base.getWorld() != player.field_70170_p) return false;

        PosGuiData data = new PosGuiData(player, base.getXCoord(), base.getYCoord(), base.getZCoord());
        // Rejects the open when the position no longer resolves to this exact tile or when access
        // is denied.
        if (data.getTileEntity() != base || !INSTANCE.canInteractWith(player, data)) return false;
        // The open container is captured before GuiManager.open replaces it, so the history can
        // refer back to it.
        Object previousContainer = player.field_71070_bA;
        GuiManager.open(INSTANCE, data, serverPlayer);
        MachineTerminalHistory.recordOpened(player, base, previousContainer);
        return true;
    }

    /**
     * Returns the TCDS machine at the position, or null when the tile is missing, invalidated, not
     * a GregTech tile, refuses data access, or holds another machine type.
     */
    static MTEThermoChemicalDenseSteamGenerator machine(PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        if (tile != null && !tile.func_145837_r() && tile instanceof IGregTechTileEntity base
            && base.canAccessData()) {
            IMetaTileEntity metaTileEntity = base.getMetaTileEntity();
            if (metaTileEntity instanceof MTEThermoChemicalDenseSteamGenerator machine) {
                return machine;
            }
        }
        return null;
    }

    @Override
    public String getFactoryName() {
        return FACTORY_NAME;
    }

    /** Checks whether the data's player may use the terminal at the data's position. */
    static boolean canUse(PosGuiData data) {
        return INSTANCE.canInteractWith(data.getPlayer(), data);
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        // Remote routes are authorized by the terminal history instead of local checks.
        if (MachineTerminalHistory.remote(data)) return MachineTerminalHistory.canUseRemote(player, data);
        // 4096 is 64 squared, the same reach as the range check below.
        if (!TerminalServerSessions.canInspectLocalPosition(player, data, 4096.0)) return false;

        ItemStack held = player.func_70694_bm();
        double range = 64;
        // On the client the config switch and held-item checks are skipped, so only the server
        // enforces them. The distance is compared squared; for example, a player 64 blocks away
        // gives 4096 and passes.
        return (data.getWorld().field_72995_K || Mui2TerminalRoutes.tcdsTerminal) && player == data.getPlayer()
            && !player.field_70128_L
            && !(player instanceof FakePlayer)
            && player.field_70170_p == data.getWorld()
            && data.getSquaredDistance(player) <= range * range
            && machine(data) != null
            // The server also requires a hub terminal in hand.
            && (data.getWorld().field_72995_K
                || (held != null && held.func_77973_b() instanceof HubTerminal));
    }

    @Override
    public ModularPanel createPanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        // A denied request still returns a named panel, but its access check always fails.
        if (!canInteractWith(data.getPlayer(), data)) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel(PANEL_NAME + "_denied");
        }

        MTEThermoChemicalDenseSteamGenerator machine = machine(data);
        // Captured here as the reference that later access checks compare against by identity.
        TileEntity tile = data.getTileEntity();
        // Access ends once the tile or machine changes or the usual checks fail.
        settings.canInteractWith(
            player -> player.field_70170_p == tile.func_145831_w() && data.getTileEntity() == tile
                && machine(data) == machine
                && canInteractWith(player, data));
        return TcdsTerminalPanel.build(data, machine, manager);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(PosGuiData data, ModularPanel panel) {
        // Preferred size is 400x240, with the default margin of 6.
        return new BoundedTerminalScreen("gtsr", panel, 400, 240);
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        // Coordinates go out as variable-length ints in x, y, z order; readGuiData must read them
        // back in the same order.
        buffer.func_150787_b(data.getX());
        buffer.func_150787_b(data.getY());
        buffer.func_150787_b(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        // Java evaluates arguments left to right, so the three reads come back as x, y, z.
        return new PosGuiData(player, buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a());
    }
}

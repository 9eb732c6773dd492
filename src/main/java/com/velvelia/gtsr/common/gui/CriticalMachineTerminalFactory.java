/*
 * Opens the critical machine terminal, a ModularUI panel bound to a GregTech machine's block
 * position. open runs on the server: it checks the player, world, tile identity, reach and a held
 * HubTerminal, opens through GuiManager and then records the previous container in the terminal
 * history. createPanel repeats the checks; on failure it returns an empty denied panel whose
 * interaction predicate is always false. On success the panel stays usable only while the same
 * machine sits at the position and the checks still pass. The position travels as three varints,
 * x, y and z.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.items.HubTerminal;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

public final class CriticalMachineTerminalFactory implements UIFactory<PosGuiData> {
    private static final CriticalMachineTerminalFactory INSTANCE =
        new CriticalMachineTerminalFactory();

    /**
     * Makes register idempotent, so the factory is registered with GuiManager once however often
     * register is called.
     */
    private static boolean registered;

    private CriticalMachineTerminalFactory() {
    }

    public static void register() {
        if (!registered) {
            GuiManager.registerFactory(INSTANCE);
            registered = true;
        }
    }

    public static boolean open(EntityPlayer player, IGregTechTileEntity base) {
        if (!(player instanceof EntityPlayerMP serverPlayer)
            || base == null || base.getWorld() != player.field_70170_p) {
            return false;
        }
        PosGuiData data = new PosGuiData(
            player, base.getXCoord(), base.getYCoord(), base.getZCoord()
        );
        // Re-resolving the tile from the position and comparing identity rejects a stale or
        // mismatched base object.
        if (data.getTileEntity() != base
            || !INSTANCE.canInteractWith(player, data)
            || !hasTerminal(player)) {
            return false;
        }
        // Captured before GuiManager.open, which replaces the player's open container.
        Object previousContainer = player.field_71070_bA;
        GuiManager.open(INSTANCE, data, serverPlayer);
        MachineTerminalHistory.recordOpened(player, base, previousContainer);
        return true;
    }

    private static boolean hasTerminal(EntityPlayer player) {
        ItemStack held = player.func_70694_bm();
        return held != null && held.func_77973_b() instanceof HubTerminal;
    }

    /**
     * Returns null for a missing or invalidated tile, a non-GregTech tile, or a GregTech tile
     * whose meta tile is not a critical machine.
     */
    private static MTECriticalMachine machine(PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        if (tile != null && !tile.func_145837_r()
            && tile instanceof IGregTechTileEntity base
            && base.getMetaTileEntity() instanceof MTECriticalMachine machine) {
            return machine;
        }
        return null;
    }

    @Override
    public String getFactoryName() {
        return "gtsr:critical_terminal";
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        if (!TerminalServerSessions.canInspectLocalPosition(player, data, 64.0D)) {
            return false;
        }
        MTECriticalMachine machine = machine(data);
        return player == data.getPlayer() && !player.field_70128_L
            && data.getSquaredDistance(player) <= 64.0D
            && machine != null
            && machine.getCriticalState().canUse(player);
    }

    @Override
    public ModularPanel createPanel(
        PosGuiData data, PanelSyncManager manager, UISettings settings
    ) {
        // The held-terminal check applies only on the server side, where the world is not remote;
        // the client skips it.
        if (!canInteractWith(data.getPlayer(), data)
            || (!data.getWorld().field_72995_K && !hasTerminal(data.getPlayer()))) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("critical_terminal_denied");
        }
        MTECriticalMachine machine = machine(data);
        // The machine captured now is compared by identity on each check, so if the tile is
        // replaced the UI stops accepting interaction.
        settings.canInteractWith(
            player -> machine(data) == machine && canInteractWith(player, data)
        );
        return new MTECriticalMachineTerminalGui(machine).build(data, manager, settings);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(PosGuiData data, ModularPanel panel) {
        return new BoundedTerminalScreen("gtsr", panel, 475, 350, 5);
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        // The field order x, y, z must match readGuiData, which reads three varints in that
        // sequence.
        buffer.func_150787_b(data.getX());
        buffer.func_150787_b(data.getY());
        buffer.func_150787_b(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        return new PosGuiData(
            player,
            buffer.func_150792_a(),
            buffer.func_150792_a(),
            buffer.func_150792_a()
        );
    }
}

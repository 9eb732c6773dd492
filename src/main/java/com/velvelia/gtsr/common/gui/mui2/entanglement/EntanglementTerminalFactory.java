/*
 * Opens a ModularUI terminal panel for a GregTech machine found at a block position. open() runs
 * on the server: it checks the player and tile, notes the player's current container in
 * MachineTerminalHistory, then hands off to GuiManager. The position reaches the client as three
 * ints through writeGuiData and readGuiData. canInteractWith gates both the opening and the panel
 * while it stays open: remote sessions defer to MachineTerminalHistory, and local ones need a
 * live, non-fake player in the same world and in range, plus a machine with an entanglement
 * terminal. On the server the player must also hold a HubTerminal and pass the tile's own use
 * check.
 */
package com.velvelia.gtsr.common.gui.mui2.entanglement;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.items.HubTerminal;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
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

public final class EntanglementTerminalFactory implements UIFactory<PosGuiData> {

    public static final String PANEL_NAME = "entanglement_terminal";
    private static final EntanglementTerminalFactory INSTANCE = new EntanglementTerminalFactory();
    /**
     * Makes register() idempotent, so repeated calls do not register the factory or the server
     * actions a second time.
     */
    private static boolean registered;

    private EntanglementTerminalFactory() {}

    public static void register() {
        if (registered) return;
        GuiManager.registerFactory(INSTANCE);
        Mui2ServerActions.register();
        registered = true;
    }

    /**
     * Returns null unless the tile is a GregTech tile whose func_145837_r() is false and
     * canAccessData() passes, and whose meta tile entity is a singularity machine with the
     * entanglement terminal enabled.
     */
    public static MTESingularityMachineBase machine(PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        if (!(tile instanceof IGregTechTileEntity base) || tile.func_145837_r() || !base.canAccessData()) return null;
        IMetaTileEntity metaTileEntity = base.getMetaTileEntity();
        return metaTileEntity instanceof MTESingularityMachineBase machine && machine.hasEntanglementTerminal()
            ? machine
            : null;
    }

    public static boolean open(final EntityPlayer player, final IGregTechTileEntity base) {
        if (!(player instanceof EntityPlayerMP serverPlayer) || base == null
            || base.getWorld() != player.field_70170_p) {
            return false;
        }
        PosGuiData data = new PosGuiData(player, base.getXCoord(), base.getYCoord(), base.getZCoord());
        // Rebuilding the data from coordinates and comparing the result with base confirms that
        // this exact tile object still sits at that position.
        if (data.getTileEntity() != base || !INSTANCE.canInteractWith(player, data)) {
            return false;
        }
        // Read before GuiManager.open replaces the player's open container, so the history records
        // what was open before the terminal.
        Object previousContainer = player.field_71070_bA;
        GuiManager.open(INSTANCE, data, serverPlayer);
        MachineTerminalHistory.recordOpened(player, base, previousContainer);
        return true;
    }

    @Override
    public String getFactoryName() {
        return "gtsr:entanglement_terminal";
    }

    static boolean canUse(PosGuiData data) {
        return INSTANCE.canInteractWith(data.getPlayer(), data);
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        if (MachineTerminalHistory.remote(data)) return MachineTerminalHistory.canUseRemote(player, data);
        // The local-position check comes first, then the squared-distance test below; range*range
        // is 4096, so a player 64 blocks away passes and one 65 away fails.
        if (!TerminalServerSessions.canInspectLocalPosition(player, data, 4096.0D)) return false;
        ItemStack held = player.func_70694_bm();
        double range = 64.0D;
        return player == data.getPlayer() && !player.field_70128_L
            && !(player instanceof FakePlayer)
            && player.field_70170_p == data.getWorld()
            && data.getSquaredDistance(player) <= range * range
            && machine(data) != null
            && (data.getWorld().field_72995_K || (held != null && held.func_77973_b() instanceof HubTerminal
                && ((IGregTechTileEntity) data.getTileEntity()).func_70300_a(player)));
    }

    @Override
    public ModularPanel createPanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        if (!canInteractWith(data.getPlayer(), data)) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("entanglement_denied");
        }
        MTESingularityMachineBase machine = machine(data);
        TileEntity tile = data.getTileEntity();
        // Keeps the panel open only while the same tile object and the same machine instance stay
        // in place and the full interaction check still passes.
        settings.canInteractWith(player -> data.getTileEntity() == tile && machine(data) == machine && canInteractWith(player, data));
        return EntanglementTerminalPanel.build(data, machine, manager);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(PosGuiData data, ModularPanel panel) {
        return new BoundedTerminalScreen("gtsr", panel, 620, 340);
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        // Write order x, y, z must match the read order in readGuiData.
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        return new PosGuiData(player, buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}

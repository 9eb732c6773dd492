// Stand-in for ModularUI2 (host GUI library, not served): opens the UI a tile entity builds (IGuiHolder) for a player within 8 blocks of it.
package com.cleanroommc.modularui.factory;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

public class TileEntityGuiFactory implements UIFactory<PosGuiData> {
    static final TileEntityGuiFactory INSTANCE = new TileEntityGuiFactory();

    /** Opens the tile's UI for the player (on the server). */
    public <T extends TileEntity & IGuiHolder<PosGuiData>> void open(EntityPlayer player, T tile) {
        // On a client-side player or an invalid tile, this stub returns without opening anything;
        // ModularUI2 rejects such a call with an exception instead.
        if (!(player instanceof EntityPlayerMP serverPlayer) || tile.func_145837_r()) return;
        GuiManager.open(this, new PosGuiData(player, tile.field_145851_c, tile.field_145848_d, tile.field_145849_e), serverPlayer);
    }

    @Override
    public String getFactoryName() { return "tile"; }

    @SuppressWarnings("unchecked")
    private static IGuiHolder<PosGuiData> holder(PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        if (!(tile instanceof IGuiHolder<?>)) throw new IllegalStateException("No UI holder at " + data.getX() + " " + data.getY() + " " + data.getZ());
        return (IGuiHolder<PosGuiData>) tile;
    }

    @Override
    public ModularPanel createPanel(PosGuiData data, PanelSyncManager syncManager, UISettings settings) {
        return holder(data).buildUI(data, syncManager, settings);
    }

    @Override
    public ModularScreen createScreen(PosGuiData data, ModularPanel mainPanel) {
        return holder(data).createScreen(data, mainPanel);
    }

    /** The same player, while the tile is there and within 8 blocks. */
    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        return player == data.getPlayer() && tile instanceof IGuiHolder<?> && !tile.func_145837_r()
                && data.getSquaredDistance(player) <= 64.0D;
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        return new PosGuiData(player, buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}

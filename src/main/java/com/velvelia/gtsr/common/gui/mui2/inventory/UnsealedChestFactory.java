/*
 * Opens and guards the unsealed chest screen on the server, addressing the chest by its block
 * position. open() checks the player and chest, builds position data and hands it to GuiManager.
 * createPanel then builds either the real panel or a denied stub, and installs an interaction
 * check that re-runs canInteractWith while the screen is open. canOpen adds a placement rule on
 * top of canInteractWith. The client rebuilds the same position data from three ints written by
 * writeGuiData, so those two methods must keep the x, y, z order.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.TileEntityUnsealedChest;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.ForgeDirection;

public final class UnsealedChestFactory implements UIFactory<PosGuiData> {

    public static final String FACTORY_NAME = "gtsr:unsealed_chest";
    public static final String PANEL_NAME = "unsealed_chest";

    private static final UnsealedChestFactory INSTANCE = new UnsealedChestFactory();
    /**
     * Makes register() idempotent: the factory and Mui2ServerActions are registered only on the
     * first call, however often it is called.
     */
    private static boolean registered;

    private UnsealedChestFactory() {
    }

    public static void register() {
        if (!registered) {
            GuiManager.registerFactory(INSTANCE);
            Mui2ServerActions.register();
            registered = true;
        }
    }

    /**
     * Returns true only after GuiManager.open has been called. A non-server player, a null chest,
     * a failed field comparison, a position whose tile entity is not this very chest, or a failed
     * canOpen all return false.
     */
    public static boolean open(EntityPlayer player, TileEntityUnsealedChest chest) {
        if (!(player instanceof EntityPlayerMP server) || chest == null
                || chest.func_145831_w() != player.field_70170_p) {
            return false;
        }
        PosGuiData data = new PosGuiData(player, chest.field_145851_c, chest.field_145848_d, chest.field_145849_e);
        // Rebuilding from coordinates and comparing identity ensures the data points at this chest
        // instance and not at some other tile at the same spot.
        if (data.getTileEntity() != chest || !INSTANCE.canOpen(data)) {
            return false;
        }
        GuiManager.open(INSTANCE, data, server);
        return true;
    }

    // A solid block on top keeps the chest from opening.
    private boolean canOpen(PosGuiData data) {
        // The block tested is at y + 1, checked on its DOWN face, which is the face touching the
        // chest.
        return canInteractWith(data.getPlayer(), data)
                && !data.getWorld().isSideSolid(data.getX(), data.getY() + 1, data.getZ(), ForgeDirection.DOWN);
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        // Where field_72995_K is false, the UI is refused whenever the
        // Mui2TerminalRoutes.unsealedChest switch is off; where it is true, this switch is
        // skipped.
        if (!data.getWorld().field_72995_K && !Mui2TerminalRoutes.unsealedChest) return false;
        // The player must be the one the data was built for, pass func_70089_S, not be a
        // FakePlayer, have field_70170_p equal to the data's world, and be within squared distance
        // 64 (8 blocks). For example, a player 6 blocks off on x and 6 on z is at 72 and is
        // refused.
        if (player != data.getPlayer() || !player.func_70089_S() || player instanceof FakePlayer
                || player.field_70170_p != data.getWorld()
                || data.getSquaredDistance(player) > 64.0) {
            return false;
        }
        TileEntity tileEntity = data.getTileEntity();
        return tileEntity instanceof TileEntityUnsealedChest chest
                && !chest.func_145837_r()
                && chest.func_70300_a(player);
    }

    @Override
    public ModularPanel createPanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        if (!canOpen(data)) {
            // The stub panel gets an interaction check that is always false, so a screen opened
            // against a blocked or missing chest cannot be used.
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("unsealed_chest_denied");
        }
        TileEntityUnsealedChest chest = (TileEntityUnsealedChest) data.getTileEntity();
        // The tile at the position is re-read on every check, so a replaced chest ends
        // interaction. Only canInteractWith runs here, so a solid block placed on top after
        // opening is not rechecked.
        settings.canInteractWith(player -> data.getTileEntity() == chest && canInteractWith(player, data));
        return UnsealedChestPanel.build(data, chest, manager, settings);
    }

    public String getFactoryName() {
        return FACTORY_NAME;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public ModularScreen createScreen(PosGuiData data, ModularPanel panel) {
        return new ModularScreen("gtsr", panel);
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        // readGuiData reads three ints back in this same x, y, z order.
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        return new PosGuiData(player, buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}

/*
 * Runs a MinecraftServer started for the client side with one player, and gives tests player-level
 * steps. These are: placing owned machines, binding cache nodes, setting the held item, using it
 * on a block or in the air, and working the current ModularUI screen by widget name. Every acting
 * step ends with server ticks, so its effects and any sync it caused are done before the caller
 * asserts. widget, text, click and type all search the current screen's main panel, so a screen
 * must be open first. serverSide needs the player's open container to be a ModularContainer.
 */
package com.velvelia.gtsr.common.terminal;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A client start whose first player is the client's: machines placed around it, the handheld terminal in its hand,
 * and the client's screens driven as a player would (clicks, typing, Enter), each followed by a server tick.
 */
public final class TerminalFixture {
    public final MinecraftServer server;
    public final WorldServer world;
    public final EntityPlayerMP player;

    public TerminalFixture(String name) throws Exception {
        // Side.CLIENT puts a client in this process, so ModularScreen.getCurrent sees the screens
        // the server's actions open.
        server = MinecraftServer.start(Side.CLIENT);
        world = server.func_71218_a(0);
        player = server.addPlayer(name);
        player.func_70107_b(0.5, 65, 0.5);
        MachineFixtures.hatches();
        tick(1);
    }

    /** The machine placed at x, y, z, facing north, owned by the player. */
    public IGregTechTileEntity place(MetaTileEntityID id, int x, int y, int z) {
        IGregTechTileEntity tile = MachineFixtures.place(world, x, y, z, id.ID, ForgeDirection.NORTH);
        tile.setOwnerName(player.func_70005_c_());
        tile.setOwnerUuid(player.func_110124_au());
        return tile;
    }

    /** A cache node of this id bound to the hub by a creative player's right click, placed at x, 64, z. */
    public IGregTechTileEntity bound(IGregTechTileEntity hub, MetaTileEntityID node, int x, int z) {
        // The flag is turned on only around the click and the placement, as the javadoc's creative
        // player, and turned off before returning.
        player.field_71075_bZ.field_75098_d = true;
        hold(GregTechAPI.METATILEENTITIES[node.ID].getStackForm(1));
        GregTechAPI.sBlockMachines.func_149727_a(world, hub.getXCoord(), hub.getYCoord(), hub.getZCoord(), player, 1,
            0.5F, 0.5F, 0.5F);
        // The held stack is read again after the right click on the hub. Its tag is what the new
        // node receives as initial values, which carries the binding over to the node.
        ItemStack held = player.func_70694_bm();
        IGregTechTileEntity tile = place(node, x, 64, z);
        tile.setInitialValuesAsNBT(held.func_77978_p(), (short) node.ID);
        player.field_71075_bZ.field_75098_d = false;
        return tile;
    }

    public ItemStack hold(ItemStack stack) {
        // Selects hotbar slot 0 and puts the stack there, so it becomes the held item. null
        // empties the hand, and the one tick lets the server react, for example by closing the
        // screen.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.field_70462_a[0] = stack;
        tick(1);
        return stack;
    }

    public ItemStack holdTerminal() {
        // Each call builds a new terminal stack, so repeated calls give distinct terminals with
        // their own histories.
        return hold(GTSRItemList.HubTerminal.get(1));
    }

    /** Uses the held item on the block, as the server does, then ticks; whether the item took the use. */
    public boolean use(IGregTechTileEntity tile) {
        ItemStack held = player.func_70694_bm();
        // onItemUseFirst is called directly with side 1 and the block's centre as hit point, and
        // no block activation follows. The result is only whether the item took the use.
        boolean used = held.func_77973_b().onItemUseFirst(held, player, world, tile.getXCoord(), tile.getYCoord(),
            tile.getZCoord(), 1, 0.5F, 0.5F, 0.5F);
        tick(1);
        return used;
    }

    /** Uses the held item in the air, then ticks. */
    public void useInAir() {
        ItemStack held = player.func_70694_bm();
        held.func_77973_b().func_77659_a(held, world, player);
        tick(1);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** The server's side of the open UI. */
    public ModularSyncManager serverSide() {
        // Throws ClassCastException when the player's open container is not a ModularUI one, for
        // example after close.
        return ((ModularContainer) player.field_71070_bA).getSyncManager();
    }

    public ModularScreen screen() {
        return ModularScreen.getCurrent();
    }

    /** The name of the client's open main panel, or null. */
    public String panel() {
        // Returns null rather than failing when no screen is open.
        return screen() == null ? null : screen().getMainPanel().getName();
    }

    @SuppressWarnings("unchecked")
    public <T extends IWidget> T widget(String name) {
        // Unchecked cast: T is fixed by the caller's target type, so a widget of the wrong kind
        // fails with ClassCastException where the result is assigned.
        T widget = (T) WidgetTree.findByName(screen().getMainPanel(), name);
        // A missing name fails at once with the panel's name in the message, instead of handing
        // null to the caller.
        if (widget == null) throw new IllegalArgumentException("no widget " + name + " in " + panel());
        return widget;
    }

    public String text(String name) {
        TextWidget<?> widget = widget(name);
        return widget.getText();
    }

    /**
     * A left click on the widget, then three ticks: the server runs what it asked at the end of the first, its reply
     * reaches the client in the second, and the client's screen shows it in the third.
     */
    public void click(String name) {
        ((Interactable) widget(name)).onMousePressed(0);
        tick(3);
    }

    /** Clicks the field, types the text over what it holds and presses Enter, then ticks as a click does. */
    public void type(String name, String text) {
        TextFieldWidget field = widget(name);
        field.onMousePressed(0);
        while (!field.getText().isEmpty()) field.onKeyPressed('\b', 14);
        for (char c : text.toCharArray()) field.onKeyPressed(c, 0);
        field.onKeyPressed('\r', 28);
        tick(3);
    }

    public void close() {
        // With no screen open nothing is closed, but the tick still runs.
        if (screen() != null) screen().close();
        tick(1);
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): the UI factories by name, and opening a factory's UI for a player.
package com.cleanroommc.modularui.factory;

import com.cleanroommc.modularui.api.RecipeViewerSettings;
import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Opening builds the server panel with its sync manager and container, writes the factory's data into
 * a PacketBuffer as the open message, and the client end (in this process) reads it, builds its own
 * panel, sync manager, container and screen, and shows the screen; the two sync managers are then
 * joined, so each side's messages reach the other. The client end reads the message for the client's
 * player on a client start, else for the same player.
 */
public final class GuiManager {
    private static final Map<String, UIFactory<?>> FACTORIES = new LinkedHashMap<>();

    static {
        registerFactory(GuiFactories.tileEntity());
    }

    private GuiManager() {}

    /** Registers a factory under its name; a name registered twice is refused. */
    public static void registerFactory(UIFactory<?> factory) {
        String name = factory.getFactoryName();
        if (FACTORIES.containsKey(name)) throw new IllegalArgumentException("Factory with name '" + name + "' is already registered!");
        FACTORIES.put(name, factory);
    }

    public static boolean hasFactory(String name) { return FACTORIES.containsKey(name); }

    public static UIFactory<?> getFactory(String name) {
        UIFactory<?> factory = FACTORIES.get(name);
        if (factory == null) throw new IllegalArgumentException("No factory with name '" + name + "' is registered!");
        return factory;
    }

    /** Opens the factory's UI for the player: on the server, then (through the open message) on the client. */
    public static <T extends GuiData> void open(UIFactory<T> factory, T guiData, EntityPlayerMP player) {
        if (player instanceof FakePlayer) return;
        if (!FACTORIES.containsKey(factory.getFactoryName())) throw new IllegalStateException("Factory '" + factory.getFactoryName() + "' is not registered");
        player.func_71128_l();
        player.func_71117_bO();
        int windowId = player.field_71139_cq;
        ModularSyncManager syncManager = new ModularSyncManager(false);
        syncManager.setPlayer(player);
        PanelSyncManager panelSyncManager = new PanelSyncManager(syncManager, true);
        UISettings settings = new UISettings(RecipeViewerSettings.DUMMY);
        settings.canInteractWith(p -> factory.canInteractWith(p, guiData));
        ModularPanel panel = factory.createPanel(guiData, panelSyncManager, settings);
        WidgetTree.collectSyncValues(panelSyncManager, panel);
        ModularContainer container = settings.createContainer();
        container.construct(player, syncManager, settings, panel.getName(), panelSyncManager, guiData);
        syncManager.putPanel(panel.getName(), panel);
        container.field_75152_c = windowId;
        player.field_71070_bA = container;

        PacketBuffer message = new PacketBuffer(Unpooled.buffer());
        message.func_150787_b(windowId);
        try {
            message.func_150785_a(factory.getFactoryName());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        factory.writeGuiData(guiData, message);
        byte[] wire = new byte[message.readableBytes()];
        message.readBytes(wire);
        message.release();
        // ModularUI2 sends these bytes to the player's client as a network packet; this stub hands
        // them straight to the client end within this same call, so the client's side is built and
        // shown before open returns.
        ModularSyncManager clientSyncManager = openFromServer(clientPlayer(player), wire);
        ModularSyncManager.connect(syncManager, clientSyncManager);

        syncManager.onOpen();
        container.onModularContainerOpened();
        container.func_75142_b();
        // The client's first tick with the screen open: its widgets update from the values just received.
        ModularScreen screen = ModularScreen.getCurrent();
        if (screen != null && screen.getContainer() != null && screen.getContainer().getSyncManager() == clientSyncManager) screen.onUpdate();
    }

    /**
     * The player the client end opens the UI for: on a client start, the client's own player when the
     * server's player is the one the client plays as (its world the client's copy, which reads the
     * server world's blocks and tiles); else the same player, for there is no other client.
     */
    private static EntityPlayer clientPlayer(EntityPlayerMP serverPlayer) {
        Minecraft minecraft = Minecraft.func_71410_x();
        EntityPlayer local = minecraft == null ? null : minecraft.field_71439_g;
        return local != null && local.func_110124_au().equals(serverPlayer.func_110124_au()) ? local : serverPlayer;
    }

    /** The client end: reads the open message and builds and shows the client's side of the UI. */
    private static ModularSyncManager openFromServer(EntityPlayer player, byte[] wire) {
        PacketBuffer message = new PacketBuffer(Unpooled.wrappedBuffer(wire));
        int windowId = message.func_150792_a();
        UIFactory<?> factory;
        try {
            factory = getFactory(message.func_150789_c(32767));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ModularSyncManager syncManager = openClientSide(factory, player, message, windowId);
        message.release();
        return syncManager;
    }

    private static <T extends GuiData> ModularSyncManager openClientSide(UIFactory<T> factory, EntityPlayer player, PacketBuffer message, int windowId) {
        T guiData = factory.readGuiData(player, message);
        ModularSyncManager syncManager = new ModularSyncManager(true);
        syncManager.setPlayer(player);
        PanelSyncManager panelSyncManager = new PanelSyncManager(syncManager, true);
        UISettings settings = new UISettings(RecipeViewerSettings.DUMMY);
        settings.canInteractWith(p -> factory.canInteractWith(p, guiData));
        ModularPanel panel = factory.createPanel(guiData, panelSyncManager, settings);
        WidgetTree.collectSyncValues(panelSyncManager, panel);
        ModularScreen screen = factory.createScreen(guiData, panel);
        ModularContainer container = settings.createContainer();
        container.construct(player, syncManager, settings, panel.getName(), panelSyncManager, guiData);
        syncManager.putPanel(panel.getName(), panel);
        container.field_75152_c = windowId;
        // A client player of its own shows the container as its open one; the same player object keeps the server's.
        if (!(player instanceof EntityPlayerMP)) player.field_71070_bA = container;
        screen.construct(container);
        ClientGUI.open(screen);
        syncManager.onOpen();
        container.onModularContainerOpened();
        return syncManager;
    }

    /** The client closed its screen: the client side closes, then the server closes the player's container. */
    public static void closeFromClient(ModularContainer clientContainer) {
        ModularSyncManager clientSyncManager = clientContainer.getSyncManager();
        EntityPlayer clientPlayer = clientContainer.getPlayer();
        clientContainer.func_75134_a(clientPlayer);
        if (!(clientPlayer instanceof EntityPlayerMP) && clientPlayer.field_71070_bA == clientContainer) {
            clientPlayer.field_71070_bA = clientPlayer.field_71069_bz;
        }
        ModularSyncManager serverSyncManager = clientSyncManager.getOtherSide();
        if (serverSyncManager != null && serverSyncManager.getContainer() != null) {
            EntityPlayer serverPlayer = serverSyncManager.getContainer().getPlayer();
            if (serverPlayer instanceof EntityPlayerMP playerMP && playerMP.field_71070_bA == serverSyncManager.getContainer()) {
                playerMP.func_71128_l();
            }
        }
    }

    /** The server closed the player's container: the client's screen closes too. */
    public static void closeOnClient(ModularSyncManager clientSyncManager) {
        if (clientSyncManager == null || !clientSyncManager.isOpen()) return;
        ModularContainer clientContainer = clientSyncManager.getContainer();
        ModularScreen screen = ModularScreen.getCurrent();
        clientContainer.func_75134_a(clientContainer.getPlayer());
        if (screen != null && screen.getContainer() == clientContainer) screen.close();
    }
}

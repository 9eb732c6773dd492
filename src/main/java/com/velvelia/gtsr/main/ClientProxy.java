/*
 * Forwards the common proxy's hooks to the client's renderers, screens and receivers, and
 * registers the client-only handlers during init. Network and render code call these methods
 * through GTSteamReborn.proxy, so on a client they reach the classes below, while on a dedicated
 * server CommonProxy's empty bodies drop them. Altar readings are the one case that changes
 * threads: the reading is checked and shown later, on the client thread, rather than where it
 * arrived.
 */
package com.velvelia.gtsr.main;

import com.velvelia.gtsr.client.critical.CriticalDamageHighlightClient;
import com.velvelia.gtsr.client.critical.CriticalMaterialRenderer;
import com.velvelia.gtsr.client.critical.CriticalRenderAnchorRenderer;
import com.velvelia.gtsr.client.critical.IrradiatedDustRenderer;
import com.velvelia.gtsr.client.gui.mui2.lore.SpacetimeAltarStoryScreen;
import com.velvelia.gtsr.client.gui.mui2.tools.WandMenuScreens;
import com.velvelia.gtsr.client.gui.wand.GuiTuningWandSelector;
import com.velvelia.gtsr.client.lore.LoreClient;
import com.velvelia.gtsr.client.lore.NavigatorClient;
import com.velvelia.gtsr.client.lore.StructureTitleOverlay;
import com.velvelia.gtsr.client.machinevisual.MachineVisualClient;
import com.velvelia.gtsr.client.machinevisual.MachineVisualRenderer;
import com.velvelia.gtsr.client.nei.CriticalNEIShowcase;
import com.velvelia.gtsr.client.tooltip.GTSRTooltipCatalog;
import com.velvelia.gtsr.client.tooltip.GTSRTooltipHandler;
import com.velvelia.gtsr.client.workeffects.CloudParticleQueue;
import com.velvelia.gtsr.client.workeffects.WorkEffectRenderer;
import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.gtsr.common.critical.TileEntityCriticalRenderAnchor;
import com.velvelia.gtsr.common.debug.WandClient;
import com.velvelia.gtsr.common.dimension.prosperity.altar.SpacetimeAltarStoryNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;

/**
 * The client side's proxy: where the visual and highlight methods hand on to the client classes
 * that draw them (MachineVisualRenderer, MachineVisualClient, CriticalDamageHighlightClient).
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void renderMachineVisual(MachineVisualHost host, double x, double y, double z, float partialTicks) {
        MachineVisualRenderer.render(host, x, y, z, partialTicks);
    }

    @Override
    public void receiveMachineVisual(MachineVisualSnapshot snapshot) {
        MachineVisualClient.receive(snapshot);
    }

    @Override
    public void observeMachineVisual(MachineVisualHost host, long tick) {
        MachineVisualClient.observe(host, tick);
    }

    @Override
    public void registerClient() {
        // Runs once, from GTSteamReborn.init, after preInit has registered the blocks, items and
        // network channels.
        StructureTitleOverlay.register();
        MachineVisualClient.register();
        CriticalDamageHighlightClient.register();
        CriticalMaterialRenderer.register();
        // The anchor tile entity's special renderer is bound directly through Forge's
        // ClientRegistry; the other entries here go through each class's own register call.
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityCriticalRenderAnchor.class, new CriticalRenderAnchorRenderer());
        IrradiatedDustRenderer.register();
        GTSRTooltipHandler.register();
        GTSRTooltipCatalog.initialize();
        // A new CloudParticleQueue is put on the FML event bus; this class keeps no other
        // reference to that instance.
        FMLCommonHandler.instance().bus().register(new CloudParticleQueue());
        WorkEffectRenderer.listen();
        CriticalNEIShowcase.registerReloadListener();
        WandClient.init();
    }

    @Override
    public void receiveCriticalDamageHighlights(CriticalDamageHighlights.Frame frame, NetHandlerPlayClient handler) {
        CriticalDamageHighlightClient.receive(frame, handler);
    }

    /** The MUI2 family list, or the plain one when the tool menus' route is off. */
    @Override
    public void openWandFamilies() {
        // toolMenus is read on every call, so the screen that opens follows its value at that
        // moment.
        if (Mui2TerminalRoutes.toolMenus) WandMenuScreens.openFamilies();
        else Minecraft.func_71410_x().func_147108_a(new GuiTuningWandSelector());
    }

    @Override
    public void receiveLore(LoreNetwork.Snapshot snapshot) {
        LoreClient.receive(snapshot);
    }

    @Override
    public void receiveStructureTitle(LoreNetwork.StructureTitle title) {
        LoreClient.receiveTitle(title);
    }

    @Override
    public void receiveNavigator(NavigatorNetwork.Result result) {
        NavigatorClient.receive(result);
    }

    /**
     * Opens the altar's story on the client thread, if the world is still the one current at
     * receipt and the player is in the reading's dimension.
     */
    @Override
    public void receiveAltarReading(SpacetimeAltarStoryNetwork.Reading reading) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // The world is captured when the packet is handled, so the scheduled task can tell whether
        // the player has since left or changed worlds.
        WorldClient world = minecraft.field_71441_e;
        // The checks are inside the scheduled task, so they run on the client thread and test the
        // state at that moment rather than at receipt.
        minecraft.func_152344_a(() -> {
            // The screen opens only if a world was loaded at receipt, that same world is still
            // current, a player exists and the player's dimension equals reading.dimension;
            // otherwise the reading is dropped without notice.
            if (world != null && minecraft.field_71441_e == world && minecraft.field_71439_g != null
                && minecraft.field_71439_g.field_71093_bK == reading.dimension) {
                SpacetimeAltarStoryScreen.open(reading, world);
            }
        });
    }
}

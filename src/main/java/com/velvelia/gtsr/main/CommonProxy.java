/*
 * Declares every side-dependent hook as an empty method. GTSteamReborn.proxy holds this class on a
 * dedicated server and ClientProxy on a client, so callers invoke the hooks without checking the
 * side, and on a server the calls do nothing.
 */
package com.velvelia.gtsr.main;

import com.velvelia.gtsr.common.dimension.prosperity.altar.SpacetimeAltarStoryNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;
import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;

import net.minecraft.client.network.NetHandlerPlayClient;

/**
 * The server side's proxy: machine visuals and critical damage highlights are drawn only by a
 * client, so a dedicated server ignores them.
 */
public class CommonProxy {

    public void renderMachineVisual(MachineVisualHost host, double x, double y, double z, float partialTicks) {}

    public void receiveMachineVisual(MachineVisualSnapshot snapshot) {}

    public void observeMachineVisual(MachineVisualHost host, long tick) {}

    /** The client's own parts (in init); a dedicated server has none. */
    public void registerClient() {}

    /** The lore, navigator and altar story screens are a client's; a dedicated server ignores them. */
    public void receiveLore(LoreNetwork.Snapshot snapshot) {}

    public void receiveStructureTitle(LoreNetwork.StructureTitle title) {}

    public void receiveNavigator(NavigatorNetwork.Result result) {}

    /**
     * ClientProxy overrides these with the same parameters, so a new client hook first needs an
     * empty method here for callers in common code to compile.
     */
    public void receiveAltarReading(SpacetimeAltarStoryNetwork.Reading reading) {}
    public void receiveCriticalDamageHighlights(CriticalDamageHighlights.Frame frame, NetHandlerPlayClient handler) {}

    /** The tuning wand's family list, used in the air: a client's screen. */
    public void openWandFamilies() {}
}

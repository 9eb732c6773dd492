/*
 * Handles use of the handheld terminal. onItemUseFirst accepts a GT tile only when hasTerminal
 * passes, and on the server open sends it to the factory for its MachineTerminalHistory kind. Use
 * in the air opens the history screen on the server. hasTerminal and open must agree: a tile with
 * no kind passes only as a logistics unit, which is why open sends every null kind to the cluster
 * terminal.
 */
package com.velvelia.gtsr.common.items;

import com.cleanroommc.modularui.factory.GuiFactories;
import com.velvelia.gtsr.common.gui.CriticalMachineTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.gui.mui2.TcdsTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.entanglement.EntanglementTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.hub.CacheNodeEditorFactory;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigFactory;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.terminal.MachineHistoryFactory;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalUiType;
import com.velvelia.gtsr.register.CreativeTabManager;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * The handheld terminal. Used on a machine it opens that machine's terminal; used anywhere else
 * it opens the history of the machines it opened (MachineTerminalHistory keeps it under the
 * stack's "gtsr.terminalId").
 */
public class HubTerminal extends Item {

    public HubTerminal() {
        func_77655_b("HubTerminal");
        func_111206_d("gtsr:HubTerminal");
        func_77637_a(CreativeTabManager.CREATIVE_TAB);
        func_77625_d(1);
    }

    /**
     * Runs before the block is activated, so GT's own machine screen does not open. The client
     * only ends the use; the server opens the terminal, whose factory checks range and access.
     */
    @Override
    public boolean onItemUseFirst(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ) {
        TileEntity tile = world.func_147438_o(x, y, z);
        // Returning false for a tile that is neither a GT machine nor one with a terminal lets
        // normal block activation go ahead.
        if (!(tile instanceof IGregTechTileEntity base) || !hasTerminal(base)) return false;
        // The client returns true without opening anything, so the use ends on both sides while
        // only the server opens the screen.
        if (!world.field_72995_K) open(player, base);
        return true;
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // The stack is returned unchanged; nothing is consumed.
        if (!world.field_72995_K) MachineHistoryFactory.open(player);
        return stack;
    }

    /**
     * Every kind the history knows has a terminal of its own (a worker node's is its panel, its own
     * screen); a cluster's logistics unit opens its cluster's.
     */
    static boolean hasTerminal(IGregTechTileEntity base) {
        // A kind known to the history, or a logistics unit, counts as having a terminal.
        return MachineTerminalHistory.kind(base) != null || base.getMetaTileEntity() instanceof MTEBasicLogisticsUnit;
    }

    private static void open(EntityPlayer player, IGregTechTileEntity base) {
        MachineTerminalHistory.Kind kind = MachineTerminalHistory.kind(base);
        if (kind == null) {
            // A logistics unit opens the cluster terminal with 1, where a cluster controller
            // passes 0.
            ClusterTerminalFactory.open(player, base, 1);
            return;
        }
        switch (kind) {
            case CRITICAL -> CriticalMachineTerminalFactory.open(player, base);
            case STEAM_HUB -> HubTerminalFactory.open(TerminalUiType.STEAM_HUB, player, base);
            case WATER_HUB -> HubTerminalFactory.open(TerminalUiType.WATER_HUB, player, base);
            // A DRILLING_HUB opens the SINGULARITY_HUB terminal type.
            case DRILLING_HUB -> HubTerminalFactory.open(TerminalUiType.SINGULARITY_HUB, player, base);
            case CACHE_NODE -> CacheNodeEditorFactory.open(player, base);
            case CLUSTER -> ClusterTerminalFactory.open(player, base, 0);
            case TCDS -> TcdsTerminalFactory.open(player, base);
            case AGGREGATOR -> AggregatorConfigFactory.open(player, base);
            case ENTANGLEMENT -> EntanglementTerminalFactory.open(player, base);
            case WORKER -> {
                // The container is read before anything opens, so the history is given the one the
                // player had before.
                Object previousContainer = player.field_71070_bA;
                // The worker's screen opens only while Mui2TerminalRoutes.remoteWorkerNodes is
                // true.
                if (Mui2TerminalRoutes.remoteWorkerNodes) GuiFactories.tileEntity().open(player, (BaseMetaTileEntity) base);
                // The history is updated whether or not the screen above opened.
                MachineTerminalHistory.recordOpened(player, base, previousContainer);
            }
        }
    }
}

/*
 * Acts as the ModularUI factory for the steam, water and drilling hub terminals and the cache node
 * editor. Each of these four TerminalUiType values has one shared instance, registered with
 * GuiManager under its own factory name. open checks the server player and tile, builds a
 * PosGuiData, opens the UI and records it in the terminal history. canInteractWith gates panel
 * creation and then, through the panel settings, every later interaction check. writeGuiData and
 * readGuiData carry only the block coordinates to the client.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.terminal.CacheNodeTerminalData;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;
import com.velvelia.gtsr.common.terminal.TerminalUiType;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.FakePlayer;

/** Server/client MUI glue for the hub terminals and the cache node editor. */
public final class HubTerminalFactory implements UIFactory<PosGuiData> {
    public static final String STEAM_FACTORY = "gtsr:steam_hub_terminal";
    public static final String WATER_FACTORY = "gtsr:water_hub_terminal";
    public static final String DRILLING_FACTORY = "gtsr:drilling_hub_terminal";
    public static final String NODE_FACTORY = "gtsr:cache_node_editor";
    public static final String PANEL_NAME = "hub_terminal";
    private static final HubTerminalFactory STEAM = new HubTerminalFactory(
            TerminalUiType.STEAM_HUB, STEAM_FACTORY);
    private static final HubTerminalFactory WATER = new HubTerminalFactory(
            TerminalUiType.WATER_HUB, WATER_FACTORY);
    private static final HubTerminalFactory DRILLING = new HubTerminalFactory(
            TerminalUiType.SINGULARITY_HUB, DRILLING_FACTORY);
    /**
     * Package-private and left out of register(), so CacheNodeEditorFactory registers it on its
     * own.
     */
    static final HubTerminalFactory NODE = new HubTerminalFactory(
            TerminalUiType.CACHE_NODE, NODE_FACTORY);

    public final TerminalUiType type;
    private final String name;
    /**
     * Per-instance guard that makes registerInstance a no-op after its first successful run.
     */
    private boolean registered;

    private HubTerminalFactory(TerminalUiType type, String name) {
        this.type = type;
        this.name = name;
    }

    public static void register() {
        STEAM.registerInstance();
        WATER.registerInstance();
        DRILLING.registerInstance();
    }

    /**
     * Mui2ServerActions.register runs on the first registration of each instance, so it is reached
     * once for every factory that gets registered.
     */
    void registerInstance() {
        if (this.registered) return;
        GuiManager.registerFactory(this);
        Mui2ServerActions.register();
        this.registered = true;
    }

    /**
     * Any type outside the four hub terminal types throws IllegalArgumentException.
     */
    public static HubTerminalFactory forType(TerminalUiType type) {
        switch (type) {
            case STEAM_HUB:
                return STEAM;
            case WATER_HUB:
                return WATER;
            case SINGULARITY_HUB:
                return DRILLING;
            case CACHE_NODE:
                return NODE;
            default:
                throw new IllegalArgumentException("Not a hub terminal: " + type);
        }
    }

    /**
     * Returns false for non-server players, a null base, or a base in another world than the
     * player. The PosGuiData is then checked to resolve to the very same base object and to pass
     * canInteractWith before anything opens.
     */
    public static boolean open(TerminalUiType type, EntityPlayer player, IGregTechTileEntity base) {
        if (!(player instanceof EntityPlayerMP mp) || base == null
                || base.getWorld() != player.field_70170_p) return false;
        HubTerminalFactory factory = forType(type);
        PosGuiData data = new PosGuiData(player, base.getXCoord(), base.getYCoord(), base.getZCoord());
        if (data.getTileEntity() != base || !factory.canInteractWith(player, data)) return false;
        // Read before GuiManager.open so the history receives the container from before the
        // terminal opened.
        Object previousContainer = player.field_71070_bA;
        GuiManager.open(factory, data, mp);
        MachineTerminalHistory.recordOpened(player, base, previousContainer);
        return true;
    }

    /**
     * Steam and water hubs share one routing flag; each other type has its own.
     */
    public boolean enabled() {
        switch (this.type) {
            case STEAM_HUB:
            case WATER_HUB:
                return Mui2TerminalRoutes.cacheHubTerminal;
            case SINGULARITY_HUB:
                return Mui2TerminalRoutes.singularityHubTerminal;
            case CACHE_NODE:
                return Mui2TerminalRoutes.cacheNodeEditor;
            default:
                return false;
        }
    }

    /**
     * Returns null when the tile is missing, flagged by func_145837_r, not a GregTech tile, or
     * holds a meta tile of the wrong class for this factory's type. This lets callers treat null
     * as "no usable machine here".
     */
    public IMetaTileEntity machine(PosGuiData data) {
        TileEntity tile = data.getTileEntity();
        if (tile == null || tile.func_145837_r()
                || !(tile instanceof IGregTechTileEntity base)) return null;
        IMetaTileEntity mte = base.getMetaTileEntity();
        switch (this.type) {
            case STEAM_HUB:
                return mte instanceof MTESteamHubArray ? mte : null;
            case WATER_HUB:
                return mte instanceof MTEWaterHubArray ? mte : null;
            case SINGULARITY_HUB:
                return mte instanceof MTESingularityDrillingHub ? mte : null;
            case CACHE_NODE:
                return mte instanceof IHubCacheNode ? mte : null;
            default:
                return null;
        }
    }

    public String getFactoryName() {
        return this.name;
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, PosGuiData data) {
        // Remote sessions are decided by canUseRemote alone and skip every local check below.
        if (MachineTerminalHistory.remote(data))
            return MachineTerminalHistory.canUseRemote(player, data);
        if (!TerminalServerSessions.canInspectLocalPosition(player, data, 4096d)) return false;
        // The player must be the one the data was built for, not flagged field_70128_L, not a
        // FakePlayer, and in the data's world. The routing flag is consulted only when the world's
        // field_72995_K is false.
        if (player == null || data.getWorld() == null || player != data.getPlayer()
                || player.field_70128_L || player instanceof FakePlayer
                || player.field_70170_p != data.getWorld()
                || (!data.getWorld().field_72995_K && !this.enabled())
                || machine(data) == null) return false;
        // On the field_72995_K side the cache node editor allows a squared distance up to 64, that
        // is 8 blocks. Otherwise CacheNodeTerminalData.canUse decides.
        if (this.type == TerminalUiType.CACHE_NODE) {
            return data.getWorld().field_72995_K
                    ? data.getSquaredDistance(player) <= 64D
                    : CacheNodeTerminalData.canUse(player,
                            (IGregTechTileEntity) data.getTileEntity());
        }
        // A squared distance of 4096 is a 64-block radius.
        return data.getSquaredDistance(player) <= 4096D;
    }

    @Override
    public ModularPanel createPanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
        // A denied request still gets a panel, but a stub whose settings reject every player.
        if (!this.canInteractWith(data.getPlayer(), data)) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("hub_terminal_denied");
        }
        IMetaTileEntity machine = this.machine(data);
        TileEntity tile = data.getTileEntity();
        // Captures the tile and machine as they were at creation. If either object at the position
        // is later replaced, the interaction check fails, as it also does when canInteractWith
        // stops passing.
        settings.canInteractWith(player -> data.getTileEntity() == tile
                && this.machine(data) == machine && this.canInteractWith(player, data));
        return HubTerminalPanel.build(this, data, machine, manager);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(PosGuiData data, ModularPanel panel) {
        // Wraps the panel in a BoundedTerminalScreen built with the "gtsr" owner and the arguments
        // 400 and 240.
        return new BoundedTerminalScreen("gtsr", panel, 400, 240);
    }

    @Override
    public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
        // Writes x, y, z in this order; readGuiData must read them back in the same order.
        buffer.writeInt(data.getX());
        buffer.writeInt(data.getY());
        buffer.writeInt(data.getZ());
    }

    @Override
    public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
        // Java evaluates arguments left to right, so the three readInt calls map to x, y and z in
        // the order they were written.
        return new PosGuiData(player, buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}

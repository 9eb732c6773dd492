package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.mojang.authlib.GameProfile;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.velvelia.gtsr.common.machine.base.RemoteWorkerChunkTickets;
import com.velvelia.gtsr.common.gui.HubStorageGuiHelper;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalViewState;
import com.velvelia.gtsr.common.terminal.CacheHubTerminalData;
import com.velvelia.gtsr.common.terminal.SingularityHubTerminalData;
import com.velvelia.gtsr.common.terminal.TerminalUiType;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IItemList;
import appeng.util.item.AEFluidStack;
import appeng.util.item.ItemList;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.IOutputHatchTransaction;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.objects.GTUOFluid;
import gregtech.api.util.GTChunkAssociatedData;
import gregtech.common.blocks.ItemMachines;
import gregtech.common.UndergroundOil;
import io.netty.buffer.Unpooled;
import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.config.ConfigCategory;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Hubs built in the overworld of one server start, with their hatches, units and bound nodes. */
class HubArrayTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static World world;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
    }

    static IGregTechTileEntity place(int x, int y, int z, MetaTileEntityID id) {
        world.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, GregTechAPI.METATILEENTITIES[id.ID].getTileEntityBaseType(), 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, y, z);
        tile.setInitialValuesAsNBT(null, (short) id.ID);
        tile.setFrontFacing(ForgeDirection.NORTH);
        return tile;
    }

    /** Places a machine at cell (a, c) of the hub's base layer. */
    static IGregTechTileEntity cell(IGregTechTileEntity hub, int a, int c, MetaTileEntityID id) {
        int[] xyz = new int[3];
        int h = hub.getMetaTileEntity() instanceof MTESteamHubArray ? 3 : 2;
        ((MTEHubArrayBase<?>) hub.getMetaTileEntity()).getExtendedFacing().getWorldOffset(new int[] {a - h, 0, c}, xyz);
        world.func_147468_f(hub.getXCoord() + xyz[0], hub.getYCoord() + xyz[1], hub.getZCoord() + xyz[2]);
        return place(hub.getXCoord() + xyz[0], hub.getYCoord() + xyz[1], hub.getZCoord() + xyz[2], id);
    }

    /** A hub of the casing tier, three layers high, with one storage unit of the given grade. */
    static IGregTechTileEntity hub(int x, boolean steam, int tier, MetaTileEntityID unit) {
        IGregTechTileEntity tile = place(x, 64, 0, steam ? MetaTileEntityID.STEAM_HUB_ARRAY : MetaTileEntityID.WATER_HUB_ARRAY);
        ItemStack trigger = new ItemStack(GTSRItemList.HubSingularityChip.getItem(), tier);
        ((MTEHubArrayBase<?>) tile.getMetaTileEntity()).construct(trigger, false);
        cell(tile, 1, 1, unit);
        cell(tile, 0, 1, steam ? MetaTileEntityID.STEAM_HUB_INPUT_HATCH : MetaTileEntityID.WATER_HUB_INPUT_HATCH);
        cell(tile, 0, 2, steam ? MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH : MetaTileEntityID.WATER_HUB_OUTPUT_HATCH);
        ((IInventory) tile).func_70299_a(1, (tier == 3 ? GTSRItemList.ReinforcedHubSingularityChip : GTSRItemList.HubSingularityChip).get(1));
        return tile;
    }

    static MTEBasicTank tank(IGregTechTileEntity hub, int a, int c) {
        int[] xyz = new int[3];
        int h = hub.getMetaTileEntity() instanceof MTESteamHubArray ? 3 : 2;
        ((MTEHubArrayBase<?>) hub.getMetaTileEntity()).getExtendedFacing().getWorldOffset(new int[] {a - h, 0, c}, xyz);
        return (MTEBasicTank) ((IGregTechTileEntity) world.func_147438_o(hub.getXCoord() + xyz[0], hub.getYCoord() + xyz[1],
                hub.getZCoord() + xyz[2])).getMetaTileEntity();
    }

    /** A player's right click on the machine's block. */
    static boolean click(IGregTechTileEntity tile, EntityPlayer player) {
        return GregTechAPI.sBlockMachines.func_149727_a(world, tile.getXCoord(), tile.getYCoord(), tile.getZCoord(), player, 2, 0.5F, 0.5F, 0.5F);
    }

    /** A node item bound by a right click on the hub, placed at x. */
    static IHubCacheNode bind(IGregTechTileEntity hub, MetaTileEntityID nodeId, int x, FakePlayer player) {
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.field_70462_a[0] = GregTechAPI.METATILEENTITIES[nodeId.ID].getStackForm(1);
        assertTrue(click(hub, player));
        ItemStack held = player.func_70694_bm();
        world.func_147465_d(x, 64, 0, GregTechAPI.sBlockMachines, 0, 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, 64, 0);
        tile.setInitialValuesAsNBT(held.func_77978_p(), (short) nodeId.ID);
        return (IHubCacheNode) tile.getMetaTileEntity();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    static FakePlayer player(int singularities) {
        FakePlayer player = FakePlayerFactory.get((WorldServer) world, new GameProfile(null, "hub tester"));
        player.field_71071_by.field_70462_a[1] = singularities == 0 ? null : GTSRItemList.SteamEntangledSingularity.get(singularities);
        return player;
    }

    @Test
    void hubsTakeFluidThroughTheirHatchesAndExchangeItWithBoundNodesAtTheSetRateWithinTheLimit() {
        IGregTechTileEntity tile = hub(0, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTESteamHubArray hub = (MTESteamHubArray) tile.getMetaTileEntity();
        assertTrue(hub.checkStructure(true, tile));
        assertEquals(1_000_000L, hub.getTotalCapacity());
        assertEquals(1, hub.mPressureUnitCount);
        assertEquals(100_000, tank(tile, 0, 1).fill(GTModHandler.getSteam(100_000), true));
        assertEquals(0, tank(tile, 0, 1).fill(new FluidStack(FluidRegistry.WATER, 10), true));
        FluidStack out = tank(tile, 0, 2).drain(40_000, true);
        assertTrue(GTModHandler.isSteam(out) && out.amount == 40_000 && hub.getStoredFluidAmount() == 60_000L);

        FakePlayer player = player(2);
        IHubCacheNode node = bind(tile, MetaTileEntityID.STEAM_CACHE_NODE, 20, player);
        assertEquals(1, player.field_71071_by.field_70462_a[1].field_77994_a);
        assertTrue(node.isBoundToHub());
        node.setOutputMode(true);
        node.setHubTransferRate(5_000);
        node.setFluidCapacityLimit(12_000);
        ticks(20);
        assertEquals(5_000L, node.getStoredFluidAmount());
        assertEquals(55_000L, hub.getStoredFluidAmount());
        ticks(40);
        assertEquals(12_000L, node.getStoredFluidAmount());
        assertEquals(List.of(Arrays.asList(20, 64, 0, 0)), hub.getCacheNodePositions());
        node.setOutputMode(false);
        ticks(20);
        assertEquals(7_000L, node.getStoredFluidAmount());
        assertEquals(53_000L, hub.getStoredFluidAmount());

        // A water hub fed by a bound fluid output compartment, which only machines fill.
        IGregTechTileEntity waterTile = hub(40, false, 2, MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT);
        MTEWaterHubArray water = (MTEWaterHubArray) waterTile.getMetaTileEntity();
        assertTrue(water.checkStructure(true, waterTile));
        IHubCacheNode compartment = bind(waterTile, MetaTileEntityID.SINGULARITY_FLUID_OUTPUT_COMPARTMENT, 60, player);
        MTEHatchOutput hatch = (MTEHatchOutput) compartment;
        FluidStack lava = new FluidStack(FluidRegistry.LAVA, 30_000);
        assertEquals(0, hatch.fill(ForgeDirection.NORTH, lava, true));
        IOutputHatchTransaction transaction = hatch.createTransaction();
        transaction.storePartial(GTUtility.FluidId.create(lava), lava.copy(), 30_000, 30_000);
        transaction.commit();
        ticks(20);
        assertEquals(0L, compartment.getStoredFluidAmount());
        assertEquals(30_000L, water.getStoredFluidAmount());
        assertTrue(compartment.isOutputModeLocked() && !compartment.isOutputMode());
        assertNull(player.field_71071_by.field_70462_a[1]);
        assertFalse(steamHubTakesWaterNode(tile, player));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAe2StorageBusSeesTheHubsFluidAndMovesItThroughTheHubsRules() {
        IGregTechTileEntity tile = hub(80, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTESteamHubArray hub = (MTESteamHubArray) tile.getMetaTileEntity();
        assertTrue(hub.checkStructure(true, tile));
        tank(tile, 0, 1).fill(GTModHandler.getSteam(2_000), true);
        AEApi.ExternalStorageRegistry registry = AEApi.instance().registries().externalStorage();
        assertNull(registry.getHandler((TileEntity) tile, ForgeDirection.UP, StorageChannel.ITEMS, null));
        IMEInventory<IAEFluidStack> bus = registry.getHandler((TileEntity) tile, ForgeDirection.UP, StorageChannel.FLUIDS, null)
                .getInventory((TileEntity) tile, ForgeDirection.UP, StorageChannel.FLUIDS, null);
        IItemList<IAEFluidStack> seen = bus.getAvailableItems(new ItemList<>(), 0);
        assertEquals("2000mB steam", seen.iterator().next().toString());
        assertNull(bus.injectItems(AEFluidStack.create(GTModHandler.getSteam(500)), Actionable.MODULATE, null));
        assertEquals(10L, bus.injectItems(AEFluidStack.create(new FluidStack(FluidRegistry.WATER, 10)), Actionable.MODULATE, null)
                .getStackSize());
        assertEquals(1_000L, bus.extractItems(AEFluidStack.create(GTModHandler.getSteam(1_000)), Actionable.SIMULATE, null)
                .getStackSize());
        assertEquals(2_500L, hub.getStoredFluidAmount());
        bus.extractItems(AEFluidStack.create(GTModHandler.getSteam(1_000)), Actionable.MODULATE, null);
        assertEquals(1_500L, hub.getStoredFluidAmount());
        assertNull(bus.extractItems(AEFluidStack.create(new FluidStack(FluidRegistry.WATER, 10)), Actionable.MODULATE, null));
    }

    /** The drilling hub at x, z with an input hatch, an output bus and an output hatch in its front face. */
    static IGregTechTileEntity drillingHub(int x, int z) {
        IGregTechTileEntity tile = place(x, 64, z, MetaTileEntityID.SINGULARITY_DRILLING_HUB);
        MTESingularityDrillingHub hub = (MTESingularityDrillingHub) tile.getMetaTileEntity();
        hub.construct(new ItemStack(GTSRItemList.HubSingularityChip.getItem(), 1), false);
        if (GregTechAPI.METATILEENTITIES[900] == null) {
            new MTEHatchInput(900, "hatch.input.tier.03", "Input Hatch (HV)", 3);
            new MTEHatchOutputBus(901, "hatch.output_bus.tier.03", "Output Bus (HV)", 3);
            new MTEHatchOutput(902, "hatch.output.tier.03", "Output Hatch (HV)", 3);
        }
        for (int a = 0; a < 3; a++) {
            int[] xyz = new int[3];
            hub.getExtendedFacing().getWorldOffset(new int[] {a - 1, -1, 0}, xyz);
            world.func_147468_f(x + xyz[0], 64 + xyz[1], z + xyz[2]);
            world.func_147465_d(x + xyz[0], 64 + xyz[1], z + xyz[2], GregTechAPI.sBlockMachines, 0, 2);
            ((IGregTechTileEntity) world.func_147438_o(x + xyz[0], 64 + xyz[1], z + xyz[2])).setInitialValuesAsNBT(null, (short) (900 + a));
        }
        assertTrue(hub.checkStructure(true, tile));
        hub.mInputHatches.get(0).fill(GTModHandler.getSuperHeatedSteam(20_000), true);
        return tile;
    }

    static IGregTechTileEntity worker(IGregTechTileEntity hub, MetaTileEntityID id, int x, int z, FakePlayer player) {
        player.field_71071_by.field_70462_a[0] = GregTechAPI.METATILEENTITIES[id.ID].getStackForm(1);
        assertTrue(click(hub, player));
        world.func_147465_d(x, 64, z, GregTechAPI.sBlockMachines, 0, 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, 64, z);
        tile.setInitialValuesAsNBT(player.func_70694_bm().func_77978_p(), (short) id.ID);
        ((IInventory) tile).func_70299_a(0, GTModHandler.getIC2Item("miningPipe", 4));
        return tile;
    }

    static byte[] header(IGregTechTileEntity node, Object... rest) {
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        out.writeInt(node.getXCoord());
        out.writeInt(node.getYCoord());
        out.writeInt(node.getZCoord());
        out.writeInt(0);
        for (Object value : rest) {
            if (value instanceof Boolean b) out.writeBoolean(b);
            else if (value instanceof Long l) out.writeLong(l);
            else ByteBufUtils.writeUTF8String(out, (String) value);
        }
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    @Test
    void aDrillingHubPaysItsBoundWorkersInSteamTakesTheirYieldKeepsTheirChunksAndTheTerminalDrivesThem() throws Exception {
        // What the Critical chunk ticket manager's register does at the start.
        RemoteWorkerChunkTickets.register(server.mod("gtsr"), new ForgeChunkManager.OrderedLoadingCallback() {
            @Override public void ticketsLoaded(List<ForgeChunkManager.Ticket> tickets, World w) {}

            @Override public List<ForgeChunkManager.Ticket> ticketsLoaded(List<ForgeChunkManager.Ticket> tickets, World w, int max) {
                return tickets;
            }
        });
        IGregTechTileEntity tile = drillingHub(0, -60);
        MTESingularityDrillingHub hub = (MTESingularityDrillingHub) tile.getMetaTileEntity();
        FakePlayer fake = player(3);
        IGregTechTileEntity minerTile = worker(tile, MetaTileEntityID.SINGULARITY_MINER_NODE, 40, -60, fake);
        MTERemoteWorkerNode miner = (MTERemoteWorkerNode) minerTile.getMetaTileEntity();
        Block ore = GameRegistry.registerBlock(new Block(), "test_iron_ore");
        world.func_147465_d(41, 63, -60, ore, 0, 2);
        world.func_147465_d(40, 62, -61, ore, 0, 2);
        ticks(40);
        assertTrue(RemoteWorkerChunkTickets.hasSelf((TileEntity) minerTile));
        assertTrue(ForgeChunkManager.getPersistentChunksFor(world).containsKey(new ChunkCoordIntPair(0, -4)));
        assertEquals(List.of(Arrays.asList(40, 64, -60, 0)), hub.getNodePositions());
        assertEquals("gtsr.node.status.working", miner.getWorkerUiSnapshot().statusKey);
        assertTrue(world.func_147437_c(41, 63, -60) && world.func_147437_c(40, 62, -61));
        assertEquals(2, hub.mOutputBusses.get(0).func_70301_a(0).field_77994_a);
        assertEquals(20_000 - 2 * MTERemoteWorkerNode.STEAM_PER_OPERATION, hub.mInputHatches.get(0).getFluidAmount());
        assertEquals(2, ((IInventory) minerTile).func_70301_a(0).field_77994_a);

        EntityPlayerMP op = server.addPlayer("operator");
        op.field_71071_by.field_70462_a[3] = GTSRItemList.HubSingularityChip.get(1);
        op.field_71071_by.field_70462_a[4] = GTSRItemList.SteamEntangledSingularity.get(4);
        SingularityHubTerminalData.executeAction(hub, op, 3, header(minerTile));
        SingularityHubTerminalData.executeAction(hub, op, 4, header(minerTile, "\u00a7cDeep \u0007one"));
        SingularityHubTerminalData.executeAction(hub, op, 1, header(minerTile, false));
        SingularityHubTerminalData.executeAction(hub, op, 2, header(minerTile));
        List<SingularityHubTerminalData.HubNodeInfo> rows = SingularityHubTerminalData.readList(
                SingularityHubTerminalData.assembleSnapshot(hub));
        SingularityHubTerminalData.HubNodeInfo row = rows.get(0);
        assertTrue(row.isMiner && !row.allowed && !row.retractable && row.tier == 1 && "Deep one".equals(row.name));
        assertNull(op.field_71071_by.field_70462_a[3]);
        assertEquals(4, ((IInventory) minerTile).func_70301_a(0).field_77994_a);
        ticks(20);
        assertEquals("gtsr.node.status.stopped", miner.getWorkerUiSnapshot().statusKey);
        assertFalse(RemoteWorkerChunkTickets.hasSelf((TileEntity) minerTile));

        // A drilling node on bedrock pumps its chunk's underground fluid into the hub's output hatch.
        IGregTechTileEntity drillTile = worker(tile, MetaTileEntityID.SINGULARITY_DRILLING_NODE, -40, -60, player(1));
        world.func_147465_d(-40, 63, -60, Blocks.field_150357_h, 0, 2);
        Field storage = UndergroundOil.class.getDeclaredField("STORAGE");
        storage.setAccessible(true);
        Constructor<?> data = Class.forName("gregtech.common.UndergroundOil$ChunkData")
                .getDeclaredConstructor(int.class, GTUOFluid.class, String.class, boolean.class);
        data.setAccessible(true);
        GTUOFluid vein = new GTUOFluid(new ConfigCategory("test"));
        vein.Registry = "lava";
        vein.DecreasePerOperationAmount = 5;
        Method set = GTChunkAssociatedData.class.getDeclaredMethod("set", World.class, int.class, int.class,
                GTChunkAssociatedData.IData.class);
        set.setAccessible(true);
        set.invoke(storage.get(null), world, -3, -4, data.newInstance(100_000, vein, "test", true));
        ticks(20);
        assertEquals(1_000, hub.mOutputHatches.get(0).getFluidAmount());
        assertEquals(99_995, UndergroundOil.undergroundOil(world, -3, -4, -1f).amount);
        assertTrue(((MTERemoteWorkerNode) drillTile.getMetaTileEntity()).getWorkerUiSnapshot().flag);
        assertTrue(RemoteWorkerChunkTickets.hasSelf((TileEntity) drillTile));
        // Broken, the node hands back its tickets and leaves the hub's list.
        GregTechAPI.sBlockMachines.removedByPlayer(world, op, -40, 64, -60, true);
        assertFalse(RemoteWorkerChunkTickets.hasSelf((TileEntity) drillTile));
        assertEquals(List.of(Arrays.asList(40, 64, -60, 0)), hub.getNodePositions());
    }

    static List<CacheHubTerminalData.CacheNodeInfo> rows(MTEHubArrayBase<?> hub) {
        return CacheHubTerminalData.readList(CacheHubTerminalData.assembleSnapshot(TerminalUiType.STEAM_HUB, hub));
    }

    @Test
    void theHubTerminalListsTheNodesItsActionsChangeThemAndBadCommandsChangeNothing() {
        IGregTechTileEntity tile = hub(-60, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTESteamHubArray hub = (MTESteamHubArray) tile.getMetaTileEntity();
        assertTrue(hub.checkStructure(true, tile));
        FakePlayer player = player(2);
        IHubCacheNode plain = bind(tile, MetaTileEntityID.STEAM_CACHE_NODE, -80, player);
        bind(tile, MetaTileEntityID.REINFORCED_STEAM_CACHE_NODE, -90, player);
        ticks(20);
        assertNull(CacheHubTerminalData.assembleSnapshot(TerminalUiType.WATER_HUB, hub));
        HubTerminalViewState view = new HubTerminalViewState(false, false);
        view.replace(rows(hub), null, 1);
        assertEquals(2, view.total());
        view.query("reinforced_steam");
        assertEquals(1, view.filtered());
        assertEquals(-90, view.row(0).key.x);

        EntityPlayerMP op = server.addPlayer("terminal user");
        IGregTechTileEntity plainTile = (IGregTechTileEntity) world.func_147438_o(-80, 64, 0);
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 3, header(plainTile, "\u00a7aNorth tank"));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 7, header(plainTile, 4_000L));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 8, header(plainTile, 500_000L));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 2, header(plainTile, true));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 4, header(plainTile, true));
        // Refused: a rate above the node's maximum, no capacity, trailing bytes, an unknown action.
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 7, header(plainTile, 10_001L));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 8, header(plainTile, 0L));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 4, header(plainTile, false, false));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 6, header(plainTile));
        CacheHubTerminalData.CacheNodeInfo row = rows(hub).get(0);
        assertEquals("North tank", row.name);
        assertTrue(row.actualRate == 4_000L && row.rate == 40 && row.cap == 500_000L && row.capPct == 50 && row.out && row.auto);
        assertEquals(List.of(Arrays.asList(-80, 64, 0, 0), Arrays.asList(-90, 64, 0, 0)), hub.getCacheNodePositions());

        // A node of another hub is not this hub's to change; a broken one leaves the hub's list.
        IHubCacheNode stranger = bind(hub(-120, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT), MetaTileEntityID.STEAM_CACHE_NODE, -100, player(1));
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, op, 7, header((IGregTechTileEntity) world.func_147438_o(-100, 64, 0), 1L));
        assertEquals(10_000L, stranger.getEffectiveHubTransferRate());
        GregTechAPI.sBlockMachines.removedByPlayer(world, op, -90, 64, 0, true);
        assertEquals(List.of("steam"), rows(hub).stream().map(r -> r.type).toList());
        assertEquals(List.of(Arrays.asList(-80, 64, 0, 0)), hub.getCacheNodePositions());
        assertNull(CacheHubTerminalData.readList(new byte[] {2, 0}));
    }

    @Test
    void aHubFormsOnlyWithItsTiersUnitAndChipAndItsScreenSaysWhichUnitIsMissing() {
        IGregTechTileEntity tile = hub(115, false, 2, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTEWaterHubArray hub = (MTEWaterHubArray) tile.getMetaTileEntity();
        assertFalse(hub.checkStructure(true, tile));
        assertEquals(2, hub.mSetTier);
        assertEquals(0, hub.getTotalCapacity());
        EntityPlayerMP viewer = server.addPlayer("viewer");
        ModularPanel panel = hub.buildUI(new PosGuiData(viewer, 115, 64, 0), new PanelSyncManager(new ModularSyncManager(false), true),
                new UISettings());
        TextWidget<?> missing = (TextWidget<?>) find(panel, HubStorageGuiHelper.MISSING_WARNING_NAME);
        missing.getOnUpdateListener().accept(missing);
        assertTrue(missing.isEnabled());
        assertEquals("gtsr.gui.hub.storage_missing_reinforced", missing.getKey().getFormatted().replaceAll("\u00a7.", ""));
        cell(tile, 1, 2, MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT);
        ((IInventory) tile).func_70299_a(1, GTSRItemList.ReinforcedHubSingularityChip.get(1));
        assertFalse(hub.checkStructure(true, tile));
        ((IInventory) tile).func_70299_a(1, GTSRItemList.HubSingularityChip.get(1));
        assertTrue(hub.checkStructure(true, tile));
        assertEquals(17_000_000L, hub.getTotalCapacity());
        assertEquals(1, hub.mReinforcedHubUnitCount);
        // A broken layer above the base is left out whole: its unit neither counts nor stays listed.
        int[] xyz = new int[3];
        hub.getExtendedFacing().getWorldOffset(new int[] {1, -1, 1}, xyz);
        place(115 + xyz[0], 64 + xyz[1], xyz[2], MetaTileEntityID.OVERPRESSURE_HUB_STORAGE_UNIT);
        assertTrue(hub.checkStructure(true, tile));
        assertTrue(hub.mStackCount == 1 && hub.mOverpressureHubUnitCount == 1);
        hub.getExtendedFacing().getWorldOffset(new int[] {0, -1, 6}, xyz);
        world.func_147468_f(115 + xyz[0], 64 + xyz[1], xyz[2]);
        assertTrue(hub.checkStructure(true, tile));
        assertTrue(hub.mStackCount == 0 && hub.mOverpressureHubUnitCount == 0);
        assertEquals(17_000_000L, hub.getTotalCapacity());
    }

    @Test
    void bindingCostsOneSingularityOnceAndUnboundOrLockedNodesKeepTheirFluidAndMode() {
        IGregTechTileEntity tile = hub(-20, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTEHubArrayBase<?> hub = (MTEHubArrayBase<?>) tile.getMetaTileEntity();
        hub.checkStructure(true, tile);
        FakePlayer poor = player(0);
        poor.field_71071_by.field_70462_a[0] = GTSRItemList.SteamCacheNode.get(1);
        assertTrue(hub.tryHandleNodeBindClick(tile, poor, true));
        assertNull(poor.func_70694_bm().func_77978_p());
        poor.field_71075_bZ.field_75098_d = true;
        assertTrue(hub.tryHandleNodeBindClick(tile, poor, true));
        ItemStack bound = poor.func_70694_bm();
        poor.field_71075_bZ.field_75098_d = false;
        assertTrue(hub.tryHandleNodeBindClick(tile, poor, true) && bound.func_77978_p().func_74767_n("gtsr.singularity_consumed"));

        IHubCacheNode locked = bind(tile, MetaTileEntityID.SINGULARITY_STEAM_COMPARTMENT, -30, player(1));
        locked.setOutputMode(false);
        locked.setHubTransferRate(Long.MAX_VALUE);
        assertTrue(locked.isOutputMode() && locked.getEffectiveHubTransferRate() == 1_000_000L);
        MTEHatchOutput fluidOut = (MTEHatchOutput) GregTechAPI.METATILEENTITIES[MetaTileEntityID.SINGULARITY_FLUID_OUTPUT_COMPARTMENT.ID]
                .newMetaEntity(null);
        NBTTagCompound legacy = new NBTTagCompound();
        legacy.func_74774_a("mMode", (byte) 3);
        fluidOut.loadNBTData(legacy);
        assertEquals(0, fluidOut.mMode);

        // The test lab's unbinding: the node's NBT without gtsr.hubPos; it then keeps its fluid.
        IHubCacheNode node = bind(tile, MetaTileEntityID.STEAM_CACHE_NODE, -32, player(1));
        node.setOutputMode(true);
        tank(tile, 0, 1).fill(GTModHandler.getSteam(1_000), true);
        NBTTagCompound saved = new NBTTagCompound();
        ((MTEBasicTank) node).saveNBTData(saved);
        saved.func_82580_o("gtsr.hubPos");
        ((MTEBasicTank) node).loadNBTData(saved);
        ticks(20);
        assertFalse(node.isBoundToHub());
        assertEquals(0L, node.getEffectiveHubTransferRate());
        assertEquals(0L, node.getStoredFluidAmount());
        assertEquals(1_000L, hub.getStoredFluidAmount() + locked.getStoredFluidAmount());
    }

    @Test
    void anEmptyHandsRightClickOpensTheMachinesScreen() {
        IGregTechTileEntity tile = hub(160, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        EntityPlayerMP player = server.addPlayer("clicker");
        player.func_70107_b(160, 64, -2);
        assertTrue(click(tile, player));
        ModularPanel panel = ((ModularContainer) player.field_71070_bA).getSyncManager().getMainPanel();
        assertTrue(find(panel, HubStorageGuiHelper.MISSING_WARNING_NAME) != null);
    }

    @Test
    void aSwitchedOffHubTakesNoNewNode() {
        IGregTechTileEntity tile = hub(200, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTESteamHubArray hub = (MTESteamHubArray) tile.getMetaTileEntity();
        assertTrue(hub.checkStructure(true, tile));
        tank(tile, 0, 1).fill(GTModHandler.getSteam(1_000), true);
        tile.disableWorking();
        IHubCacheNode node = bind(tile, MetaTileEntityID.STEAM_CACHE_NODE, 220, player(1));
        node.setOutputMode(true);
        ticks(20);
        assertTrue(hub.getCacheNodePositions().isEmpty() && node.getStoredFluidAmount() == 0L);
        tile.enableWorking();
        ticks(20);
        assertEquals(List.of(Arrays.asList(220, 64, 0, 0)), hub.getCacheNodePositions());
    }

    @Test
    void aBoundNodeBrokenByAPlayerDropsItsItemWhichPlacedElsewhereIsBoundToTheSameHub() {
        IGregTechTileEntity tile = hub(240, true, 1, MetaTileEntityID.HUB_STORAGE_UNIT);
        MTESteamHubArray hub = (MTESteamHubArray) tile.getMetaTileEntity();
        assertTrue(hub.checkStructure(true, tile));
        bind(tile, MetaTileEntityID.STEAM_CACHE_NODE, 250, player(1));
        ticks(20);
        EntityPlayerMP breaker = server.addPlayer("node breaker");
        CacheHubTerminalData.executeAction(TerminalUiType.STEAM_HUB, hub, breaker, 3,
                header((IGregTechTileEntity) world.func_147438_o(250, 64, 0), "Relay"));
        assertTrue(breaker.field_71134_c.func_73084_b(250, 64, 0));
        assertTrue(hub.getCacheNodePositions().isEmpty());
        ItemStack dropped = world.field_72996_f.stream().filter(e -> e instanceof EntityItem).map(e -> ((EntityItem) e).func_92059_d())
                .filter(stack -> stack.func_77960_j() == MetaTileEntityID.STEAM_CACHE_NODE.ID).findFirst().get();
        assertTrue(((ItemMachines) dropped.func_77973_b()).placeBlockAt(dropped, breaker, world, 255, 64, 0, 1, 0F, 0F, 0F, 0));
        ticks(20);
        assertEquals(List.of(Arrays.asList(255, 64, 0, 0)), hub.getCacheNodePositions());
        assertEquals("Relay", rows(hub).get(0).name);
    }

    @Test
    void aBrokenCasingUnformsTheDrillingHubAtItsNextCheck() {
        IGregTechTileEntity tile = drillingHub(0, 60);
        MTESingularityDrillingHub hub = (MTESingularityDrillingHub) tile.getMetaTileEntity();
        ticks(101);
        int[] xyz = new int[3];
        hub.getExtendedFacing().getWorldOffset(new int[] {0, 0, 2}, xyz);
        GregTechAPI.sBlockCasings2.removedByPlayer(world, player(0), xyz[0], 64 + xyz[1], 60 + xyz[2], true);
        assertTrue(hub.mMachine);
        ticks(51);
        assertFalse(hub.mMachine);
    }

    static IWidget find(IWidget root, String name) {
        if (name.equals(root.getName())) return root;
        for (IWidget child : root.getChildren()) {
            IWidget found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    static boolean steamHubTakesWaterNode(IGregTechTileEntity steamHub, FakePlayer player) {
        player.field_71071_by.field_70462_a[0] = GTSRItemList.WaterCacheNode.get(1);
        return ((MTEHubArrayBase<?>) steamHub.getMetaTileEntity()).tryHandleNodeBindClick(steamHub, player, true);
    }
}

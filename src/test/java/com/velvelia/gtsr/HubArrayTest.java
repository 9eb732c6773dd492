package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.IOutputHatchTransaction;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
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

    /** A node item bound by a right click on the hub, placed at x. */
    static IHubCacheNode bind(IGregTechTileEntity hub, MetaTileEntityID nodeId, int x, FakePlayer player) {
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.field_70462_a[0] = GregTechAPI.METATILEENTITIES[nodeId.ID].getStackForm(1);
        assertTrue(((MTEHubArrayBase<?>) hub.getMetaTileEntity()).tryHandleNodeBindClick(hub, player, true));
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

    static boolean steamHubTakesWaterNode(IGregTechTileEntity steamHub, FakePlayer player) {
        player.field_71071_by.field_70462_a[0] = GTSRItemList.WaterCacheNode.get(1);
        return ((MTEHubArrayBase<?>) steamHub.getMetaTileEntity()).tryHandleNodeBindClick(steamHub, player, true);
    }
}

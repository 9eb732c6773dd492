package com.velvelia.gtsr.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.api.compat.ICoolingHatch;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.IPressureSteamCoolingHatch;
import com.velvelia.gtsr.api.compat.SteamCoolingSupport;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.base.MTEDistilledWaterHatch;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.util.GTModHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The steam hatches as the addon's start registers them, placed in the overworld of the stand-in server. */
class SteamHatchesTest {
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

    static IGregTechTileEntity place(MetaTileEntityID id, int x) {
        world.func_147465_d(x, 70, 0, GregTechAPI.sBlockMachines, 0, 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, 70, 0);
        tile.setInitialValuesAsNBT(null, (short) id.ID);
        tile.setFrontFacing(ForgeDirection.NORTH);
        return tile;
    }

    static int fill(IGregTechTileEntity tile, FluidStack fluid) {
        return ((MTEBasicTank) tile.getMetaTileEntity()).fill(ForgeDirection.UNKNOWN, fluid, true);
    }

    @Test
    void eachInputHatchStoresItsOwnFluidUpToItsCapacityAndRefusesOthers() {
        assertTrue(GTSRItemList.PressureSteamHatch.get(1).func_77960_j() == MetaTileEntityID.PRESSURE_STEAM_HATCH.ID);
        FluidStack steam = GTModHandler.getSteam(1000), hot = GTModHandler.getSuperHeatedSteam(1000);
        FluidStack water = new FluidStack(FluidRegistry.WATER, 1000), air = Materials.Air.getGas(1000);

        IGregTechTileEntity pressure = place(MetaTileEntityID.PRESSURE_STEAM_HATCH, 0);
        assertEquals(0, fill(pressure, steam));
        assertEquals(512_000, fill(pressure, GTModHandler.getSuperHeatedSteam(600_000)));

        IGregTechTileEntity generic = place(MetaTileEntityID.STEAM_INPUT_HATCH_GENERIC, 2);
        assertEquals(0, fill(generic, water));
        assertEquals(1000, fill(generic, hot));
        assertEquals(0, fill(generic, steam), "one fluid at a time");

        IGregTechTileEntity overpressure = place(MetaTileEntityID.OVERPRESSURE_TURBINE_INPUT_HATCH, 4);
        assertEquals(0, fill(overpressure, air));
        assertEquals(1000, fill(overpressure, steam));

        IGregTechTileEntity megaAir = place(MetaTileEntityID.MEGA_AIR_INPUT_HATCH, 6);
        assertEquals(0, fill(megaAir, steam));
        assertEquals(1000, fill(megaAir, air));

        IGregTechTileEntity distilled = place(MetaTileEntityID.DISTILLED_WATER_HATCH, 8);
        assertInstanceOf(MTEDistilledWaterHatch.class, distilled.getMetaTileEntity());
        assertEquals(0, fill(distilled, water));
        for (int i = 0; i < 4; i++) server.tick();
        FluidStack made = ((MTEBasicTank) distilled.getMetaTileEntity()).getFluid();
        assertTrue(made.isFluidEqual(GTModHandler.getDistilledWater(1)) && made.amount == 200, "distils 50 L a tick");
    }

    @Test
    void burntSteamCoolsIntoTheHoldersCoolingHatchesAndWaitsWhenTheyAreFull() {
        MTESteamCoolingHatch cooling = (MTESteamCoolingHatch) place(MetaTileEntityID.STEAM_COOLING_HATCH, 10)
                .getMetaTileEntity();
        MTEPressureSteamCoolingHatch pressure = (MTEPressureSteamCoolingHatch) place(
                MetaTileEntityID.PRESSURE_STEAM_COOLING_HATCH, 12).getMetaTileEntity();
        Holder holder = new Holder();
        holder.cooling.add(cooling);
        holder.pressure.add(pressure);

        SteamCoolingSupport.pushCoolingProducts(holder, 1000, false);
        assertEquals(6, cooling.getFluidAmount(), "one litre of distilled water per 160 L of steam");
        assertEquals(40, holder.accumulated, "the remainder waits for the next push");
        SteamCoolingSupport.pushCoolingProducts(holder, 120, false);
        assertEquals(7, cooling.getFluidAmount());
        assertEquals(0, holder.accumulated);

        SteamCoolingSupport.pushCoolingProducts(holder, 70_000, true);
        assertEquals(64_000, pressure.getFluidAmount(), "superheated steam cools litre for litre to steam");
        assertEquals(6_000, holder.pending, "what a full hatch cannot take waits");
        assertEquals(0, pressure.pushCoolingWater(5), "the pressure hatch holds steam only");

        Holder bare = new Holder();
        SteamCoolingSupport.pushCoolingProducts(bare, 1000, true);
        SteamCoolingSupport.pushCoolingProducts(bare, 1000, false);
        assertEquals(0, bare.pending + bare.accumulated, "a holder without cooling hatches vents");
    }

    static final class Holder implements ICoolingHatchHolder {
        final ArrayList<ICoolingHatch> cooling = new ArrayList<>();
        final ArrayList<IPressureSteamCoolingHatch> pressure = new ArrayList<>();
        long accumulated, pending;

        @Override public ArrayList<? extends ICoolingHatch> gtsr$getCoolingHatches() { return cooling; }
        @Override public ArrayList<? extends IPressureSteamCoolingHatch> gtsr$getPressureHatches() { return pressure; }
        @Override public long gtsr$getAccumulatedSteam() { return accumulated; }
        @Override public void gtsr$setAccumulatedSteam(long value) { accumulated = value; }
        @Override public long gtsr$getPendingSuperheatedSteam() { return pending; }
        @Override public void gtsr$setPendingSuperheatedSteam(long value) { pending = value; }
    }
}

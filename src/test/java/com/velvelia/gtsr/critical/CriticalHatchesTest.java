/*
 * Tests the Critical ME hatches and the pressure steam output hatch, each placed alone at fixed
 * coordinates with no loom. The input test injects five billion units into a hatch's own AE grid,
 * sets a slot's config and long limit, and reads through the long source the hatch returns. The
 * output test opens batches on the hatch's provider and compares the cached amount before and
 * after commit, then loads an old-format tag into the bus. The last test fills the steam hatch
 * through its output path and ticks once to measure the push.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.critical.CriticalEnergyPorts;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamOutputHatch;
import com.velvelia.gtsr.common.machine.hatch.critical.CriticalMEOutputProvider;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputME;

import appeng.api.config.Actionable;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEFluidStack;
import appeng.me.Grid;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** Job 6: the Critical ME hatches work in longs; the pressure steam output hatch stores steam and pushes it out. */
class CriticalHatchesTest {
    /**
     * This is above the int maximum of 2,147,483,647, so every amount built on it needs long
     * arithmetic.
     */
    static final long FIVE_BILLION = 5_000_000_000L;
    static MinecraftServer server;
    static World world;

    @BeforeAll
    static void start() throws Exception {
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
    }

    @Test
    void inputHatchAndBusDrawPastIntLimitsUpToTheirLongLimitsAndKeepThem() throws Exception {
        MTEHatchCriticalInputME hatch = MachineFixtures.machine(world, 0, 64, 0, MetaTileEntityID.HATCH_CRITICAL_INPUT_ME.ID);
        Grid grid = (Grid) hatch.getProxy().getGrid();
        // The grid is powered before the inject and the extracts, which all run through it.
        grid.injectPower(1e9);
        grid.getCache(IStorageGrid.class).getFluidInventory().injectItems(
            AEFluidStack.create(GTModHandler.getSteam(1)).setStackSize(FIVE_BILLION), Actionable.MODULATE, null);
        hatch.setSlotConfig(0, GTModHandler.getSteam(1));
        // The limit of 4e9 is below the 5e9 stocked, so available() reports the limit, not the
        // stock.
        hatch.setLongSlotLimit(0, 4_000_000_000L);
        CriticalEnergyPorts.LongFluidSource steam = hatch.getLongInputSource(0);
        assertEquals(4_000_000_000L, steam.available());
        // One unit past the limit yields 0 rather than a partial 4e9, so the draw is all or
        // nothing.
        assertEquals(0L, steam.extract(4_000_000_001L, true), "past the limit nothing is drawn");
        // With true the draw is taken from the grid: its only stack falls from 5e9 to 2e9.
        assertEquals(3_000_000_000L, steam.extract(3_000_000_000L, true));
        IAEFluidStack left = grid.getCache(IStorageGrid.class).getFluidInventory().getStorageList().iterator().next();
        assertEquals(2_000_000_000L, left.getStackSize());

        NBTTagCompound saved = new NBTTagCompound();
        hatch.saveNBTData(saved);
        MTEHatchCriticalInputME copy = MachineFixtures.machine(world, 1, 64, 0, MetaTileEntityID.HATCH_CRITICAL_INPUT_ME.ID);
        // A second hatch loading the first one's NBT must read back the full 4e9 limit, a value an
        // int cannot hold.
        copy.loadNBTData(saved);
        assertEquals(4_000_000_000L, copy.getLongSlotLimit(0));

        MTEHatchCriticalInputBusME bus = MachineFixtures.machine(world, 2, 64, 0, MetaTileEntityID.HATCH_CRITICAL_INPUT_BUS_ME.ID);
        Grid busGrid = (Grid) bus.getProxy().getGrid();
        busGrid.injectPower(1e12);
        ItemStack chip = GTSRItemList.HubSingularityChip.get(1);
        busGrid.getCache(IStorageGrid.class).getItemInventory().injectItems(
            AEItemStack.create(chip).setStackSize(FIVE_BILLION), Actionable.MODULATE, null);
        bus.setSlotConfig(0, chip);
        // Here the limit and the stock are both 5e9, so the whole stock is available and one
        // extract leaves 0.
        bus.setLongSlotLimit(0, FIVE_BILLION);
        CriticalEnergyPorts.LongItemSource items = bus.getLongInputSource(0);
        assertEquals(FIVE_BILLION, items.available());
        assertEquals(FIVE_BILLION, items.extract(FIVE_BILLION, true));
        assertEquals(0L, items.available());
    }

    @Test
    void outputHatchCachesLongAmountsOnlyOnCommitAndTheBusMigratesLegacyCaches() throws Exception {
        MTEHatchCriticalOutputME hatch = MachineFixtures.machine(world, 0, 70, 0, MetaTileEntityID.HATCH_CRITICAL_OUTPUT_ME.ID);
        CriticalMEOutputProvider<IAEFluidStack> provider = (CriticalMEOutputProvider<IAEFluidStack>) hatch.getProvider();
        // This batch gets 10 L but is never committed. The exact 5e9 asserted after the other
        // batch's commit shows it adds nothing.
        CriticalMEOutputProvider.Batch<IAEFluidStack> dropped = provider.beginBatch();
        dropped.insert(AEFluidStack.create(GTModHandler.getSteam(1)), 10L);
        CriticalMEOutputProvider.Batch<IAEFluidStack> batch = provider.beginBatch();
        assertEquals(FIVE_BILLION, batch.insert(AEFluidStack.create(GTModHandler.getSteam(1)), FIVE_BILLION));
        // insert reports the full 5e9 as accepted, yet the cache stays at 0 until commit.
        assertEquals(0L, provider.getCachedAmount(), "nothing is stored before the commit");
        batch.commit();
        assertEquals(FIVE_BILLION, provider.getCachedAmount());
        // A batch commits only once; a second commit throws.
        assertThrows(IllegalStateException.class, batch::commit);

        MTEHatchCriticalOutputBusME bus = MachineFixtures.machine(world, 1, 70, 0, MetaTileEntityID.HATCH_CRITICAL_OUTPUT_BUS_ME.ID);
        NBTTagCompound legacy = new NBTTagCompound();
        ItemStack stack = GTSRItemList.HubSingularityChip.get(40);
        // Builds an old-format tag with a single stack of 40 under the key cachedStack.
        legacy.func_74782_a("cachedStack", GTUtility.saveItem(stack));
        bus.loadNBTData(legacy);
        assertEquals(40L, bus.getProvider().getCachedAmount());
        NBTTagCompound saved = new NBTTagCompound();
        bus.saveNBTData(saved);
        // After a load and a save the old key is gone and the 40 items sit as one entry in the
        // cache list. The 10 is the NBT compound tag type.
        assertFalse(saved.func_74764_b("cachedStack"));
        assertEquals(1, saved.func_150295_c("cache", 10).func_74745_c());
    }

    @Test
    void pressureSteamOutputHatchStoresSteamPushes51200PerTickAndRefusesOtherInput() {
        // Registers an input hatch under id 31051, used as the push target, only if that id is
        // still free.
        if (GregTechAPI.METATILEENTITIES[31051] == null) new MTEHatchInput(31051, "hatch.input.max", "Input Hatch (MAX)", 14);
        MTEPressureSteamOutputHatch hatch = (MTEPressureSteamOutputHatch) MachineFixtures.place(world, 0, 80, 0,
            MetaTileEntityID.PRESSURE_STEAM_OUTPUT_HATCH.ID, ForgeDirection.EAST).getMetaTileEntity();
        // The steam hatch faces EAST and the target sits at x + 1, the block on that side.
        MTEHatchInput target = MachineFixtures.machine(world, 1, 80, 0, 31051);
        // The fill path takes no distilled water, and isFluidInputAllowed refuses steam, so pipes
        // from outside put nothing in.
        assertEquals(0, hatch.fill(ForgeDirection.UNKNOWN, GTModHandler.getDistilledWater(1000L), true));
        assertFalse(hatch.isFluidInputAllowed(GTModHandler.getSteam(1000L)), "pipes from outside are refused");
        // fillHatchOutput is the path that stores steam: all 200,000 L go in.
        assertEquals(200_000, hatch.fillHatchOutput(ForgeDirection.UNKNOWN, GTModHandler.getSteam(200_000L), true));
        server.tick();
        assertEquals(51_200, target.getFluidAmount());
        // One tick moves 51,200 L to the target, leaving 200,000 - 51,200 = 148,800 L.
        assertEquals(200_000 - 51_200, hatch.getFluidAmount());
    }
}

/*
 * Starts a server in a temporary game directory and builds one crust matter aggregator with a
 * steam input hatch and an output bus. Three ordered tests then run against that shared machine.
 * The first checks that a display item changes the ore pool and that running on steam yields an
 * ore from that pool. The second drives terminal actions through executeAction and the snapshot
 * round trip, then shift-clicks through the SLOTS factory. The third adds a second input hatch and
 * checks that the aimed ore is paid for in ic2uumatter. Each test relies on the state the previous
 * one left.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.item.InvWrapper;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigModularContainer;
import com.velvelia.gtsr.common.gui.mui2.inventory.InventorySlots;
import com.velvelia.gtsr.common.gui.mui2.inventory.PureInventorySlot;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.terminal.AggregatorTerminalData;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;
import gtneioreplugin.plugin.item.ItemDimensionDisplay;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
/** The crust matter aggregator in a world of the started server: its ore pool, its screen's actions and slots. */
class CrustMatterAggregatorTest {
    /**
     * The two hatches are constructed under these ids in start, and place looks the meta tile
     * entity up by the same ids.
     */
    static final int INPUT = 31001, OUTPUT_BUS = 31002;
    /**
     * Static and shared by all three tests; start points minecraft.gameDir at it before the server
     * starts.
     */
    @TempDir
    static Path game;
    static MinecraftServer server;
    static World world;
    static IGregTechTileEntity controller, steam, bus;
    static MTECrustMatterAggregator machine;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("minecraft.gameDir", game.toString());
        server = MinecraftServer.start(Side.SERVER);
        world = server.func_71218_a(0);
        // Constructing the hatches is what puts them into METATILEENTITIES at these ids, and place
        // reads those entries, so this must happen before any place call.
        new MTEHatchInput(INPUT, "hatch.input.tier.03", "Input Hatch (HV)", 3);
        new MTEHatchOutputBus(OUTPUT_BUS, "hatch.output_bus.tier.03", "Output Bus (HV)", 3);
        controller = place(0, 70, 0, MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER.ID);
        machine = (MTECrustMatterAggregator) controller.getMetaTileEntity();
        // construct runs before the hatches exist; the structure check afterwards must find the
        // controller, the steam hatch at z 2 and the bus above it.
        machine.construct(null, false);
        steam = place(0, 70, 2, INPUT);
        bus = place(0, 71, 2, OUTPUT_BUS);
        assertTrue(machine.checkStructure(true, controller));
        machine.mStartUpCheck = 0;
    }

    /**
     * Sets the GregTech machine block with the tile type that the id's meta tile entity asks for,
     * then binds the id and faces the machine north before returning the tile.
     */
    static IGregTechTileEntity place(int x, int y, int z, int id) {
        world.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, GregTechAPI.METATILEENTITIES[id].getTileEntityBaseType(), 2);
        IGregTechTileEntity tile = (IGregTechTileEntity) world.func_147438_o(x, y, z);
        tile.setInitialValuesAsNBT(null, (short) id);
        tile.setFrontFacing(ForgeDirection.NORTH);
        return tile;
    }

    /**
     * Sorting the material names lets the assertions compare pools without depending on the order
     * getOrePool returns.
     */
    static List<String> pool() {
        return machine.getOrePool().stream().map(ore -> ore.material.mName).sorted().collect(Collectors.toList());
    }

    /**
     * Payload for the ore actions: the block registry name as a length-prefixed UTF-8 string, then
     * the material meta as a four-byte int, copied out so the array holds exactly those bytes.
     */
    static byte[] ore(Materials material) {
        ByteBuf out = Unpooled.buffer();
        ByteBufUtils.writeUTF8String(out, "gregtech:gt.blockores");
        out.writeInt(material.mMetaItemSubID);
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    /**
     * Fails with the action number when acceptance differs, then assembles and reads back a
     * snapshot, so every returned view has passed through the byte encoding.
     */
    static AggregatorTerminalData.Snapshot act(EntityPlayer player, int action, byte[] payload, boolean accepted) {
        assertEquals(accepted, AggregatorTerminalData.executeAction(machine, player, action, payload), "action " + action);
        return AggregatorTerminalData.readSnapshot(AggregatorTerminalData.assembleSnapshot(machine));
    }

    @Test
    @Order(1)
    void aDimensionDisplayItemInAPluginSlotChoosesTheOrePoolTheMachineDigs() {
        assertEquals(List.of("Copper", "Iron", "Tin"), pool(), "no display item: the machine's own dimension");
        ItemStack nether = ItemDimensionDisplay.getItem("Ne");
        assertTrue(MTECrustMatterAggregator.isDimensionDisplayItem(nether));
        // With a display item in plugin slot 0, the pool drops Iron and keeps Copper and Tin.
        machine.getPluginSlotInventory().func_70299_a(0, nether);
        assertEquals(List.of("Copper", "Tin"), pool());

        ((MTEHatchInput) steam.getMetaTileEntity()).fill(FluidRegistry.getFluidStack("steam", 30000), true);
        for (int i = 0; i < 20; i++) server.tick();
        ItemStack dug = bus.func_70301_a(0);
        // Either ore of the narrowed pool passes, since the one dug is not fixed; the message
        // shows the actual stack.
        assertTrue(GTUtility.areStacksEqual(dug, GTOreDictUnificator.get(OrePrefixes.ore, Materials.Tin, 1))
                || GTUtility.areStacksEqual(dug, GTOreDictUnificator.get(OrePrefixes.ore, Materials.Copper, 1)), String.valueOf(dug));
        assertEquals(6000, ((MTEHatchInput) steam.getMetaTileEntity()).getFluid().amount);
        // Emptied so the next test starts with no display item in plugin slot 0.
        machine.getPluginSlotInventory().func_70299_a(0, null);
    }

    @Test
    @Order(2)
    void configActionsChangeTheMachineAndShiftClicksFollowTheSlotRules() {
        EntityPlayerMP player = server.addPlayer("Miner");
        // Action 4 is accepted with no payload and returns the starting view: three ores in ore
        // mode 0.
        AggregatorTerminalData.Snapshot view = act(player, 4, new byte[0], true);
        assertEquals(3, view.ores.size());
        assertEquals(0, view.oreMode);
        // Action 2 is refused in ore mode 0; once action 1 switches to mode 1, it is accepted and
        // the fortune reads 5.
        act(player, 2, new byte[0], false);
        assertEquals(1, act(player, 1, new byte[0], true).oreMode);
        assertEquals(5, act(player, 2, new byte[0], true).fortune);
        // Filtering out iron makes the rest dearer by iron's share of the pool's weight.
        view = act(player, 3, ore(Materials.Iron), true);
        assertTrue(view.ores.stream().anyMatch(entry -> entry.filtered && entry.meta == Materials.Iron.mMetaItemSubID));
        // The base 1 + 0.5 + 0.25 = 1.75 is scaled by weightIncrease taken as a percentage; the
        // 1e-9 tolerance absorbs floating rounding.
        assertEquals((1 + 0.5 + 0.25) * (1 + view.weightIncrease / 100), view.steamMult, 1e-9);
        assertTrue(view.weightIncrease > 0);
        // Action 5 turns directional mode on, and action 6 with Tin's payload marks Tin as aimed,
        // which raises uuMult above the 1.75 base.
        assertTrue(act(player, 5, new byte[0], true).directionalMode);
        view = act(player, 6, ore(Materials.Tin), true);
        assertTrue(view.ores.stream().anyMatch(entry -> entry.aimed && entry.meta == Materials.Tin.mMetaItemSubID));
        assertTrue(view.uuMult > 1.75);
        // Steel is not in the pool, so filtering it is refused; action 9 is refused as well.
        act(player, 3, ore(Materials.Steel), false);
        act(player, 9, new byte[0], false);
        view = act(player, 7, new byte[0], true);
        assertTrue(view.ores.stream().noneMatch(entry -> entry.filtered || entry.aimed));
        act(player, 5, new byte[0], true);
        // A two-byte array does not read as a snapshot, so readSnapshot returns null rather than
        // throwing.
        assertNull(AggregatorTerminalData.readSnapshot(new byte[] {1, 0}));

        // Shift-clicks: a display item goes to the plugin slots before the controller slot, other items stay,
        // machine slots empty into the player's inventory from its last slot.
        GuiManager.registerFactory(SLOTS);
        GuiManager.open(SLOTS, new PosGuiData(player, 0, 70, 0), player);
        ModularContainer container = (ModularContainer) player.field_71070_bA;
        assertTrue(container instanceof AggregatorConfigModularContainer);
        // Container slots 0 to 24 belong to the aggregator, and 25 and 26 hold inventory indexes 9
        // and 10, which is where the display item and the iron dust are shift-clicked from.
        player.field_71071_by.field_70462_a[9] = ItemDimensionDisplay.getItem("Ow");
        player.field_71071_by.field_70462_a[10] = GTOreDictUnificator.get(OrePrefixes.dust, Materials.Iron, 3);
        container.func_82846_b(player, 25);
        container.func_82846_b(player, 26);
        assertEquals("Ow", ItemDimensionDisplay.getDimension(machine.getPluginSlotInventory().func_70301_a(0)));
        assertNull(player.field_71071_by.field_70462_a[9]);
        // The dust stays at 3 in index 10 because no dimension slot accepts it.
        assertEquals(3, player.field_71071_by.field_70462_a[10].field_77994_a);
        // Slot 1 is plugin slot 0; shift-clicked out, its display item lands in inventory index 8.
        container.func_82846_b(player, 1);
        assertNull(machine.getPluginSlotInventory().func_70301_a(0));
        assertEquals("Ow", ItemDimensionDisplay.getDimension(player.field_71071_by.field_70462_a[8]));
        // With every plugin slot full, shift-clicking slot 60, which holds index 8, can only fill
        // the controller slot.
        for (int slot = 0; slot < MTECrustMatterAggregator.PLUGIN_SLOTS; slot++) {
            machine.getPluginSlotInventory().func_70299_a(slot, ItemDimensionDisplay.getItem("EN"));
        }
        container.func_82846_b(player, 60);
        assertEquals("Ow", ItemDimensionDisplay.getDimension(machine.mInventory[machine.getControllerSlotIndex()]));
        // The controller slot's dimension comes first, then the plugins' dimension listed once,
        // even though every plugin slot holds it.
        assertEquals(List.of("Ow", "EN"), machine.chosenDimensions());
    }

    @Test
    @Order(3)
    void inDirectionalModeItPaysIC2sUUMatterForItsAimedOre() {
        // Clears the controller and plugin slots the last test filled and resets the ore mode,
        // because the machine is shared.
        machine.mInventory[machine.getControllerSlotIndex()] = null;
        for (int slot = 0; slot < MTECrustMatterAggregator.PLUGIN_SLOTS; slot++) machine.getPluginSlotInventory().func_70299_a(slot, null);
        machine.mOreMode = 0;
        EntityPlayerMP player = server.addPlayer("Aimer");
        act(player, 5, new byte[0], true);
        act(player, 6, ore(Materials.Tin), true);
        // A second input hatch goes next to the first, and the structure is checked again so the
        // machine takes it in before it is filled with ic2uumatter.
        MTEHatchInput uu = (MTEHatchInput) place(1, 70, 2, INPUT).getMetaTileEntity();
        assertTrue(machine.checkStructure(true, controller));
        uu.fill(FluidRegistry.getFluidStack("ic2uumatter", 100), true);
        ((MTEHatchInput) steam.getMetaTileEntity()).fill(FluidRegistry.getFluidStack("steam", 30000), true);
        // Emptying the bus keeps an ore from an earlier test from passing the check.
        bus.func_70299_a(0, null);
        for (int i = 0; i < 20; i++) server.tick();
        assertTrue(GTUtility.areStacksEqual(bus.func_70301_a(0), GTOreDictUnificator.get(OrePrefixes.ore, Materials.Tin, 1)));
        // The draw is the multiplier rounded up: a multiplier of 2.3 would take 3, leaving 97.
        assertEquals(100 - (long) Math.ceil(machine.uuMultiplier()), uu.getFluid().amount);
    }

    /** Opens the aggregator's 25 dimension slots and the player's inventory in its container, as its screen does. */
    static final UIFactory<PosGuiData> SLOTS = new UIFactory<PosGuiData>() {
        @Override public String getFactoryName() { return "gtsr_test:aggregator_slots"; }

        @Override public ModularPanel createPanel(PosGuiData data, PanelSyncManager manager, UISettings settings) {
            settings.customContainer(AggregatorConfigModularContainer::new);
            MTECrustMatterAggregator aggregator = (MTECrustMatterAggregator) ((IGregTechTileEntity) data.getTileEntity()).getMetaTileEntity();
            manager.registerSlotGroup(new SlotGroup("aggregator_dimensions", 5).setAllowSorting(false));
            for (int i = 0; i < 25; i++) {
                // Index 0 is the controller slot through inventoryHandler, and indexes 1 to 24 are
                // plugin slots 0 to 23; each slot holds one item and accepts only display items.
                ModularSlot slot = (i == 0 ? new PureInventorySlot(aggregator.inventoryHandler, aggregator.getControllerSlotIndex())
                        : new PureInventorySlot(new InvWrapper(aggregator.getPluginSlotInventory()), i - 1)).limit(1)
                        .filter(MTECrustMatterAggregator::isDimensionDisplayItem);
                manager.itemSlot("aggregator_dimension", i, slot.slotGroup("aggregator_dimensions"));
            }
            // The player's slots are registered after the 25 dimension slots, which is why they
            // start at container index 25.
            InventorySlots.registerPlayer(manager, data.getPlayer());
            return ModularPanel.defaultPanel("aggregator_config", 475, 350);
        }

        @Override public ModularScreen createScreen(PosGuiData data, ModularPanel panel) { return new ModularScreen("gtsr", panel); }

        // The position is written as three ints, and readGuiData reads them back in the same
        // order.
        @Override public void writeGuiData(PosGuiData data, PacketBuffer buffer) {
            buffer.writeInt(data.getX());
            buffer.writeInt(data.getY());
            buffer.writeInt(data.getZ());
        }

        @Override public PosGuiData readGuiData(EntityPlayer player, PacketBuffer buffer) {
            return new PosGuiData(player, buffer.readInt(), buffer.readInt(), buffer.readInt());
        }
    };
}

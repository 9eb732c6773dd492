/*
 * Starts one dedicated server in a temporary game directory before any test runs, capturing what
 * the start prints to standard output, and then checks the addon's start-up results against that
 * single server. The tests read shared static state: the server, its log, the captured console and
 * the files written under the game directory. None of them starts or stops the server, so each
 * relies on registrations, config files and worlds left by the one start. Names of item stacks are
 * compared as "registry name@damage" strings built by names().
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.blocks.TileRunawaySingularity;
import com.velvelia.gtsr.common.blocks.TileSpacetimeSingularity;
import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.IndustrialRecipeLedger;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.ProsperityIndustrialMaterials;
import com.velvelia.gtsr.common.network.BoundedRequestQueue;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.structure.RebuiltMachineGlass;
import com.velvelia.gtsr.common.structure.RebuiltMachineMaterials;
import com.velvelia.gtsr.common.util.GTSRUtils;
import com.velvelia.gtsr.config.Config;
import com.velvelia.gtsr.main.CommonProxy;
import com.velvelia.gtsr.main.GTSteamReborn;
import com.velvelia.gtsr.register.CreativeTabManager;
import com.velvelia.gtsr.register.GTSRItemOrderCatalog;
import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import org.apache.commons.lang3.tuple.Pair;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTOreDictUnificator;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.common.ChestGenHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ExplosionEvent;

/** One server start with an empty game directory; each test checks one job of the addon's start. */
class GTSRStartTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    /**
     * Holds only the standard output printed during the start; later printing goes to the real
     * stream.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // Points the server at the empty temporary directory, so every config file checked later
        // is freshly written with its defaults.
        System.setProperty("minecraft.gameDir", game.toString());
        PrintStream out = System.out;
        // Autoflush is on and the charset is UTF-8, matching how the captured bytes are decoded in
        // the first test.
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            server = MinecraftServer.start(Side.SERVER);
        } finally {
            // Restored in finally, so a start that throws does not leave standard output
            // redirected for the rest of the run.
            System.setOut(out);
        }
    }

    @Test
    void startLoadsGtsrAfterTheCoreLogsItsStagesAndWritesItsConfig() throws Exception {
        List<String> log = server.log();
        // Compares positions in the server log, so the core's construction line must come before
        // the addon's.
        assertTrue(log.indexOf("Constructed mod miaokatzecore (VELVELIA Core 0.2.6)")
                < log.indexOf("Constructed mod gtsr (GT Steam Reborn 0.2.6)"));
        assertInstanceOf(GTSteamReborn.class, server.mod("gtsr"));
        assertSame(CommonProxy.class, GTSteamReborn.proxy.getClass());
        String text = console.toString("UTF-8");
        // The three stage lines must appear in this order in the output captured at start.
        assertTrue(text.indexOf("[GTSR] pre-initialization") < text.indexOf("[GTSR] initialization")
                && text.indexOf("[GTSR] initialization") < text.indexOf("[GTSR] post-initialization"));

        Path file = game.resolve("config/gtsr/gtsr.cfg");
        String written = Files.readString(file);
        // Each default line must appear as written by the start, with its type letter and default
        // value.
        for (String line : List.of("B:gtnlEnhancement=false", "B:criticalUiReducedMotion=false",
                "S:machineVisualQuality=STANDARD", "B:testLabEnabled=true", "I:testLabDimId=180", "B:toolMenus=true")) {
            assertTrue(written.contains(line), line);
        }
        // Rewrites three values in place, then reloads, to show the loader reads the file rather
        // than keeping the defaults.
        Files.writeString(file, written.replace("B:criticalUiReducedMotion=false", "B:criticalUiReducedMotion=true")
                .replace("S:machineVisualQuality=STANDARD", "S:machineVisualQuality=HIGH").replace("I:testLabDimId=180", "I:testLabDimId=7"));
        // Given the config directory rather than the file; the assertions below show it finds
        // gtsr/gtsr.cfg beneath it.
        Config.load(game.resolve("config").toFile());
        assertTrue(Config.criticalUiReducedMotion);
        assertEquals("HIGH", Config.machineVisualQuality);
        assertEquals(7, Config.testLabDimId);
    }

    @Test
    void itemsAndBlocksAreRegisteredUnderCatalogueNamesAndTheTabListsThemInCatalogueOrder() {
        for (GTSRItemList entry : GTSRItemList.values()) {
            // Machines are stacks of GT's machine block item, named by GT.
            if (entry.hasBeenSet() && entry.getItem() != Item.func_150898_a(GregTechAPI.sBlockMachines)) {
                // Registry name must be the prefix plus the enum constant's name; unset entries
                // are skipped.
                assertEquals("gtsr:" + entry.name(), Item.field_150901_e.func_148750_c(entry.getItem()));
            }
        }
        // The block is found under its catalogue name in the block registry.
        assertSame(BlocksGTSR.runawaySingularity, Block.field_149771_c.func_82594_a("gtsr:RunawaySingularity"));
        assertEquals("Steam Hub Array", GTSRItemList.SteamHubArray.get(1).func_82833_r(), "GT's English name of the machine");
        assertTrue(GTSRItemList.SteamHubArray.get(1).func_82840_a(null, false).contains("Machine Type: Hub Array"),
                "the machine's finished tooltip");

        List<String> tabItems = List.of("HubTerminal@0", "VeinPyrolyzerChipT1@0", "VeinPyrolyzerChipT2@0", "VeinPyrolyzerChipT3@0",
                "GeothermalOverheatChip@0", "TcdsBoostChip@0", "HubSingularityChip@0", "ReinforcedHubSingularityChip@0",
                "AmmoniaCatalystNickel@0", "AmmoniaCatalystPlatinum@0", "AmmoniaCatalystUranium@0", "AmmoniaCatalystOsmium@0",
                "AmmoniaCatalystFeCo@0", "AmmoniaCatalystRuthenium@0", "AmmoniaCatalystQuantum@0",
                "SteamEntangledSingularity@0", "CriticalSteamEntangledSingularity@0", "IrradiatedMoonDust@0",
                "IrradiatedStoneDust@0", "SingularityTuningWand@0", "TungstenSteelGearbox@0", "RunawaySingularity@0", "RunawaySingularity@1",
                "RunawaySingularity@2", "SpacetimeSingularity@0", "critical_v2_reinforced_panel@0", "critical_v2_heat_grille@0",
                "critical_v2_copper_busbar@0", "critical_v2_blue_field_glass@0", "critical_v2_loom_spool@0",
                "critical_v2_loom_guide@0", "critical_v2_gravity_modulator@0", "AbyssalObsessionBucket@0", "ProsperityStone@0",
                "ProsperitySilicaSand@0", "ProsperityCoarseSand@0", "ProsperityRiverGravel@0", "UnsealedChest@0", "SealedChest@0", "draft_pressure_console@0",
                "ProsperityJournal@0", "OathFragment@0", "ProsperityRelic_future_city_address_witness@0");
        // The catalogue may hold more than the tab; only its first tabItems.size() entries are
        // compared here, the rest are checked in the last test.
        List<ItemStack> ordered = ItemOrderCatalog.orderedItems("gtsr");
        assertEquals(tabItems, names(ordered.subList(0, tabItems.size()), "gtsr:"));
        List<ItemStack> tab = new ArrayList<>();
        // Fills the list with what the creative tab shows; it must match tabItems exactly, so the
        // tab holds no extra stacks.
        CreativeTabManager.CREATIVE_TAB.func_78018_a(tab);
        assertEquals(tabItems, names(tab, "gtsr:"));
    }

    @Test
    void itemsAndSingularityBlocksBehaveAsTheirClassesSay() {
        Item chip = GTSRItemList.ReinforcedHubSingularityChip.getItem();
        List<String> lines = new ArrayList<>();
        chip.func_77624_a(GTSRItemList.ReinforcedHubSingularityChip.get(1), null, lines, false);
        // The lines hold the keys themselves behind colour codes, followed by the common added-by
        // line.
        assertEquals(List.of("\u00a76gtsr.tooltip.chip.reinforced_hub_singularity.1", "\u00a7bgtsr.tooltip.chip.reinforced_hub_singularity.2",
                "\u00a7bgtsr.tooltip.chip.reinforced_hub_singularity.3", GTSRUtils.getAddedByLine()), lines);
        // Both the chip and the bucket stack to at most 1.
        assertEquals(1, chip.func_77639_j());
        assertEquals(1, GTSRItemList.AbyssalObsessionBucket.getItem().func_77639_j());

        // Stone dust lends its colour; without dreamcraft the moon dust has no source and stays white.
        ItemStack stone = GTSRItemList.IrradiatedStoneDust.get(1), moon = GTSRItemList.IrradiatedMoonDust.get(1);
        // The irradiated stone dust's source stack is GT's stone dust item.
        assertSame(Materials.Stone.getDust(1).func_77973_b(), ((com.velvelia.gtsr.common.items.IrradiatedDust) stone.func_77973_b()).source().func_77973_b());
        assertEquals(0xCDCDCD, stone.func_77973_b().func_82790_a(stone, 0));
        assertEquals(0xFFFFFF, moon.func_77973_b().func_82790_a(moon, 0));
        assertTrue(stone.func_77973_b().hasEffect(stone, 1));

        // Overworld, dimension 0.
        World world = server.func_71218_a(0);
        Block runaway = BlocksGTSR.runawaySingularity;
        world.func_147465_d(0, 100, 0, runaway, 0, 3);
        // The damage value of the placing stack decides the grade: damage 1 gives hardness -1
        // below, damage 0 gives 4.0.
        runaway.func_149689_a(world, 0, 100, 0, null, new ItemStack(runaway, 1, 1));
        assertEquals(-1.0F, runaway.func_149712_f(world, 0, 100, 0));
        world.func_147465_d(4, 100, 0, runaway, 0, 3);
        runaway.func_149689_a(world, 4, 100, 0, null, new ItemStack(runaway, 1, 0));
        assertEquals(4.0F, runaway.func_149712_f(world, 4, 100, 0));
        // The block drops nothing and has no collision box, so entities pass through it.
        assertTrue(runaway.getDrops(world, 4, 100, 0, 0, 0).isEmpty());
        assertNull(runaway.func_149668_a(world, 4, 100, 0));
        // Light levels 14 for the runaway block and 15 for the spacetime one.
        assertEquals(14, runaway.func_149750_m());
        assertEquals(15, BlocksGTSR.spacetimeSingularity.func_149750_m());

        // Breaking the natural grade sets off a blast at its centre; the stable one goes quietly.
        Blasts blasts = new Blasts();
        // The handler stays on the bus after this test, recording any later explosion starts as
        // well.
        MinecraftForge.EVENT_BUS.register(blasts);
        runaway.removedByPlayer(world, null, 4, 100, 0, true);
        runaway.removedByPlayer(world, null, 0, 100, 0, true);
        // Two removals, one blast: only the block placed with damage 0 at (4, 100, 0) explodes.
        assertEquals(1, blasts.seen.size());
        Explosion blast = blasts.seen.get(0);
        // The blast sits at the block's centre, (4, 100, 0) plus 0.5 on each axis, with strength
        // 5.0.
        assertEquals(List.of(4.5, 100.5, 0.5, 5.0), List.of(blast.field_77284_b, blast.field_77285_c, blast.field_77282_d, (double) blast.field_77280_f));
        // Both blocks end up as air, whether or not they exploded.
        assertTrue(world.func_147437_c(4, 100, 0) && world.func_147437_c(0, 100, 0));

        world.func_147465_d(0, 101, 0, BlocksGTSR.spacetimeSingularity, 0, 3);
        assertInstanceOf(TileSpacetimeSingularity.class, world.func_147438_o(0, 101, 0));
        // Tiles made directly, not placed, so only the NBT round trip is exercised.
        TileRunawaySingularity saved = new TileRunawaySingularity(), loaded = new TileRunawaySingularity();
        saved.setType(TileRunawaySingularity.SingularityType.STABLE);
        NBTTagCompound tag = new NBTTagCompound();
        saved.func_145841_b(tag);
        loaded.func_145839_a(tag);
        // A STABLE tile written and read back reports attribute id -3.
        assertEquals(-3, loaded.getAttributeId());
    }

    @Test
    void sixChestTablesHoldTheEntangledSingularityAtWeightTwo() {
        for (String table : List.of("villageBlacksmith", "dungeonChest", "mineshaftCorridor", "strongholdCorridor",
                "strongholdCrossing", "strongholdLibrary")) {
            // Each table holds exactly one entry after the start.
            WeightedRandomChestContent[] items = ChestGenHooks.getInfo(table).getItems(new Random());
            assertEquals(1, items.length, table);
            assertTrue(GTSRItemList.SteamEntangledSingularity.isStackEqual(items[0].field_76297_b));
            // Weight 2, and the stack count range is 1 to 1.
            assertEquals(List.of(2, 1, 1), List.of(items[0].field_76292_a, items[0].field_76295_d, items[0].field_76296_e));
        }
    }

    @Test
    void structureAndPacketHelpersKeepTheirRules() {
        // Vanilla glass is tier 1, GT's glass at meta 10 tier 2, and the borosilicates 3 to 12.
        List<Pair<Block, Integer>> glass = RebuiltMachineGlass.choices();
        // Choices come in ascending tier order, so the i-th entry has tier i + 1.
        for (int i = 0; i < glass.size(); i++) assertEquals(i + 1, RebuiltMachineGlass.tier(glass.get(i).getLeft(), glass.get(i).getRight()));
        assertEquals(12, glass.size());
        assertEquals(12, RebuiltMachineMaterials.voltageChoices().size());
        // Casing meta 0 is not among the voltage choices, so it has no tier.
        assertNull(RebuiltMachineMaterials.voltageTier(GregTechAPI.sBlockCasings1, 0));
        assertEquals(3, RebuiltMachineMaterials.gearTier(BlocksGTSR.tungstenSteelGearbox, 0));
        // Only meta 0 of the gearbox block counts as a gear; meta 1 gets no tier.
        assertNull(RebuiltMachineMaterials.gearTier(BlocksGTSR.tungstenSteelGearbox, 1));
        assertEquals(3, RebuiltMachineMaterials.frameTier(GregTechAPI.sBlockFrames, Materials.TungstenSteel.mMetaItemSubID));

        // A real player, so the connection below is a live server handler.
        EntityPlayerMP player = server.addPlayer("Alex");
        NetHandlerPlayServer connection = ServerPacketAuthority.connection(player);
        assertTrue(ServerPacketAuthority.isCurrentPlayer(player, connection));
        BoundedRequestQueue<String> queue = new BoundedRequestQueue<>();
        // Fills the queue to its per-connection limit; each offer up to it is accepted.
        for (int i = 0; i < BoundedRequestQueue.MAX_PER_CONNECTION; i++) assertTrue(queue.offer(connection, "r" + i));
        // One past the limit is refused without dropping an earlier request.
        assertFalse(queue.offer(connection, "over"));
        // First in, first out: the earliest accepted request comes back first.
        assertEquals("r0", queue.poll());
        // Kicking the player with a reason ends this connection.
        connection.func_147360_c("left");
        // After the kick, the old connection no longer counts as the player's current one.
        assertFalse(ServerPacketAuthority.isCurrentPlayer(player, connection));
    }

    @Test
    void prosperityMaterialsComeFromTheLedgerWithSavedIdsAndFollowInTheItemOrder() throws Exception {
        Properties ids = new Properties();
        // Written by the start; maps each material id to the slot it was given in GT's generated
        // materials array.
        try (Reader in = Files.newBufferedReader(game.resolve("config/gtsr/industrial_material_ids.properties"))) {
            ids.load(in);
        }
        // Every ledger material must exist by name and sit in the array slot the file recorded for
        // it.
        for (IndustrialRecipeLedger.MaterialDefinition definition : IndustrialRecipeLedger.get().materials) {
            Materials material = ProsperityIndustrialMaterials.get(definition.id);
            assertEquals(definition.name, material.mName);
            // GT's material init put it in its slot, so it existed before the init.
            assertSame(material, GregTechAPI.sGeneratedMaterials[Integer.parseInt(ids.getProperty(definition.id))]);
        }
        // The brine fluid reports temperature 300.
        assertEquals(300, ProsperityIndustrialMaterials.get("brine").getFluid(1).getFluid().getTemperature());
        // The air material's sub id equals the id saved for it in the same file.
        assertEquals(GTSRProsperityAirMaterials.AbyssalObsession.mMetaItemSubID, Integer.parseInt(ids.getProperty("air.AbyssalObsession")));

        List<ItemStack> ordered = ItemOrderCatalog.orderedItems("gtsr");
        List<ItemStack> generated = GTSRItemOrderCatalog.generatedDimensionItems();
        // 7 * 2 + 3 + 2 * 2 = 21 generated stacks.
        assertEquals(7 * 2 + 3 + 2 * 2, generated.size());
        // The generated stacks close the catalogue in the same order, so they are its last 21
        // entries.
        assertEquals(names(generated, ""), names(ordered.subList(ordered.size() - generated.size(), ordered.size()), ""));
        Materials slag = ProsperityIndustrialMaterials.get("slag");
        // Indexes 14 to 16 follow the first 14 stacks (7 * 2) and hold slag's tiny, small and full
        // dust, in that order.
        assertEquals(names(List.of(GTOreDictUnificator.get(OrePrefixes.dustTiny, slag, 1), GTOreDictUnificator.get(OrePrefixes.dustSmall, slag, 1),
                GTOreDictUnificator.get(OrePrefixes.dust, slag, 1)), ""), names(generated.subList(14, 17), ""));
    }

    public static final class Blasts {
        /**
         * Explosions in the order their start events fired.
         */
        final List<Explosion> seen = new ArrayList<>();

        @SubscribeEvent
        public void onStart(ExplosionEvent.Start event) { seen.add(event.explosion); }
    }

    /**
     * Builds "registry name@damage" for each stack, with the prefix removed; an empty prefix
     * leaves the name whole.
     */
    private static List<String> names(List<ItemStack> stacks, String prefix) {
        List<String> names = new ArrayList<>();
        for (ItemStack stack : stacks) {
            // A runaway singularity stack with damage 2 and prefix "gtsr:" gives
            // "RunawaySingularity@2".
            names.add(Item.field_150901_e.func_148750_c(stack.func_77973_b()).replace(prefix, "") + "@" + stack.func_77960_j());
        }
        return names;
    }
}

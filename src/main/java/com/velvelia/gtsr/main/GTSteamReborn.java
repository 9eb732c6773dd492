/*
 * Declares the mod to FML and runs its load stages. The constructor adds GT material handlers,
 * preInit reads the config and registers the test laboratory, blocks, items, machines, network
 * channels and terminal screens, and init adds loot, recipes, client hooks, AE2 storage and chunk
 * tickets. postInit and loadComplete add the item order and the Critical recipes, and the server
 * events add commands and clear per-server state. Every machine is built at its MetaTileEntityID,
 * and its stack is stored in the matching GTSRItemList entry, which the rest of the mod reads.
 */
package com.velvelia.gtsr.main;

import appeng.api.AEApi;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.commands.RuinLocateCommand;
import com.velvelia.gtsr.common.critical.CriticalChunkTicketManager;
import com.velvelia.gtsr.common.critical.CriticalControllerTextures;
import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.gtsr.common.critical.CriticalFoundationMaterials;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalRuntime;
import com.velvelia.gtsr.common.crossmod.ae2.GTSRAE2ExternalStorageHandler;
import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.altar.SpacetimeAltarStoryNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.ProsperityIndustrialMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreRegistry;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;
import com.velvelia.gtsr.common.dimension.testlab.TestLabCommand;
import com.velvelia.gtsr.common.dimension.testlab.TestLabDimension;
import com.velvelia.gtsr.common.dimension.testlab.TestLabRuntime;
import com.velvelia.gtsr.common.gui.CriticalMachineTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.TcdsTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.entanglement.EntanglementTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.hub.CacheNodeEditorFactory;
import com.velvelia.gtsr.common.gui.mui2.hub.HubTerminalFactory;
import com.velvelia.gtsr.common.gui.mui2.inventory.AggregatorConfigFactory;
import com.velvelia.gtsr.common.gui.mui2.inventory.UnsealedChestFactory;
import com.velvelia.gtsr.common.items.GeothermalOverheatChip;
import com.velvelia.gtsr.common.items.HubSingularityChip;
import com.velvelia.gtsr.common.items.HubTerminal;
import com.velvelia.gtsr.common.items.IrradiatedDust;
import com.velvelia.gtsr.common.items.ItemAbyssalBucket;
import com.velvelia.gtsr.common.items.ReinforcedHubSingularityChip;
import com.velvelia.gtsr.common.items.SingularityTuningWand;
import com.velvelia.gtsr.common.items.TCDSDenseSteamChip;
import com.velvelia.gtsr.common.items.VeinPyrolyzerChip;
import com.velvelia.gtsr.common.loot.LootInjectionRunawaySingularity;
import com.velvelia.gtsr.common.machine.MTEAirCompressor;
import com.velvelia.gtsr.common.machine.MTEAmmoniaPlant;
import com.velvelia.gtsr.common.machine.MTEAtmosphericCentrifuge;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.MTECriticalSingularityCompressor;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.machine.MTECrustSteamBorer;
import com.velvelia.gtsr.common.machine.MTEDenseStateManipulator;
import com.velvelia.gtsr.common.machine.MTEGearSteamCompressor;
import com.velvelia.gtsr.common.machine.MTEHeavySteamTurbine;
import com.velvelia.gtsr.common.machine.MTEKineticProcessingArray;
import com.velvelia.gtsr.common.machine.MTELargeCokeOven;
import com.velvelia.gtsr.common.machine.MTELargeGeothermalSteamBoiler;
import com.velvelia.gtsr.common.machine.MTELargeSolarOverpressureArray;
import com.velvelia.gtsr.common.machine.MTELargeSteamFurnace;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.MTEReinforcedBrickBlastFurnace;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.MTESpacetimeCalibration;
import com.velvelia.gtsr.common.machine.MTESteamFluidDrill;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTESteamSingularityEntangler;
import com.velvelia.gtsr.common.machine.MTEVeinSteamPyrolyzer;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.MTEDistilledWaterHatch;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machine.base.MTEHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTEHubHatch;
import com.velvelia.gtsr.common.machine.base.MTEMegaAirInputHatch;
import com.velvelia.gtsr.common.machine.base.MTEOverpressureTurbineInputHatch;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamOutputHatch;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.velvelia.gtsr.common.machine.base.MTESingularityInputCompartment;
import com.velvelia.gtsr.common.machine.base.MTESingularityOutputCompartment;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamInputHatchGeneric;
import com.velvelia.gtsr.common.machine.base.MTESteamOutputHatchGeneric;
import com.velvelia.gtsr.common.machine.base.MTESteamStorageUnit;
import com.velvelia.gtsr.common.machine.cluster.ChainLink;
import com.velvelia.gtsr.common.machine.cluster.ClusterParams;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicAmplifierUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicProcessingUnit;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.machine.cluster.MTEUnitSelfPoweredProcessingUnit;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputME;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.machinevisual.MachineVisualNetwork;
import com.velvelia.gtsr.common.network.WandNet;
import com.velvelia.gtsr.common.terminal.MachineHistoryFactory;
import com.velvelia.gtsr.common.terminal.TerminalNet;
import com.velvelia.gtsr.config.Config;
import com.velvelia.gtsr.register.CreativeTabManager;
import com.velvelia.gtsr.register.GTSRItemOrderCatalog;
import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLLoadCompleteEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.enums.Materials;
import gregtech.api.util.GTLanguageManager;

import java.io.File;

import net.minecraft.item.Item;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FML loads this mod only after the required mods and, when they are present, after the "after:"
 * ones; if a required mod is missing, the game does not start.
 */
@Mod(
    modid = GTSteamReborn.MODID,
    name = "GT Steam Reborn",
    version = GTSteamReborn.VERSION,
    acceptedMinecraftVersions = "[1.7.10]",
    dependencies = "required-after:miaokatzecore;required-after:gregtech;required-after:miscutils;"
        + "required-after:modularui2;required-after:gtnhlib;required-after:structurelib;"
        + "required-after:appliedenergistics2;required-after:bartworks;required-after:tectech;"
        + "after:gtnl;after:NotEnoughItems;after:angelica;after:betterquesting;after:dreamcraft")
public final class GTSteamReborn {

    /**
     * MODID is also the key under which postInit registers the item order catalog.
     */
    public static final String MODID = "gtsr";
    public static final String VERSION = "0.2.6";
    /**
     * The mod's shared log4j logger, named GTSR; each load stage below writes one info line
     * through it.
     */
    public static final Logger LOG = LogManager.getLogger("GTSR");

    /**
     * Before the load events, FML fills proxy with an instance of the class named for the running
     * side, ClientProxy on a client and CommonProxy on a dedicated server; until then the field is
     * null.
     */
    @SidedProxy(
        clientSide = "com.velvelia.gtsr.main.ClientProxy",
        serverSide = "com.velvelia.gtsr.main.CommonProxy")
    public static CommonProxy proxy;

    /**
     * GT runs its material init in its own pre-init, which comes before this mod's, so the
     * material handlers are added while the mods are constructed.
     */
    public GTSteamReborn() {
        // configure is called before the handler is added, so whatever it sets up is in place when
        // GT later runs its material handlers.
        ProsperityIndustrialMaterials.configure(
            new File(Loader.instance().getConfigDir(), "gtsr/industrial_material_ids.properties"));
        Materials.mMaterialHandlers.add(new ProsperityIndustrialMaterials());
        // A method reference serves as the second handler, so GTSRProsperityAirMaterials.register
        // runs in the same GT material pass as the handler above.
        Materials.mMaterialHandlers.add(GTSRProsperityAirMaterials::register);
    }

    /**
     * FML calls each of these by its event type: preInit, init, postInit and loadComplete run once
     * each in that order, and serverStarting and serverStopped run once per server.
     */
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Config.load comes first, so every later step of preInit, init and the server events sees
        // the file's values rather than the defaults.
        Config.load(event.getModConfigurationDirectory());
        // The test laboratory is registered before any block or item, straight after the config
        // read that holds its testlab keys.
        TestLabDimension.register();
        TestLabRuntime.register();
        BlocksGTSR.register();
        registerItems();
        registerHubMachines();
        LoreRegistry.register();
        LoreNetwork.register();
        NavigatorNetwork.register();
        SpacetimeAltarStoryNetwork.register();
        registerTcdsAndCluster();
        TerminalNet.register();
        UnsealedChestFactory.register();
        registerTerminals();
        registerSteamHatches();
        // The hatch kind names are added to GT's language entries in preInit, before any structure
        // hint can be shown.
        registerHatchKindNames();
        registerSingularityMachines();
        registerCriticalMachines();
        // These Critical registrations come after registerCriticalMachines, so every Critical
        // controller and hatch id is already taken when they run.
        CriticalControllerTextures.register();
        CriticalRuntime.register();
        CriticalDamageHighlights.register();
        // The foundation fluid is registered in preInit, while its recipes wait for postInit.
        CriticalFoundationMaterials.registerFluid();
        registerSteamMachines();
        MachineVisualNetwork.register();
        LOG.info("[GTSR] pre-initialization: items and blocks registered");
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        LootInjectionRunawaySingularity.init();
        registerSteamMachineRecipes();
        // On a dedicated server this is CommonProxy's empty method, so client renderers, tooltips
        // and overlays are registered only on a client.
        proxy.registerClient();
        // Adds GTSRAE2ExternalStorageHandler to AE2's external storage registry, which AE2 storage
        // buses consult to read an adjacent block's contents.
        AEApi.instance().registries().externalStorage().addExternalStorageInterface(new GTSRAE2ExternalStorageHandler());
        // The chunk ticket manager is registered in init, after preInit has built the Critical
        // machines.
        CriticalChunkTicketManager.register();
        LOG.info("[GTSR] initialization: chest loot injected");
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        // Runs in postInit, long after the constructor's handlers joined GT's material pass.
        ProsperityIndustrialMaterials.logRegistrationProbe();
        // The catalog is given a reference to GTSRItemOrderCatalog::rawItems rather than a list,
        // so the items are gathered when the catalog calls it, after every item above exists.
        ItemOrderCatalog.register(MODID, GTSRItemOrderCatalog::rawItems);
        // In postInit, after every mod's preInit and init, the fluid registered in preInit already
        // exists.
        CriticalFoundationMaterials.registerRecipes();
        LOG.info("[GTSR] post-initialization: item order registered");
    }

    /** The Critical recipe maps mirror GT's, GoodGenerator's and GT++'s recipes, so they fill once every mod has added its own. */
    @Mod.EventHandler
    public void loadComplete(FMLLoadCompleteEvent event) {
        // FMLLoadCompleteEvent is the last load event, so every mod's postInit has already run by
        // this point.
        CriticalRuntime.registerRecipes();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Commands are registered on every server start, because each server builds its own
        // command handler; TestLabRuntime's start step runs between the two registrations.
        event.registerServerCommand(new RuinLocateCommand());
        // serverStarting fires for every world started, on an integrated or a dedicated server, so
        // this step repeats each time.
        TestLabRuntime.INSTANCE.serverStarting();
        event.registerServerCommand(new TestLabCommand());
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        // Per-server state is cleared when the server stops, so a later world opened in the same
        // game session starts without what CriticalDamageHighlights and Mui2ServerActions held for
        // the earlier one.
        CriticalDamageHighlights.onServerStopped();
        Mui2ServerActions.clear();
    }

    /**
     * Runs in preInit between BlocksGTSR.register and the machine registrations; each item passes
     * through item(), so it is registered before its GTSRItemList entry is set.
     */
    private static void registerItems() {
        // Each chip tier is its own item, with the tier number passed to the constructor; item()
        // returns the registered instance, and set stores that instance.
        GTSRItemList.VeinPyrolyzerChipT1.set(item(new VeinPyrolyzerChip("VeinPyrolyzerChipT1", 1)));
        GTSRItemList.VeinPyrolyzerChipT2.set(item(new VeinPyrolyzerChip("VeinPyrolyzerChipT2", 2)));
        GTSRItemList.VeinPyrolyzerChipT3.set(item(new VeinPyrolyzerChip("VeinPyrolyzerChipT3", 3)));
        GTSRItemList.GeothermalOverheatChip.set(item(new GeothermalOverheatChip("GeothermalOverheatChip")));
        GTSRItemList.TcdsBoostChip.set(item(new TCDSDenseSteamChip("TcdsBoostChip")));
        GTSRItemList.HubSingularityChip.set(item(new HubSingularityChip()));
        GTSRItemList.ReinforcedHubSingularityChip.set(item(new ReinforcedHubSingularityChip()));
        // The two entangled singularities are plain items with no class of their own, built by
        // plain from their names.
        GTSRItemList.SteamEntangledSingularity.set(item(plain("SteamEntangledSingularity")));
        GTSRItemList.CriticalSteamEntangledSingularity.set(item(plain("CriticalSteamEntangledSingularity")));
        // One IrradiatedDust class serves both dusts, told apart by the constructor flag: true for
        // the moon dust entry and false for the stone dust entry.
        GTSRItemList.IrradiatedMoonDust.set(item(new IrradiatedDust(true)));
        GTSRItemList.IrradiatedStoneDust.set(item(new IrradiatedDust(false)));
        // BlocksGTSR.register runs just before registerItems in preInit, so abyssalFluid is read
        // after the blocks are registered.
        GTSRItemList.AbyssalObsessionBucket.set(item(new ItemAbyssalBucket(BlocksGTSR.abyssalFluid)));
        GTSRItemList.HubTerminal.set(item(new HubTerminal()));
        GTSRItemList.SingularityTuningWand.set(item(new SingularityTuningWand()));
    }

    /**
     * The handheld terminal's screens (on both sides: a screen opens by its factory's name): the
     * machine history with the remote terminal, each machine's terminal, and the wand's channel.
     */
    private static void registerTerminals() {
        MachineHistoryFactory.register();
        CriticalMachineTerminalFactory.register();
        HubTerminalFactory.register();
        CacheNodeEditorFactory.register();
        EntanglementTerminalFactory.register();
        AggregatorConfigFactory.register();
        TcdsTerminalFactory.register();
        ClusterTerminalFactory.register();
        WandNet.register();
    }

    /** The hubs, their storage units, hatches and cache nodes, the drilling hub and its worker nodes. */
    private static void registerHubMachines() {
        // Each controller is built with its fixed id, unlocalized name and display name, and
        // getStackForm(1) gives a one-item stack that GTSRItemList keeps for the rest of the mod.
        GTSRItemList.SteamHubArray.set(new MTESteamHubArray(MetaTileEntityID.STEAM_HUB_ARRAY.ID,
            "multimachine.gtsr.steam_hub_array", "Steam Hub Array").getStackForm(1));
        GTSRItemList.WaterHubArray.set(new MTEWaterHubArray(MetaTileEntityID.WATER_HUB_ARRAY.ID,
            "multimachine.gtsr.water_hub_array", "Water Hub Array").getStackForm(1));
        // The two flags follow the item names: the first is true on the input hatches and the
        // second on the steam ones, so the four hub hatches cover each pairing once.
        GTSRItemList.SteamHubInputHatch.set(new MTEHubHatch(MetaTileEntityID.STEAM_HUB_INPUT_HATCH.ID,
            "hatch.gtsr.steam_hub_input", "Steam Hub Input Hatch", true, true).getStackForm(1));
        GTSRItemList.SteamHubOutputHatch.set(new MTEHubHatch(MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH.ID,
            "hatch.gtsr.steam_hub_output", "Steam Hub Output Hatch", false, true).getStackForm(1));
        GTSRItemList.WaterHubInputHatch.set(new MTEHubHatch(MetaTileEntityID.WATER_HUB_INPUT_HATCH.ID,
            "hatch.gtsr.water_hub_input", "Water Hub Input Hatch", true, false).getStackForm(1));
        GTSRItemList.WaterHubOutputHatch.set(new MTEHubHatch(MetaTileEntityID.WATER_HUB_OUTPUT_HATCH.ID,
            "hatch.gtsr.water_hub_output", "Water Hub Output Hatch", false, false).getStackForm(1));
        // The last argument is the tier, 1 to 3 for plain, reinforced and overpressure; the cache
        // nodes below take the same tier followed by a flag that is true on the steam nodes and
        // false on the water nodes.
        GTSRItemList.HubStorageUnit.set(new MTESteamStorageUnit(MetaTileEntityID.HUB_STORAGE_UNIT.ID,
            "gtsr.hub_storage_unit", "Hub Storage Unit", 1).getStackForm(1));
        GTSRItemList.ReinforcedHubStorageUnit.set(new MTESteamStorageUnit(
            MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT.ID, "gtsr.reinforced_hub_storage_unit",
            "Reinforced Hub Storage Unit", 2).getStackForm(1));
        GTSRItemList.OverpressureHubStorageUnit.set(new MTESteamStorageUnit(
            MetaTileEntityID.OVERPRESSURE_HUB_STORAGE_UNIT.ID, "gtsr.overpressure_hub_storage_unit",
            "Overpressure Hub Storage Unit", 3).getStackForm(1));
        GTSRItemList.SteamCacheNode.set(new MTEHubCacheNode(MetaTileEntityID.STEAM_CACHE_NODE.ID,
            "gtsr.steam_cache_node", "Steam Cache Node", 1, true).getStackForm(1));
        GTSRItemList.ReinforcedSteamCacheNode.set(new MTEHubCacheNode(MetaTileEntityID.REINFORCED_STEAM_CACHE_NODE.ID,
            "gtsr.reinforced_steam_cache_node", "Reinforced Steam Cache Node", 2, true).getStackForm(1));
        GTSRItemList.OverpressureSteamCacheNode.set(new MTEHubCacheNode(
            MetaTileEntityID.OVERPRESSURE_STEAM_CACHE_NODE.ID, "gtsr.overpressure_steam_cache_node",
            "Overpressure Steam Cache Node", 3, true).getStackForm(1));
        GTSRItemList.WaterCacheNode.set(new MTEHubCacheNode(MetaTileEntityID.WATER_CACHE_NODE.ID,
            "gtsr.water_cache_node", "Water Cache Node", 1, false).getStackForm(1));
        GTSRItemList.ReinforcedWaterCacheNode.set(new MTEHubCacheNode(MetaTileEntityID.REINFORCED_WATER_CACHE_NODE.ID,
            "gtsr.reinforced_water_cache_node", "Reinforced Water Cache Node", 2, false).getStackForm(1));
        GTSRItemList.OverpressureWaterCacheNode.set(new MTEHubCacheNode(
            MetaTileEntityID.OVERPRESSURE_WATER_CACHE_NODE.ID, "gtsr.overpressure_water_cache_node",
            "Overpressure Water Cache Node", 3, false).getStackForm(1));
        // Input and output compartments use separate classes; the flag is true for the steam pair
        // and false for the fluid pair.
        GTSRItemList.SingularitySteamCompartment.set(new MTESingularityInputCompartment(
            MetaTileEntityID.SINGULARITY_STEAM_COMPARTMENT.ID, "hatch.gtsr.singularity_steam_compartment",
            "Singularity Steam Compartment", true).getStackForm(1));
        GTSRItemList.SingularitySteamOutputCompartment.set(new MTESingularityOutputCompartment(
            MetaTileEntityID.SINGULARITY_STEAM_OUTPUT_COMPARTMENT.ID, "hatch.gtsr.singularity_steam_output_compartment",
            "Singularity Steam Output Compartment", true).getStackForm(1));
        GTSRItemList.SingularityFluidInputCompartment.set(new MTESingularityInputCompartment(
            MetaTileEntityID.SINGULARITY_FLUID_INPUT_COMPARTMENT.ID, "hatch.gtsr.singularity_fluid_input_compartment",
            "Singularity Fluid Input Compartment", false).getStackForm(1));
        GTSRItemList.SingularityFluidOutputCompartment.set(new MTESingularityOutputCompartment(
            MetaTileEntityID.SINGULARITY_FLUID_OUTPUT_COMPARTMENT.ID, "hatch.gtsr.singularity_fluid_output_compartment",
            "Singularity Fluid Output Compartment", false).getStackForm(1));
        GTSRItemList.SingularityDrillingHub.set(new MTESingularityDrillingHub(MetaTileEntityID.SINGULARITY_DRILLING_HUB.ID,
            "multimachine.gtsr.singularity_drilling_hub", "Singularity Drilling Hub").getStackForm(1));
        // Both worker node kinds share MTERemoteWorkerNode; the flag is true for the miner node
        // and false for the drilling node.
        GTSRItemList.SingularityMinerNode.set(new MTERemoteWorkerNode(MetaTileEntityID.SINGULARITY_MINER_NODE.ID,
            "gtsr.singularity_miner_node", "Singularity Miner Node", true).getStackForm(1));
        GTSRItemList.SingularityDrillingNode.set(new MTERemoteWorkerNode(MetaTileEntityID.SINGULARITY_DRILLING_NODE.ID,
            "gtsr.singularity_drilling_node", "Singularity Drilling Node", false).getStackForm(1));
    }

    /** The TCDS, the logistics cluster's controller and its units and boosters, at their ids. */
    private static void registerTcdsAndCluster() {
        // The TCDS and cluster entries use getStackForm(1L); the stack still holds one item, as
        // with getStackForm(1) above.
        GTSRItemList.TcdsController.set(new MTEThermoChemicalDenseSteamGenerator(MetaTileEntityID.TCDS_CONTROLLER.ID,
            "gtsr.tcds", "Thermo-Chemical Dense Steam Generator").getStackForm(1L));
        GTSRItemList.ClusterController.set(new MTESteamMineralLogisticsCluster(MetaTileEntityID.CLUSTER_CONTROLLER.ID,
            "gtsr.cluster.controller", "Steam Mineral Logistics Cluster").getStackForm(1L));
        // The processing units take a number from 1 to 7 after the display name, then one or more
        // ChainLink stages: the crusher covers CRUSH and HAMMER, the washer three washing stages,
        // and every other unit one stage.
        GTSRItemList.ClusterUnitCrusher.set(new MTEBasicProcessingUnit(MetaTileEntityID.CLUSTER_UNIT_CRUSHER.ID,
            "gtsr.cluster.unit.crusher", "Cluster Crushing Unit", 1, ChainLink.CRUSH, ChainLink.HAMMER).getStackForm(1L));
        GTSRItemList.ClusterUnitOreWasher.set(new MTEBasicProcessingUnit(MetaTileEntityID.CLUSTER_UNIT_ORE_WASHER.ID,
            "gtsr.cluster.unit.ore_washer", "Cluster Washing Unit", 2, ChainLink.ORE_WASH, ChainLink.SIMPLE_WASH,
            ChainLink.CHEM_BATH).getStackForm(1L));
        GTSRItemList.ClusterUnitCentrifuge.set(new MTEBasicProcessingUnit(MetaTileEntityID.CLUSTER_UNIT_CENTRIFUGE.ID,
            "gtsr.cluster.unit.centrifuge", "Cluster Centrifuge Unit", 3, ChainLink.CENTRIFUGE).getStackForm(1L));
        // The thermal centrifuge, sifter and magnetic separator use
        // MTEUnitSelfPoweredProcessingUnit, while the crushing, washing, centrifuge and smelting
        // units use MTEBasicProcessingUnit; the numbering runs on across both classes.
        GTSRItemList.ClusterUnitThermalCentrifuge.set(new MTEUnitSelfPoweredProcessingUnit(
            MetaTileEntityID.CLUSTER_UNIT_THERMOCENTRIFUGE.ID, "gtsr.cluster.unit.thermal_centrifuge",
            "Cluster Thermal Centrifuge Unit", 4, ChainLink.THERMOCENTRIFUGE).getStackForm(1L));
        GTSRItemList.ClusterUnitSifter.set(new MTEUnitSelfPoweredProcessingUnit(MetaTileEntityID.CLUSTER_UNIT_SIFTER.ID,
            "gtsr.cluster.unit.sifter", "Cluster Sifting Unit", 5, ChainLink.SIFTER).getStackForm(1L));
        GTSRItemList.ClusterUnitMagneticSeparator.set(new MTEUnitSelfPoweredProcessingUnit(
            MetaTileEntityID.CLUSTER_UNIT_MAGNETIC_SEPARATOR.ID, "gtsr.cluster.unit.magnetic_separator",
            "Cluster Magnetic Separation Unit", 6, ChainLink.MAGNETIC_SEPARATOR).getStackForm(1L));
        GTSRItemList.ClusterUnitFurnace.set(new MTEBasicProcessingUnit(MetaTileEntityID.CLUSTER_UNIT_FURNACE.ID,
            "gtsr.cluster.unit.furnace", "Cluster Smelting Unit", 7, ChainLink.FURNACE).getStackForm(1L));
        // The five boosters share MTEBasicAmplifierUnit and differ only in their
        // ClusterParams.BoosterType (PARALLEL, SPEED, PRIMARY, SECONDARY and STEAM_SAVER), each at
        // its own id.
        GTSRItemList.ClusterBoosterParallel.set(new MTEBasicAmplifierUnit(MetaTileEntityID.CLUSTER_BOOSTER_PARALLEL.ID,
            "gtsr.cluster.booster.parallel", "Cluster Parallel Booster", ClusterParams.BoosterType.PARALLEL)
            .getStackForm(1L));
        GTSRItemList.ClusterBoosterSpeed.set(new MTEBasicAmplifierUnit(MetaTileEntityID.CLUSTER_BOOSTER_SPEED.ID,
            "gtsr.cluster.booster.speed", "Cluster Speed Booster", ClusterParams.BoosterType.SPEED).getStackForm(1L));
        GTSRItemList.ClusterBoosterPrimary.set(new MTEBasicAmplifierUnit(MetaTileEntityID.CLUSTER_BOOSTER_PRIMARY.ID,
            "gtsr.cluster.booster.primary", "Cluster Primary Output Booster", ClusterParams.BoosterType.PRIMARY)
            .getStackForm(1L));
        GTSRItemList.ClusterBoosterSecondary.set(new MTEBasicAmplifierUnit(MetaTileEntityID.CLUSTER_BOOSTER_SECONDARY.ID,
            "gtsr.cluster.booster.secondary", "Cluster Byproduct Booster", ClusterParams.BoosterType.SECONDARY)
            .getStackForm(1L));
        GTSRItemList.ClusterBoosterSteamSaver.set(new MTEBasicAmplifierUnit(
            MetaTileEntityID.CLUSTER_BOOSTER_STEAM_SAVER.ID, "gtsr.cluster.booster.steam_saver",
            "Cluster Steam Saver", ClusterParams.BoosterType.STEAM_SAVER).getStackForm(1L));
        // The logistics unit takes neither a number nor any stages.
        GTSRItemList.ClusterUnitLogistics.set(new MTEBasicLogisticsUnit(MetaTileEntityID.CLUSTER_UNIT_LOGISTICS.ID,
            "gtsr.cluster.unit.logistics", "Cluster Logistics Unit").getStackForm(1L));
    }

    /** The steam hatches of the steam machines and turbines. */
    private static void registerSteamHatches() {
        // The input and pressure input hatches take no extra arguments, unlike the output hatches
        // that follow.
        GTSRItemList.SteamInputHatchGeneric.set(new MTESteamInputHatchGeneric(
            MetaTileEntityID.STEAM_INPUT_HATCH_GENERIC.ID, "hatch.gtsr.steam_input", "Steam Input Hatch")
                .getStackForm(1L));
        GTSRItemList.PressureSteamHatch.set(new MTEHatchPressureSteamInput(
            MetaTileEntityID.PRESSURE_STEAM_HATCH.ID, "hatch.gtsr.pressure_steam_input", "Pressure Steam Input Hatch")
                .getStackForm(1L));
        // Both output hatches share MTESteamOutputHatchGeneric and differ only in the last two
        // arguments: 256000 with true for the generic one, and 128000 with false for the plain
        // one.
        GTSRItemList.SteamOutputHatchGeneric.set(new MTESteamOutputHatchGeneric(
            MetaTileEntityID.STEAM_OUTPUT_HATCH_GENERIC.ID, "hatch.gtsr.steam_output_generic",
            "Generic Steam Output Hatch", 256_000, true).getStackForm(1L));
        GTSRItemList.SteamOutputHatch.set(new MTESteamOutputHatchGeneric(
            MetaTileEntityID.STEAM_OUTPUT_HATCH.ID, "hatch.gtsr.steam_output", "Steam Output Hatch", 128_000, false)
                .getStackForm(1L));
        // The cooling, distilled water, mega air, overpressure turbine and redstone hatches each
        // have their own class and take only an id, an unlocalized name and a display name.
        GTSRItemList.SteamCoolingHatch.set(new MTESteamCoolingHatch(
            MetaTileEntityID.STEAM_COOLING_HATCH.ID, "hatch.gtsr.steam_cooling", "Steam Cooling Hatch")
                .getStackForm(1L));
        GTSRItemList.PressureSteamCoolingHatch.set(new MTEPressureSteamCoolingHatch(
            MetaTileEntityID.PRESSURE_STEAM_COOLING_HATCH.ID, "hatch.gtsr.pressure_steam_cooling",
            "Pressure Steam Cooling Hatch").getStackForm(1L));
        GTSRItemList.DistilledWaterHatch.set(new MTEDistilledWaterHatch(
            MetaTileEntityID.DISTILLED_WATER_HATCH.ID, "hatch.gtsr.distilled_water", "Distilled Water Hatch")
                .getStackForm(1L));
        GTSRItemList.MegaAirInputHatch.set(new MTEMegaAirInputHatch(
            MetaTileEntityID.MEGA_AIR_INPUT_HATCH.ID, "hatch.gtsr.mega_air_input", "Mega Air Input Hatch")
                .getStackForm(1L));
        GTSRItemList.OverpressureTurbineInputHatch.set(new MTEOverpressureTurbineInputHatch(
            MetaTileEntityID.OVERPRESSURE_TURBINE_INPUT_HATCH.ID, "hatch.gtsr.overpressure_turbine_input",
            "Overpressure Turbine Input Hatch").getStackForm(1L));
        GTSRItemList.RedstoneHatch.set(new MTEGTSRRedstoneHatch(
            MetaTileEntityID.REDSTONE_HATCH.ID, "hatch.gtsr.redstone", "Redstone Hatch").getStackForm(1L));
    }

    /** GT's structure hints describe a hatch kind as GT5U.MBTT.<kind>: the English names of the addon's own kinds. */
    private static void registerHatchKindNames() {
        // Entries come in key and name pairs, so the array length must stay even, or names[i + 1]
        // runs past the end on the last key. For example, the first pair adds
        // GT5U.MBTT.SteamInputBus as "Steam Input Bus". Several keys share one English name, such
        // as SteamInput and SteamInputHatch, or OUTPUT and DynamoOutput.
        String[] names = {"SteamInputBus", "Steam Input Bus", "SteamOutputBus", "Steam Output Bus",
            "SteamInputHatch", "Steam Input Hatch", "SteamOutputHatch", "Steam Output Hatch", "SteamInput", "Steam Input Hatch",
            "SteamCoolingHatch", "Steam Cooling Hatch", "PressureSteamCoolingHatch", "Pressure Steam Cooling Hatch",
            "PressureSteamInputHatch", "Pressure Steam Input Hatch", "PressureSteamInput", "Pressure Steam Input Hatch",
            "OverpressureInput", "Overpressure Turbine Input Hatch", "CoolingHatch", "Cooling Hatch",
            "DynamoOutput", "Dynamo Hatch", "OUTPUT", "Dynamo Hatch", "HubHatch", "Hub Hatch", "StorageUnit", "Storage Unit"};
        // The GT5U.MBTT. prefix is added here, so the array holds only the part after it.
        for (int i = 0; i < names.length; i += 2) GTLanguageManager.addStringLocalization("GT5U.MBTT." + names[i], names[i + 1]);
    }

    /** The singularity entangler, dense state manipulator, critical singularity compressor and crust matter aggregator. */
    private static void registerSingularityMachines() {
        // Unlike the hubs' hatches and nodes, these constructors take only an id, an unlocalized
        // name and a display name.
        GTSRItemList.SteamSingularityEntangler.set(new MTESteamSingularityEntangler(
            MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER.ID, "multimachine.gtsr.steam_singularity_entangler",
            "Steam Singularity Entangler").getStackForm(1));
        GTSRItemList.DenseStateManipulator.set(new MTEDenseStateManipulator(
            MetaTileEntityID.DENSE_STATE_MANIPULATOR.ID, "multimachine.gtsr.dense_state_manipulator",
            "Dense State Manipulator").getStackForm(1));
        GTSRItemList.CriticalSingularityCompressor.set(new MTECriticalSingularityCompressor(
            MetaTileEntityID.CRITICAL_SINGULARITY_COMPRESSOR.ID, "multimachine.gtsr.critical_singularity_compressor",
            "Critical Singularity Compressor").getStackForm(1));
        GTSRItemList.CrustMatterAggregator.set(new MTECrustMatterAggregator(
            MetaTileEntityID.SINGULARITY_CRUST_STEAM_BORER.ID, "multimachine.gtsr.crust_matter_aggregator",
            "Crust Matter Aggregator").getStackForm(1));
    }

    /**
     * The Critical Loom (the kind selector) and one controller per kind (the unreleased ones frozen), the Critical ME
     * hatches and the pressure steam output hatch of the solar array.
     */
    private static void registerCriticalMachines() {
        // The loom alone passes null where the other controllers pass a CriticalMachineKind.
        GTSRItemList.CriticalLoom.set(new MTECriticalMachine(MetaTileEntityID.CRITICAL_LOOM.ID,
            "multimachine.gtsr.critical_loom", "Critical Loom", null).getStackForm(1L));
        // SOLAR, TURBINE, SUN and BATTERY are written out one by one; the loop below adds a
        // controller only for kinds whose isReleased() is false.
        GTSRItemList.CriticalSolar.set(new MTECriticalMachine(MetaTileEntityID.CRITICAL_SOLAR.ID,
            "multimachine.gtsr.critical_solar", "Critical Solar Array", CriticalMachineKind.SOLAR).getStackForm(1L));
        GTSRItemList.CriticalTurbine.set(new MTECriticalMachine(MetaTileEntityID.CRITICAL_TURBINE.ID,
            "multimachine.gtsr.critical_turbine", "Critical Turbine", CriticalMachineKind.TURBINE).getStackForm(1L));
        GTSRItemList.CriticalSun.set(new MTECriticalMachine(MetaTileEntityID.CRITICAL_SUN.ID,
            "multimachine.gtsr.critical_sun", "Critical Sun", CriticalMachineKind.SUN).getStackForm(1L));
        GTSRItemList.CriticalBattery.set(new MTECriticalMachine(MetaTileEntityID.CRITICAL_BATTERY.ID,
            "multimachine.gtsr.critical_battery", "Critical Battery", CriticalMachineKind.BATTERY).getStackForm(1L));
        // The frozen kinds' controllers: CRITICAL_<KIND> at GTSRItemList.Critical<Kind>.
        for (CriticalMachineKind kind : CriticalMachineKind.values()) {
            if (kind.isReleased()) continue;
            // The name keeps the enum constant's first letter and takes the rest from kind.key;
            // for example, a constant ABC with key "abc" gives "Abc".
            String name = kind.name().charAt(0) + kind.key.substring(1);
            // The item list entry and the id are looked up by name through valueOf, so each frozen
            // kind needs a GTSRItemList Critical<Name> and a MetaTileEntityID CRITICAL_<NAME>; if
            // either is missing, valueOf throws IllegalArgumentException and preInit stops. The
            // example kind ABC would get "multimachine.gtsr.critical_abc" and "Critical Abc".
            GTSRItemList.valueOf("Critical" + name).set(new MTECriticalMachine(MetaTileEntityID.valueOf("CRITICAL_" + kind.name()).ID,
                "multimachine.gtsr.critical_" + kind.key, "Critical " + name, kind).getStackForm(1L));
        }
        // These four hatches are only constructed: building a GT meta tile entity with its id
        // enters it in GT's table of meta tile entities, and no stack is stored for them in
        // GTSRItemList.
        new MTEHatchCriticalInputME(MetaTileEntityID.HATCH_CRITICAL_INPUT_ME.ID, "hatch.gtsr.critical_input_me",
            "Critical ME Input Hatch");
        new MTEHatchCriticalInputBusME(MetaTileEntityID.HATCH_CRITICAL_INPUT_BUS_ME.ID,
            "hatch.gtsr.critical_input_bus_me", "Critical ME Input Bus");
        new MTEHatchCriticalOutputME(MetaTileEntityID.HATCH_CRITICAL_OUTPUT_ME.ID, "hatch.gtsr.critical_output_me",
            "Critical ME Output Hatch");
        new MTEHatchCriticalOutputBusME(MetaTileEntityID.HATCH_CRITICAL_OUTPUT_BUS_ME.ID,
            "hatch.gtsr.critical_output_bus_me", "Critical ME Output Bus");
        // Unlike the ME hatches above, the pressure steam output hatch does get a GTSRItemList
        // stack.
        GTSRItemList.PressureSteamOutputHatch.set(new MTEPressureSteamOutputHatch(
            MetaTileEntityID.PRESSURE_STEAM_OUTPUT_HATCH.ID, "hatch.gtsr.pressure_steam_output",
            "Pressure Steam Output Hatch").getStackForm(1L));
    }

    /** The steam machines and turbines. */
    private static void registerSteamMachines() {
        // Each unlocalized name is multimachine.gtsr. followed by the display name in lower-case
        // words joined by underscores, the same pattern the hub and Critical controllers follow.
        GTSRItemList.LargeCokeOven.set(new MTELargeCokeOven(MetaTileEntityID.LARGE_COKE_OVEN.ID,
            "multimachine.gtsr.large_coke_oven", "Large Coke Oven").getStackForm(1L));
        GTSRItemList.ReinforcedBrickBlastFurnace.set(new MTEReinforcedBrickBlastFurnace(
            MetaTileEntityID.REINFORCED_BRICK_BLAST_FURNACE.ID, "multimachine.gtsr.reinforced_brick_blast_furnace",
            "Reinforced Brick Blast Furnace").getStackForm(1L));
        GTSRItemList.SiemensMartinFurnace.set(new MTESiemensMartinFurnace(MetaTileEntityID.SIEMENS_MARTIN_FURNACE.ID,
            "multimachine.gtsr.siemens_martin_furnace", "Siemens-Martin Furnace").getStackForm(1L));
        GTSRItemList.LargeSteamFurnace.set(new MTELargeSteamFurnace(MetaTileEntityID.LARGE_STEAM_FURNACE.ID,
            "multimachine.gtsr.large_steam_furnace", "Large Steam Furnace").getStackForm(1L));
        GTSRItemList.LargeSolarOverpressureArray.set(new MTELargeSolarOverpressureArray(
            MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY.ID, "multimachine.gtsr.large_solar_overpressure_array",
            "Large Solar Overpressure Array").getStackForm(1L));
        GTSRItemList.LargeGeothermalSteamBoiler.set(new MTELargeGeothermalSteamBoiler(
            MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER.ID, "multimachine.gtsr.large_geothermal_steam_boiler",
            "Large Geothermal Steam Boiler").getStackForm(1L));
        // The two turbines are registered here, after registerSteamHatches has already built their
        // input hatches earlier in preInit.
        GTSRItemList.HeavySteamTurbine.set(new MTEHeavySteamTurbine(MetaTileEntityID.HEAVY_STEAM_TURBINE.ID,
            "multimachine.gtsr.heavy_steam_turbine", "Heavy Steam Turbine").getStackForm(1L));
        GTSRItemList.MegaSteamTurbineArray.set(new MTEMegaSteamTurbineArray(
            MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY.ID, "multimachine.gtsr.mega_steam_turbine_array",
            "Mega Steam Turbine Array").getStackForm(1L));
        GTSRItemList.SteamFluidDrill.set(new MTESteamFluidDrill(MetaTileEntityID.STEAM_FLUID_DRILL.ID,
            "multimachine.gtsr.steam_fluid_drill", "Steam Fluid Drill").getStackForm(1L));
        GTSRItemList.CrustSteamBorer.set(new MTECrustSteamBorer(MetaTileEntityID.CRUST_STEAM_BORER.ID,
            "multimachine.gtsr.crust_steam_borer", "Crust Steam Borer").getStackForm(1L));
        GTSRItemList.VeinSteamPyrolyzer.set(new MTEVeinSteamPyrolyzer(MetaTileEntityID.VEIN_STEAM_PYROLYZER.ID,
            "multimachine.gtsr.vein_steam_pyrolyzer", "Vein Steam Pyrolyzer").getStackForm(1L));
        GTSRItemList.AirCompressor.set(new MTEAirCompressor(MetaTileEntityID.AIR_COMPRESSOR.ID,
            "multimachine.gtsr.air_compressor", "Air Compressor").getStackForm(1L));
        GTSRItemList.AtmosphericCentrifuge.set(new MTEAtmosphericCentrifuge(MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE.ID,
            "multimachine.gtsr.atmospheric_centrifuge", "Atmospheric Centrifuge").getStackForm(1L));
        GTSRItemList.KineticProcessingArray.set(new MTEKineticProcessingArray(
            MetaTileEntityID.KINETIC_PROCESSING_ARRAY.ID, "multimachine.gtsr.kinetic_processing_array",
            "Kinetic Processing Array").getStackForm(1L));
        GTSRItemList.AmmoniaPlant.set(new MTEAmmoniaPlant(MetaTileEntityID.AMMONIA_PLANT.ID,
            "multimachine.gtsr.ammonia_plant", "Ammonia Plant").getStackForm(1L));
        GTSRItemList.GearSteamCompressor.set(new MTEGearSteamCompressor(MetaTileEntityID.GEAR_STEAM_COMPRESSOR.ID,
            "multimachine.gtsr.gear_steam_compressor", "Gear Steam Compressor").getStackForm(1L));
        GTSRItemList.SpacetimeCalibration.set(new MTESpacetimeCalibration(MetaTileEntityID.SPACETIME_CALIBRATION.ID,
            "multimachine.gtsr.spacetime_calibration", "Spacetime Calibration").getStackForm(1L));
        // The seven ammonia catalysts are plain items named after their enum constants; for
        // example, AmmoniaCatalystNickel is registered as AmmoniaCatalystNickel with texture
        // gtsr:AmmoniaCatalystNickel.
        for (GTSRItemList catalyst : new GTSRItemList[] { GTSRItemList.AmmoniaCatalystNickel,
            GTSRItemList.AmmoniaCatalystFeCo, GTSRItemList.AmmoniaCatalystRuthenium, GTSRItemList.AmmoniaCatalystOsmium,
            GTSRItemList.AmmoniaCatalystPlatinum, GTSRItemList.AmmoniaCatalystUranium,
            GTSRItemList.AmmoniaCatalystQuantum }) {
            catalyst.set(item(plain(catalyst.name())));
        }
    }

    /** The recipes of the steam machines' own recipe maps. */
    private static void registerSteamMachineRecipes() {
        // Only the coke oven and the ammonia plant register recipes here; this runs in init, after
        // preInit has built their controllers.
        MTELargeCokeOven.registerRecipes();
        MTEAmmoniaPlant.registerRecipes();
    }

    /** Registers the item under its unlocalized name without the "item." prefix. */
    private static Item item(Item item) {
        // Minecraft stores an item's unlocalized name with an "item." prefix, so cutting five
        // characters gives back the bare name; for example, plain("SteamEntangledSingularity") is
        // registered as SteamEntangledSingularity.
        GameRegistry.registerItem(item, item.func_77658_a().substring("item.".length()));
        return item;
    }

    /**
     * Each chained setter returns the item, setting in turn the unlocalized name, the texture
     * "gtsr:" plus the name, and the creative tab; the item is not registered here, so every use
     * passes it through item().
     */
    private static Item plain(String name) {
        return new Item().func_77655_b(name).func_111206_d("gtsr:" + name)
            .func_77637_a(CreativeTabManager.CREATIVE_TAB);
    }
}

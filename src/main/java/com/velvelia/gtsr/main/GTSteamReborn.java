package com.velvelia.gtsr.main;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.ProsperityIndustrialMaterials;
import com.velvelia.gtsr.common.items.GeothermalOverheatChip;
import com.velvelia.gtsr.common.items.HubSingularityChip;
import com.velvelia.gtsr.common.items.IrradiatedDust;
import com.velvelia.gtsr.common.items.ItemAbyssalBucket;
import com.velvelia.gtsr.common.items.ReinforcedHubSingularityChip;
import com.velvelia.gtsr.common.items.TCDSDenseSteamChip;
import com.velvelia.gtsr.common.items.VeinPyrolyzerChip;
import com.velvelia.gtsr.common.loot.LootInjectionRunawaySingularity;
import com.velvelia.gtsr.config.Config;
import com.velvelia.gtsr.register.CreativeTabManager;
import com.velvelia.gtsr.register.GTSRItemOrderCatalog;
import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.enums.Materials;

import java.io.File;

import net.minecraft.item.Item;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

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

    public static final String MODID = "gtsr";
    public static final String VERSION = "0.2.6";
    public static final Logger LOG = LogManager.getLogger("GTSR");

    @SidedProxy(
        clientSide = "com.velvelia.gtsr.main.ClientProxy",
        serverSide = "com.velvelia.gtsr.main.CommonProxy")
    public static CommonProxy proxy;

    /**
     * GT runs its material init in its own pre-init, which comes before this mod's, so the
     * material handlers are added while the mods are constructed.
     */
    public GTSteamReborn() {
        ProsperityIndustrialMaterials.configure(
            new File(Loader.instance().getConfigDir(), "gtsr/industrial_material_ids.properties"));
        Materials.mMaterialHandlers.add(new ProsperityIndustrialMaterials());
        Materials.mMaterialHandlers.add(GTSRProsperityAirMaterials::register);
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        Config.load(event.getModConfigurationDirectory());
        BlocksGTSR.register();
        registerItems();
        LOG.info("[GTSR] pre-initialization: items and blocks registered");
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        LootInjectionRunawaySingularity.init();
        LOG.info("[GTSR] initialization: chest loot injected");
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        ProsperityIndustrialMaterials.logRegistrationProbe();
        ItemOrderCatalog.register(MODID, GTSRItemOrderCatalog::rawItems);
        LOG.info("[GTSR] post-initialization: item order registered");
    }

    private static void registerItems() {
        GTSRItemList.VeinPyrolyzerChipT1.set(item(new VeinPyrolyzerChip("VeinPyrolyzerChipT1", 1)));
        GTSRItemList.VeinPyrolyzerChipT2.set(item(new VeinPyrolyzerChip("VeinPyrolyzerChipT2", 2)));
        GTSRItemList.VeinPyrolyzerChipT3.set(item(new VeinPyrolyzerChip("VeinPyrolyzerChipT3", 3)));
        GTSRItemList.GeothermalOverheatChip.set(item(new GeothermalOverheatChip("GeothermalOverheatChip")));
        GTSRItemList.TcdsBoostChip.set(item(new TCDSDenseSteamChip("TcdsBoostChip")));
        GTSRItemList.HubSingularityChip.set(item(new HubSingularityChip()));
        GTSRItemList.ReinforcedHubSingularityChip.set(item(new ReinforcedHubSingularityChip()));
        GTSRItemList.SteamEntangledSingularity.set(item(plain("SteamEntangledSingularity")));
        GTSRItemList.CriticalSteamEntangledSingularity.set(item(plain("CriticalSteamEntangledSingularity")));
        GTSRItemList.IrradiatedMoonDust.set(item(new IrradiatedDust(true)));
        GTSRItemList.IrradiatedStoneDust.set(item(new IrradiatedDust(false)));
        GTSRItemList.AbyssalObsessionBucket.set(item(new ItemAbyssalBucket(BlocksGTSR.abyssalFluid)));
    }

    /** Registers the item under its unlocalized name without the "item." prefix. */
    private static Item item(Item item) {
        GameRegistry.registerItem(item, item.func_77658_a().substring("item.".length()));
        return item;
    }

    private static Item plain(String name) {
        return new Item().func_77655_b(name).func_111206_d("gtsr:" + name)
            .func_77637_a(CreativeTabManager.CREATIVE_TAB);
    }
}

/*
 * Builds the ordered item list used by the mod's shared ordering catalog. rawItems starts from the
 * creative-tab registrations plus a few extra items and drops internal stacks. It sorts the rest
 * into an ordinary pool and a dimension pool using isDimensionItem. Ordinary stacks are emitted
 * first in DOMAINS order, then by a few registry paths, then as leftovers. Dimension stacks
 * follow, then generated material cells, dusts and fluid displays. The pools and the generated
 * list are filled through appendUnique, so each holds at most one stack per item and metadata
 * pair.
 */
package com.velvelia.gtsr.register;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.IndustrialRecipeLedger;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.ProsperityIndustrialMaterials;
import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.items.MetaGeneratedItemX32;
import gregtech.api.objects.ItemData;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Holds only static members, and the private constructor prevents instances.
 */
public final class GTSRItemOrderCatalog {

    /**
     * Key under which the shared ItemOrderCatalog stores and returns this mod's ordering.
     */
    private static final String OWNER = "gtsr";

    /**
     * Five ordered groups that rawItems consumes one after another. Within a group, array order
     * decides placement. An entry that is unset, or has no stack left in the pool, is skipped
     * without leaving a gap.
     */
    private static final GTSRItemList[][] DOMAINS = new GTSRItemList[][] {
        new GTSRItemList[] {
            GTSRItemList.LargeCokeOven,
            GTSRItemList.ReinforcedBrickBlastFurnace,
            GTSRItemList.SiemensMartinFurnace,
            GTSRItemList.LargeSteamFurnace,
            GTSRItemList.LargeSolarOverpressureArray,
            GTSRItemList.LargeGeothermalSteamBoiler,
            GTSRItemList.TcdsController,
            GTSRItemList.HeavySteamTurbine,
            GTSRItemList.MegaSteamTurbineArray,
            GTSRItemList.SteamFluidDrill,
            GTSRItemList.CrustSteamBorer,
            GTSRItemList.CrustMatterAggregator,
            GTSRItemList.VeinSteamPyrolyzer,
            GTSRItemList.AirCompressor,
            GTSRItemList.AtmosphericCentrifuge,
            GTSRItemList.KineticProcessingArray,
            GTSRItemList.AmmoniaPlant,
            GTSRItemList.GearSteamCompressor,
            GTSRItemList.SteamHubArray,
            GTSRItemList.WaterHubArray,
            GTSRItemList.SingularityDrillingHub,
            GTSRItemList.SteamSingularityEntangler,
            GTSRItemList.DenseStateManipulator,
            GTSRItemList.CriticalSingularityCompressor,
            GTSRItemList.CriticalLoom,
            GTSRItemList.CriticalSolar,
            GTSRItemList.CriticalTurbine,
            GTSRItemList.CriticalSun,
            GTSRItemList.CriticalBattery,
            GTSRItemList.ClusterController,
            GTSRItemList.ClusterUnitCrusher,
            GTSRItemList.ClusterUnitOreWasher,
            GTSRItemList.ClusterUnitCentrifuge,
            GTSRItemList.ClusterUnitThermalCentrifuge,
            GTSRItemList.ClusterUnitSifter,
            GTSRItemList.ClusterUnitMagneticSeparator,
            GTSRItemList.ClusterUnitFurnace,
            GTSRItemList.ClusterBoosterParallel,
            GTSRItemList.ClusterBoosterSpeed,
            GTSRItemList.ClusterBoosterPrimary,
            GTSRItemList.ClusterBoosterSecondary,
            GTSRItemList.ClusterBoosterSteamSaver,
            GTSRItemList.ClusterUnitLogistics },
        new GTSRItemList[] {
            GTSRItemList.SteamInputHatchGeneric,
            GTSRItemList.PressureSteamHatch,
            GTSRItemList.SteamOutputHatchGeneric,
            GTSRItemList.SteamOutputHatch,
            GTSRItemList.PressureSteamOutputHatch,
            GTSRItemList.SteamCoolingHatch,
            GTSRItemList.PressureSteamCoolingHatch,
            GTSRItemList.DistilledWaterHatch,
            GTSRItemList.MegaAirInputHatch,
            GTSRItemList.OverpressureTurbineInputHatch,
            GTSRItemList.RedstoneHatch,
            GTSRItemList.SteamHubInputHatch,
            GTSRItemList.SteamHubOutputHatch,
            GTSRItemList.WaterHubInputHatch,
            GTSRItemList.WaterHubOutputHatch,
            GTSRItemList.HubStorageUnit,
            GTSRItemList.ReinforcedHubStorageUnit,
            GTSRItemList.OverpressureHubStorageUnit,
            GTSRItemList.SteamCacheNode,
            GTSRItemList.ReinforcedSteamCacheNode,
            GTSRItemList.OverpressureSteamCacheNode,
            GTSRItemList.WaterCacheNode,
            GTSRItemList.ReinforcedWaterCacheNode,
            GTSRItemList.OverpressureWaterCacheNode,
            GTSRItemList.SingularitySteamCompartment,
            GTSRItemList.SingularitySteamOutputCompartment,
            GTSRItemList.SingularityFluidInputCompartment,
            GTSRItemList.SingularityFluidOutputCompartment,
            GTSRItemList.SingularityMinerNode,
            GTSRItemList.SingularityDrillingNode,
            GTSRItemList.HubTerminal },
        new GTSRItemList[] {
            GTSRItemList.VeinPyrolyzerChipT1,
            GTSRItemList.VeinPyrolyzerChipT2,
            GTSRItemList.VeinPyrolyzerChipT3,
            GTSRItemList.GeothermalOverheatChip,
            GTSRItemList.TcdsBoostChip,
            GTSRItemList.HubSingularityChip,
            GTSRItemList.ReinforcedHubSingularityChip,
            GTSRItemList.SteamTurbineCycleOverlimitChip,
            GTSRItemList.RareGasSeparationChip,
            GTSRItemList.AmmoniaCatalystNickel,
            GTSRItemList.AmmoniaCatalystPlatinum,
            GTSRItemList.AmmoniaCatalystUranium,
            GTSRItemList.AmmoniaCatalystOsmium,
            GTSRItemList.AmmoniaCatalystFeCo,
            GTSRItemList.AmmoniaCatalystRuthenium,
            GTSRItemList.AmmoniaCatalystQuantum },
        new GTSRItemList[] {
            GTSRItemList.SteamEntangledSingularity,
            GTSRItemList.CriticalSteamEntangledSingularity,
            GTSRItemList.IrradiatedMoonDust,
            GTSRItemList.IrradiatedStoneDust },
        new GTSRItemList[] {
            GTSRItemList.SingularityTuningWand,
            GTSRItemList.PortableLM12,
            GTSRItemList.Ammo762Pack,
            GTSRItemList.MimicAmmo762Pack,
            GTSRItemList.PortableT20,
            GTSRItemList.Ammo20Pack,
            GTSRItemList.MimicAmmo20Pack,
            GTSRItemList.PortableQLZ04,
            GTSRItemList.Ammo35Pack,
            GTSRItemList.MimicAmmo35Pack,
            GTSRItemList.PortableSingularity } };

    /**
     * Forced into the creative list when set, whether or not the tab manager registered them. Each
     * one also sits in the last DOMAINS group, which decides where it lands.
     */
    private static final GTSRItemList[] ADDITIONAL_VISIBLE_ITEMS = new GTSRItemList[] {
        GTSRItemList.PortableLM12,
        GTSRItemList.Ammo762Pack,
        GTSRItemList.MimicAmmo762Pack,
        GTSRItemList.PortableT20,
        GTSRItemList.Ammo20Pack,
        GTSRItemList.MimicAmmo20Pack,
        GTSRItemList.PortableQLZ04,
        GTSRItemList.Ammo35Pack,
        GTSRItemList.MimicAmmo35Pack,
        GTSRItemList.PortableSingularity };

    /**
     * Placed at the head of the dimension section, in this order. isDimensionItem also accepts
     * these entries directly.
     */
    private static final GTSRItemList[] DIMENSION_ENTRIES = new GTSRItemList[] {
        GTSRItemList.SpacetimeCalibration,
        GTSRItemList.SpacetimeAnchorBeacon,
        GTSRItemList.AbyssalObsessionBucket };

    /**
     * Exact matches against the lowercased registry path, without the mod prefix. They are checked
     * alongside the prefix tests in isDimensionItem.
     */
    private static final Set<String> DIMENSION_PATHS = new HashSet<String>(Arrays.asList(
        "prosperitysilicasand",
        "prosperitycoarsesand",
        "prosperityrivergravel",
        "prosperitystone",
        "spacetimealtarcore",
        "ruinmechanism",
        "sealedchest",
        "unsealedchest"));

    private GTSRItemOrderCatalog() {}

    /**
     * The result has five sections: DOMAINS entries, registry-path groups, ordinary leftovers,
     * dimension entries and leftovers, and generated items. Each stack is removed from its pool
     * when placed, so a later section never repeats it.
     */
    public static List<ItemStack> rawItems() {
        List<ItemStack> registered = rawCreativeItems();
        List<ItemStack> ordinary = new ArrayList<ItemStack>();
        List<ItemStack> dimension = new ArrayList<ItemStack>();
        for (ItemStack stack : registered) {
            // Null stacks, stacks with no item and the render anchor are kept out of both pools.
            if (isInternal(stack)) {
                continue;
            }
            // Deduplicating here means each item and metadata pair sits in one pool once, so
            // appendEntries moves at most one stack per entry.
            appendUnique(isDimensionItem(stack) ? dimension : ordinary, stack);
        }

        List<ItemStack> result = new ArrayList<ItemStack>();
        for (GTSRItemList[] domain : DOMAINS) {
            appendEntries(result, ordinary, domain);
        }
        // Runs after all DOMAINS groups. For example, leftover stacks on one of these paths with
        // metadata 3 and 1 are emitted as 1 then 3, before any other leftovers.
        appendRegistryPath(result, ordinary, "TungstenSteelGearbox");
        appendRegistryPath(result, ordinary, "RunawaySingularity");
        appendRegistryPath(result, ordinary, "SpacetimeSingularity");
        // Anything unclaimed keeps the order it had in the creative list.
        result.addAll(ordinary);
        appendEntries(result, dimension, DIMENSION_ENTRIES);
        result.addAll(dimension);
        // Appended as built, after the registered dimension stacks.
        result.addAll(generatedDimensionItems());
        return result;
    }

    /**
     * Starts from the tab manager's list and appends each set extra item that is not already
     * present by item and metadata.
     */
    public static List<ItemStack> rawCreativeItems() {
        List<ItemStack> result = CreativeTabManager.getRegisteredItems();
        for (GTSRItemList entry : ADDITIONAL_VISIBLE_ITEMS) {
            if (entry.hasBeenSet()) {
                appendUnique(result, entry.get(1));
            }
        }
        return result;
    }

    /**
     * Rebuilt on every call. That includes each isDimensionItem check on a meta item or fluid
     * display stack, so the result depends on which materials exist at call time.
     */
    public static List<ItemStack> generatedDimensionItems() {
        List<ItemStack> result = new ArrayList<ItemStack>();
        for (Materials material : new Materials[] {
            GTSRProsperityAirMaterials.WastesSigh,
            GTSRProsperityAirMaterials.ThickGrease,
            GTSRProsperityAirMaterials.MetalGrit,
            GTSRProsperityAirMaterials.UmbralMire,
            GTSRProsperityAirMaterials.SanzuResidualSteam,
            GTSRProsperityAirMaterials.AbyssalObsession,
            GTSRProsperityAirMaterials.WitheredBreath }) {
            // Skips air materials that are still null, so nothing is dereferenced for them.
            if (material != null) {
                appendGenerated(result, material, OrePrefixes.cell);
                // Gas is tried before liquid. Either may be null and is then ignored; if both give
                // the same display stack, appendUnique keeps one.
                appendFluidDisplay(result, material.getGas(1L));
                appendFluidDisplay(result, material.getFluid(1L));
            }
        }
        // Each ledger definition yields either three dust sizes or a cell plus one fluid display.
        for (IndustrialRecipeLedger.MaterialDefinition definition : IndustrialRecipeLedger.get().materials) {
            Materials material;
            try {
                material = ProsperityIndustrialMaterials.get(definition.id);
            } catch (IllegalStateException notRegisteredYet) {
                continue;
            }
            // Skips a definition whose id resolves to a material with a different name.
            if (!definition.name.equals(material.mName)) {
                continue;
            }
            // Only the phase "dust" produces dusts. Any other phase is treated as a fluid, and
            // only "gas" selects the gas form.
            if ("dust".equals(definition.phase)) {
                appendGenerated(result, material, OrePrefixes.dustTiny);
                appendGenerated(result, material, OrePrefixes.dustSmall);
                appendGenerated(result, material, OrePrefixes.dust);
            } else {
                appendGenerated(result, material, OrePrefixes.cell);
                appendFluidDisplay(result, "gas".equals(definition.phase)
                    ? material.getGas(1L) : material.getFluid(1L));
            }
        }
        return result;
    }

    // Adds the stack only if it is a genuine GregTech meta item for this material and prefix.
    private static void appendGenerated(List<ItemStack> items, Materials material, OrePrefixes prefix) {
        // The sub-ID must index a slot in the generated-materials table that holds this exact
        // material. For example, id 7 passes only if slot 7 is this object.
        int id = material.mMetaItemSubID;
        if (id < 0 || id >= GregTechAPI.sGeneratedMaterials.length
            || GregTechAPI.sGeneratedMaterials[id] != material) {
            return;
        }
        ItemStack stack = GTOreDictUnificator.get(prefix, material, 1L);
        // Only stacks backed by the generated meta item qualify. A block, or any other item
        // returned for the prefix, is rejected.
        if (stack == null || !(stack.func_77973_b() instanceof MetaGeneratedItemX32)) {
            return;
        }
        ItemData data = GTOreDictUnificator.getItemData(stack);
        // The metadata must encode this material: metadata 2007 with id 7 passes because 2007 %
        // 1000 is 7. The ore-dictionary data must also report the same prefix and material, and
        // the prefix must generate this material.
        if (!Materials.isMaterialItem(stack.func_77960_j())
            || stack.func_77960_j() % 1_000 != id
            || data == null || data.mPrefix != prefix || data.mMaterial == null
            || data.mMaterial.mMaterial != material
            || !prefix.doGenerateItem(material)) {
            return;
        }
        appendUnique(items, stack);
    }

    // Adds the fluid display stack only if it round-trips back to the same registered fluid.
    private static void appendFluidDisplay(List<ItemStack> items, FluidStack fluid) {
        // Requires that looking the fluid up by name returns the same instance, and that the fluid
        // display item is available.
        if (fluid == null || FluidRegistry.getFluid(fluid.getFluid().getName()) != fluid.getFluid()
            || !ItemList.Display_Fluid.hasBeenSet() || ItemList.Display_Fluid.getItem() == null) {
            return;
        }
        ItemStack display = GTUtility.getFluidDisplayStack(fluid, false);
        // The display stack must use the display item with damage equal to the fluid's ID, or it
        // could not be mapped back.
        if (display == null || display.func_77973_b() != ItemList.Display_Fluid.getItem()
            || display.func_77960_j() != fluid.getFluid().getID()) {
            return;
        }
        // Decoding the display stack must yield the original fluid before it is listed.
        FluidStack decoded = GTUtility.getFluidFromDisplayStack(display);
        if (decoded == null || decoded.getFluid() != fluid.getFluid()) {
            return;
        }
        appendUnique(items, display);
    }

    /**
     * Returns whatever ordering the shared catalog holds for this owner.
     */
    public static List<ItemStack> orderedItems() {
        return ItemOrderCatalog.orderedItems(OWNER);
    }

    /**
     * Checks run from most specific to broadest, and the first hit returns true. They are:
     * generated meta items and fluid displays matched by item and metadata, fixed entries, the
     * package of the item's class, the block's class, and the registry path.
     */
    public static boolean isDimensionItem(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) {
            return false;
        }
        // Because && binds tighter than ||, this reads as a meta item, or (the display item is set
        // and this stack uses it).
        if (stack.func_77973_b() instanceof MetaGeneratedItemX32
            || ItemList.Display_Fluid.hasBeenSet()
            && stack.func_77973_b() == ItemList.Display_Fluid.getItem()) {
            for (ItemStack generated : generatedDimensionItems()) {
                if (generated.func_77973_b() == stack.func_77973_b()
                    && generated.func_77960_j() == stack.func_77960_j()) {
                    return true;
                }
            }
        }
        for (GTSRItemList entry : DIMENSION_ENTRIES) {
            if (matches(entry, stack)) {
                return true;
            }
        }
        if (dimensionClass(stack.func_77973_b().getClass())) {
            return true;
        }
        // Covers block items whose item class sits outside the dimension package. The lookup gives
        // null for items with no block.
        Block block = Block.func_149634_a(stack.func_77973_b());
        if (block != null && dimensionClass(block.getClass())) {
            return true;
        }
        // Lowercasing makes the prefixes case-insensitive. An unnamed item gives an empty path,
        // which matches nothing.
        String path = registryPath(stack).toLowerCase(Locale.ROOT);
        return DIMENSION_PATHS.contains(path)
            || path.startsWith("prosperity")
            || path.startsWith("shattered")
            || path.startsWith("ruins_")
            || path.startsWith("royal_")
            || path.startsWith("remaster_");
    }

    /**
     * Compares the class's fully qualified name against the dimension package prefix.
     */
    private static boolean dimensionClass(Class<?> type) {
        return type.getName().startsWith("com.velvelia.gtsr.common.dimension.");
    }

    private static boolean isInternal(ItemStack stack) {
        return stack == null || stack.func_77973_b() == null
            || "critical_render_anchor".equals(registryPath(stack));
    }

    // Registry name without the mod id prefix.
    private static String registryPath(ItemStack stack) {
        // Looks the item up in the item registry. Without a colon, indexOf gives -1 and the whole
        // name is kept. For example, "modid:SomePath" becomes "SomePath".
        String name = Item.field_150901_e.func_148750_c(stack.func_77973_b());
        if (name == null) {
            return "";
        }
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Moves, in entry order, the first pool stack matching each entry from remaining into result.
     */
    private static void appendEntries(
        List<ItemStack> result,
        List<ItemStack> remaining,
        GTSRItemList[] entries) {
        for (GTSRItemList entry : entries) {
            // Uses an index loop so the matched stack can be removed. The break stops iteration
            // straight after removal, before the shifted indices matter.
            for (int i = 0; i < remaining.size(); i++) {
                if (matches(entry, remaining.get(i))) {
                    result.add(remaining.remove(i));
                    break;
                }
            }
        }
    }

    /**
     * Compares only item identity and metadata, so NBT and stack size are ignored. Unset entries
     * never match.
     */
    private static boolean matches(GTSRItemList entry, ItemStack stack) {
        return entry.hasBeenSet()
            && entry.getItem() == stack.func_77973_b()
            && entry.getMeta() == stack.func_77960_j();
    }

    /**
     * Pulls every pool stack on exactly this registry path (case-sensitive) and appends them by
     * ascending metadata.
     */
    private static void appendRegistryPath(List<ItemStack> result, List<ItemStack> remaining, String path) {
        List<ItemStack> variants = new ArrayList<ItemStack>();
        // Iterates backwards so removing an element does not shift indices still to be visited.
        for (int i = remaining.size() - 1; i >= 0; i--) {
            if (path.equals(registryPath(remaining.get(i)))) {
                variants.add(remaining.remove(i));
            }
        }
        variants.sort((left, right) -> Integer.compare(left.func_77960_j(), right.func_77960_j()));
        result.addAll(variants);
    }

    /**
     * Ignores null and itemless stacks. It treats equal item and metadata as a duplicate and
     * stores a copy, so later changes to the caller's stack do not reach the list.
     */
    private static void appendUnique(List<ItemStack> items, ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) {
            return;
        }
        for (ItemStack item : items) {
            if (item.func_77973_b() == stack.func_77973_b()
                && item.func_77960_j() == stack.func_77960_j()) {
                return;
            }
        }
        items.add(stack.func_77946_l());
    }
}

/*
 * Builds and answers lookups of translation keys that describe this mod's items and blocks in
 * tooltips. initialize must run first. It records item/metadata pairs from the mod's machine list.
 * For each generated dimension item, it also caches a purpose key and a form key taken from the
 * item's fluid or unified material. descriptionKeys then resolves a stack through that cache, then
 * by registry id, block or item class and registry name, and returns full keys under one shared
 * prefix. A null result means the stack is not handled, while an empty list means it is handled
 * but gets no extra lines.
 */
package com.velvelia.gtsr.client.tooltip;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.CriticalMaterialCatalog;
import com.velvelia.gtsr.common.critical.CriticalMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.lore.ItemOathFragment;
import com.velvelia.gtsr.common.dimension.prosperity.lore.ItemProsperityJournal;
import com.velvelia.gtsr.common.dimension.prosperity.lore.ItemProsperityRelic;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreRegistry;
import com.velvelia.gtsr.common.dimension.prosperity.remaster.FictionPedestalBlock;
import com.velvelia.gtsr.common.dimension.prosperity.remaster.RemasterBlock;
import com.velvelia.gtsr.register.GTSRItemOrderCatalog;

import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.objects.ItemData;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFalling;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public final class GTSRTooltipCatalog {

    /**
     * Every returned key starts with this, so language files need entries such as
     * gtsr.tooltip.catalog.raw_gas.
     */
    private static final String PREFIX = "gtsr.tooltip.catalog.";
    /**
     * Keyed by item reference and then by metadata; only initialize fills it and descriptionKeys
     * reads it. Identity keys work because each registered Item is a single instance.
     */
    private static final Map<Item, Map<Integer, Generated>> GENERATED = new IdentityHashMap<>();
    /**
     * Item/metadata pairs from the machine list. Such stacks get an empty key list, so the handler
     * still processes them even when their item is registered under another mod id.
     */
    private static final Map<Item, Set<Integer>> MACHINES = new IdentityHashMap<>();

    private GTSRTooltipCatalog() {}

    /**
     * Clears both caches before refilling them, so a second call replaces old entries instead of
     * mixing with them. Machine list entries that were never set or have no item are skipped.
     */
    public static void initialize() {
        GENERATED.clear();
        MACHINES.clear();
        for (GTSRItemList entry : GTSRItemList.values()) {
            if (entry.hasBeenSet() && entry.getItem() != null)
                MACHINES.computeIfAbsent(entry.getItem(), item -> new HashSet<>()).add(entry.getMeta());
        }
        for (ItemStack stack : GTSRItemOrderCatalog.generatedDimensionItems()) {
            String key;
            String form;
            Fluid fluid = null;
            // Fluid display stacks are recognised by their item, and the hasBeenSet check keeps an
            // unset entry from being read. A display stack whose fluid can't be resolved is left
            // out of the cache.
            if (ItemList.Display_Fluid.hasBeenSet()
                && stack.func_77973_b() == ItemList.Display_Fluid.getItem()) {
                FluidStack value = GTUtility.getFluidFromDisplayStack(stack);
                if (value == null) continue;
                fluid = value.getFluid();
                key = fluidPurpose(fluid);
                form = "fluid_display";
            } else {
                // Other stacks need unification data that has a material. Any prefix other than
                // the three dust sizes is filed under the cell form. Example: a small dust of
                // ThickGrease gets key raw_gas and form dust_small.
                ItemData data = GTOreDictUnificator.getItemData(stack);
                if (data == null || data.mMaterial == null) continue;
                key = materialPurpose(data.mMaterial.mMaterial);
                form = data.mPrefix == OrePrefixes.dustTiny ? "dust_tiny"
                    : data.mPrefix == OrePrefixes.dustSmall ? "dust_small"
                        : data.mPrefix == OrePrefixes.dust ? "dust" : "cell";
            }
            // A later stack with the same item and metadata overwrites the earlier entry.
            GENERATED.computeIfAbsent(stack.func_77973_b(), item -> new HashMap<>())
                .put(stack.func_77960_j(), new Generated(fluid, key, form));
        }
    }

    /**
     * The gas materials that count as raw gas. Entries may be null, so callers skip nulls.
     */
    private static Materials[] airMaterials() {
        return new Materials[] {GTSRProsperityAirMaterials.WastesSigh,
            GTSRProsperityAirMaterials.ThickGrease, GTSRProsperityAirMaterials.MetalGrit,
            GTSRProsperityAirMaterials.UmbralMire, GTSRProsperityAirMaterials.SanzuResidualSteam,
            GTSRProsperityAirMaterials.WitheredBreath};
    }

    /**
     * AbyssalObsession is checked first, so it wins over the air list; any material not matched
     * falls back to industrial_material.
     */
    private static String materialPurpose(Materials material) {
        if (material == GTSRProsperityAirMaterials.AbyssalObsession) return "abyssal_material";
        for (Materials air : airMaterials())
            if (air != null && air == material) return "raw_gas";
        return "industrial_material";
    }

    /**
     * Uses the same ranking as materialPurpose but matches by fluid: the liquid form of the
     * abyssal material and the gas forms of the air materials. A null material, or one whose stack
     * comes back null, is passed over.
     */
    private static String fluidPurpose(Fluid fluid) {
        Materials abyssal = GTSRProsperityAirMaterials.AbyssalObsession;
        if (abyssal != null && sameFluid(abyssal.getFluid(1L), fluid))
            return "abyssal_material";
        for (Materials air : airMaterials())
            if (air != null && sameFluid(air.getGas(1L), fluid)) return "raw_gas";
        return "industrial_material";
    }

    private static boolean sameFluid(FluidStack stack, Fluid fluid) {
        return stack != null && stack.getFluid() == fluid;
    }

    /**
     * The stack is resolved in this order: the generated cache, the machine set for foreign ids,
     * then block class and name, lore item classes, and finally item registry name.
     */
    public static List<String> descriptionKeys(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return null;
        Map<Integer, Generated> byMeta = GENERATED.get(stack.func_77973_b());
        Generated generated = byMeta == null ? null : byMeta.get(stack.func_77960_j());
        if (generated != null) {
            // A cached fluid display entry is used only if the stack is still the display item,
            // shows the same fluid and carries that fluid's id as metadata. Otherwise the method
            // returns null instead of the cached keys.
            if (generated.fluid != null) {
                FluidStack actual = GTUtility.getFluidFromDisplayStack(stack);
                if (stack.func_77973_b() != ItemList.Display_Fluid.getItem() || actual == null
                    || actual.getFluid() != generated.fluid
                    || stack.func_77960_j() != generated.fluid.getID()) return null;
            }
            return keys(generated.key, generated.form);
        }

        GameRegistry.UniqueIdentifier id =
            GameRegistry.findUniqueIdentifierFor(stack.func_77973_b());
        // A stack registered under another mod id gets an empty list only when it is a recorded
        // machine. Every other such stack returns null and gets no tooltip handling.
        if (id == null || !"gtsr".equals(id.modId)) {
            Set<Integer> machineMetas = MACHINES.get(stack.func_77973_b());
            return machineMetas != null && machineMetas.contains(stack.func_77960_j())
                ? Collections.<String>emptyList() : null;
        }

        // Air means the item has no real block, so the item-based checks below take over.
        Block block = Block.func_149634_a(stack.func_77973_b());
        if (block != null && block != Blocks.field_150350_a) return blockKeys(block, id.name);
        if (stack.func_77973_b() instanceof ItemProsperityJournal) return keys("journal");
        if (stack.func_77973_b() instanceof ItemOathFragment) return keys("oath_fragment");
        if (stack.func_77973_b() instanceof ItemProsperityRelic) {
            // Only the relic registered under that name gets the navigator key; every other relic
            // shares the relic key.
            return keys(stack.func_77973_b() == LoreRegistry.RELICS
                .get("future_city_address_witness") ? "navigator" : "relic");
        }

        switch (id.name) {
            case "IrradiatedMoonDust":
                return keys("irradiated_moon", "irradiated_unused");
            case "IrradiatedStoneDust":
                return keys("irradiated_stone", "irradiated_unused");
            case "SingularityTuningWand":
                return keys("debug_permission");
            case "AbyssalObsessionBucket":
                return keys("abyssal_bucket", "abyssal_fallback");
            default:
                // Unlisted mod items return an empty list, so the handler still normalizes their
                // brand line.
                return Collections.<String>emptyList();
        }
    }

    /**
     * Returns a mutable list because the falling and light keys are appended at the end. This is
     * why the empty cases build a new ArrayList rather than using an immutable empty list.
     */
    private static List<String> blockKeys(Block block, String name) {
        List<String> result;
        if (block instanceof CriticalMaterials.MaterialBlock) {
            CriticalMaterials.MaterialBlock material = (CriticalMaterials.MaterialBlock) block;
            // The usage comes from the current catalog for the block's material id, and the key is
            // critical. followed by the lower-cased enum constant name.
            CriticalMaterialCatalog.Usage usage =
                CriticalMaterialCatalog.current().usage(material.materialId);
            result = keys("critical." + usage.name().toLowerCase(Locale.ROOT));
        } else if ("critical_render_anchor".equals(name)) {
            result = keys("internal_anchor");
        } else if (block instanceof FictionPedestalBlock) {
            result = keys("story_node");
        } else if (block instanceof RemasterBlock) {
            RemasterBlock remaster = (RemasterBlock) block;
            result = keys(remaster.isInteractive() ? "story_node" : "decoration");
        } else {
            switch (name) {
                case "UnsealedChest":
                    result = keys("unsealed_chest");
                    break;
                case "SealedChest":
                    result = keys("sealed_chest");
                    break;
                case "RuinedCasing":
                    result = keys("ruined_casing");
                    break;
                case "RuinMechanism":
                    result = keys("ruin_mechanism");
                    break;
                case "RuinDebris":
                    result = keys("ruin_debris");
                    break;
                case "SpacetimeAltarCore":
                    result = keys("altar");
                    break;
                case "SpacetimeSingularity":
                case "RunawaySingularity":
                    result = new ArrayList<>();
                    break;
                case "TungstenSteelGearbox":
                    result = new ArrayList<>();
                    break;
                case "AbyssalFluid":
                    result = keys("abyssal_block", "abyssal_fallback");
                    break;
                default:
                    // Names starting with Ruins_ or Royal_ count as decoration; every other
                    // unmatched block counts as terrain.
                    result = keys(name.startsWith("Ruins_") || name.startsWith("Royal_")
                        ? "decoration" : "terrain");
                    break;
            }
        }
        // These are added after the class or name key, so a glowing falling block ends with the
        // falling key and then the light key.
        if (block instanceof BlockFalling) result.add(PREFIX + "falling");
        if (block.func_149750_m() > 0) result.add(PREFIX + "light");
        return result;
    }

    /**
     * Prefixes each name in order and returns a new mutable list; passing no names gives an empty
     * list.
     */
    private static List<String> keys(String... names) {
        List<String> result = new ArrayList<>(names.length);
        for (String name : names) result.add(PREFIX + name);
        return result;
    }

    /**
     * One cached entry. Its fluid is set only for fluid display stacks and is null for material
     * stacks.
     */
    private static final class Generated {
        private final Fluid fluid;
        private final String key;
        private final String form;

        private Generated(Fluid fluid, String key, String form) {
            this.fluid = fluid;
            this.key = key;
            this.form = form;
        }
    }
}

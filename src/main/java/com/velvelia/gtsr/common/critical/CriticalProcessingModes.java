/*
 * Supplies the processing-mode choices for a critical machine, where each mode is a recipe map's
 * unlocalized name or, for assembly machines, the ASSEMBLY_LINE key. PROCESSING kinds get their
 * modes from maps(), which scans the GregTech machine registry once. It keeps recipe maps from
 * basic recipe machines that are not fake or visual-only, adds a fixed set of multiblock maps, and
 * caches the sorted result. list, isAllowed and selected all work from that list, while map and
 * display turn a chosen mode back into a recipe map or a localized label.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.api.compat.GTVersionCompat;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicMachine;
import gregtech.api.metatileentity.implementations.MTEBasicMachineWithRecipe;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.common.tileentities.machines.basic.MTEBoxinator;
import gregtech.common.tileentities.machines.basic.MTEPotionBrewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.StatCollector;

public final class CriticalProcessingModes {
    public static final String ASSEMBLY_LINE = "assembly_line";
    /**
     * Filled by maps() on first use and never reset, so machines added to the registry after that
     * first call are not seen; the TreeMap keeps keys sorted, making the PROCESSING list
     * alphabetical.
     */
    private static Map<String, RecipeMap<?>> cachedMaps;

    private CriticalProcessingModes() {}

    /**
     * Kinds other than ASSEMBLY and PROCESSING get an empty list; a new list is built on every
     * call.
     */
    public static List<String> list(CriticalMachineKind kind) {
        List<String> result = new ArrayList<String>();
        if (kind == CriticalMachineKind.ASSEMBLY) {
            result.add(RecipeMaps.assemblerRecipes.unlocalizedName);
            result.add(ASSEMBLY_LINE);
        } else if (kind == CriticalMachineKind.PROCESSING) {
            result.addAll(maps().keySet());
        }
        return result;
    }

    /**
     * Rebuilds the list on each call, so for PROCESSING this is a linear search over every cached
     * map name.
     */
    public static boolean isAllowed(CriticalMachineKind kind, String mode) {
        return list(kind).contains(mode);
    }

    /**
     * Falls back to the first listed mode when the stored one is not allowed, e.g. a PROCESSING
     * machine whose saved map was filtered out shows the alphabetically first map; an empty list
     * gives "".
     */
    public static String selected(CriticalMachineState state) {
        List<String> modes = list(state.getKind());
        String value = state.getProcessingMode();
        return modes.contains(value) ? value : modes.isEmpty() ? "" : modes.get(0);
    }

    /**
     * The assembler map is matched directly; every other mode goes through maps(), which gives
     * null for a name it does not hold, such as ASSEMBLY_LINE unless a scanned map shares that
     * name.
     */
    public static RecipeMap<?> map(String mode) {
        if (RecipeMaps.assemblerRecipes.unlocalizedName.equals(mode)) return RecipeMaps.assemblerRecipes;
        return maps().get(mode);
    }

    /**
     * The quantum force transformer mode and ASSEMBLY_LINE get their own label keys; any other
     * mode is translated with its unlocalized name as the key.
     */
    public static String display(String mode) {
        if (GTVersionCompat.requireGppRecipeMap("quantumForceTransformerRecipes").unlocalizedName.equals(mode))
            return StatCollector.func_74838_a("gtsr.critical.mode.qft_base");
        return ASSEMBLY_LINE.equals(mode)
            ? StatCollector.func_74838_a("gtsr.critical.mode.assembly_line")
            : StatCollector.func_74838_a(mode);
    }

    /**
     * Scans only on the first call; later calls return the same cached map object.
     */
    private static Map<String, RecipeMap<?>> maps() {
        if (cachedMaps != null) return cachedMaps;
        Map<String, RecipeMap<?>> result = new TreeMap<String, RecipeMap<?>>();
        for (IMetaTileEntity mte : GregTechAPI.METATILEENTITIES) {
            // A machine must be an MTEBasicMachine and also one of the three recipe-bearing
            // subtypes; any other subclass is skipped even if it reports a map.
            if (!(mte instanceof MTEBasicMachine)) continue;
            MTEBasicMachine machine = (MTEBasicMachine) mte;
            if (!(mte instanceof MTEBasicMachineWithRecipe) && !(mte instanceof MTEBoxinator)
                && !(mte instanceof MTEPotionBrewer))
                continue;
            RecipeMap<?> map = machine.getRecipeMap();
            // Maps whose name contains "fake", plus three named fake or visual maps, are left out;
            // machines that share one map collapse into a single entry keyed by its name.
            if (
                map != null &&
                !map.unlocalizedName.contains("fake") &&
                map != RecipeMaps.scannerFakeRecipes &&
                map != RecipeMaps.rockBreakerFakeRecipes &&
                map != RecipeMaps.assemblylineVisualRecipes
            ) result.put(map.unlocalizedName, map);
        }
        // Multiblock maps added on top of the scan; gppRecipeMap entries may be null and are
        // dropped at the put below, and a map here with the same name as a scanned one replaces
        // it.
        RecipeMap<?>[] advanced = { RecipeMaps.blastFurnaceRecipes, RecipeMaps.vacuumFreezerRecipes,
            RecipeMaps.implosionRecipes, RecipeMaps.multiblockChemicalReactorRecipes, RecipeMaps.distillationTowerRecipes,
            RecipeMaps.crackingRecipes, RecipeMaps.pyrolyseRecipes, RecipeMaps.plasmaForgeRecipes,
            RecipeMaps.transcendentPlasmaMixerRecipes, GTVersionCompat.requireGppRecipeMap("quantumForceTransformerRecipes"),
            GTVersionCompat.gppRecipeMap("electrolyzerNonCellRecipes"), GTVersionCompat.gppRecipeMap("centrifugeNonCellRecipes"),
            GTVersionCompat.gppRecipeMap("mixerNonCellRecipes"), GTVersionCompat.gppRecipeMap("chemicalDehydratorRecipes"),
            GTVersionCompat.gppRecipeMap("chemicalDehydratorNonCellRecipes"),
            GTVersionCompat.gppRecipeMap("multiblockRockBreakerRecipes") };
        for (RecipeMap<?> map : advanced) if (map != null) result.put(map.unlocalizedName, map);
        cachedMaps = result;
        return result;
    }
}

/*
 * Freezes the item, equipment and fluid bill for building one of four machine kinds from a list of
 * paid voxels, then schedules that work into six rows. freeze picks one shell per material alias
 * and fixed equipment bills anchored at named group positions. threeRowSchedule then swaps in
 * family-representative shells, spreads each equipment bill one stack per voxel, gives every voxel
 * a work stage from 4 to 9, pads each row so its totals divide evenly into repeated steps, and
 * records a per-step profile. bill, costs and fluidCosts price any voxel range from the frozen
 * maps, and the display-row methods expose three foundation rows (stage 0) and the six work rows.
 * write and read round-trip the state through NBT, with read rejecting data whose counts, stages
 * or totals disagree.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.CriticalGeometry.Voxel;
import com.velvelia.gtsr.common.critical.recipe.CriticalShellCatalog;
import com.velvelia.gtsr.common.critical.recipe.CriticalShellCatalog.Family;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTOreDictUnificator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalConstructionEconomy {

    /**
     * Highest frozen format this code writes; freeze and threeRowSchedule stamp it, and
     * supportsVersion accepts any value from 2 up to it when reading.
     */
    public static final int VERSION = 9;
    /**
     * Cap on repeated steps per work row from version 8; threeRowSchedule clamps each bounded step
     * count to it and read rejects larger profile step counts.
     */
    public static final int MAX_WORK_STEPS = 256;
    /**
     * Upper bound of the doubling search in boundedStepCount, and the profile step limit that
     * maxWorkSteps grants version 7 data.
     */
    private static final int LEGACY_MAX_WORK_STEPS = 4_096;
    private final int version;
    /**
     * Aliases whose shell family is neither S nor H; without a schedule, stage() lifts stage-4
     * voxels of these materials to stage 5, and write stores the flag per alias.
     */
    private final Set<String> installationMaterials = new HashSet<>();
    /**
     * Fluid bill per material alias, set from the shell family in freeze; fluidCosts uses it only
     * when no work schedule is in force.
     */
    private final Map<String, FluidStack[]> materialFluids = new LinkedHashMap<>();
    /**
     * Fluid bills for voxel stages 1 to 3; read requires exactly these three keys from version 4.
     */
    private final Map<Integer, FluidStack[]> baseFluids = new LinkedHashMap<>();
    /**
     * Fluid bill per equipment position, chosen by machine kind in freeze; unscheduled fluidCosts
     * adds it on top of the material fluids.
     */
    private final Map<Long, FluidStack[]> carrierFluids = new LinkedHashMap<>();
    /**
     * Work stage 4 to 9 for every scheduled position; once non-empty (version 5+) it overrides
     * each voxel's own stage and switches fluidCosts to positionFluids.
     */
    private final Map<Long, Integer> workStages = new LinkedHashMap<>();
    /**
     * Items billed at a position beyond its shell and equipment: rounding padding, moved equipment
     * and commissioning singularities. bill() merges them, so they count toward demand.
     */
    private final Map<Long, ItemStack[]> positionExtraItems = new LinkedHashMap<>();
    /**
     * Commissioning fluids per position, seeded from commissioningMedia and then raised in place
     * by padLocalBills so each row's total divides by its step count.
     */
    private final Map<Long, FluidStack[]> positionFluids = new LinkedHashMap<>();
    /**
     * Per-step profile for each work stage 4 to 9, read by displayRowProfile and stepsForStage.
     */
    private final Map<Integer, DisplayRow> stepProfiles = new LinkedHashMap<>();

    /**
     * Stamps version 2; freeze and threeRowSchedule use such objects only for costs, which does
     * not read the version.
     */
    private CriticalConstructionEconomy(String semanticLayout, ItemStack main, Map<String, ItemStack> materials,
                                        Map<Long, ItemStack[]> equipment, ItemStack[] aggregate) {
        this(2, semanticLayout, main, materials, equipment, aggregate);
    }

    /**
     * Keeps the given maps rather than copying them, so transferEquipment's edits to carriers act
     * on the very map passed in.
     */
    private CriticalConstructionEconomy(int version, String semanticLayout, ItemStack main,
                                        Map<String, ItemStack> materials, Map<Long, ItemStack[]> equipment,
                                        ItemStack[] aggregate) {
        this.version = version;
        layoutKey = semanticLayout;
        controller = main;
        shells = materials;
        carriers = equipment;
        demand = aggregate;
    }
    /**
     * Layout string supplied at freeze; read refuses an empty one.
     */
    private final String layoutKey;
    private final ItemStack controller;
    /**
     * Material alias to the single shell stack (count 1) billed for each voxel of that material.
     */
    private final Map<String, ItemStack> shells;
    /**
     * Position key to the equipment stacks billed there in addition to the shell; after
     * threeRowSchedule spreads the bills each entry holds one stack until transferEquipment merges
     * some together.
     */
    private final Map<Long, ItemStack[]> carriers;
    /**
     * Not final because threeRowSchedule recomputes the aggregate after padding, transfers and
     * singularities have been added.
     */
    private ItemStack[] demand;

    /**
     * Prices a paid voxel list for the configured kind and returns the scheduled economy from
     * threeRowSchedule. Every group name used below must exist among stage-4 voxels or
     * carrierPosition throws, and two groups resolving to one position throw as duplicates.
     */
    public static CriticalConstructionEconomy freeze(CriticalConfiguration configuration,
                                                     List<Voxel> paidVoxels, String semanticLayout) {
        Map<String, ItemStack> materials = new LinkedHashMap<>();
        Map<Long, ItemStack[]> equipment = new LinkedHashMap<>();
        ItemStack main = controller(configuration.kind);
        // Controller voxels are billed the controller item instead, so only other voxels add shell
        // aliases; putIfAbsent keeps the first voxel's shell for each alias.
        for (Voxel voxel : paidVoxels)
            if (!CriticalStructures.isController(voxel))
                materials.putIfAbsent(voxel.material,
                    CriticalShellCatalog.shell(CriticalMaterialDefinitions.canonicalId(voxel.material), 1));
        switch (configuration.kind) {
            case SOLAR -> {
                // Groups petal_0 to petal_7 each get their own array of the same seven stacks; the
                // receiver group below gets a separate bill.
                for (int index = 0; index < 8; index++) carrier(equipment, paidVoxels, "petal_" + index,
                    new ItemStack[] {ItemList.Electric_Motor_UHV.get(4), ItemList.Electric_Pump_UHV.get(16),
                        ItemList.Field_Generator_UHV.get(2), ItemList.Emitter_UHV.get(16),
                        ItemList.Sensor_UHV.get(4), ore(OrePrefixes.circuit, Materials.UHV, 8),
                        ore(OrePrefixes.pipeMedium, Materials.Neutronium, 64)});
                carrier(equipment, paidVoxels, "receiver", new ItemStack[] {
                    ItemList.Electric_Pump_UHV.get(48), ItemList.Sensor_UHV.get(16),
                    ore(OrePrefixes.circuit, Materials.UHV, 16),
                    quantity(ore(OrePrefixes.pipeMedium, Materials.Neutronium, 1), 96),
                    ore(OrePrefixes.plate, Materials.Europium, 256)});
            }
            case TURBINE -> {
                // Each index anchors both a rotor group and a guide vane group, eight carriers in
                // all.
                for (int index = 0; index < 4; index++) {
                    carrier(equipment, paidVoxels, "rotor_" + index, new ItemStack[] {
                        ItemList.Electric_Motor_UHV.get(48),
                        ItemList.Electric_Piston_UHV.get(32), ItemList.Field_Generator_UHV.get(8),
                        ItemList.Sensor_UHV.get(8), ore(OrePrefixes.circuit, Materials.UHV, 8),
                        quantity(ore(OrePrefixes.gearGt, Materials.NaquadahAlloy, 1), 96),
                        quantity(ore(OrePrefixes.stickLong, Materials.Neutronium, 1), 96),
                        quantity(ore(OrePrefixes.rotor, Materials.NaquadahAlloy, 1), 96)});
                    carrier(equipment, paidVoxels, "guide_vane_" + index, new ItemStack[] {
                        ItemList.Electric_Pump_UHV.get(16),
                        ore(OrePrefixes.circuit, Materials.UHV, 8),
                        ore(OrePrefixes.pipeMedium, Materials.Neutronium, 32)});
                }
            }
            case BATTERY -> {
                // Four electrode groups, each with its own array of identical stacks.
                for (int index = 0; index < 4; index++)
                    carrier(equipment, paidVoxels, "electrode_" + index, new ItemStack[] {
                        ItemList.Electric_Pump_UHV.get(48),
                        ItemList.Electric_Motor_UHV.get(16), ItemList.Emitter_UHV.get(8),
                        ItemList.Sensor_UHV.get(16), ore(OrePrefixes.circuit, Materials.UHV, 16),
                        quantity(ore(OrePrefixes.plate, Materials.Platinum, 1), 96),
                        quantity(ore(OrePrefixes.plate, Materials.Iridium, 1), 96),
                        ore(OrePrefixes.plate, Materials.Osmium, 64), CriticalShellCatalog.carbon(128),
                        ore(OrePrefixes.pipeMedium, Materials.Neutronium, 128)});
            }
            case SUN -> {
                // Four confinement groups, each with its own array of identical stacks.
                for (int index = 0; index < 4; index++)
                    carrier(equipment, paidVoxels, "confinement_" + index, new ItemStack[] {
                        quantity(ItemList.Field_Generator_UHV.get(1), 96),
                        ItemList.Emitter_UHV.get(48), ItemList.Sensor_UHV.get(16),
                        ore(OrePrefixes.circuit, Materials.UHV, 32),
                        quantity(ore(OrePrefixes.plate, Materials.CosmicNeutronium, 1), 96),
                        ore(OrePrefixes.wireFine, Materials.Neutronium, 256),
                        quantity(ItemList.Gravistar.get(1), 96)});
            }
            // Only the four kinds above have equipment; any other kind fails here before anything
            // is built.
            default -> throw new IllegalArgumentException("Unsupported RC2 construction kind " + configuration.kind);
        }
        // A version 2 object exists only to sum bills over all paid voxels; the sum becomes this
        // object's demand, which threeRowSchedule later replaces.
        CriticalConstructionEconomy partial = new CriticalConstructionEconomy(semanticLayout, main, materials, equipment, new ItemStack[0]);
        CriticalConstructionEconomy economy = new CriticalConstructionEconomy(VERSION, semanticLayout, main, materials, equipment, partial.costs(paidVoxels, 0, paidVoxels.size()));
        // Stage-keyed fluids for voxels at stages 1 to 3, consulted by unscheduled fluidCosts from
        // version 4.
        economy.baseFluids.put(1, media(9, 0, 0, 125));
        economy.baseFluids.put(2, media(0, 9, 0, 125));
        economy.baseFluids.put(3, media(9, 9, 4, 125));
        for (String alias : materials.keySet()) {
            Family family = CriticalShellCatalog.family(alias);
            // S and H shells count as base material; every other family is marked as installation
            // material so stage() can lift it to stage 5.
            boolean base = family == Family.S || family == Family.H;
            if (!base) economy.installationMaterials.add(alias);
            // The switch expression has no default, so it must name every Family constant to
            // compile.
            economy.materialFluids.put(alias, switch (family) {
                case S, H -> media(9, 9, 0, 125);
                case E -> media(18, 18, 0, 250);
                case O -> media(9, 0, 9, 250);
                case F -> media(0, 18, 4, 250);
                case M -> media(9, 18, 0, 125);
                case C -> media(18, 18, 0, 250);
                case G -> media(18, 36, 18, 500);
            });
        }
        // Every equipment position gets the same kind-specific fluid bill.
        for (Long position : equipment.keySet()) economy.carrierFluids.put(position, switch (configuration.kind) {
            case SOLAR -> media(1152, 576, 144, 8000);
            case TURBINE -> media(576, 1152, 72, 16000);
            case BATTERY -> media(2304, 1152, 144, 16000);
            case SUN -> media(1152, 2304, 1152, 32000);
            default -> throw new IllegalArgumentException("Unsupported construction equipment " + configuration.kind);
        });
        // threeRowSchedule returns a new object that copies baseFluids and materialFluids from
        // this one but not installationMaterials or carrierFluids.
        return economy.threeRowSchedule(paidVoxels, configuration.kind);
    }

    /**
     * Builds fluids in the fixed order silver, bismuth, radon, water, omitting zero amounts; e.g.
     * media(9, 0, 0, 125) yields two stacks. required() throws if a material lacks the plasma or
     * fluid.
     */
    private static FluidStack[] media(int silver, int bismuth, int radon, int water) {
        List<FluidStack> values = new ArrayList<>();
        if (silver > 0) values.add(required(Materials.Silver.getPlasma(silver), "silver plasma"));
        if (bismuth > 0) values.add(required(Materials.Bismuth.getPlasma(bismuth), "bismuth plasma"));
        if (radon > 0) values.add(required(Materials.Radon.getPlasma(radon), "radon plasma"));
        if (water > 0) values.add(required(Materials.Grade7PurifiedWater.getFluid(water), "grade 7 purified water"));
        return values.toArray(new FluidStack[0]);
    }

    public int version() { return version; }

    static boolean supportsVersion(int value) { return value >= 2 && value <= VERSION; }

    /**
     * Profile step limit by format: 256 from version 8, 4096 for version 7, and 200 below, which
     * matches the top of exactStepCount's search.
     */
    static int maxWorkSteps(int value) { return value >= 8 ? MAX_WORK_STEPS : value >= 7 ? LEGACY_MAX_WORK_STEPS : 200; }

    /**
     * With a schedule (version 5+) the stored stage is used, and 0 for positions that are not
     * scheduled. Otherwise the voxel's own stage passes through, except that from version 3 a
     * stage-4 voxel that is the controller, a carrier position or of an installation material
     * becomes 5.
     */
    public int stage(Voxel voxel) {
        if (version >= 5 && !workStages.isEmpty()) return workStages.getOrDefault(voxel.positionKey(), 0);
        if (version < 3 || voxel.stage != 4) return voxel.stage;
        return CriticalStructures.isController(voxel)
            || carriers.containsKey(voxel.positionKey())
            || this.installationMaterials.contains(voxel.material) ? 5 : 4;
    }

    /**
     * Sums fluids for voxels in [start, end), merging equal fluids. With a schedule each position
     * adds its positionFluids; without one, a stage 1–3 voxel (version 4+) uses baseFluids, others
     * their material fluids, the controller none, and carrier positions add carrierFluids.
     */
    public FluidStack[] fluidCosts(List<Voxel> voxels, int start, int end) {
        List<FluidStack> fluids = new ArrayList<>();
        for (int position = start; position < end; position++) {
            Voxel voxel = voxels.get(position);
            if (version >= 5 && !workStages.isEmpty()) {
                FluidStack[] local = positionFluids.get(voxel.positionKey());
                if (local != null) for (FluidStack fluid : local) mergeFluid(fluids, fluid);
                // Skips the unscheduled branch so scheduled and material or carrier fluids never
                // both apply to a voxel.
                continue;
            }
            FluidStack[] material = version >= 4 && voxel.stage >= 1 && voxel.stage <= 3
                ? baseFluids.get(voxel.stage) : materialFluids.get(voxel.material);
            if (!CriticalStructures.isController(voxel) && material != null)
                for (FluidStack fluid : material) mergeFluid(fluids, fluid);
            FluidStack[] equipment = carrierFluids.get(voxel.positionKey());
            if (equipment != null) for (FluidStack fluid : equipment) mergeFluid(fluids, fluid);
        }
        return fluids.toArray(new FluidStack[0]);
    }
    /**
     * Stage 0 is the foundation phase, priced from CriticalFoundationMaterials for its first row
     * only; stages 1 and 2 go through displayRow to work stages 4–6 and 7–9.
     */
    public ItemStack[] itemsForDisplayRow(int stage, int row, List<Voxel> voxels) {
        checkDisplayRow(stage, row);
        if (stage == 0) return row == 0 ? CriticalFoundationMaterials.items(7) : new ItemStack[0];
        List<Voxel> rowVoxels = displayRow(stage, row, voxels);
        return costs(rowVoxels, 0, rowVoxels.size());
    }

    public FluidStack[] fluidsForDisplayRow(int stage, int row, List<Voxel> voxels) {
        checkDisplayRow(stage, row);
        // Foundation fluids: row 0 is concrete, row 1 superheated steam of 9 × 200,000,000 =
        // 1,800,000,000, which still fits in an int, and row 2 has none.
        if (stage == 0) return row == 0 ? new FluidStack[] {
                CriticalFoundationMaterials.fluid(CriticalFoundationMaterials.concreteAmount(7))
            }
            : row == 1 ? new FluidStack[] {GTModHandler.getSuperHeatedSteam(9 * 200_000_000)}
                : new FluidStack[0];
        List<Voxel> rowVoxels = displayRow(stage, row, voxels);
        return fluidCosts(rowVoxels, 0, rowVoxels.size());
    }

    /**
     * Accepts stages 0 to 2 and rows 0 to 2 only.
     */
    private static void checkDisplayRow(int stage, int row) {
        if (stage < 0 || stage > 2 || row < 0 || row > 2)
            throw new IllegalArgumentException("Invalid construction row");
    }

    /**
     * Collects voxels whose resolved stage equals the target, e.g. stage 2 row 1 selects work
     * stage 8; formats before 5 have no schedule and throw.
     */
    private List<Voxel> displayRow(int stage, int row, List<Voxel> voxels) {
        if (version < 5) throw new IllegalStateException("Legacy jobs retain their original payment stages");
        int targetStage = (stage == 1 ? 4 : 7) + row;
        List<Voxel> rowVoxels = new ArrayList<>();
        for (Voxel voxel : voxels) if (stage(voxel) == targetStage) rowVoxels.add(voxel);
        return rowVoxels;
    }

    /**
     * Rebuilds the economy per shell family and per position, and fixes the six work rows. Stages
     * must exist before fluids are seeded from them, fluids must exist before padding raises them,
     * and profiles are read last so they include padding, transfers and singularities.
     */
    private CriticalConstructionEconomy threeRowSchedule(List<Voxel> voxels, CriticalMachineKind kind) {
        Map<String, ItemStack> representativeShells = new LinkedHashMap<>();
        // Every alias of one family bills the family's first identity, so such aliases become the
        // same item and merge in costs.
        for (String alias : shells.keySet()) {
            String representative = CriticalShellCatalog.family(alias).identities.get(0);
            representativeShells.put(alias, CriticalShellCatalog.shell(representative, 1));
        }

        Map<Long, ItemStack[]> representativeCarriers = new LinkedHashMap<>();
        // Spreads each carrier bill one stack per voxel over stage-4, non-controller voxels of the
        // anchor's group whose representative shell matches the anchor's, in ascending position
        // order; a bill of seven stacks needs at least seven such voxels.
        for (Map.Entry<Long, ItemStack[]> entry : carriers.entrySet()) {
            Voxel anchor = null;
            // No break here, so if position keys repeat the last matching voxel becomes the
            // anchor.
            for (Voxel voxel : voxels) if (voxel.positionKey() == entry.getKey()) anchor = voxel;
            if (anchor == null) throw new IllegalStateException("Missing equipment anchor");
            List<Voxel> local = new ArrayList<>();
            for (Voxel voxel : voxels) {
                if (voxel.stage == 4 && voxel.group.equals(anchor.group)
                    && !CriticalStructures.isController(voxel) && same(representativeShells.get(voxel.material),
                    representativeShells.get(anchor.material))) local.add(voxel);
            }
            local.sort(Comparator.comparingLong(Voxel::positionKey));
            // With fewer matching voxels than stacks some stacks would have no position, so this
            // throws instead.
            if (local.size() < entry.getValue().length) throw new IllegalStateException("Insufficient equipment carriers");
            for (int index = 0; index < entry.getValue().length; index++) {
                // A position claimed by two groups would lose a stack, so overlaps throw.
                if (representativeCarriers.put(local.get(index).positionKey(), new ItemStack[] {
                    entry.getValue()[index].func_77946_l()
                }) != null) throw new IllegalStateException("Overlapping equipment carriers");
            }
        }
        // As in freeze, a throwaway object sums the new bills; the demand it yields is replaced at
        // the end of this method.
        CriticalConstructionEconomy template = new CriticalConstructionEconomy(VERSION, layoutKey, controller,
            representativeShells, representativeCarriers, new ItemStack[0]);
        CriticalConstructionEconomy economy = new CriticalConstructionEconomy(VERSION, layoutKey,
            controller, representativeShells, representativeCarriers, template.costs(voxels, 0, voxels.size()));
        economy.baseFluids.putAll(baseFluids);
        economy.materialFluids.putAll(materialFluids);

        // The controller and the one-stack carrier voxels go to stages 7–9, every other voxel to
        // stages 4–6.
        List<Voxel> structural = new ArrayList<>();
        List<Voxel> equipmentRows = new ArrayList<>();
        for (Voxel voxel : voxels) {
            if (CriticalStructures.isController(voxel) || representativeCarriers.containsKey(voxel.positionKey()))
                equipmentRows.add(voxel);
            else
                structural.add(voxel);
        }
        economy.assignRows(structural, 4);
        economy.assignRows(equipmentRows, 7);
        // Every voxel gets its stage's commissioning pair, so all voxels of a row hold the same
        // two fluids.
        for (Voxel voxel : voxels) economy.positionFluids.put(voxel.positionKey(), commissioningMedia(kind, economy.stage(voxel)));
        // Step counts come from the bills before transfers and are capped at MAX_WORK_STEPS; since
        // boundedStepCount only returns powers of two, a total padded to a multiple of a larger
        // count is also a multiple of 256.
        int[][] exactLegacySteps = new int[2][3];
        for (int phase = 1; phase <= 2; phase++) {
            for (int row = 0; row < 3; row++) {
                List<Voxel> rowVoxels = economy.displayRow(phase, row, voxels);
                ItemStack[] exactItems = economy.costs(rowVoxels, 0, rowVoxels.size());
                FluidStack[] exactFluids = economy.fluidCosts(rowVoxels, 0, rowVoxels.size());
                int steps = boundedStepCount(exactItems, phase, row);
                economy.padLocalBills(rowVoxels, exactItems, exactFluids, steps);
                exactLegacySteps[phase - 1][row] = Math.min(steps, MAX_WORK_STEPS);
            }
        }
        // Moves one equipment identity from one row's carriers onto a single carrier in another
        // row, e.g. for SOLAR the neutronium pipes leave stage-8 positions and join the first
        // stage-7 carrier; SUN moves nothing.
        switch (kind) {
            case SOLAR -> economy.transferEquipment(ore(OrePrefixes.pipeMedium, Materials.Neutronium, 1), 8, 7);
            case TURBINE -> economy.transferEquipment(ore(OrePrefixes.stickLong, Materials.Neutronium, 1), 7, 8);
            case BATTERY -> economy.transferEquipment(CriticalShellCatalog.carbon(1), 7, 8);
            default -> {}
        }
        for (int phase = 1; phase <= 2; phase++) {
            for (int row = 0; row < 3; row++) {
                List<Voxel> rowVoxels = economy.displayRow(phase, row, voxels);
                int steps = exactLegacySteps[phase - 1][row];
                // Adds steps × per-step singularities to the row, e.g. 32 steps × 9 = 288 for
                // SOLAR phase 2 row 1; multiplyExact throws on int overflow.
                economy.installSingularities(rowVoxels, Math.multiplyExact(steps,
                    singularitiesPerStep(kind, phase, row)));
                // The singularity stack is placed at a kind-specific index within the profile's
                // item order.
                ItemStack[] exactItems = orderCommissioningItems(economy.costs(rowVoxels, 0, rowVoxels.size()),
                    kind, phase, row);
                FluidStack[] exactFluids = economy.fluidCosts(rowVoxels, 0, rowVoxels.size());
                int stage = phase == 1 ? 4 + row : 7 + row;
                // Per-step amounts come from integer division of the row totals.
                economy.stepProfiles.put(stage, new DisplayRow(steps, divide(exactItems, steps),
                    divide(exactFluids, steps)));
            }
        }
        // Final demand includes padding, transfers and singularities, since bill() reads
        // positionExtraItems.
        economy.demand = economy.costs(voxels, 0, voxels.size());
        // Each work row must still fit six item and two fluid slots after all additions.
        for (int phase = 1; phase <= 2; phase++) for (int row = 0; row < 3; row++) {
            if (economy.itemsForDisplayRow(phase, row, voxels).length > 6
                || economy.fluidsForDisplayRow(phase, row, voxels).length > 2)
                throw new IllegalStateException("Construction row exceeds six items/two fluids");
        }
        return economy;
    }

    /**
     * Indexed by (phase − 1) × 3 + row, so phase 1 rows read indices 0–2 and phase 2 rows 3–5;
     * e.g. TURBINE phase 2 row 0 reads index 3, giving 12 per step.
     */
    private static int singularitiesPerStep(CriticalMachineKind kind, int phase, int row) {
        int[] values = switch (kind) {
            case SOLAR -> new int[] {1, 0, 4, 0, 9, 3};
            case TURBINE -> new int[] {0, 2, 1, 12, 0, 2};
            case BATTERY -> new int[] {1, 0, 1, 0, 7, 5};
            case SUN -> new int[] {0, 2, 3, 5, 8, 0};
            default -> throw new IllegalArgumentException("Unsupported construction singularities " + kind);
        };
        return values[(phase - 1) * 3 + row];
    }

    /**
     * Takes the first carrier, in map order, whose stage is receivingStage, then strips each stack
     * matching identity from carriers and their extra items at sourceStage and merges them into
     * that receiver. A source left with no stacks is removed from carriers, so its bill falls back
     * to shell plus extras; no carrier at the receiving stage throws.
     */
    private void transferEquipment(ItemStack identity, int sourceStage, int receivingStage) {
        Long receiver = null;
        for (Map.Entry<Long, ItemStack[]> carrier : carriers.entrySet())
            if (workStages.get(carrier.getKey()) == receivingStage) {
                receiver = carrier.getKey();
                break;
            }
        if (receiver == null) throw new IllegalStateException("Missing equipment receiving stage");
        List<ItemStack> received = new ArrayList<>();
        // Starts from the receiver's own stacks so incoming equal stacks merge into them.
        for (ItemStack stack : carriers.get(receiver)) merge(received, stack);
        List<ItemStack> receivedExtra = new ArrayList<>();
        ItemStack[] extra = positionExtraItems.get(receiver);
        if (extra != null) for (ItemStack stack : extra) merge(receivedExtra, stack);
        // Iterates over a snapshot because entries are removed or replaced inside the loop.
        for (Long position : new ArrayList<>(carriers.keySet())) {
            if (workStages.get(position) != sourceStage) continue;
            List<ItemStack> permanent = new ArrayList<>();
            boolean found = false;
            for (ItemStack stack : carriers.get(position)) {
                if (same(stack, identity)) {
                    merge(received, stack);
                    found = true;
                } else merge(permanent, stack);
            }
            // Carriers without the identity keep their bill and extras untouched.
            if (!found) continue;
            if (permanent.isEmpty()) carriers.remove(position);
            else carriers.put(position, permanent.toArray(new ItemStack[0]));

            List<ItemStack> permanentExtra = new ArrayList<>();
            ItemStack[] oldExtra = positionExtraItems.get(position);
            if (oldExtra != null) for (ItemStack stack : oldExtra) {
                if (same(stack, identity)) merge(receivedExtra, stack); else merge(permanentExtra, stack);
            }
            if (permanentExtra.isEmpty()) positionExtraItems.remove(position);
            else positionExtraItems.put(position, permanentExtra.toArray(new ItemStack[0]));
        }
        // Replaces the receiver's bill with its own stacks plus everything moved; extras are
        // written only when some were moved or already present.
        carriers.put(receiver, received.toArray(new ItemStack[0]));
        if (!receivedExtra.isEmpty()) positionExtraItems.put(receiver, receivedExtra.toArray(new ItemStack[0]));
    }


    /**
     * Pulls the singularity stack out and reinserts it at a kind, phase and row specific index,
     * clamped to the list length; e.g. SOLAR phase 2 row 1 asks for index 3, and with only two
     * other stacks it lands at index 2. Bills without a singularity keep their order.
     */
    private static ItemStack[] orderCommissioningItems(ItemStack[] bill, CriticalMachineKind kind,
                                                       int phase, int row) {
        List<ItemStack> result = new ArrayList<>();
        ItemStack singularity = null;
        for (ItemStack item : bill) {
            if (same(item, GTSRItemList.CriticalSteamEntangledSingularity.get(1))) singularity = item;
            else result.add(item);
        }
        if (singularity != null) {
            int required = switch (kind) {
                case SOLAR -> phase == 1 ? row == 0 ? 0 : 2 : row == 1 ? 3 : 1;
                case TURBINE -> phase == 1 ? 1 : row == 0 ? 2 : row == 1 ? 0 : 4;
                case BATTERY -> phase == 1 ? row == 0 ? 1 : 3 : row == 1 ? 2 : 0;
                case SUN -> phase == 1 ? row == 1 ? 0 : 3 : row == 0 ? 1 : 4;
                default -> throw new IllegalArgumentException("Unsupported commissioning order");
            };
            result.add(Math.min(required, result.size()), singularity);
        }
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Shares total over the row's voxels in position order, each getting the difference of
     * consecutive floor(total × i / n) values so the shares sum exactly to total; 10 over 4 voxels
     * gives 2, 3, 2, 3. Long arithmetic keeps total × (index + 1) from overflowing. Zero returns
     * at once, and a non-zero total with no voxels throws.
     */
    private void installSingularities(List<Voxel> rowVoxels, int total) {
        if (total == 0) return;
        if (rowVoxels.isEmpty()) throw new IllegalStateException("Missing commissioning singularity positions");
        List<Voxel> local = new ArrayList<>(rowVoxels);
        local.sort(Comparator.comparingLong(Voxel::positionKey));
        for (int index = 0; index < local.size(); index++) {
            int amount = (int) ((long) total * (index + 1) / local.size()
                - (long) total * index / local.size());
            if (amount == 0) continue;
            long position = local.get(index).positionKey();
            List<ItemStack> bill = new ArrayList<>();
            ItemStack[] oldExtra = positionExtraItems.get(position);
            if (oldExtra != null) for (ItemStack stack : oldExtra) merge(bill, stack);
            merge(bill, quantity(GTSRItemList.CriticalSteamEntangledSingularity.get(1), amount));
            positionExtraItems.put(position, bill.toArray(new ItemStack[0]));
        }
    }

    /**
     * Returns the smallest power of two, starting at 128 for phase 1 rows 0–1, 64 for phase 1 row
     * 2 and 32 for phase 2 rows 0–1, at which each item's rounded-up per-step share is at most 64
     * and the shares sum to at most 128. At 32 steps, 96 and 256 give 3 + 8 = 11, so 32 is
     * returned. Phase 2 row 2 takes one step; no fit up to 4096 throws.
     */
    private static int boundedStepCount(ItemStack[] items, int phase, int row) {
        if (phase == 2 && row == 2) return 1;
        for (int steps = phase == 1 ? row < 2 ? 128 : 64 : 32; steps <= LEGACY_MAX_WORK_STEPS; steps *= 2) {
            long installationTotal = 0;
            boolean singleInstallationBill = true;
            for (ItemStack item : items) {
                long perStep = ((long) item.field_77994_a + steps - 1) / steps;
                installationTotal += perStep;
                singleInstallationBill &= perStep <= 64;
            }
            if (singleInstallationBill && installationTotal <= 128) return steps;
        }
        throw new IllegalStateException("Construction exceeds bounded work-step capacity");
    }

    /**
     * Raises each row total to the next multiple of steps by adding the shortfall as extra items
     * or extra fluid on the row's own positions.
     */
    private void padLocalBills(List<Voxel> rowVoxels, ItemStack[] items, FluidStack[] fluids, int steps) {
        for (ItemStack item : items) {
            // Shortfall to the next multiple: 100 items at 32 steps gives (32 − 4) % 32 = 28, and
            // an exact multiple gives 0.
            int remainder = (steps - item.field_77994_a % steps) % steps;
            if (remainder == 0) continue;
            // Owners are row voxels whose bill already holds this item, so padding only repeats
            // identities already billed at a position.
            List<Voxel> owners = new ArrayList<>();
            for (Voxel voxel : rowVoxels) for (ItemStack local : bill(voxel))
                if (same(local, item)) {
                    owners.add(voxel);
                    break;
                }
            if (owners.isEmpty()) throw new IllegalStateException("Missing local rounded item owner");
            // Each owner takes the ceiling of the remainder over owners left, e.g. 28 over 3
            // owners gives 10, 9, 9; the loop stops once the remainder reaches zero.
            for (int index = 0; index < owners.size() && remainder > 0; index++) {
                int amount = (remainder + owners.size() - index - 1) / (owners.size() - index);
                ItemStack addition = quantity(item, amount);
                long position = owners.get(index).positionKey();
                List<ItemStack> bill = new ArrayList<>();
                ItemStack[] oldExtra = positionExtraItems.get(position);
                if (oldExtra != null) for (ItemStack stack : oldExtra) merge(bill, stack);
                merge(bill, addition);
                positionExtraItems.put(position, bill.toArray(new ItemStack[0]));
                remainder -= amount;
            }
        }
        // Fluid shortfall is shared the same way over the row's voxels in list order and added in
        // place to the matching stack in that voxel's positionFluids; every voxel of a row was
        // seeded with the same commissioning pair.
        for (FluidStack fluid : fluids) {
            int remainder = (steps - fluid.amount % steps) % steps;
            for (int index = 0; index < rowVoxels.size() && remainder > 0; index++) {
                int amount = (remainder + rowVoxels.size() - index - 1) / (rowVoxels.size() - index);
                FluidStack[] local = positionFluids.get(rowVoxels.get(index).positionKey());
                boolean found = false;
                for (FluidStack stack : local) if (fluid.isFluidEqual(stack)) {
                    stack.amount = Math.addExact(stack.amount, amount);
                    found = true;
                }
                if (!found) throw new IllegalStateException("Missing local rounded fluid owner");
                remainder -= amount;
            }
        }
    }

    /**
     * Puts each voxel in one of three stages from firstStage, then requires every row's merged
     * bill to be non-empty with at most six distinct stacks. Structural rows follow shell family
     * (S, H to 0; E, F to 1; O, M, C, G to 2); equipment rows put the controller in row 2 and
     * carriers by equipmentRow.
     */
    private void assignRows(List<Voxel> voxels, int firstStage) {
        List<List<ItemStack>> rows = new ArrayList<>();
        for (int row = 0; row < 3; row++) rows.add(new ArrayList<>());
        for (Voxel voxel : voxels) {
            ItemStack[] source = bill(voxel);
            int row = firstStage == 4
                ? switch (CriticalShellCatalog.family(voxel.material)) {
                    case S, H -> 0; case E, F -> 1; case O, M, C, G -> 2;
                }
                : CriticalStructures.isController(voxel) ? 2
                    : equipmentRow(carriers.get(voxel.positionKey())[0]);
            for (ItemStack item : source) merge(rows.get(row), item);
            workStages.put(voxel.positionKey(), firstStage + row);
        }
        // An empty row would leave a work stage with no positions, which read rejects.
        for (List<ItemStack> row : rows) if (row.isEmpty() || row.size() > 6)
            throw new IllegalStateException("Invalid semantic construction row");
    }

    /**
     * Sorts equipment into row 0 (motors, pistons, gears, rods, rotors, plates, carbon), row 1
     * (pumps, field generators, emitters, Gravistar, pipes) or row 2 (sensors, circuits, fine
     * wire); any other stack throws, so every stack used in a freeze bill must appear here.
     */
    private static int equipmentRow(ItemStack item) {
        if (same(item, ItemList.Electric_Motor_UHV.get(1)) || same(item, ItemList.Electric_Piston_UHV.get(1))
            || same(item, ore(OrePrefixes.gearGt, Materials.NaquadahAlloy, 1))
            || same(item, ore(OrePrefixes.stickLong, Materials.Neutronium, 1))
            || same(item, ore(OrePrefixes.rotor, Materials.NaquadahAlloy, 1))
            || same(item, ore(OrePrefixes.plate, Materials.Europium, 1))
            || same(item, ore(OrePrefixes.plate, Materials.Platinum, 1))
            || same(item, ore(OrePrefixes.plate, Materials.Iridium, 1))
            || same(item, ore(OrePrefixes.plate, Materials.Osmium, 1))
            || same(item, ore(OrePrefixes.plate, Materials.CosmicNeutronium, 1))
            || same(item, CriticalShellCatalog.carbon(1))) return 0;
        if (same(item, ItemList.Electric_Pump_UHV.get(1)) || same(item, ItemList.Field_Generator_UHV.get(1))
            || same(item, ItemList.Emitter_UHV.get(1)) || same(item, ItemList.Gravistar.get(1))
            || same(item, ore(OrePrefixes.pipeMedium, Materials.Neutronium, 1))) return 1;
        if (same(item, ItemList.Sensor_UHV.get(1)) || same(item, ore(OrePrefixes.circuit, Materials.UHV, 1))
            || same(item, ore(OrePrefixes.wireFine, Materials.Neutronium, 1))) return 2;
        throw new IllegalArgumentException("Unclassified construction equipment");
    }

    /**
     * Two commissioning fluids per kind and stage: stage 4 is row 0 up to stage 8 as row 4, while
     * stage 9, and any other value, takes the default case.
     */
    private static FluidStack[] commissioningMedia(CriticalMachineKind kind, int stage) {
        int row = stage - 4;
        return switch (kind) {
            case SOLAR -> switch(row) {
                case 0 -> pair(Materials.Silver.getPlasma(9), Materials.Grade7PurifiedWater.getFluid(125));
                case 1 -> pair(Materials.SodiumPotassium.getFluid(250), Materials.Grade8PurifiedWater.getFluid(125));
                case 2 -> pair(Materials.Radon.getPlasma(9), Materials.Argon.getGas(125));
                case 3 -> pair(Materials.Lubricant.getFluid(250), Materials.Silver.getPlasma(144));
                case 4 -> pair(Materials.SodiumPotassium.getFluid(1000), Materials.Grade7PurifiedWater.getFluid(500));
                default -> pair(Materials.SolderingAlloy.getMolten(144), Materials.Grade7PurifiedWater.getFluid(1000));
            };
            case TURBINE -> switch(row) {
                case 0 -> pair(Materials.Bismuth.getPlasma(9), Materials.Grade7PurifiedWater.getFluid(125));
                case 1 -> pair(Materials.Lubricant.getFluid(250), Materials.Grade7PurifiedWater.getFluid(250));
                case 2 -> pair(Materials.Silver.getPlasma(18), Materials.Argon.getGas(125));
                case 3 -> pair(Materials.Lubricant.getFluid(1000), Materials.Bismuth.getPlasma(144));
                case 4 -> pair(Materials.SodiumPotassium.getFluid(500), Materials.Grade7PurifiedWater.getFluid(1000));
                default -> pair(Materials.SolderingAlloy.getMolten(144), Materials.Grade7PurifiedWater.getFluid(1000));
            };
            case BATTERY -> switch(row) {
                case 0 -> pair(Materials.Silver.getPlasma(18), Materials.Grade7PurifiedWater.getFluid(250));
                case 1 -> pair(Materials.Platinum.getMolten(144), Materials.Grade7PurifiedWater.getFluid(250));
                case 2 -> pair(Materials.Radon.getPlasma(9), Materials.Nitrogen.getGas(250));
                case 3 -> pair(Materials.Platinum.getMolten(144), Materials.Grade8PurifiedWater.getFluid(1000));
                case 4 -> pair(Materials.SulfuricAcid.getFluid(1000), Materials.Grade7PurifiedWater.getFluid(1000));
                default -> pair(Materials.SolderingAlloy.getMolten(144), Materials.Grade7PurifiedWater.getFluid(500));
            };
            case SUN -> switch(row) {
                case 0 -> pair(Materials.Bismuth.getPlasma(18), Materials.Grade7PurifiedWater.getFluid(500));
                case 1 -> pair(Materials.Helium.getGas(1000), Materials.Radon.getPlasma(18));
                case 2 -> pair(Materials.Silver.getPlasma(36), Materials.Argon.getGas(500));
                case 3 -> pair(Materials.Naquadria.getMolten(144), Materials.Grade8PurifiedWater.getFluid(1000));
                case 4 -> pair(Materials.Helium.getGas(2000), Materials.Radon.getPlasma(144));
                default -> pair(Materials.SolderingAlloy.getMolten(288), Materials.Radon.getPlasma(144));
            };
            default -> throw new IllegalArgumentException("Unsupported construction process " + kind);
        };
    }

    /**
     * Checks both fluids exist with positive amounts and returns copies, so each position owns its
     * stacks and padLocalBills can raise amounts in place.
     */
    private static FluidStack[] pair(FluidStack first, FluidStack second) {
        return new FluidStack[] {required(first, "commissioning first medium"),
            required(second, "commissioning second medium")};
    }

    /**
     * Per-step view of one work row: steps repetitions of the given items and fluids, copied when
     * built and on every read.
     */
    public static final class DisplayRow {
        public final int steps;
        private final ItemStack[] items;
        private final FluidStack[] fluids;

        private DisplayRow(int steps, ItemStack[] items, FluidStack[] fluids) {
            this.steps = steps;
            this.items = copy(items);
            this.fluids = copyFluids(fluids);
        }

        /**
         * Copies so callers cannot change the stored per-step amounts.
         */
        public ItemStack[] perStepItems() { return copy(items); }

        public FluidStack[] perStepFluids() { return copyFluids(fluids); }
    }

    /**
     * Profile for display stage 1 or 2 of a scheduled job; stage 0 and formats before 6 throw.
     */
    public DisplayRow displayRowProfile(int stage, int row, List<Voxel> voxels) {
        checkDisplayRow(stage, row);
        if (version < 6 || stage == 0) throw new IllegalStateException("Repeated work profiles require a v6 body/equipment row");
        // Same mapping as displayRow: stage 1 to stages 4–6 and stage 2 to 7–9.
        return stepProfiles.get((stage == 1 ? 4 : 7) + row);
    }

    /**
     * Chooses repetitions that cover the given totals for a work stage. The stored profile wins
     * only when its item and fluid entry counts match and every covered total equals a profile
     * amount times its steps, e.g. 2 per step over 32 steps matches 64. Otherwise stage 9 takes
     * one step and other stages fall back to exactStepCount.
     */
    int stepsForStage(int stage, ItemStack[] coveredItems, FluidStack[] coveredFluids) {
        DisplayRow profile = stepProfiles.get(stage);
        if (profile == null || profile.items.length != coveredItems.length
            || profile.fluids.length != coveredFluids.length) return stage == 9 ? 1 : exactStepCount(coveredItems, coveredFluids);
        boolean items = true;
        for (ItemStack item : coveredItems) {
            boolean found = false;
            // The long cast keeps per-step × steps from overflowing before the comparison.
            for (ItemStack local : profile.items) if (same(item, local)
                && (long) local.field_77994_a * profile.steps == item.field_77994_a) found = true;
            items &= found;
        }
        boolean fluids = true;
        for (FluidStack fluid : coveredFluids) {
            boolean found = false;
            for (FluidStack local : profile.fluids) if (fluid.isFluidEqual(local)
                && (long) local.amount * profile.steps == fluid.amount) found = true;
            fluids &= found;
        }
        if (items && fluids) return profile.steps;
        return stage == 9 ? 1 : exactStepCount(coveredItems, coveredFluids);
    }

    /**
     * Largest count from 200 down to 2 that divides every item and fluid amount, else 1; items 96
     * and 64 with fluid 400 give 16, since 400 is not a multiple of 32. Empty input takes one
     * step.
     */
    static int exactStepCount(ItemStack[] items, FluidStack[] fluids) {
        if (items.length == 0 && fluids.length == 0) return 1;
        for (int steps = 200; steps > 1; steps--) {
            boolean itemsExact = true;
            for (ItemStack item : items) itemsExact &= item.field_77994_a % steps == 0;
            boolean fluidsExact = true;
            for (FluidStack fluid : fluids) fluidsExact &= fluid.amount % steps == 0;
            if (itemsExact && fluidsExact) return steps;
        }
        return 1;
    }

    /**
     * Integer division on copies; totals not divisible by steps lose their remainder.
     */
    private static ItemStack[] divide(ItemStack[] totals, int steps) {
        ItemStack[] result = copy(totals);
        for (ItemStack item : result) item.field_77994_a /= steps;
        return result;
    }

    private static FluidStack[] divide(FluidStack[] totals, int steps) {
        FluidStack[] result = copyFluids(totals);
        for (FluidStack fluid : result) fluid.amount /= steps;
        return result;
    }

    /**
     * Copies each stack; entries must be non-null.
     */
    private static FluidStack[] copyFluids(FluidStack[] source) {
        FluidStack[] result = new FluidStack[source.length];
        for (int index = 0; index < source.length; index++) result[index] = source[index].copy();
        return result;
    }
    /**
     * Rejects a missing or non-positive fluid, naming it in the message, and returns a copy.
     */
    private static FluidStack required(FluidStack fluid, String field) {
        if (fluid != null && fluid.amount > 0) return fluid.copy();
        throw new IllegalStateException("Missing construction fluid " + field);
    }

    /**
     * Adds into the first equal fluid with addExact, which throws ArithmeticException on int
     * overflow; new fluids are appended as copies so the caller's stacks stay untouched.
     */
    private static void mergeFluid(List<FluidStack> fluids, FluidStack incoming) {
        for (FluidStack fluid : fluids) if (fluid.isFluidEqual(incoming)) {
            fluid.amount = Math.addExact(fluid.amount, incoming.amount);
            return;
        }
        fluids.add(incoming.copy());
    }

    /**
     * Records the bill at the group's anchor position; a second group anchored at the same
     * position throws.
     */
    private static void carrier(Map<Long, ItemStack[]> equipment, List<Voxel> voxels, String name, ItemStack[] bill) {
        long position = carrierPosition(voxels, name);
        if (equipment.put(position, bill) != null) throw new IllegalStateException("Duplicate equipment carrier");
    }

    /**
     * The anchor is the lowest position key among stage-4 voxels of the named group; a missing
     * group throws.
     */
    private static long carrierPosition(List<Voxel> voxels, String name) {
        Voxel carrier = null;
        for (Voxel voxel : voxels) if (voxel.stage == 4 && name.equals(voxel.group)
            && (carrier == null || voxel.positionKey() < carrier.positionKey())) carrier = voxel;
        if (carrier == null) throw new IllegalStateException("Missing RC2 equipment carrier " + name);
        return carrier.positionKey();
    }

    /**
     * Returns the earliest coordinate carrying each frozen equipment group, in stable order.
     */
    public static Map<String, Long> carrierPositions(CriticalMachineKind kind, List<Voxel> voxels) {
        // Each listed group must exist or carrierPosition throws; the returned map cannot be
        // modified.
        Map<String, Long> positions = new LinkedHashMap<>();
        String[] names = switch (kind) {
            case SOLAR -> new String[] {"petal_0", "petal_1", "petal_2", "petal_3",
                "petal_4", "petal_5", "petal_6", "petal_7", "receiver"};
            case TURBINE -> new String[] {"rotor_0", "rotor_1", "rotor_2", "rotor_3",
                "guide_vane_0", "guide_vane_1", "guide_vane_2", "guide_vane_3"};
            case BATTERY -> new String[] {"electrode_0", "electrode_1",
                "electrode_2", "electrode_3"};
            case SUN -> new String[] {"confinement_0", "confinement_1",
                "confinement_2", "confinement_3"};
            default -> throw new IllegalArgumentException("Unsupported RC2 equipment layout " + kind);
        };
        for (String name : names) positions.put(name, carrierPosition(voxels, name));
        return Collections.unmodifiableMap(positions);
    }

    /**
     * Each controller voxel is billed exactly this one stack for its kind.
     */
    private static ItemStack controller(CriticalMachineKind kind) {
        return switch (kind) {
            case SOLAR -> GTSRItemList.CriticalSolar.get(1);
            case TURBINE -> GTSRItemList.CriticalTurbine.get(1);
            case BATTERY -> GTSRItemList.CriticalBattery.get(1);
            case SUN -> GTSRItemList.CriticalSun.get(1);
            default -> throw new IllegalArgumentException("No RC2 main controller for " + kind);
        };
    }

    public String layoutKey() { return layoutKey; }

    /**
     * Copies so callers cannot alter the frozen totals.
     */
    public ItemStack[] demand() { return copy(demand); }


    ItemStack controller() { return controller.func_77946_l(); }

    /**
     * Demand merged by identity, plus a zero-count entry for every catalog shell identity not
     * already present, so a display lists each shell identity; these are added directly because
     * merge skips counts of zero or less.
     */
    ItemStack[] displayDemand() {
        List<ItemStack> rows = new ArrayList<>();
        for (ItemStack item : demand) merge(rows, item);
        for (String name : CriticalShellCatalog.identities().keySet()) {
            ItemStack display = CriticalShellCatalog.shell(name, 1);
            boolean present = false;
            for (ItemStack item : rows) if (same(display, item)) present = true;
            if (!present) {
                display.field_77994_a = 0;
                rows.add(display);
            }
        }
        return rows.toArray(new ItemStack[0]);
    }

    /**
     * Bill for one position: the controller or the alias shell, then any carrier stacks and extra
     * items at the same key, merged by identity. A material outside the frozen shells throws.
     */
    public ItemStack[] bill(Voxel voxel) {
        List<ItemStack> result = new ArrayList<>();
        ItemStack shell = CriticalStructures.isController(voxel) ? controller : shells.get(voxel.material);
        if (shell == null) throw new IllegalStateException("Position outside frozen RC2 material basis " + voxel.material);
        merge(result, shell);
        ItemStack[] equipment = carriers.get(voxel.positionKey());
        if (equipment != null) for (ItemStack item : equipment) merge(result, item);
        ItemStack[] extra = positionExtraItems.get(voxel.positionKey());
        if (extra != null) for (ItemStack item : extra) merge(result, item);
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Sums bills for voxels in [start, end); an empty or reversed range yields an empty array.
     */
    public ItemStack[] costs(List<Voxel> voxels, int start, int end) {
        List<ItemStack> result = new ArrayList<>();
        for (int position = start; position < end; position++)
            for (ItemStack item : bill(voxels.get(position))) merge(result, item);
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Classifies a stack as "controller", a shell family name or "equipment", checking frozen
     * shells before the whole catalog.
     */
    public String family(ItemStack stack) {
        if (same(stack, controller)) return "controller";
        for (Map.Entry<String, ItemStack> entry : shells.entrySet())
            if (same(stack, entry.getValue())) return CriticalShellCatalog.family(entry.getKey()).name();
        for (Map.Entry<String, Family> entry : CriticalShellCatalog.identities().entrySet())
            if (same(stack, CriticalShellCatalog.shell(entry.getKey(), 1))) return entry.getValue().name();
        return "equipment";
    }

    /**
     * Identity string for a stack: "controller", a shell identity, or the registry name plus ":"
     * and metadata. From version 5 a frozen shell reports its family's first identity, matching
     * threeRowSchedule's representative shells; older data uses the alias's canonical id.
     */
    public String identity(ItemStack stack) {
        if (same(stack, controller)) return "controller";
        for (Map.Entry<String, ItemStack> entry : shells.entrySet())
            if (same(stack, entry.getValue())) return version >= 5
                ? CriticalShellCatalog.family(entry.getKey()).identities.get(0)
                : CriticalMaterialDefinitions.canonicalId(entry.getKey());
        for (String identity : CriticalShellCatalog.identities().keySet())
            if (same(stack, CriticalShellCatalog.shell(identity, 1))) return identity;
        return Item.field_150901_e.func_148750_c(stack.func_77973_b()) + ":" + stack.func_77960_j();
    }

    public boolean isController(ItemStack stack) { return same(stack, controller); }

    /**
     * Sections are written under the same version thresholds read uses, so a round trip through
     * read finds each section it checks.
     */
    void write(NBTTagCompound tag) {
        tag.func_74768_a("version", version);
        tag.func_74778_a("layout", layoutKey);
        tag.func_74782_a("controller", CriticalResourceNbt.writeItems(new ItemStack[] {controller}));
        tag.func_74782_a("demand", CriticalResourceNbt.writeItems(demand));
        NBTTagList materials = new NBTTagList();
        for (Map.Entry<String, ItemStack> entry : shells.entrySet()) {
            NBTTagCompound item = new NBTTagCompound();
            item.func_74778_a("alias", entry.getKey());
            // Flag and fluids sit beside each alias so read can rebuild installationMaterials and
            // materialFluids.
            item.func_74757_a("installation", installationMaterials.contains(entry.getKey()));
            item.func_74782_a("fluids", CriticalResourceNbt.writeFluids(
                materialFluids.getOrDefault(entry.getKey(), new FluidStack[0])));
            item.func_74782_a("item", CriticalResourceNbt.writeItems(new ItemStack[] {entry.getValue()}));
            materials.func_74742_a(item);
        }
        tag.func_74782_a("materials", materials);
        NBTTagList positions = new NBTTagList();
        for (Map.Entry<Long, ItemStack[]> entry : carriers.entrySet()) {
            NBTTagCompound item = new NBTTagCompound();
            item.func_74772_a("position", entry.getKey());
            item.func_74782_a("fluids", CriticalResourceNbt.writeFluids(
                carrierFluids.getOrDefault(entry.getKey(), new FluidStack[0])));
            item.func_74782_a("bill", CriticalResourceNbt.writeItems(entry.getValue()));
            positions.func_74742_a(item);
        }
        tag.func_74782_a("carriers", positions);
        // Profiles hold per-step amounts; read multiplies them by steps and compares the result
        // with demand.
        if (version >= 6) {
            NBTTagList profiles = new NBTTagList();
            for (Map.Entry<Integer, DisplayRow> entry : stepProfiles.entrySet()) {
                NBTTagCompound row = new NBTTagCompound();
                row.func_74768_a("stage", entry.getKey());
                row.func_74768_a("steps", entry.getValue().steps);
                row.func_74782_a("items", CriticalResourceNbt.writeItems(entry.getValue().perStepItems()));
                row.func_74782_a("fluids", CriticalResourceNbt.writeFluids(entry.getValue().perStepFluids()));
                profiles.func_74742_a(row);
            }
            tag.func_74782_a("stepProfiles", profiles);
        }
        if (version >= 4) {
            NBTTagList fluids = new NBTTagList();
            for (Map.Entry<Integer, FluidStack[]> entry : baseFluids.entrySet()) {
                NBTTagCompound row = new NBTTagCompound();
                row.func_74768_a("stage", entry.getKey());
                row.func_74782_a("fluids", CriticalResourceNbt.writeFluids(entry.getValue()));
                fluids.func_74742_a(row);
            }
            tag.func_74782_a("baseFluids", fluids);
        }
        if (version >= 5) {
            NBTTagList schedule = new NBTTagList();
            for (Map.Entry<Long, Integer> entry : workStages.entrySet()) {
                NBTTagCompound row = new NBTTagCompound();
                row.func_74772_a("position", entry.getKey());
                row.func_74768_a("stage", entry.getValue());
                // Extra items are stored from version 7; fluids are written for every scheduled
                // position, empty when it has none.
                if (version >= 7) row.func_74782_a("extraItems", CriticalResourceNbt.writeItems(
                    positionExtraItems.getOrDefault(entry.getKey(), new ItemStack[0])));
                row.func_74782_a("fluids", CriticalResourceNbt.writeFluids(
                    positionFluids.getOrDefault(entry.getKey(), new FluidStack[0])));
                schedule.func_74742_a(row);
            }
            tag.func_74782_a("workSchedule", schedule);
        }
    }

    /**
     * Rebuilds an economy from NBT and cross-checks it, throwing IllegalArgumentException on any
     * inconsistency; a missing version means 2. Checks grow with version: material and carrier
     * fluids from 3, base fluids from 4, schedule and positions from 5, repeated profiles from 6,
     * extra items from 7 and singularity extras from 8.
     */
    static CriticalConstructionEconomy read(NBTTagCompound tag) {
        int version = tag.func_74764_b("version") ? tag.func_74762_e("version") : 2;
        if (!supportsVersion(version)) throw new IllegalArgumentException("Unsupported frozen economy version");
        ItemStack[] controller = CriticalResourceNbt.readItems(tag.func_150295_c("controller", 10), 1);
        // The controller must be exactly one item and the layout key non-empty.
        if (controller[0] == null || controller[0].field_77994_a != 1 || tag.func_74779_i("layout").isEmpty())
            throw new IllegalArgumentException("Incomplete frozen construction identity");
        Map<String, ItemStack> materials = new LinkedHashMap<>();
        Map<Long, ItemStack[]> equipment = new LinkedHashMap<>();
        NBTTagList materialTags = tag.func_150295_c("materials", 10);
        NBTTagList positionTags = tag.func_150295_c("carriers", 10);
        for (int index = 0; index < materialTags.func_74745_c(); index++) {
            NBTTagCompound item = materialTags.func_150305_b(index);
            ItemStack shell = CriticalResourceNbt.readItems(item.func_150295_c("item", 10), 1)[0];
            // Every alias must carry exactly one shell item.
            if (shell == null || shell.field_77994_a != 1) throw new IllegalArgumentException("Missing frozen shell identity");
            materials.put(item.func_74779_i("alias"), shell);
        }
        for (int index = 0; index < positionTags.func_74745_c(); index++) {
            NBTTagCompound item = positionTags.func_150305_b(index);
            equipment.put(item.func_74763_f("position"), CriticalResourceNbt.readItems(item.func_150295_c("bill", 10), -1));
        }
        CriticalConstructionEconomy economy = new CriticalConstructionEconomy(version,
            tag.func_74779_i("layout"), controller[0], materials, equipment,
            CriticalResourceNbt.readItems(tag.func_150295_c("demand", 10), -1));
        // Second pass over the same lists, because fluids and flags are stored beside the items
        // read above.
        if (version >= 3) {
            for (int index = 0; index < materialTags.func_74745_c(); index++) {
                NBTTagCompound item = materialTags.func_150305_b(index);
                String alias = item.func_74779_i("alias");
                if (item.func_74767_n("installation")) economy.installationMaterials.add(alias);
                economy.materialFluids.put(alias, readFrozenFluids(item));
            }
            for (int index = 0; index < positionTags.func_74745_c(); index++) {
                NBTTagCompound item = positionTags.func_150305_b(index);
                // From version 5 carrier fluids may be empty; earlier formats require at least one
                // via readFrozenFluids.
                economy.carrierFluids.put(item.func_74763_f("position"), version >= 5
                    ? CriticalResourceNbt.readFluids(item.func_150295_c("fluids", 10), -1)
                    : readFrozenFluids(item));
            }
        }
        if (version >= 4) {
            NBTTagList list = tag.func_150295_c("baseFluids", 10);
            for (int index = 0; index < list.func_74745_c(); index++) {
                NBTTagCompound item = list.func_150305_b(index);
                int stage = item.func_74762_e("stage");
                // Stages 1, 2 and 3 must each appear exactly once; a repeat or out-of-range stage
                // fails.
                if (stage < 1 || stage > 3 || economy.baseFluids.put(stage, readFrozenFluids(item)) != null)
                    throw new IllegalArgumentException("Invalid frozen base fluid stage");
            }
            if (economy.baseFluids.size() != 3)
                throw new IllegalArgumentException("Incomplete frozen base fluids");
        }
        if (version >= 5) {
            NBTTagList schedule = tag.func_150295_c("workSchedule", 10);
            if (schedule.func_74745_c() == 0) throw new IllegalArgumentException("Missing frozen construction schedule");
            for (int index = 0; index < schedule.func_74745_c(); index++) {
                NBTTagCompound item = schedule.func_150305_b(index);
                long position = item.func_74763_f("position");
                int stage = item.func_74762_e("stage");
                // A stage outside 4–9 or a position listed twice fails.
                if (stage < 4 || stage > 9 || economy.workStages.put(position, stage) != null)
                    throw new IllegalArgumentException("Invalid frozen construction schedule");
                NBTTagList fluidTags = item.func_150295_c("fluids", 10);
                FluidStack[] fluids = CriticalResourceNbt.readFluids(fluidTags, -1);
                // Every fluid tag must decode, and a position holds at most two fluids.
                if (fluids.length != fluidTags.func_74745_c() || fluids.length > 2)
                    throw new IllegalArgumentException("Invalid frozen construction row fluids");
                if (fluids.length > 0) economy.positionFluids.put(position, fluids);
                if (version >= 7) {
                    NBTTagList extraTags = item.func_150295_c("extraItems", 10);
                    ItemStack[] extraItems = CriticalResourceNbt.readItems(extraTags, -1);
                    if (extraItems.length != extraTags.func_74745_c() || extraItems.length > 6)
                        throw new IllegalArgumentException("Invalid local rounded item bill");
                    // Each extra stack must repeat an identity the position could gain: a frozen
                    // shell, a stack of this position's carrier bill, or from version 8 a
                    // singularity; it must be positive and not the controller.
                    for (ItemStack stack : extraItems) {
                        boolean known = version >= 8
                            && same(stack, GTSRItemList.CriticalSteamEntangledSingularity.get(1));
                        for (ItemStack shell : materials.values()) known |= same(stack, shell);
                        ItemStack[] permanent = equipment.get(position);
                        if (permanent != null) for (ItemStack carrier : permanent) known |= same(stack, carrier);
                        if (!known || stack.field_77994_a <= 0 || economy.isController(stack))
                            throw new IllegalArgumentException("Invalid local rounded item identity");
                    }
                    if (extraItems.length > 0) economy.positionExtraItems.put(position, extraItems);
                }
            }
            // Positions implied by demand: controller and shell counts, minus shells added as
            // padding extras, which sit on existing positions. With 500 shells, 1 controller and
            // 20 padded shells, 481 scheduled positions are expected.
            long expectedPositions = 0;
            for (ItemStack item : economy.demand) {
                boolean physical = economy.isController(item);
                for (ItemStack shell : materials.values()) physical |= same(item, shell);
                if (physical) expectedPositions += item.field_77994_a;
            }
            for (ItemStack[] extraItems : economy.positionExtraItems.values())
                for (ItemStack item : extraItems) {
                    for (ItemStack shell : materials.values())
                        if (same(item, shell)) {
                            expectedPositions -= item.field_77994_a;
                            break;
                        }
                }
            if (expectedPositions != economy.workStages.size())
                throw new IllegalArgumentException("Incomplete frozen construction positions");
            // Every equipment carrier must be scheduled at stage 7 or later.
            for (Long position : equipment.keySet())
                if (!economy.workStages.containsKey(position) || economy.workStages.get(position) < 7)
                    throw new IllegalArgumentException("Equipment outside frozen installation rows");
            // Each work stage 4–9 needs at least one position, and its merged fluids must fit two
            // slots.
            for (int stage = 4; stage <= 9; stage++) {
                boolean present = false;
                List<FluidStack> rowFluids = new ArrayList<>();
                for (Map.Entry<Long, Integer> entry : economy.workStages.entrySet()) {
                    if (entry.getValue() != stage) continue;
                    present = true;
                    FluidStack[] localFluids = economy.positionFluids.get(entry.getKey());
                    if (localFluids != null) for (FluidStack fluid : localFluids) mergeFluid(rowFluids, fluid);
                }
                if (!present || rowFluids.size() > 2)
                    throw new IllegalArgumentException("Invalid frozen work row");
            }
        }
        if (version >= 6) {
            NBTTagList profiles = tag.func_150295_c("stepProfiles", 10);
            List<ItemStack> totalItems = new ArrayList<>();
            for (int index = 0; index < profiles.func_74745_c(); index++) {
                NBTTagCompound row = profiles.func_150305_b(index);
                int stage = row.func_74762_e("stage");
                int steps = row.func_74762_e("steps");
                ItemStack[] items = CriticalResourceNbt.readItems(row.func_150295_c("items", 10), -1);
                FluidStack[] fluids = readFrozenFluids(row);
                // Stage 4–9, steps from 1 to maxWorkSteps, stage 9 exactly one step, 1–6 item
                // stacks, at most two fluids, no repeated stage. Version 7 also requires stages
                // below 9 to use powers of two of at least 128, 64 or 32, the starting counts of
                // boundedStepCount.
                if (stage < 4 || stage > 9 || steps < 1 || steps > maxWorkSteps(version)
                    || version == 7 && stage < 9 && (steps < (stage < 6 ? 128 : stage == 6 ? 64 : 32)
                    || (steps & (steps - 1)) != 0) || stage == 9 && steps != 1 || items.length == 0 || items.length > 6
                    || fluids.length > 2
                    || economy.stepProfiles.put(stage, new DisplayRow(steps, items, fluids)) != null)
                    throw new IllegalArgumentException("Invalid frozen repeated work profile");
                // Version 7 repeats boundedStepCount's limits: no stack above 64 per step and at
                // most 128 in total.
                long oneStepItemTotal = 0;
                for (ItemStack item : items) {
                    if (item == null || item.field_77994_a <= 0 || version == 7 && stage < 9
                        && item.field_77994_a > 64) throw new IllegalArgumentException("Invalid repeated item debit");
                    oneStepItemTotal += item.field_77994_a;
                    ItemStack total = item.func_77946_l();
                    // Rebuilds the row total with multiplyExact, throwing on int overflow, and
                    // merges it into the overall total compared with demand below.
                    total.field_77994_a = Math.multiplyExact(total.field_77994_a, steps);
                    merge(totalItems, total);
                }
                if (version == 7 && stage < 9 && oneStepItemTotal > 128)
                    throw new IllegalArgumentException("Oversized repeated item debit");
                // Fluid totals are recomputed from this stage's positions and must equal per-step
                // amount × steps, e.g. 125 per step over 32 steps requires 4000 on the row.
                List<FluidStack> actualFluids = new ArrayList<>();
                for (Map.Entry<Long, Integer> entry : economy.workStages.entrySet()) {
                    if (entry.getValue() != stage) continue;
                    FluidStack[] localFluids = economy.positionFluids.get(entry.getKey());
                    if (localFluids != null) for (FluidStack fluid : localFluids) {
                        mergeFluid(actualFluids, fluid);
                    }
                }
                if (actualFluids.size() != fluids.length)
                    throw new IllegalArgumentException("Repeated fluid identity mismatch");
                for (FluidStack fluid : fluids) {
                    boolean matched = false;
                    for (FluidStack actual : actualFluids) if (fluid.isFluidEqual(actual)
                        && (long) fluid.amount * steps == actual.amount) matched = true;
                    if (!matched) throw new IllegalArgumentException("Repeated fluid total mismatch");
                }
            }
            // All six stages need profiles, and the profile totals must reproduce demand stack for
            // stack with equal counts.
            if (economy.stepProfiles.size() != 6 || totalItems.size() != economy.demand.length)
                throw new IllegalArgumentException("Incomplete frozen repeated work profiles");
            for (ItemStack demanded : economy.demand) {
                boolean matched = false;
                for (ItemStack actual : totalItems) if (same(demanded, actual)
                    && demanded.field_77994_a == actual.field_77994_a) matched = true;
                if (!matched) throw new IllegalArgumentException("Repeated item total mismatch");
            }
        }
        return economy;
    }

    /**
     * Reads a non-empty fluid list in which every tag decodes to a positive stack.
     */
    private static FluidStack[] readFrozenFluids(NBTTagCompound tag) {
        NBTTagList list = tag.func_150295_c("fluids", 10);
        FluidStack[] fluids = CriticalResourceNbt.readFluids(list, -1);
        if (list.func_74745_c() == 0 || fluids.length != list.func_74745_c())
            throw new IllegalArgumentException("Incomplete frozen construction fluids");
        for (FluidStack fluid : fluids) {
            if (fluid == null || fluid.amount <= 0)
                throw new IllegalArgumentException("Missing frozen construction fluid identity");
        }
        return fluids;
    }
    /**
     * Copies each stack, keeping null entries as null.
     */
    static ItemStack[] copy(ItemStack[] source) {
        ItemStack[] copy = new ItemStack[source.length];
        for (int index = 0; index < source.length; index++) copy[index] = source[index] == null ? null : source[index].func_77946_l();
        return copy;
    }

    /**
     * Same item, metadata and tag data; null on either side never matches.
     */
    static boolean same(ItemStack left, ItemStack right) {
        return left != null && right != null && left.func_77969_a(right) && ItemStack.func_77970_a(left, right);
    }

    /**
     * Adds into the first matching stack with room; when the sum would pass Integer.MAX_VALUE it
     * looks further and may append a second stack of the same identity. Null and non-positive
     * stacks are ignored, and appended stacks are copies.
     */
    static void merge(List<ItemStack> result, ItemStack item) {
        if (item == null || item.field_77994_a <= 0) return;
        for (ItemStack existing : result)
            if (same(existing, item)
                    && existing.field_77994_a <= Integer.MAX_VALUE - item.field_77994_a) {
                existing.field_77994_a += item.field_77994_a;
                return;
            }
        result.add(item.func_77946_l());
    }

    /**
     * Copy of the template with its count replaced.
     */
    private static ItemStack quantity(ItemStack template, int amount) {
        ItemStack result = template.func_77946_l();
        result.field_77994_a = amount;
        return result;
    }

    /**
     * Throws at once if the ore dictionary has no item for this prefix and material.
     */
    private static ItemStack ore(OrePrefixes prefix, Materials material, int amount) {
        ItemStack result = GTOreDictUnificator.get(prefix, material, amount);
        if (result == null) throw new IllegalStateException("Missing RC2 equipment " + prefix + material);
        return result;
    }
}

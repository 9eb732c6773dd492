/*
 * Holds a fixed table of work-effect data for each of nine machine classes and picks the entry
 * that matches a given machine host. Each public constant builds one WorkEffectDefinition from
 * three parts: a name string, an immutable list of integer Cell triples, and an immutable list of
 * Emitters. All nine constants are created once, in textual order, when the class is first
 * initialized, and nothing changes them afterwards. forHost compares the host's exact runtime
 * class against the nine machine classes. It returns the matching shared constant, or null when
 * none matches, so every caller sees the same instances.
 */
package com.velvelia.gtsr.common.workeffects;

import com.google.common.collect.ImmutableList;
import com.velvelia.gtsr.common.machine.MTECrustSteamBorer;
import com.velvelia.gtsr.common.machine.MTEKineticProcessingArray;
import com.velvelia.gtsr.common.machine.MTELargeCokeOven;
import com.velvelia.gtsr.common.machine.MTELargeGeothermalSteamBoiler;
import com.velvelia.gtsr.common.machine.MTELargeSolarOverpressureArray;
import com.velvelia.gtsr.common.machine.MTELargeSteamFurnace;
import com.velvelia.gtsr.common.machine.MTEReinforcedBrickBlastFurnace;
import com.velvelia.gtsr.common.machine.MTESiemensMartinFurnace;
import com.velvelia.gtsr.common.machine.MTEVeinSteamPyrolyzer;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;

/**
 * Final and holding only static members, so it acts as a registry: the constants hold the data and
 * forHost is the only lookup path from a host object to that data.
 */
public final class WorkEffectDefinitions {

    /**
     * The private, empty constructor keeps the class from being instantiated, because nothing here
     * needs per-object state.
     */
    private WorkEffectDefinitions() {
    }

    /**
     * Guava's ImmutableList.of makes both lists unmodifiable and rejects null elements. Callers
     * can therefore share these lists freely, but they cannot add cells at run time. This
     * definition has 27 cells forming a full 3×3×3 block: first component -1 to 1, second -3 to
     * -1, third 1 to 3. They are listed with the first component varying fastest, then the third,
     * then the second. The emitter list is empty, so this definition has cells only.
     */
    public static final WorkEffectDefinition LARGE_STEAM_FURNACE = new WorkEffectDefinition(
            "LargeSteamFurnace",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell(-1, -3, 1),
                    new WorkEffectDefinition.Cell( 0, -3, 1),
                    new WorkEffectDefinition.Cell( 1, -3, 1),
                    new WorkEffectDefinition.Cell(-1, -3, 2),
                    new WorkEffectDefinition.Cell( 0, -3, 2),
                    new WorkEffectDefinition.Cell( 1, -3, 2),
                    new WorkEffectDefinition.Cell(-1, -3, 3),
                    new WorkEffectDefinition.Cell( 0, -3, 3),
                    new WorkEffectDefinition.Cell( 1, -3, 3),
                    new WorkEffectDefinition.Cell(-1, -2, 1),
                    new WorkEffectDefinition.Cell( 0, -2, 1),
                    new WorkEffectDefinition.Cell( 1, -2, 1),
                    new WorkEffectDefinition.Cell(-1, -2, 2),
                    new WorkEffectDefinition.Cell( 0, -2, 2),
                    new WorkEffectDefinition.Cell( 1, -2, 2),
                    new WorkEffectDefinition.Cell(-1, -2, 3),
                    new WorkEffectDefinition.Cell( 0, -2, 3),
                    new WorkEffectDefinition.Cell( 1, -2, 3),
                    new WorkEffectDefinition.Cell(-1, -1, 1),
                    new WorkEffectDefinition.Cell( 0, -1, 1),
                    new WorkEffectDefinition.Cell( 1, -1, 1),
                    new WorkEffectDefinition.Cell(-1, -1, 2),
                    new WorkEffectDefinition.Cell( 0, -1, 2),
                    new WorkEffectDefinition.Cell( 1, -1, 2),
                    new WorkEffectDefinition.Cell(-1, -1, 3),
                    new WorkEffectDefinition.Cell( 0, -1, 3),
                    new WorkEffectDefinition.Cell( 1, -1, 3)),
            ImmutableList.of());

    /**
     * Only four cells, the corners of a 3×3 square at second component -2. The first component is
     * -1 or 1 and the third is 1 or 3, so the centre and edge positions are left out. There are no
     * emitters.
     */
    public static final WorkEffectDefinition CRUST_STEAM_BORER = new WorkEffectDefinition(
            "CrustSteamBorer",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell(-1, -2, 1),
                    new WorkEffectDefinition.Cell( 1, -2, 1),
                    new WorkEffectDefinition.Cell(-1, -2, 3),
                    new WorkEffectDefinition.Cell( 1, -2, 3)),
            ImmutableList.of());

    /**
     * 33 cells in layers by second component. The two cells at -3 and -2 sit at (0, _, 2), above
     * the middle. Layer -1 is a five-cell plus centred on (0, -1, 2). Layer 0 is a full 3×3 over
     * first -1..1 and third 1..3. Layer 1 spans first -2..2 and third 0..4 with rows of 2, 5, 3, 5
     * and 2 cells. That gives 2 + 5 + 9 + 17 = 33. There are no emitters.
     */
    public static final WorkEffectDefinition VEIN_STEAM_PYROLYZER = new WorkEffectDefinition(
            "VeinSteamPyrolyzer",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell( 0, -3, 2),
                    new WorkEffectDefinition.Cell( 0, -2, 2),
                    new WorkEffectDefinition.Cell( 0, -1, 1),
                    new WorkEffectDefinition.Cell(-1, -1, 2),
                    new WorkEffectDefinition.Cell( 0, -1, 2),
                    new WorkEffectDefinition.Cell( 1, -1, 2),
                    new WorkEffectDefinition.Cell( 0, -1, 3),
                    new WorkEffectDefinition.Cell(-1,  0, 1),
                    new WorkEffectDefinition.Cell( 0,  0, 1),
                    new WorkEffectDefinition.Cell( 1,  0, 1),
                    new WorkEffectDefinition.Cell(-1,  0, 2),
                    new WorkEffectDefinition.Cell( 0,  0, 2),
                    new WorkEffectDefinition.Cell( 1,  0, 2),
                    new WorkEffectDefinition.Cell(-1,  0, 3),
                    new WorkEffectDefinition.Cell( 0,  0, 3),
                    new WorkEffectDefinition.Cell( 1,  0, 3),
                    new WorkEffectDefinition.Cell(-1,  1, 0),
                    new WorkEffectDefinition.Cell( 1,  1, 0),
                    new WorkEffectDefinition.Cell(-2,  1, 1),
                    new WorkEffectDefinition.Cell(-1,  1, 1),
                    new WorkEffectDefinition.Cell( 0,  1, 1),
                    new WorkEffectDefinition.Cell( 1,  1, 1),
                    new WorkEffectDefinition.Cell( 2,  1, 1),
                    new WorkEffectDefinition.Cell(-1,  1, 2),
                    new WorkEffectDefinition.Cell( 0,  1, 2),
                    new WorkEffectDefinition.Cell( 1,  1, 2),
                    new WorkEffectDefinition.Cell(-2,  1, 3),
                    new WorkEffectDefinition.Cell(-1,  1, 3),
                    new WorkEffectDefinition.Cell( 0,  1, 3),
                    new WorkEffectDefinition.Cell( 1,  1, 3),
                    new WorkEffectDefinition.Cell( 2,  1, 3),
                    new WorkEffectDefinition.Cell(-1,  1, 4),
                    new WorkEffectDefinition.Cell( 1,  1, 4)),
            ImmutableList.of());

    /**
     * Nine cells as a 3×3 patch at second component 1, with first 3..5 and third 0..2, offset from
     * zero in the first component. The single emitter uses the five-argument form: an id, a Cell,
     * a second Cell, 0.55 and false. The second Cell repeats the first and third components of the
     * first Cell and sits one step lower in the second (-5 to -6).
     */
    public static final WorkEffectDefinition LARGE_COKE_OVEN = new WorkEffectDefinition(
            "LargeCokeOven",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell( 3, 1, 0),
                    new WorkEffectDefinition.Cell( 4, 1, 0),
                    new WorkEffectDefinition.Cell( 5, 1, 0),
                    new WorkEffectDefinition.Cell( 3, 1, 1),
                    new WorkEffectDefinition.Cell( 4, 1, 1),
                    new WorkEffectDefinition.Cell( 5, 1, 1),
                    new WorkEffectDefinition.Cell( 3, 1, 2),
                    new WorkEffectDefinition.Cell( 4, 1, 2),
                    new WorkEffectDefinition.Cell( 5, 1, 2)),
            ImmutableList.of(
                    new WorkEffectDefinition.Emitter(
                            "LargeCokeOven:selected-stack-cloud",
                            new WorkEffectDefinition.Cell(4, -5, 1),
                            new WorkEffectDefinition.Cell(4, -6, 1),
                            0.55D,
                            false)));

    /**
     * 91 cells, all with second component 2, spread over first -7..6 and third -3..8. Grouped by
     * third component, the rows hold 1, 3, 5, 8, 11, 13, 14, 13, 11, 8, 3 and 1 cells, which sum
     * to 91. Rows 0 and 6 skip first component -2, and rows 1 and 5 skip 3, so the shape is not
     * filled solid. The emitter follows the coke oven's pattern: 0.55, false, and a second Cell
     * one step below the first (-16 to -17).
     */
    public static final WorkEffectDefinition SIEMENS_MARTIN_FURNACE = new WorkEffectDefinition(
            "SiemensMartinFurnace",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell(-5, 2, -3),
                    new WorkEffectDefinition.Cell(-6, 2, -2),
                    new WorkEffectDefinition.Cell(-5, 2, -2),
                    new WorkEffectDefinition.Cell(-4, 2, -2),
                    new WorkEffectDefinition.Cell(-7, 2, -1),
                    new WorkEffectDefinition.Cell(-6, 2, -1),
                    new WorkEffectDefinition.Cell(-5, 2, -1),
                    new WorkEffectDefinition.Cell(-4, 2, -1),
                    new WorkEffectDefinition.Cell(-3, 2, -1),
                    new WorkEffectDefinition.Cell(-7, 2, 0),
                    new WorkEffectDefinition.Cell(-6, 2, 0),
                    new WorkEffectDefinition.Cell(-5, 2, 0),
                    new WorkEffectDefinition.Cell(-4, 2, 0),
                    new WorkEffectDefinition.Cell(-3, 2, 0),
                    new WorkEffectDefinition.Cell(-1, 2, 0),
                    new WorkEffectDefinition.Cell(0, 2, 0),
                    new WorkEffectDefinition.Cell(1, 2, 0),
                    new WorkEffectDefinition.Cell(-7, 2, 1),
                    new WorkEffectDefinition.Cell(-6, 2, 1),
                    new WorkEffectDefinition.Cell(-5, 2, 1),
                    new WorkEffectDefinition.Cell(-4, 2, 1),
                    new WorkEffectDefinition.Cell(-3, 2, 1),
                    new WorkEffectDefinition.Cell(-2, 2, 1),
                    new WorkEffectDefinition.Cell(-1, 2, 1),
                    new WorkEffectDefinition.Cell(0, 2, 1),
                    new WorkEffectDefinition.Cell(1, 2, 1),
                    new WorkEffectDefinition.Cell(2, 2, 1),
                    new WorkEffectDefinition.Cell(4, 2, 1),
                    new WorkEffectDefinition.Cell(-7, 2, 2),
                    new WorkEffectDefinition.Cell(-6, 2, 2),
                    new WorkEffectDefinition.Cell(-5, 2, 2),
                    new WorkEffectDefinition.Cell(-4, 2, 2),
                    new WorkEffectDefinition.Cell(-3, 2, 2),
                    new WorkEffectDefinition.Cell(-2, 2, 2),
                    new WorkEffectDefinition.Cell(-1, 2, 2),
                    new WorkEffectDefinition.Cell(0, 2, 2),
                    new WorkEffectDefinition.Cell(1, 2, 2),
                    new WorkEffectDefinition.Cell(2, 2, 2),
                    new WorkEffectDefinition.Cell(3, 2, 2),
                    new WorkEffectDefinition.Cell(4, 2, 2),
                    new WorkEffectDefinition.Cell(5, 2, 2),
                    new WorkEffectDefinition.Cell(-7, 2, 3),
                    new WorkEffectDefinition.Cell(-6, 2, 3),
                    new WorkEffectDefinition.Cell(-5, 2, 3),
                    new WorkEffectDefinition.Cell(-4, 2, 3),
                    new WorkEffectDefinition.Cell(-3, 2, 3),
                    new WorkEffectDefinition.Cell(-2, 2, 3),
                    new WorkEffectDefinition.Cell(-1, 2, 3),
                    new WorkEffectDefinition.Cell(0, 2, 3),
                    new WorkEffectDefinition.Cell(1, 2, 3),
                    new WorkEffectDefinition.Cell(2, 2, 3),
                    new WorkEffectDefinition.Cell(3, 2, 3),
                    new WorkEffectDefinition.Cell(4, 2, 3),
                    new WorkEffectDefinition.Cell(5, 2, 3),
                    new WorkEffectDefinition.Cell(6, 2, 3),
                    new WorkEffectDefinition.Cell(-7, 2, 4),
                    new WorkEffectDefinition.Cell(-6, 2, 4),
                    new WorkEffectDefinition.Cell(-5, 2, 4),
                    new WorkEffectDefinition.Cell(-4, 2, 4),
                    new WorkEffectDefinition.Cell(-3, 2, 4),
                    new WorkEffectDefinition.Cell(-2, 2, 4),
                    new WorkEffectDefinition.Cell(-1, 2, 4),
                    new WorkEffectDefinition.Cell(0, 2, 4),
                    new WorkEffectDefinition.Cell(1, 2, 4),
                    new WorkEffectDefinition.Cell(2, 2, 4),
                    new WorkEffectDefinition.Cell(3, 2, 4),
                    new WorkEffectDefinition.Cell(4, 2, 4),
                    new WorkEffectDefinition.Cell(5, 2, 4),
                    new WorkEffectDefinition.Cell(-7, 2, 5),
                    new WorkEffectDefinition.Cell(-6, 2, 5),
                    new WorkEffectDefinition.Cell(-5, 2, 5),
                    new WorkEffectDefinition.Cell(-4, 2, 5),
                    new WorkEffectDefinition.Cell(-3, 2, 5),
                    new WorkEffectDefinition.Cell(-2, 2, 5),
                    new WorkEffectDefinition.Cell(-1, 2, 5),
                    new WorkEffectDefinition.Cell(0, 2, 5),
                    new WorkEffectDefinition.Cell(1, 2, 5),
                    new WorkEffectDefinition.Cell(2, 2, 5),
                    new WorkEffectDefinition.Cell(4, 2, 5),
                    new WorkEffectDefinition.Cell(-7, 2, 6),
                    new WorkEffectDefinition.Cell(-6, 2, 6),
                    new WorkEffectDefinition.Cell(-5, 2, 6),
                    new WorkEffectDefinition.Cell(-4, 2, 6),
                    new WorkEffectDefinition.Cell(-3, 2, 6),
                    new WorkEffectDefinition.Cell(-1, 2, 6),
                    new WorkEffectDefinition.Cell(0, 2, 6),
                    new WorkEffectDefinition.Cell(1, 2, 6),
                    new WorkEffectDefinition.Cell(-6, 2, 7),
                    new WorkEffectDefinition.Cell(-5, 2, 7),
                    new WorkEffectDefinition.Cell(-4, 2, 7),
                    new WorkEffectDefinition.Cell(-5, 2, 8)),
            ImmutableList.of(
                    new WorkEffectDefinition.Emitter(
                            "SiemensMartinFurnace:selected-stack-cloud",
                            new WorkEffectDefinition.Cell(0, -16, 3),
                            new WorkEffectDefinition.Cell(0, -17, 3),
                            0.55D,
                            false)));

    /**
     * Same cell layout as the coke oven's (3×3 at second component 1, third 0..2) but centred on
     * first component 0 (-1..1). The emitter again uses 0.55 and false, with its second Cell one
     * step below the first: (0, -3, 1) to (0, -4, 1).
     */
    public static final WorkEffectDefinition REINFORCED_BRICK_BLAST_FURNACE = new WorkEffectDefinition(
            "ReinforcedBrickBlastFurnace",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell(-1, 1, 0),
                    new WorkEffectDefinition.Cell( 0, 1, 0),
                    new WorkEffectDefinition.Cell( 1, 1, 0),
                    new WorkEffectDefinition.Cell(-1, 1, 1),
                    new WorkEffectDefinition.Cell( 0, 1, 1),
                    new WorkEffectDefinition.Cell( 1, 1, 1),
                    new WorkEffectDefinition.Cell(-1, 1, 2),
                    new WorkEffectDefinition.Cell( 0, 1, 2),
                    new WorkEffectDefinition.Cell( 1, 1, 2)),
            ImmutableList.of(
                    new WorkEffectDefinition.Emitter(
                            "ReinforcedBrickBlastFurnace:selected-stack-cloud",
                            new WorkEffectDefinition.Cell(0, -3, 1),
                            new WorkEffectDefinition.Cell(0, -4, 1),
                            0.55D,
                            false)));

    /**
     * 21 cells at second component 1, in rows of 3, 5, 5, 5 and 3 over third 0..4, with the corner
     * positions dropped. All nine emitters use the five-argument form with a null second Cell, 0.0
     * and true, unlike the single 0.55/false emitter above. Their Cells cover a 3×3 grid at second
     * component -6, first -1..1 and third 1..3. In each id the first and last numbers run 2..4 in
     * step with the cell's first and third components. For example, "source-G:3:0:3" goes with
     * Cell(0, -6, 2), that is first 0 + 3 and third 2 + 1.
     */
    public static final WorkEffectDefinition LARGE_GEOTHERMAL_STEAM_BOILER = new WorkEffectDefinition(
            "LargeGeothermalSteamBoiler",
            ImmutableList.of(
                    new WorkEffectDefinition.Cell(-1, 1, 0),
                    new WorkEffectDefinition.Cell( 0, 1, 0),
                    new WorkEffectDefinition.Cell( 1, 1, 0),
                    new WorkEffectDefinition.Cell(-2, 1, 1),
                    new WorkEffectDefinition.Cell(-1, 1, 1),
                    new WorkEffectDefinition.Cell( 0, 1, 1),
                    new WorkEffectDefinition.Cell( 1, 1, 1),
                    new WorkEffectDefinition.Cell( 2, 1, 1),
                    new WorkEffectDefinition.Cell(-2, 1, 2),
                    new WorkEffectDefinition.Cell(-1, 1, 2),
                    new WorkEffectDefinition.Cell( 0, 1, 2),
                    new WorkEffectDefinition.Cell( 1, 1, 2),
                    new WorkEffectDefinition.Cell( 2, 1, 2),
                    new WorkEffectDefinition.Cell(-2, 1, 3),
                    new WorkEffectDefinition.Cell(-1, 1, 3),
                    new WorkEffectDefinition.Cell( 0, 1, 3),
                    new WorkEffectDefinition.Cell( 1, 1, 3),
                    new WorkEffectDefinition.Cell( 2, 1, 3),
                    new WorkEffectDefinition.Cell(-1, 1, 4),
                    new WorkEffectDefinition.Cell( 0, 1, 4),
                    new WorkEffectDefinition.Cell( 1, 1, 4)),
            ImmutableList.of(
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:2:0:2",
                            new WorkEffectDefinition.Cell(-1, -6, 1),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:3:0:2",
                            new WorkEffectDefinition.Cell(0, -6, 1),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:4:0:2",
                            new WorkEffectDefinition.Cell(1, -6, 1),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:2:0:3",
                            new WorkEffectDefinition.Cell(-1, -6, 2),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:3:0:3",
                            new WorkEffectDefinition.Cell(0, -6, 2),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:4:0:3",
                            new WorkEffectDefinition.Cell(1, -6, 2),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:2:0:4",
                            new WorkEffectDefinition.Cell(-1, -6, 3),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:3:0:4",
                            new WorkEffectDefinition.Cell(0, -6, 3),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeGeothermalSteamBoiler:source-G:4:0:4",
                            new WorkEffectDefinition.Cell(1, -6, 3),
                            null,
                            0.0D,
                            true)));

    /**
     * The cell list is empty, so this definition contributes emitters only. There are nine
     * emitters in the same null/0.0/true form as the geothermal boiler's, on a 3×3 grid at second
     * component -2, with first -1..1 and third 1..3. The id numbers follow the same offsets:
     * "source-F:4:2:4" pairs with Cell(1, -2, 3). The middle number is 2 here, where the boiler's
     * ids have 0.
     */
    public static final WorkEffectDefinition LARGE_SOLAR_OVERPRESSURE_ARRAY = new WorkEffectDefinition(
            "LargeSolarOverpressureArray",
            ImmutableList.of(),
            ImmutableList.of(
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:2:2:2",
                            new WorkEffectDefinition.Cell(-1, -2, 1),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:3:2:2",
                            new WorkEffectDefinition.Cell(0, -2, 1),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:4:2:2",
                            new WorkEffectDefinition.Cell(1, -2, 1),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:2:2:3",
                            new WorkEffectDefinition.Cell(-1, -2, 2),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:3:2:3",
                            new WorkEffectDefinition.Cell(0, -2, 2),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:4:2:3",
                            new WorkEffectDefinition.Cell(1, -2, 2),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:2:2:4",
                            new WorkEffectDefinition.Cell(-1, -2, 3),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:3:2:4",
                            new WorkEffectDefinition.Cell(0, -2, 3),
                            null,
                            0.0D,
                            true),
                    new WorkEffectDefinition.Emitter(
                            "LargeSolarOverpressureArray:source-F:4:2:4",
                            new WorkEffectDefinition.Cell(1, -2, 3),
                            null,
                            0.0D,
                            true)));

    /**
     * No cells either. This is the only definition whose emitters use the four-argument Emitter
     * form, an id plus three doubles instead of Cells, which allows fractional values such as -4.6
     * and -6.6. The two front emitters share second -3.0 and third -4.6 and differ only in first
     * (-5.0 and -3.0). The four chimney emitters share second -6.6 and cover first -1.0/0.0 by
     * third 1.0/2.0. In the chimney ids, the first digit 0 or 1 marks first component -1.0 or 0.0,
     * and the second digit marks third component 1.0 or 2.0. For example, chimney-01 is (-1.0,
     * -6.6, 2.0).
     */
    public static final WorkEffectDefinition KINETIC_PROCESSING_ARRAY = new WorkEffectDefinition(
            "KineticProcessingArray",
            ImmutableList.of(),
            ImmutableList.of(
                    new WorkEffectDefinition.Emitter(
                            "KineticProcessingArray:front-left",
                            -5.0D,
                            -3.0D,
                            -4.6D),
                    new WorkEffectDefinition.Emitter(
                            "KineticProcessingArray:front-right",
                            -3.0D,
                            -3.0D,
                            -4.6D),
                    new WorkEffectDefinition.Emitter(
                            "KineticProcessingArray:chimney-00",
                            -1.0D,
                            -6.6D,
                            1.0D),
                    new WorkEffectDefinition.Emitter(
                            "KineticProcessingArray:chimney-01",
                            -1.0D,
                            -6.6D,
                            2.0D),
                    new WorkEffectDefinition.Emitter(
                            "KineticProcessingArray:chimney-10",
                            0.0D,
                            -6.6D,
                            1.0D),
                    new WorkEffectDefinition.Emitter(
                            "KineticProcessingArray:chimney-11",
                            0.0D,
                            -6.6D,
                            2.0D)));

    /**
     * Compares host.getClass() with each machine class using ==, so only an exact class match
     * counts. A subclass of a listed machine falls through to null, just like an unlisted host.
     * Because each test needs an exact match, at most one can succeed, and the order of the checks
     * never changes the result. A null host throws NullPointerException at the first getClass()
     * call. Any other host that matches nothing gets null back, so callers must check for it.
     */
    public static WorkEffectDefinition forHost(MachineVisualHost host) {
        // The value returned is the static constant itself, so repeated calls for the same class
        // yield the identical object and the same immutable lists.
        if (host.getClass() == MTELargeSteamFurnace.class) return LARGE_STEAM_FURNACE;
        if (host.getClass() == MTECrustSteamBorer.class) return CRUST_STEAM_BORER;
        // The pyrolyzer's definition has no emitters, so a caller that iterates its emitter list
        // gets nothing for this host.
        if (host.getClass() == MTEVeinSteamPyrolyzer.class) return VEIN_STEAM_PYROLYZER;
        if (host.getClass() == MTELargeCokeOven.class) return LARGE_COKE_OVEN;
        // The Siemens-Martin furnace receives the 91-cell definition with its single 0.55/false
        // emitter.
        if (host.getClass() == MTESiemensMartinFurnace.class) return SIEMENS_MARTIN_FURNACE;
        if (host.getClass() == MTEReinforcedBrickBlastFurnace.class) return REINFORCED_BRICK_BLAST_FURNACE;
        // The boiler here and the solar array on the next check are the hosts whose emitters all
        // carry a null second Cell, so code that reads that Cell must allow for null for these
        // two.
        if (host.getClass() == MTELargeGeothermalSteamBoiler.class) return LARGE_GEOTHERMAL_STEAM_BOILER;
        if (host.getClass() == MTELargeSolarOverpressureArray.class) return LARGE_SOLAR_OVERPRESSURE_ARRAY;
        // This is the last test. A new machine needs both a new constant above and a new check
        // here; without the check, forHost returns null for that machine's hosts.
        if (host.getClass() == MTEKineticProcessingArray.class) return KINETIC_PROCESSING_ARRAY;
        return null;
    }
}

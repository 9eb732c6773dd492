/*
 * Lists the ore-processing steps a chain can hold and gives each one its recipe map, timing, steam
 * cost and whether it needs EU. ClusterBatch sums the seconds and steam of every link in a chain.
 * It reads the power flag to decide which links draw EU from the units providing them, and it
 * gives the two washing steps a water fallback.
 */
package com.velvelia.gtsr.common.machine.cluster;

import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;

import java.util.Locale;

/**
 * One processing step of a logistics chain, with the recipe map it runs, its base time per round
 * and its steam draw while a batch runs. Ordinals go over the wire and into saved chains, so the
 * order is fixed.
 */
public enum ChainLink {
    /**
     * Arguments are the base seconds per round, the steam in L/s, and whether the step draws EU.
     */
    CRUSH(4.0, 40, false),
    HAMMER(2.5, 30, false),
    CHEM_BATH(6.0, 20, false),
    ORE_WASH(5.0, 30, false),
    SIMPLE_WASH(3.0, 10, false),
    CENTRIFUGE(8.0, 60, false),
    THERMOCENTRIFUGE(10.0, 20, true),
    SIFTER(6.0, 20, true),
    MAGNETIC_SEPARATOR(5.0, 20, true),
    FURNACE(3.2, 40, false);

    private final double baseSeconds;
    private final int baseSteamLps;
    private final boolean continuousPower;

    ChainLink(double baseSeconds, int baseSteamLps, boolean continuousPower) {
        this.baseSeconds = baseSeconds;
        this.baseSteamLps = baseSteamLps;
        this.continuousPower = continuousPower;
    }

    public String getLangKey() {
        // Locale.ROOT keeps the lowercase key independent of the player's locale; ORE_WASH gives
        // gtsr.cluster.link.ore_wash.
        return "gtsr.cluster.link." + name().toLowerCase(Locale.ROOT);
    }

    /** Seconds per round at the bronze tier with one unit. */
    public double getBaseSecondsPrecise() {
        return baseSeconds;
    }

    /** Steam in litres per second while a batch runs this step. */
    public int getBaseSteamLps() {
        return baseSteamLps;
    }

    /** Whether the unit running this step draws EU from its own energy port. */
    public boolean requiresContinuousPower() {
        return continuousPower;
    }

    /** Washing steps take water or distilled water. */
    public boolean isWash() {
        return this == ORE_WASH || this == SIMPLE_WASH;
    }

    public RecipeMap<?> getRecipeMap() {
        return switch (this) {
            case CRUSH -> RecipeMaps.maceratorRecipes;
            case HAMMER -> RecipeMaps.hammerRecipes;
            case CHEM_BATH -> RecipeMaps.chemicalBathRecipes;
            // Both washing steps search the ore washer map. They differ in a trace, where simple
            // washing keeps only its first output.
            case ORE_WASH, SIMPLE_WASH -> RecipeMaps.oreWasherRecipes;
            case CENTRIFUGE -> RecipeMaps.centrifugeRecipes;
            case THERMOCENTRIFUGE -> RecipeMaps.thermalCentrifugeRecipes;
            case SIFTER -> RecipeMaps.sifterRecipes;
            case MAGNETIC_SEPARATOR -> RecipeMaps.electroMagneticSeparatorRecipes;
            case FURNACE -> RecipeMaps.furnaceRecipes;
        };
    }
}

/*
 * Immutable description of a multi-fuel recipe: an id, two to nine fuel components each with a
 * positive ratio, and a peak multiplier from 1 to 100. Both constructors reject values outside
 * these ranges with IllegalArgumentException.
 */
package com.velvelia.gtsr.common.critical;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class CompoundRecipe {

    public static final class Component {
        public final CriticalGTRecipes.ChemicalFuel fuel;
        public final int ratio;

        Component(CriticalGTRecipes.ChemicalFuel fuel, int ratio) {
            if (fuel == null || ratio <= 0) throw new IllegalArgumentException("Invalid compound component");
            this.fuel = fuel; this.ratio = ratio;
        }
    }

    public final String id;
    public final List<Component> components;
    public final int selectorCircuit;
    public final int peakMultiplier;

    CompoundRecipe(String id, int peakMultiplier, Component... components) {
        if (components.length < 2 || components.length > 9 || peakMultiplier < 1 || peakMultiplier > 100)
            throw new IllegalArgumentException("Invalid compound recipe");
        // The selector circuit is simply the component count, so it always falls in 2..9; for
        // example, three components give circuit 3.
        this.id = id; this.peakMultiplier = peakMultiplier; this.selectorCircuit = components.length;
        this.components = ImmutableList.copyOf(components);
    }

}

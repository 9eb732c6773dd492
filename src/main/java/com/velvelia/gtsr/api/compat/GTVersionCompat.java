/*
 * Finds recipe maps through reflection, so this code works with either GT layout. The holders are
 * searched again on every call; nothing is cached. requireGppRecipeMap wraps the lookup for
 * callers that cannot go on without the map.
 */
package com.velvelia.gtsr.api.compat;

import gregtech.api.recipe.RecipeMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Finds GT++ recipe maps by their field name. GT versions keep them on GT++'s own map holder or,
 * in older versions, on GT's RecipeMaps, so both holders are searched in that order.
 */
public final class GTVersionCompat {

    /**
     * The order matters: the first holder with a matching field wins.
     */
    private static final String[] HOLDERS = { "gtPlusPlus.api.recipe.GTPPRecipeMaps",
        "gregtech.api.recipe.RecipeMaps" };

    private GTVersionCompat() {}

    /** The map held in a public static field of that name, or null when no holder has one. */
    public static RecipeMap<?> gppRecipeMap(String name) {
        for (String holder : HOLDERS) {
            try {
                // getField finds only public fields, inherited ones included; a missing class or
                // field is caught and the next holder is tried.
                Field field = Class.forName(holder).getField(name);
                // A non-static field is never read, and a value that is not a RecipeMap also moves
                // on to the next holder instead of failing.
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof RecipeMap<?> map) {
                    return map;
                }
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException absent) {
                // Not on this holder; try the next one.
            }
        }
        return null;
    }

    public static RecipeMap<?> requireGppRecipeMap(String name) {
        RecipeMap<?> map = gppRecipeMap(name);
        // Fails at once with the map's name in the message instead of handing null to the caller.
        if (map == null) throw new IllegalStateException("Missing GT++ recipe map " + name);
        return map;
    }
}

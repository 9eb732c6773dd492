/*
 * Public entry point that forwards registration and status queries to one shared engine, which the
 * lifecycle runs.
 */
package com.velvelia.miaokatzecore.api.recipe;

import java.util.List;

public final class RecipeRegistration {
    static final RecipeRegistrationEngine ENGINE = new RecipeRegistrationEngine();

    private RecipeRegistration() {}

    public static void register(String id, Runnable recipes) {
        register(id, recipes, null);
    }

    /**
     * derived may be null; when given, it runs after every entry's recipes callback.
     */
    public static void register(String id, Runnable recipes, Runnable derived) {
        ENGINE.register(id, recipes, derived);
    }

    public static boolean isComplete() {
        return ENGINE.isComplete();
    }

    public static List<String> registeredIds() {
        return ENGINE.registeredIds();
    }
}

// Stand-in for ModularUI2 (host GUI library, not served): how a UI shows in a recipe viewer (NEI); DUMMY shows nothing special.
package com.cleanroommc.modularui.api;

public interface RecipeViewerSettings {
    RecipeViewerSettings DUMMY = new RecipeViewerSettings() {};
}

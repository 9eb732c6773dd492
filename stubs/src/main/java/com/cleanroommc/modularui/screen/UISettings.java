// Stand-in for ModularUI2 (host GUI library, not served): how an opened UI behaves: who may keep interacting with it and which container it uses.
package com.cleanroommc.modularui.screen;

import com.cleanroommc.modularui.api.RecipeViewerSettings;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.entity.player.EntityPlayer;

public class UISettings {
    private final RecipeViewerSettings recipeViewerSettings;
    private Predicate<EntityPlayer> canInteractWith;
    private Supplier<? extends ModularContainer> containerSupplier;

    public UISettings() {
        this(RecipeViewerSettings.DUMMY);
    }

    public UISettings(RecipeViewerSettings recipeViewerSettings) {
        this.recipeViewerSettings = recipeViewerSettings;
    }

    public RecipeViewerSettings getRecipeViewerSettings() { return recipeViewerSettings; }

    /** The UI closes once the player may no longer interact with it. */
    public void canInteractWith(Predicate<EntityPlayer> canInteractWith) {
        this.canInteractWith = canInteractWith;
    }

    public boolean canPlayerInteractWithUI(EntityPlayer player) {
        return canInteractWith == null || canInteractWith.test(player);
    }

    public void customContainer(Supplier<? extends ModularContainer> containerSupplier) {
        this.containerSupplier = containerSupplier;
    }

    public ModularContainer createContainer() {
        return containerSupplier == null ? new ModularContainer() : containerSupplier.get();
    }
}

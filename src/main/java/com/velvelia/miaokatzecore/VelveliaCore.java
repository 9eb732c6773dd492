/*
 * Mod entry point for Minecraft 1.7.10: the annotation declares the mod id and its load order
 * against other mods. Pre-init may install a client-only item ordering by reflection, and
 * load-complete passes the current side to the recipe registration lifecycle.
 */
package com.velvelia.miaokatzecore;

import com.velvelia.miaokatzecore.api.recipe.RecipeRegistrationLifecycle;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLLoadCompleteEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

@Mod(
    modid = VelveliaCore.MODID,
    name = "VELVELIA Core",
    version = Tags.RELEASE_VERSION,
    acceptedMinecraftVersions = "[1.7.10]",
    dependencies = "required-before:gregtech;"
        + "required-after:modularui2;required-after:gtnhlib;"
                + "after:etfuturum")
public final class VelveliaCore {

    public static final String MODID = "miaokatzecore";

    @Mod.EventHandler
    public void loadComplete(FMLLoadCompleteEvent event) {
        RecipeRegistrationLifecycle.install(event.getSide());
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Returns on servers and on clients without NotEnoughItems, so the client class below is
        // only loaded when both hold.
        if (!event.getSide().isClient() || !Loader.isModLoaded("NotEnoughItems")) {
            return;
        }
        try {
            Class<?> ordering = Class
                    .forName("com.velvelia.miaokatzecore.client.items.NEIItemOrdering");
            // install must be a public static no-argument method because it is invoked with a null
            // receiver; any lookup or invocation failure aborts loading as an
            // IllegalStateException.
            ordering.getMethod("install").invoke(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Cannot install optional NEI item ordering",
                    exception);
        }
    }
}

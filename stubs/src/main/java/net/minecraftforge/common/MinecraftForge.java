// Stand-in for Minecraft Forge (host, not served): only what the project and the stand-in server call.
package net.minecraftforge.common;

import cpw.mods.fml.common.eventhandler.EventBus;

/**
 * Forge also has TERRAIN_GEN_BUS and ORE_GEN_BUS.
 */
public final class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}
}

// Stand-in for ModularUI2 (host GUI library, not served): which side code runs on.
package com.cleanroommc.modularui.network;

import cpw.mods.fml.common.FMLCommonHandler;

public final class NetworkUtils {
    private NetworkUtils() {}

    /** True in a client game (the physical client), where fonts and screens exist. */
    public static boolean isDedicatedClient() {
        return FMLCommonHandler.instance().getSide().isClient();
    }
}

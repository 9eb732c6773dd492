// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.Side;

public final class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final EventBus bus = new EventBus();

    public static FMLCommonHandler instance() { return INSTANCE; }

    /** The FML bus that carries tick and player events. */
    public EventBus bus() { return bus; }

    public Side getSide() { return FMLLaunchHandler.side(); }
}

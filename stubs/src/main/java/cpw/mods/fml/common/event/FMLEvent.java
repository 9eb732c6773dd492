// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common.event;

import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.Side;

/** Base of the lifecycle events the launcher hands to each @Mod.EventHandler. */
public class FMLEvent {
    public Side getSide() { return FMLLaunchHandler.side(); }
}

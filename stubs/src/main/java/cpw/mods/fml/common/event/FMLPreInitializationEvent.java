// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common.event;

import java.io.File;

import cpw.mods.fml.common.Loader;

public class FMLPreInitializationEvent extends FMLEvent {
    public File getModConfigurationDirectory() { return Loader.instance().getConfigDir(); }
}

// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common.event;

public class FMLServerStoppedEvent extends FMLEvent {}

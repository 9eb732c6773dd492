// Stand-in for Forge Mod Loader (host, not served): a loaded mod as FML lists it.
package cpw.mods.fml.common;

public interface ModContainer {
    String getModId();

    Object getMod();

    String getVersion();
}

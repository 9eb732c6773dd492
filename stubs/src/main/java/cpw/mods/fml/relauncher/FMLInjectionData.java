// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.relauncher;

import java.io.File;

/** What the launcher hands the loader; index 6 is the game directory, where config/ lives. */
public final class FMLInjectionData {
    private static File minecraftHome = new File(".");

    private FMLInjectionData() {}

    public static Object[] data() {
        // Slots 5 and 7 are null here, while FML fills both.
        return new Object[] { "1.7.10", "10.13.4", "1614", "1", "1.7.10", null, minecraftHome, null };
    }

    /** Called by the launcher before any mod loads. */
    public static void setMinecraftHome(File home) { minecraftHome = home; }
}

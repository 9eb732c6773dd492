// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.relauncher;

/** The physical side is fixed by the launcher before any mod class loads. */
public final class FMLLaunchHandler {
    private static Side side = Side.SERVER;

    private FMLLaunchHandler() {}

    public static Side side() { return side; }

    public static void launch(Side physicalSide) { side = physicalSide; }
}

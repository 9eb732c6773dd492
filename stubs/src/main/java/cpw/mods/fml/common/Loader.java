// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Knows which mod ids the launcher loaded: the host mods it was told of plus each @Mod it found. */
public final class Loader {
    private static final Set<String> LOADED = new LinkedHashSet<>();

    private Loader() {}

    public static boolean isModLoaded(String modid) {
        synchronized (LOADED) { return LOADED.contains(modid); }
    }

    /** Called by the launcher while it assembles the mod list. */
    public static void markLoaded(Collection<String> modids) {
        synchronized (LOADED) { LOADED.addAll(modids); }
    }
}

// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cpw.mods.fml.relauncher.FMLInjectionData;

/** Knows which mod ids the launcher loaded: the host mods it was told of plus each @Mod it found. */
public final class Loader {
    private static final Loader INSTANCE = new Loader();
    private static final Set<String> LOADED = new LinkedHashSet<>();
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static String activeMod;

    private Loader() {}

    public static Loader instance() { return INSTANCE; }

    /**
     * Reads only the ids given to markLoaded, and registerMod never adds to them; FML answers from
     * its own list of named mods instead.
     */
    public static boolean isModLoaded(String modid) {
        synchronized (LOADED) { return LOADED.contains(modid); }
    }

    /** The version of FML the stand-in server stands in for. */
    public String getFMLVersionString() { return "7.10.99.99"; }

    /** The config directory under the game directory. */
    public File getConfigDir() { return new File((File) FMLInjectionData.data()[6], "config"); }

    /** Called by the launcher while it assembles the mod list. */
    public static void markLoaded(Collection<String> modids) {
        synchronized (LOADED) { LOADED.addAll(modids); }
    }

    /** Each constructed @Mod by its mod id. */
    public Map<String, ModContainer> getIndexedModList() {
        synchronized (MODS) { return Collections.unmodifiableMap(new LinkedHashMap<>(MODS)); }
    }

    /** Called by the launcher when it has constructed a mod. */
    public static void registerMod(String modid, Object mod) {
        synchronized (MODS) {
            MODS.put(modid, new ModContainer() {
                @Override public String getModId() { return modid; }

                @Override public Object getMod() { return mod; }

                @Override public String getVersion() {
                    Mod annotation = mod.getClass().getAnnotation(Mod.class);
                    return annotation == null ? "" : annotation.version();
                }
            });
        }
    }

    /** The mod whose code the launcher is running: it owns what gets registered meanwhile. */
    public static String activeModId() { return activeMod; }

    /** Called by the launcher around each mod's construction and lifecycle handlers. */
    public static void setActiveMod(String modid) { activeMod = modid; }
}

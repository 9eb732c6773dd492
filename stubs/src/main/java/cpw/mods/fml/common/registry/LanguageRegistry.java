// Stand-in for Forge Mod Loader (host, not served): texts mods register by key; translation looks here for a key no lang file has.
package cpw.mods.fml.common.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LanguageRegistry {
    private static final LanguageRegistry INSTANCE = new LanguageRegistry();
    private final Map<String, String> strings = new ConcurrentHashMap<>();

    public static LanguageRegistry instance() { return INSTANCE; }

    /** Registers the English text of the key. */
    public void addStringLocalization(String key, String value) { strings.put(key, value); }

    /** The registered English text of the key, "" when none is. */
    public String getStringLocalization(String key) { return strings.getOrDefault(key, ""); }
}

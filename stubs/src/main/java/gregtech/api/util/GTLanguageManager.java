// Stand-in for GregTech 5 (host, not served): GT's registered English texts (its lang fallback), as mods register them at load.
package gregtech.api.util;

import java.util.HashMap;
import java.util.Map;

public final class GTLanguageManager {
    private static final Map<String, String> stringTranslateLanguageListFallBack = new HashMap<>();

    private GTLanguageManager() {}

    /** Registers the English text for the key, which translation then shows; returns it. */
    public static String addStringLocalization(String key, String english) {
        stringTranslateLanguageListFallBack.put(key, english);
        cpw.mods.fml.common.registry.LanguageRegistry.instance().addStringLocalization(key, english);
        return english;
    }

    /** Whether GT registered an English text for the key. */
    public static boolean hasGTLocalizationKey(String key) { return stringTranslateLanguageListFallBack.containsKey(key); }
}

// Stand-in for GregTech 5 (host, not served): GT's registered English texts (its lang fallback); the stand-in registers none.
package gregtech.api.util;

import java.util.HashMap;
import java.util.Map;

public final class GTLanguageManager {
    private static final Map<String, String> stringTranslateLanguageListFallBack = new HashMap<>();

    private GTLanguageManager() {}

    /** Whether GT registered an English text for the key. */
    public static boolean hasGTLocalizationKey(String key) { return stringTranslateLanguageListFallBack.containsKey(key); }
}

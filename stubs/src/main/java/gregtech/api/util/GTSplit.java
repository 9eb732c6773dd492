// Stand-in for GregTech 5 (host, not served): splits a translated text into lines.
package gregtech.api.util;

import net.minecraft.util.StatCollector;

public final class GTSplit {
    private GTSplit() {}

    /** The translation of the key, split at line breaks (a real one or a written "\n"). */
    public static String[] splitLocalized(String key) {
        return StatCollector.func_74838_a(key).split("\\\\n|\n");
    }
}

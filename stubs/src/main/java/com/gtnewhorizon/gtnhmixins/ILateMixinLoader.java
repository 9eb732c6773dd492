// Stand-in for GTNHMixins (host mixin loader, not served): the loader interfaces the project implements.
package com.gtnewhorizon.gtnhmixins;

import java.util.List;
import java.util.Set;

public interface ILateMixinLoader {
    String getMixinConfig();
    List<String> getMixins(Set<String> loadedMods);
}

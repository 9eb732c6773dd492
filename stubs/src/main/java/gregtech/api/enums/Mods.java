// Stand-in for GregTech 5 (host, not served): other mods GT asks about, by mod id.
package gregtech.api.enums;

import cpw.mods.fml.common.Loader;

public enum Mods {
    GalacticraftCore("GalacticraftCore");

    public final String ID;

    Mods(String id) {
        ID = id;
    }

    public boolean isModLoaded() { return Loader.isModLoaded(ID); }
}

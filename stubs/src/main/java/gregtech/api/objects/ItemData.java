// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.objects;

import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;

/** What an item is made of: its prefix and its main material. */
public class ItemData {
    public final OrePrefixes mPrefix;
    public final MaterialStack mMaterial;

    public ItemData(OrePrefixes prefix, Materials material) {
        mPrefix = prefix;
        // Amount is always 1 here, unlike GregTech, which takes it from the prefix.
        mMaterial = new MaterialStack(material, 1);
    }
}

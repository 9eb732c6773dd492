// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.common.items;

import gregtech.api.enums.OrePrefixes;
import gregtech.api.items.MetaGeneratedItemX32;

/** GT's first generated-materials item: dusts at prefix indices 0 to 2, impure and pure dusts at 3 and 4, crushed ores at 5 to 7, cells at 30. */
public class MetaGeneratedItem01 extends MetaGeneratedItemX32 {
    public MetaGeneratedItem01() {
        super("gt.metaitem.01", prefixes());
    }

    private static OrePrefixes[] prefixes() {
        OrePrefixes[] prefixes = new OrePrefixes[32];
        prefixes[0] = OrePrefixes.dustTiny;
        prefixes[1] = OrePrefixes.dustSmall;
        prefixes[2] = OrePrefixes.dust;
        prefixes[3] = OrePrefixes.dustImpure;
        prefixes[4] = OrePrefixes.dustPure;
        prefixes[5] = OrePrefixes.crushed;
        prefixes[6] = OrePrefixes.crushedPurified;
        prefixes[7] = OrePrefixes.crushedCentrifuged;
        prefixes[30] = OrePrefixes.cell;
        return prefixes;
    }
}

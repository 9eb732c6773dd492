// Stand-in for the GT NEI Ore Plugin (host, not served): GT's ore veins by dimension, as the plugin lists them.
package gtneioreplugin.util;

import java.util.ArrayList;
import java.util.HashMap;

import gregtech.api.enums.Materials;

public class GT5OreLayerHelper {
    /** The veins of each dimension by its abbreviation; filled when the plugin loads. */
    public static final HashMap<String, NormalOreDimensionWrapper> dimToOreWrapper = new HashMap<>();

    public static class NormalOreDimensionWrapper {
        public final ArrayList<OreLayerWrapper> internalDimOreList = new ArrayList<>();
    }

    /** A vein: its primary, secondary, in-between and sporadic ores (GT material ids) and its weight. */
    public static class OreLayerWrapper {
        public final String veinName;
        public final short[] Meta = new short[4];
        public final short randomWeight;

        public OreLayerWrapper(String veinName, int weight, Materials primary, Materials secondary, Materials between,
                Materials sporadic) {
            this.veinName = veinName;
            this.randomWeight = (short) weight;
            Materials[] ores = {primary, secondary, between, sporadic};
            for (int i = 0; i < ores.length; i++) Meta[i] = (short) ores[i].mMetaItemSubID;
        }
    }
}

// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.model.light.data;

/** Packs one light sample into an int: block light, sky light, luminance and ambient occlusion. */
public class LightDataAccess {
    public static int packBL(int blockLight) { return blockLight & 0xF; }
    public static int unpackBL(int word) { return word & 0xF; }
    public static int packSL(int skyLight) { return (skyLight & 0xF) << 4; }
    public static int unpackSL(int word) { return word >>> 4 & 0xF; }
    public static int packLU(int luminance) { return (luminance & 0xF) << 8; }
    public static int unpackLU(int word) { return word >>> 8 & 0xF; }
    public static int packAO(float ao) { return ((int) (ao * 4096.0F) & 0xFFFF) << 12; }
    public static float unpackAO(int word) { return (word >>> 12 & 0xFFFF) / 4096.0F; }
}

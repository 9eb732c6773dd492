/*
 * Decides per block layer whether lighting is adjusted or the layer is cut away: compensates marks
 * layers near an active bound, and brightness forces their sky light to full.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

/** Light sampling rules near the slice boundaries. */
public final class SliceLightingRules {
    private SliceLightingRules() {}

    public static boolean compensates(HeightSlice slice, int sampleY) {
        if (!slice.enabled() || !slice.lightCompensation()) return false;
        // The radius is the feather width rounded up, plus 2; e.g. feather 1.5 gives 4, so with
        // maximumY 64 layers 60 through 67 qualify.
        double radius = Math.ceil(slice.featherWidth()) + 2.0;
        return (slice.hasUpper() && Math.abs(sampleY + 0.5 - slice.maximumY()) <= radius)
                || (slice.hasLower() && Math.abs(sampleY + 0.5 - slice.minimumY()) <= radius);
    }

    public static boolean removedSample(HeightSlice slice, int sampleY) {
        // A layer is removed when it lies outside the slice or, with feathered caps, within the
        // rounded-up feather width inside either bound.
        return !slice.containsBlockY(sampleY)
                || (slice.featheredCaps() && slice.featherWidth() > 0.0 && (
                (slice.hasUpper() && sampleY >= slice.maximumY() - Math.ceil(slice.featherWidth()))
                        || (slice.hasLower()
                        && sampleY < slice.minimumY() + Math.ceil(slice.featherWidth()))));
    }

    /** Raises the packed sky-light nibble to full near a compensated boundary. */
    public static int brightness(HeightSlice slice, int sampleY, int packedBrightness) {
        return compensates(slice, sampleY)
                ? packedBrightness & ~0xF00000 | 0xF00000 : packedBrightness;
    }
}

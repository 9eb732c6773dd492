/*
 * Compares slices for equality that matters to meshes, and answers per-layer questions asked
 * during meshing: which faces open, which neighbor layers hide, and which 16-block sections a
 * slice reaches. With feathered caps, the cut widens inward from each bound by the feather width
 * rounded up.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

/** Geometry decisions that drive section meshing for a height slice. */
public final class SliceMeshRules {
    private SliceMeshRules() {}

    /**
     * Feather width is compared only after rounding up, and only when feathered caps or light
     * compensation use it; bounds are compared only if present. E.g. feathers 1.2 and 1.8 both
     * round to 2 and count as the same geometry.
     */
    public static boolean sameGeometry(HeightSlice first, HeightSlice second) {
        return first.enabled() == second.enabled()
                && first.hasLower() == second.hasLower()
                && first.hasUpper() == second.hasUpper()
                && first.featheredCaps() == second.featheredCaps()
                && first.lightCompensation() == second.lightCompensation()
                && ((!first.featheredCaps() && !first.lightCompensation())
                || Math.ceil(first.featherWidth()) == Math.ceil(second.featherWidth()))
                && (!first.hasLower() || first.minimumY() == second.minimumY())
                && (!first.hasUpper() || first.maximumY() == second.maximumY());
    }

    /**
     * True when a vertical face of a block inside the slice borders a neighbor that the slice
     * removes.
     */
    public static boolean opensFace(HeightSlice slice, int sliceY, int neighborY, int face) {
        // Face 0 only pairs with the layer directly below and face 1 with the layer directly
        // above. With feathered caps, an above neighbor inside the feather band under the upper
        // bound also opens, as does a below face when sliceY lies inside the band above the lower
        // bound.
        return slice.enabled()
                && ((face == 0 && neighborY == sliceY - 1L) || (face == 1 && neighborY == sliceY + 1L))
                && slice.containsBlockY(sliceY)
                && (!slice.containsBlockY(neighborY) || (slice.featheredCaps()
                && slice.featherWidth() > 0.0 && ((face == 1 && slice.hasUpper()
                && neighborY >= slice.maximumY() - Math.ceil(slice.featherWidth()))
                || (face == 0 && slice.hasLower()
                && sliceY <= slice.minimumY() + Math.ceil(slice.featherWidth())))));
    }

    public static boolean hidesNeighbor(HeightSlice slice, int sectionY, int queriedY) {
        // A layer above or below sectionY is hidden when outside the slice or, with feathered
        // caps, inside the feather band on that side; e.g. maximumY 64 and feather 2 hide layers
        // from 62 upward.
        if (!slice.enabled() || queriedY == sectionY) return false;
        if (!slice.containsBlockY(queriedY)) return true;
        return slice.featheredCaps() && slice.featherWidth() > 0.0
                && ((queriedY > sectionY && slice.hasUpper()
                && queriedY >= slice.maximumY() - Math.ceil(slice.featherWidth()))
                || (queriedY < sectionY && slice.hasLower()
                && queriedY < slice.minimumY() + Math.ceil(slice.featherWidth())));
    }

    public static boolean affectsSection(HeightSlice slice, int sectionOriginY) {
        if (!slice.enabled()) return false;
        // Uses the same radius as SliceLightingRules.compensates, so any section holding a
        // compensated layer counts as affected.
        double surfaceCompensationRadius = Math.ceil(slice.featherWidth()) + 2.0;
        return (slice.hasLower()
                && intersects(sectionOriginY, slice.minimumY(), surfaceCompensationRadius))
                || (slice.hasUpper()
                && intersects(sectionOriginY, slice.maximumY(), surfaceCompensationRadius));
    }

    /** Whether the 16-block section starting at originY lies within extra blocks of planeY. */
    private static boolean intersects(int originY, int planeY, double extra) {
        // Overlap test on open ends; e.g. origin 48, plane 64 and extra 4 overlap because 64 > 60
        // and 48 < 68.
        return originY + 16.0 > planeY - extra && originY < planeY + extra;
    }
}

/*
 * Exercises the height slice's rules through static calls on SliceMeshRules, SliceLightingRules
 * and SliceShaders. Each call gets a HeightSlice built with between() and changed by
 * withFeatheredCaps or withLightCompensation, so the tests share no state. The first test sets a
 * hard slice and a feathered slice with the same bounds, 10 and 64, side by side. It compares them
 * on hiding, face opening, sample removal, geometry equality and brightness. The second test feeds
 * small GLSL sources to the shader patches, checks that patching twice returns the same string,
 * and checks that sources without the expected layout throw IllegalStateException.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

/** Mesh, light and shader-patch rules of the height slice, including feathered caps and bad layouts. */
class SliceRulesTest {
    @Test
    void featheredCapsOpenAndRelightTheFeatherBand() {
        HeightSlice hard = HeightSlice.between(10, 64, 1.5);
        // withFeatheredCaps gives a second slice, and hard stays unfeathered, as the false result
        // just below shows.
        HeightSlice feathered = hard.withFeatheredCaps(true);
        // Without feathered caps only the row past the bound is hidden; with them the band too.
        assertFalse(SliceMeshRules.hidesNeighbor(hard, 60, 62));
        assertTrue(SliceMeshRules.hidesNeighbor(feathered, 60, 62));
        assertFalse(SliceMeshRules.hidesNeighbor(feathered, 62, 62), "a section's own row");
        // The same rows open the upward face 1 but not face 0, while the lower bound opens face 0
        // (row 10 to neighbour 9) even without caps.
        assertTrue(SliceMeshRules.opensFace(feathered, 61, 62, 1));
        assertFalse(SliceMeshRules.opensFace(feathered, 61, 62, 0), "face 0 looks down");
        assertTrue(SliceMeshRules.opensFace(hard, 10, 9, 0));
        // Row 62's light sample counts as removed only when caps are feathered.
        assertTrue(SliceLightingRules.removedSample(feathered, 62));
        assertFalse(SliceLightingRules.removedSample(hard, 62));
        // Geometry only counts the feather's ceiling once caps or light compensation use it.
        assertTrue(SliceMeshRules.sameGeometry(hard, HeightSlice.between(10, 64, 0.5)));
        assertFalse(SliceMeshRules.sameGeometry(feathered, HeightSlice.between(10, 64, 0.5).withFeatheredCaps(true)));
        assertFalse(SliceMeshRules.affectsSection(hard, 32));
        // With compensation, row 63 raises the upper half of the packed value from 0x0050 to
        // 0x00F0 and keeps the lower 0x0012, while row 40 keeps the input.
        assertEquals(0x00F00012, SliceLightingRules.brightness(hard.withLightCompensation(true), 63, 0x00500012));
        assertEquals(0x00500012, SliceLightingRules.brightness(hard.withLightCompensation(true), 40, 0x00500012));
    }

    @Test
    void shaderPatchesAreIdempotentAndRefuseUnknownLayouts() {
        String vertex = "in vec3 position;\nvoid main() {\n  gl_Position = vec4(position, 1.0);\n}\n";
        String patched = SliceShaders.vertexSource(vertex, false);
        assertTrue(patched.contains("v_CoreSliceEye = (u_ModelViewMatrix * vec4(position, 1.0)).xyz;"));
        // Patching an already patched source returns the very same string, so repeated patching
        // cannot stack insertions.
        assertSame(patched, SliceShaders.vertexSource(patched, false));
        // With the flag set, a main without a gl_Position assignment, or one whose line-quad call
        // takes an unrecognised argument, is refused rather than patched.
        assertThrows(IllegalStateException.class, () -> SliceShaders.vertexSource("void main(){}", true));
        assertThrows(IllegalStateException.class, () -> SliceShaders.vertexSource(
                "void main() {\n  gl_Position = angelica_lineQuad(gl_Position, other);\n}", true));
        assertThrows(IllegalStateException.class, () -> SliceShaders.fragmentSource("void main(){}"));
        // Terrain sources other than the opaque block layer pass through.
        assertSame(vertex, SliceShaders.terrainSource("sodium:blocks/block_layer_translucent.vsh", vertex));
        // A geometry main with an empty body offers nothing to patch and throws.
        assertThrows(IllegalStateException.class, () -> SliceShaders.geometrySource("void main() {\n}\n"));
    }
}

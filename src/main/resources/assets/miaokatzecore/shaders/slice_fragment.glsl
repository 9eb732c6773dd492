// Height-slice discard. SliceShaders inserts this before the host fragment shader's main() and
// calls coreSliceDiscard() first in it; the rules mirror SliceSurfaceRule.coverageAt and
// thresholdAt. All heights are relative to the camera anchor's Y.
// CORE_SLICE_CONSTANTS
in vec3 v_CoreSliceEye;
// 0 leaves every fragment; the other uniforms matter only while this is 1.
uniform int u_CoreSliceEnabled;
// Lower bound, upper bound (exclusive) and feather width; a missing bound lies 1e20 away.
uniform vec3 u_CoreSliceBounds;
// World up in eye space (x is always 0) and, in w, the height of the eye-space origin above the anchor.
uniform vec4 u_CoreSliceWorldUp;
// 1 when caps dither like the sides, sampled at the centre of their block layer.
uniform int u_CoreSliceFeatheredCaps;
// Fractional part of the anchor's Y, which aligns block layers in anchor-relative heights.
uniform float u_CoreSliceLayerOffset;

float coreSliceRamp(float value) {
    float t = clamp(value, 0.0, 1.0);
    return t * t * (3.0 - 2.0 * t);
}

float coreSliceCoverage(float y, float normalY) {
    float lower = u_CoreSliceBounds.x;
    float upper = u_CoreSliceBounds.y;
    float width = u_CoreSliceBounds.z;
    if (u_CoreSliceFeatheredCaps != 0 && width > 0.0) {
        // Caps are nudged into their own block before the height snaps to its layer's centre.
        float sampling = y;
        if (normalY >= coreSliceNormalThreshold) {
            sampling -= coreSliceCapEpsilon;
        } else if (normalY <= -coreSliceNormalThreshold) {
            sampling += coreSliceCapEpsilon;
        }
        y = floor(sampling + u_CoreSliceLayerOffset) + 0.5 - u_CoreSliceLayerOffset;
    }
    bool solidCaps = u_CoreSliceFeatheredCaps == 0 || width == 0.0;
    if (solidCaps && normalY >= coreSliceNormalThreshold && abs(y - upper) <= coreSliceCapEpsilon) return 1.0;
    if (solidCaps && normalY <= -coreSliceNormalThreshold && abs(y - lower) <= coreSliceCapEpsilon) return 1.0;
    if (y < lower || y >= upper) return 0.0;
    if (width == 0.0) return 1.0;
    return min(coreSliceRamp((y - lower) / width), coreSliceRamp((upper - y) / width));
}

void coreSliceDiscard() {
    if (u_CoreSliceEnabled == 0) return;
    float y = dot(u_CoreSliceWorldUp.xyz, v_CoreSliceEye) + u_CoreSliceWorldUp.w;
    // The screen-space derivatives give the surface normal facing the viewer; its world-up part
    // tells caps from side walls.
    vec3 facing = cross(dFdx(v_CoreSliceEye), dFdy(v_CoreSliceEye));
    float length2 = dot(facing, facing);
    float normalY = length2 > 0.0 ? dot(u_CoreSliceWorldUp.xyz, facing) * inversesqrt(length2) : 0.0;
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    if (coreSliceCoverage(y, normalY) < coreSliceBayer[((pixel.y & 3) << 2) | (pixel.x & 3)]) discard;
}

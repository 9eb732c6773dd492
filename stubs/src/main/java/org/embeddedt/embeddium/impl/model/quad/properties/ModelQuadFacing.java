// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.model.quad.properties;

/** The facing bucket of a section's quads (only the one for quads of no single facing is named). */
public enum ModelQuadFacing {
    UNASSIGNED
}

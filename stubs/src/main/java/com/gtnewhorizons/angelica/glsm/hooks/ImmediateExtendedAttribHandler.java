// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.hooks;

public interface ImmediateExtendedAttribHandler {
    boolean wantsExtended();
    boolean wantsTangent();
    boolean wantsEntityIds();
    boolean wantsExtendedCapture();
    boolean wantsFaceNormals();
}

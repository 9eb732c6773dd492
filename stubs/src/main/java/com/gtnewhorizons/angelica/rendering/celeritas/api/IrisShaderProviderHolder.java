// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering.celeritas.api;

public class IrisShaderProviderHolder {
    /** Whether an Iris shader pack is active; none is in the stand-in. */
    public static boolean isActive() { return false; }
}

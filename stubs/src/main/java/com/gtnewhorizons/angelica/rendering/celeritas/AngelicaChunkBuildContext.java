// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering.celeritas;

public class AngelicaChunkBuildContext {
}

// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering.celeritas;

import org.embeddedt.embeddium.impl.render.chunk.data.BuiltRenderSectionData;

/** Angelica's section build data. */
public class AngelicaBuiltRenderSectionData extends BuiltRenderSectionData {
}

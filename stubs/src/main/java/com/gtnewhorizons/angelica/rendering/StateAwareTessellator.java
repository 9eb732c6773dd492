// Stand-in for Angelica (host, not served): the state Angelica's mixin adds to the tessellator.
package com.gtnewhorizons.angelica.rendering;

public interface StateAwareTessellator {
    /** Whether the tessellator is meshing a chunk for Celeritas. */
    boolean angelica$isCeleritasMeshing();
}

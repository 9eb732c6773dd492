// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk;

public enum ChunkUpdateType {
    REBUILD, IMPORTANT_REBUILD, SORT
}

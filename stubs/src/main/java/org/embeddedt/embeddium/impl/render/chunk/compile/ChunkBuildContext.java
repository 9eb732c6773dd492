// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.compile;

/** A chunk builder thread's buffers and caches, handed to each task it runs. */
public class ChunkBuildContext {
}

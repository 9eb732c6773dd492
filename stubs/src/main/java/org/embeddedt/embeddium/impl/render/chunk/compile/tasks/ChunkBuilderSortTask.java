// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.compile.tasks;

import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkTaskOutput;

/** Re-sorts a section's translucent geometry. */
public class ChunkBuilderSortTask extends ChunkBuilderTask<ChunkTaskOutput> {
}

// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.embeddedt.embeddium.impl.util.PositionUtil;

/**
 * Tracks the render sections of loaded chunks and their pending updates. The stand-in has no
 * camera, so no section is in view.
 */
public class RenderSectionManager {
    private final Map<Long, RenderSection> sections = new LinkedHashMap<>();

    /** Adds the sixteen sections of a loaded chunk column. */
    public void onChunkAdded(int x, int z) {
        for (int y = 0; y < 16; y++) sections.put(PositionUtil.packSection(x, y, z), new RenderSection(x, y, z));
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        RenderSection section = sections.get(PositionUtil.packSection(x, y, z));
        // Keeps any pending update, so an important request never promotes a plain pending
        // rebuild, which Embeddium's does.
        if (section != null && section.getPendingUpdate() == null) {
            section.setPendingUpdate(important ? ChunkUpdateType.IMPORTANT_REBUILD : ChunkUpdateType.REBUILD);
        }
    }

    public boolean isSectionVisible(int x, int y, int z) { return false; }

    public Collection<RenderSection> getAllRenderSections() { return new ArrayList<>(sections.values()); }
}

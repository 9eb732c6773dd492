/*
 * Validates and holds one scene state: the schema version, the layoutId (non-null, non-empty, at
 * most 128 characters), non-negative counters, at most 100 non-null bodies with unique ids. The
 * bodies are kept as a copy sorted by id and wrapped unmodifiable. SceneSimulation builds these in
 * snapshot and reads them back in restore, and isNewerThan lets a receiver discard stale ones.
 */
package com.velvelia.miaokatzecore.api.miaovision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Immutable scene snapshot. */
public final class SceneSnapshot {
    public static final int SCHEMA_VERSION = 1, MAX_BODIES = 100;
    public final int schemaVersion; public final String layoutId; public final long revision, tick;
    public final List<SceneBody> bodies;

    public SceneSnapshot(String layoutId, long revision, long tick, List<SceneBody> bodies) {
        this(SCHEMA_VERSION, layoutId, revision, tick, bodies);
    }

    public SceneSnapshot(int schemaVersion, String layoutId, long revision, long tick, List<SceneBody> bodies) {
        if (schemaVersion != SCHEMA_VERSION || layoutId == null || layoutId.isEmpty() || layoutId.length() > 128
                || revision < 0 || tick < 0 || bodies == null || bodies.size() > MAX_BODIES)
            throw new IllegalArgumentException("snapshot header/capacity");
        Set<String> ids = new HashSet<String>();
        ArrayList<SceneBody> copy = new ArrayList<SceneBody>(bodies);
        // HashSet.add returning false is what detects a repeated id.
        for (SceneBody body : copy) if (body == null || !ids.add(body.id))
            throw new IllegalArgumentException("null/duplicate body");
        Collections.sort(copy, (a, b) -> a.id.compareTo(b.id));
        this.schemaVersion = schemaVersion; this.layoutId = layoutId; this.revision = revision; this.tick = tick;
        this.bodies = Collections.unmodifiableList(copy);
    }

    /**
     * Accept snapshots from the same layout with strictly newer revision and a tick that has not gone back.
     */
    public boolean isNewerThan(SceneSnapshot previous) {
        // && binds tighter than ||, so a null previous is always accepted; otherwise revision 5 at
        // tick 9 against revision 5 at tick 8 is rejected because revision must strictly increase.
        return previous == null || layoutId.equals(previous.layoutId)
                && revision > previous.revision && tick >= previous.tick;
    }
}

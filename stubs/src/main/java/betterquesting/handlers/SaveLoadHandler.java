// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.handlers;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class SaveLoadHandler {
    public static final SaveLoadHandler INSTANCE = new SaveLoadHandler();

    private final Set<UUID> dirtyPlayers = new LinkedHashSet<>();

    /** Players whose progress is written out on the next save. */
    public void addDirtyPlayers(Collection<UUID> players) { dirtyPlayers.addAll(players); }

    public Set<UUID> getDirtyPlayers() { return dirtyPlayers; }
}

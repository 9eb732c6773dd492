// Stand-in for GregTech 5 (host, not served): space project teams; the stand-in has no teams, so each player leads its own.
package gregtech.common.misc.spaceprojects;

import java.util.UUID;

public final class SpaceProjectManager {
    private SpaceProjectManager() {}

    /** The leader of the player's team: the player itself, as no one joins another's team here. */
    public static UUID getLeader(UUID member) { return member; }
}

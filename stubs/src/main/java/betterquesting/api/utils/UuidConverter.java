// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.api.utils;

import java.util.UUID;

public final class UuidConverter {
    private UuidConverter() {}

    /** Legacy numeric quest ids map to a UUID with zero high bits. */
    public static UUID convertLegacyId(int legacyId) { return new UUID(0L, legacyId); }
}

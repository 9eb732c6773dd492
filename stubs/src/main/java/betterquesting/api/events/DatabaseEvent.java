// Stand-in for BetterQuesting (host, not served): only what the project and the stand-in server call.
package betterquesting.api.events;

import cpw.mods.fml.common.eventhandler.Event;

/** Posted on the Forge bus when a quest database changed. */
public abstract class DatabaseEvent extends Event {
    public enum DBType { QUEST, CHAPTER, PARTY, NAMES, ALL }

    private final DBType type;

    protected DatabaseEvent(DBType type) {
        this.type = type;
    }

    public DBType getType() { return type; }

    public static class Update extends DatabaseEvent {
        public Update(DBType type) {
            super(type);
        }
    }
}

// Stand-in for Forge Mod Loader (host, not served): the order in which subscribers hear an event, highest first.
package cpw.mods.fml.common.eventhandler;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}

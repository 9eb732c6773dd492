/*
 * Names the four terminal screens as enum constants, one per kind.
 */
package com.velvelia.gtsr.common.terminal;

/** The hub terminals: the steam, water and drilling hubs' node lists and the nearby cache node editor. */
public enum TerminalUiType {
    STEAM_HUB,
    WATER_HUB,
    SINGULARITY_HUB,
    CACHE_NODE
}

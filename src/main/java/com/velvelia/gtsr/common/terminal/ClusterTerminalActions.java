/*
 * Lists the actions a cluster terminal can request; TOGGLE_FORMULA is marked deprecated.
 */
package com.velvelia.gtsr.common.terminal;

public enum ClusterTerminalActions {
    TOGGLE_POWER, SELECT_LOGISTICS, APPEND_LINK, REMOVE_LINK, MOVE_LINK, CLEAR_CHAIN, APPLY_PRESET,
    @Deprecated TOGGLE_FORMULA, SAVE_CHAIN, CLEAR_STATS, TOGGLE_BATCH_MODE
}

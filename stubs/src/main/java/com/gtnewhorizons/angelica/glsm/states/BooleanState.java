// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.states;

/** One cached enable flag. */
public class BooleanState {
    private boolean enabled;

    public boolean isEnabled() { return enabled; }
}

// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.ffp;

/** A generated fixed-function program. */
public class Program {
    private final int programId;

    public Program(int programId) {
        this.programId = programId;
    }

    public int getProgramId() { return programId; }
}

// Stand-in for GTNL (host, not served): its mod class, whose class file tells GTSR that GTNL is installed.
package com.science.gtnl;

/**
 * GTNL is a host mod (id "gtnl") only when its classes are on the class path: the stand-in's classes are built
 * apart (target/gtnl-classes) and the start takes them with -Dgtnl=true (see README).
 */
public final class ScienceNotLeisure {
    public static final String MODID = "gtnl";

    private ScienceNotLeisure() {}
}

// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.hooks;

public class GLSMHooks {
    /** Set while a shader pack wants extended vertex attributes; null otherwise. */
    public static ImmediateExtendedAttribHandler immediateExtendedHandler;
}

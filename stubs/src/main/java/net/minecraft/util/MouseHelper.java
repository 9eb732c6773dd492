// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.util;

import org.lwjgl.input.Mouse;

public class MouseHelper {
    /** Grabs the cursor for mouse look. */
    public void func_74372_a() {
        // Minecraft also zeroes the mouse deltas here.
        Mouse.setGrabbed(true);
    }
}

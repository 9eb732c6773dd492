// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.util;

import net.minecraft.client.settings.GameSettings;

/** The player's movement input read from the key bindings each tick. */
public class MovementInputFromOptions extends MovementInput {
    /**
     * Settings are ignored and keys never read; inputs stay zero.
     */
    public MovementInputFromOptions(GameSettings settings) {
    }
}

// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.rendering;

/**
 * Lowers the frame rate of an unfocused window and opens the pause menu when it skips rendering.
 * Its class file is what the coremod looks for before it lists the automatic-pause mixin.
 */
public class FpsReducer {
}

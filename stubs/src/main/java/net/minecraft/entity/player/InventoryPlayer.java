// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.entity.player;

/** The player's inventory; its hotbar selection scrolls with the mouse wheel. */
public class InventoryPlayer {
}

// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

/** The client's copy of the world the player is in. */
public class WorldClient extends World {
}

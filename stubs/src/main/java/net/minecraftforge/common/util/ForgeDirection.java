// Stand-in for Minecraft Forge (host, not served): only what the project and the stand-in server call.
package net.minecraftforge.common.util;

public enum ForgeDirection {
    DOWN, UP, NORTH, SOUTH, WEST, EAST, UNKNOWN
}

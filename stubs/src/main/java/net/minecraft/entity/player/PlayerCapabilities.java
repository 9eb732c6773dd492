// Stand-in for Minecraft players (host, not served): what the player's game mode allows; SRG member names.
package net.minecraft.entity.player;

public class PlayerCapabilities {
    public boolean field_75102_a;
    public boolean field_75098_d;
}

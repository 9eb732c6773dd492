// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.settings;

public class GameSettings {
    /** F1: the HUD is hidden. */
    public boolean field_74319_N;
    /** GUI scale, 0 meaning automatic. */
    public int field_74335_Z;
    /** The language the client shows. */
    public String field_74363_ab = "en_US";
    /** Particles: 0 all, 1 decreased, 2 minimal. */
    public int field_74362_aa;
    /** Smooth lighting (ambient occlusion): 0 off, 1 minimum, 2 maximum. */
    public int field_74348_k = 2;
}

// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.util;

public class MovementInput {
    public float field_78902_a;
    public float field_78900_b;
    public boolean field_78901_c;
    public boolean field_78899_d;
}

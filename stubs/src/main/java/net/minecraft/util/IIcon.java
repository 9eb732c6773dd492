// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.util;

/** A sprite in a texture atlas. */
public interface IIcon {
    int func_94211_a();
    int func_94216_b();
    float func_94209_e();
    float func_94212_f();
    float func_94206_g();
    float func_94210_h();
}

// Stand-in for the Minecraft client's sounds (host, not served): a sound the sound handler plays; SRG member names.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public interface ISound {
    ResourceLocation func_147650_b();

    boolean func_147657_c();

    int func_147652_d();

    float func_147653_e();

    float func_147655_f();

    float func_147649_g();

    float func_147654_h();

    float func_147651_i();

    AttenuationType func_147656_j();

    /**
     * The host's enum also has LINEAR.
     */
    enum AttenuationType { NONE }
}

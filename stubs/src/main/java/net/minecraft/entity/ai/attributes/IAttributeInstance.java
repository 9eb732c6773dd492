// Stand-in for Minecraft entity attributes (host, not served): named attributes with a default value; SRG member names.
package net.minecraft.entity.ai.attributes;

public interface IAttributeInstance {
    IAttribute func_111123_a();

    double func_111125_b();

    void func_111128_a(double value);

    double func_111126_e();
}

// Stand-in for Minecraft entity attributes (host, not served): named attributes with a default value; SRG member names.
package net.minecraft.entity.ai.attributes;

public interface IAttribute {
    String func_111108_a();

    double func_111110_b();

    double func_111109_a(double value);
}

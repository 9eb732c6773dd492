// Stand-in for Minecraft entity attributes (host, not served): named attributes with a default value; SRG member names.
package net.minecraft.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

/** An entity's attribute instances by name; a base value is clamped to the attribute's range. */
public class BaseAttributeMap {
    private final Map<String, IAttributeInstance> instances = new HashMap<>();

    public IAttributeInstance func_111151_a(IAttribute attribute) { return instances.get(attribute.func_111108_a()); }

    public IAttributeInstance func_111150_b(IAttribute attribute) {
        if (instances.containsKey(attribute.func_111108_a())) throw new IllegalArgumentException("Attribute is already registered!");
        IAttributeInstance instance = new IAttributeInstance() {
            private double base = attribute.func_111110_b();

            @Override public IAttribute func_111123_a() { return attribute; }
            @Override public double func_111125_b() { return base; }
            @Override public void func_111128_a(double value) { base = value; }
            // Without modifiers the value is just the clamped base; Minecraft applies an
            // instance's modifiers before clamping.
            @Override public double func_111126_e() { return attribute.func_111109_a(base); }
        };
        instances.put(attribute.func_111108_a(), instance);
        return instance;
    }
}

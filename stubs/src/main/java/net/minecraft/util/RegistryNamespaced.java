// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Objects registered under a numeric id and a name. */
public class RegistryNamespaced {
    private final Map<Integer, Object> byId = new HashMap<>();
    private final Map<String, Object> byName = new HashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();
    private final Map<Object, String> names = new IdentityHashMap<>();

    public void func_148756_a(int id, String name, Object value) {
        byId.put(id, value);
        byName.put(name, value);
        ids.put(value, id);
        names.put(value, name);
    }

    public Object func_82594_a(String name) { return byName.get(name); }
    public String func_148750_c(Object value) { return names.get(value); }
    public int func_148757_b(Object value) { Integer id = ids.get(value); return id == null ? -1 : id; }
    public Object func_148754_a(int id) { return byId.get(id); }
}

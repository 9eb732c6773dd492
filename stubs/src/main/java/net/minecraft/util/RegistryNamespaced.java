// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Objects registered under a numeric id and a name; iteration runs in id order. */
public class RegistryNamespaced implements Iterable<Object> {
    private final Map<Integer, Object> byId = new TreeMap<>();
    private final Map<String, Object> byName = new HashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();
    private final Map<Object, String> names = new IdentityHashMap<>();

    public void func_148756_a(int id, String name, Object value) {
        byId.put(id, value);
        // Minecraft prefixes names lacking a colon with "minecraft:" on store and lookup; names
        // are kept as given here.
        byName.put(name, value);
        ids.put(value, id);
        names.put(value, name);
    }

    public Object func_82594_a(String name) { return byName.get(name); }
    public String func_148750_c(Object value) { return names.get(value); }
    public int func_148757_b(Object value) { Integer id = ids.get(value); return id == null ? -1 : id; }
    public Object func_148754_a(int id) { return byId.get(id); }
    public boolean func_148741_d(String name) { return byName.containsKey(name); }

    @Override public Iterator<Object> iterator() { return byId.values().iterator(); }
}

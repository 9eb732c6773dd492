// Stand-in for Minecraft entities (host, not served): the watched values an entity shares with clients; SRG member names.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

public class DataWatcher {
    private final Entity field_151511_a;
    private final Map<Integer, Object> values = new HashMap<>();

    public DataWatcher(Entity owner) {
        field_151511_a = owner;
    }

    /** Declares a slot; a slot declared twice is refused, as the host refuses it. */
    public void func_75682_a(int id, Object value) {
        // Any value type is accepted here; the host refuses types it cannot sync.
        if (id > 31) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 31)");
        if (values.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        values.put(id, value);
    }

    public void func_75692_b(int id, Object value) {
        if (!values.containsKey(id)) throw new NullPointerException("Data value " + id + " was never added");
        // The slot is never marked dirty for clients, unlike the host.
        values.put(id, value);
    }

    public byte func_75683_a(int id) { return ((Number) values.get(id)).byteValue(); }
    public int func_75679_c(int id) { return ((Number) values.get(id)).intValue(); }
    public float func_111145_d(int id) { return ((Number) values.get(id)).floatValue(); }
}

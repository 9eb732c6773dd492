// Stand-in for Minecraft saves (host, not served): named saved data, loaded on request and saved when dirty; SRG member names.
package net.minecraft.world.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldSavedData;

public class MapStorage {
    private final ISaveHandler field_75751_a;
    private final Map<String, WorldSavedData> field_75749_b = new HashMap<>();
    private final List<WorldSavedData> field_75750_c = new ArrayList<>();

    public MapStorage(ISaveHandler saveHandler) {
        field_75751_a = saveHandler;
    }

    /** The named data: already loaded, or read back from what was saved under that name, else null. */
    public WorldSavedData func_75742_a(Class<? extends WorldSavedData> type, String name) {
        WorldSavedData data = field_75749_b.get(name);
        if (data != null) return data;
        // Only a SaveHandler is read from here; any other handler finds nothing, whereas the host
        // reads the data file through any save handler.
        if (field_75751_a instanceof SaveHandler) {
            NBTTagCompound saved = ((SaveHandler) field_75751_a).read(field_75751_a.func_75758_b(name));
            if (saved != null) {
                try {
                    data = type.getConstructor(String.class).newInstance(name);
                } catch (ReflectiveOperationException e) {
                    // Unlike the host, which prints the failure and returns null, a type with no
                    // public String constructor makes this throw.
                    throw new RuntimeException("Failed to instantiate " + type, e);
                }
                data.func_76184_a(saved.func_74775_l("data"));
                field_75749_b.put(name, data);
                field_75750_c.add(data);
            }
        }
        return data;
    }

    public void func_75745_a(String name, WorldSavedData data) {
        if (data == null) throw new RuntimeException("Can't set null data");
        WorldSavedData previous = field_75749_b.remove(name);
        if (previous != null) field_75750_c.remove(previous);
        field_75749_b.put(name, data);
        field_75750_c.add(data);
    }

    /** Saves every dirty entry. */
    public void func_75744_a() {
        for (WorldSavedData data : field_75750_c) {
            if (!data.func_76188_b()) continue;
            if (field_75751_a instanceof SaveHandler) {
                NBTTagCompound inner = new NBTTagCompound();
                data.func_76187_b(inner);
                NBTTagCompound outer = new NBTTagCompound();
                outer.func_74782_a("data", inner);
                File file = field_75751_a.func_75758_b(data.field_76190_i);
                ((SaveHandler) field_75751_a).write(file, outer);
            }
            data.func_76186_a(false);
        }
    }
}

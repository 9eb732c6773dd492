// Stand-in for Minecraft saves (host, not served): data a mod saves with a world under a name; SRG member names.
package net.minecraft.world;

import net.minecraft.nbt.NBTTagCompound;

public abstract class WorldSavedData {
    public final String field_76190_i;
    private boolean field_76191_a;

    public WorldSavedData(String name) {
        field_76190_i = name;
    }

    public abstract void func_76184_a(NBTTagCompound tag);

    public abstract void func_76187_b(NBTTagCompound tag);

    public void func_76185_a() { func_76186_a(true); }

    public void func_76186_a(boolean dirty) { field_76191_a = dirty; }

    public boolean func_76188_b() { return field_76191_a; }
}

/*
 * Keeps item ids in an NBT tag, zeroing "id" and putting ids above 31999 in "idExt"; read prefers
 * "idExt", then "id" in either of two tag types, else 0.
 */
package com.velvelia.miaokatzecore.api.items;

import net.minecraft.nbt.NBTTagCompound;

/** Reads and writes the full item identifier, using "idExt" for IDs above 31999. */
public final class NativeItemIds {
    private NativeItemIds() { }

    public static int read(NBTTagCompound tag) {
        if (tag.func_150297_b("idExt", 3)) return tag.func_74762_e("idExt");
        if (tag.func_150297_b("id", 3)) return tag.func_74762_e("id");
        if (tag.func_150297_b("id", 2)) return tag.func_74765_d("id");
        return 0;
    }

    public static void write(NBTTagCompound tag, int id) {
        if (id > 31999) {
            tag.func_74777_a("id", (short) 0);
            tag.func_74768_a("idExt", id);
        } else {
            tag.func_74777_a("id", (short) id);
            // Dropping "idExt" stops a stale larger id from overriding "id" on the next read.
            tag.func_82580_o("idExt");
        }
    }
}

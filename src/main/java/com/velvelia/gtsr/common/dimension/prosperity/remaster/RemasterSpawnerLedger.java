/*
 * Keeps per-node spawner bookkeeping in NBT: spawner-admitted and spawner-dead flags keyed by node
 * and serial, plus a deadCount in a separate state tag. died retires an admitted serial, and
 * compact is a one-time cleanup of settled pairs.
 */
package com.velvelia.gtsr.common.dimension.prosperity.remaster;

import java.util.Iterator;

import net.minecraft.nbt.NBTTagCompound;

final class RemasterSpawnerLedger {

    private RemasterSpawnerLedger() {}

    /** Drops settled admitted/dead entries for a cage once, then marks the ledger version. */
    static boolean compact(NBTTagCompound data, NBTTagCompound state, String node) {
        // Once the marker is written, later calls return false without touching the data.
        if (state.func_74762_e("pendingLedgerVersion") >= 1) return false;
        String admittedPrefix = "spawner-admitted:" + node + ":";
        String deadPrefix = "spawner-dead:" + node + ":";
        for (Iterator<?> iterator = data.func_150296_c().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (key.startsWith(admittedPrefix) && serial(key.substring(admittedPrefix.length()))
                && data.func_74767_n(deadPrefix + key.substring(admittedPrefix.length()))) iterator.remove();
        }
        // This pass must run second because the first pass reads the dead flags that this one
        // deletes.
        for (Iterator<?> iterator = data.func_150296_c().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (key.startsWith(deadPrefix) && serial(key.substring(deadPrefix.length())) && data.func_74767_n(key))
                iterator.remove();
        }
        state.func_74768_a("pendingLedgerVersion", 1);
        return true;
    }

    static boolean died(NBTTagCompound data, NBTTagCompound state, String node, int serial) {
        if (serial < 0) return false;
        String suffix = node + ":" + serial;
        String admitted = "spawner-admitted:" + suffix;
        // Only a serial that is admitted and has no dead flag counts. A repeat call finds the
        // admitted key already removed and returns false, so deadCount rises once per serial.
        if (!data.func_74767_n(admitted) || data.func_74767_n("spawner-dead:" + suffix)) return false;
        data.func_82580_o(admitted);
        state.func_74768_a("deadCount", state.func_74762_e("deadCount") + 1);
        return true;
    }

    private static boolean serial(String text) {
        // Accepts only the canonical form of a non-negative int: 12 passes, while 012 and -1 fail.
        try { int value = Integer.parseInt(text); return value >= 0 && Integer.toString(value).equals(text); }
        catch (NumberFormatException invalid) { return false; }
    }
}

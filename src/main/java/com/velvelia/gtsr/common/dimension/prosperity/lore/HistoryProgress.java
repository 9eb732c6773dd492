/*
 * Records a player's history as bit sets under one compound inside the player's persisted data,
 * and pushes each change to that player. visit and event both go through set, which writes only
 * for a new bit. set then sends a snapshot with open false, so an open journal refreshes.
 * LoreNetwork.send reads the same compound through tag, and JournalEntry.recordConfirmed tests the
 * progress bits.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

/**
 * A player's prosperity history, kept in the player's persisted data so that it survives death
 * and dimension changes: visited places as bits of "progress", realised scenes as bits of
 * "sceneEntries" (bit i for RuinSite.NAMES[i], bit 30 for the giant tree), ended battles as bits of
 * "sceneBattles" and the king flag. Each new bit sends the player a journal update.
 */
public final class HistoryProgress {

    static final String TAG = "gtsrProsperityHistory";

    private HistoryProgress() {}

    public static void visit(EntityPlayer player, int index) {
        set(player, "progress", index);
    }

    public static void event(EntityPlayer player, int index) {
        set(player, "sceneEntries", index);
    }

    /** The player's history compound, created on first use. */
    static NBTTagCompound tag(EntityPlayer player) {
        // Both levels are created when missing, so callers never get null and a new player starts
        // with an empty history.
        NBTTagCompound data = player.getEntityData();
        if (!data.func_74764_b(EntityPlayer.PERSISTED_NBT_TAG))
            data.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        NBTTagCompound persisted = data.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
        if (!persisted.func_74764_b(TAG)) persisted.func_74782_a(TAG, new NBTTagCompound());
        return persisted.func_74775_l(TAG);
    }

    // Bits outside 0..31 and bits already set change nothing and send nothing.
    private static void set(EntityPlayer player, String key, int bit) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
            || bit < 0 || bit > 31) return;
        NBTTagCompound tag = tag(player);
        int value = tag.func_74762_e(key);
        // Shift binds tighter than &, so this tests value & (1 << bit). With value 5 and bit 2 the
        // bit is set and the call returns; with bit 1 it writes 7. Bit 31 is the sign bit, so a
        // full set is a negative int.
        if ((value & 1 << bit) != 0) return;
        tag.func_74768_a(key, value | 1 << bit);
        if (player instanceof EntityPlayerMP) LoreNetwork.send((EntityPlayerMP) player, false);
    }
}

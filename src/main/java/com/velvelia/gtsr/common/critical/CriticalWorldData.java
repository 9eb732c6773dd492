/*
 * Keeps each structure's claim under its id plus a reverse index from packed position to owning
 * id, so a block event finds its structure in one lookup. protect fills a claim and the index,
 * block events flag claims through the index, the structure reads removed, takeChanged and
 * restore, and release clears it all.
 */
package com.velvelia.gtsr.common.critical;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

/**
 * Per-dimension record of the critical structures standing in the world: the positions each one
 * protects, the positions removed from it since it was built, and which solar boiler holds the
 * dimension's night. It is saved with the world, so protection holds before a controller ticks.
 */
public final class CriticalWorldData extends WorldSavedData {

    private static final String NAME = "gtsr_critical";

    /**
     * Insertion-ordered, so claims save and reload in the order structures first protected.
     */
    private final Map<String, Claim> claims = new LinkedHashMap<>();
    /** Structure id of each protected position, for lookups by position. */
    private final Map<Long, String> owners = new HashMap<>();
    /**
     * An empty string means no structure holds the night.
     */
    private String nightHolder = "";

    private static final class Claim {
        final Set<Long> positions = new LinkedHashSet<>();
        final Set<Long> removed = new LinkedHashSet<>();
        /**
         * Set by block removals and changes at owned positions, cleared by takeChanged, and never
         * saved.
         */
        boolean changed;
    }

    public CriticalWorldData(String name) {
        super(name);
    }

    public static CriticalWorldData get(World world) {
        CriticalWorldData data = (CriticalWorldData) world.perWorldStorage.func_75742_a(CriticalWorldData.class, NAME);
        if (data == null) {
            data = new CriticalWorldData(NAME);
            // Registering the new instance makes later calls return this same object and saves it
            // with the world.
            world.perWorldStorage.func_75745_a(NAME, data);
        }
        return data;
    }

    /**
     * x and z keep their low 26 bits and y its low 12, with x in bits 38 to 63, z in 12 to 37 and
     * y in 0 to 11, so pack(1, 64, -1) is 1<<38 | 0x3FFFFFF<<12 | 64.
     */
    static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    static int unpackX(long position) {
        return (int) (position >> 38);
    }

    static int unpackY(long position) {
        // Not sign-extended, so y round-trips only for 0 to 4095.
        return (int) (position & 0xFFF);
    }

    static int unpackZ(long position) {
        // Shifting left 26 moves z's bits to the top, and the arithmetic right shift sign-extends
        // them, so the example's z field comes back as -1.
        return (int) (position << 26 >> 38);
    }

    /** Replaces the structure's protected set; removals at positions it no longer holds are dropped. */
    void protect(String structureId, Collection<Long> positions) {
        Claim claim = claims.computeIfAbsent(structureId, id -> new Claim());
        // The two-argument remove leaves a position alone if another structure has since taken it.
        for (Long position : claim.positions) owners.remove(position, structureId);
        claim.positions.clear();
        claim.positions.addAll(positions);
        // Only removals the new set still holds survive: old set {A, B} with removed {B}, then new
        // set {A, C}, leaves removed empty.
        claim.removed.retainAll(claim.positions);
        // A position another structure held now maps to this one, though the other claim still
        // lists it.
        for (Long position : positions) owners.put(position, structureId);
        func_76185_a();
    }

    /** A position the structure protects again, after it was rebuilt. */
    void restore(String structureId, long position) {
        Claim claim = claims.get(structureId);
        if (claim != null && claim.removed.remove(position)) func_76185_a();
    }

    /** Positions removed from the structure since it was built, in the order they went. */
    Set<Long> removed(String structureId) {
        Claim claim = claims.get(structureId);
        // A copy, so callers can restore positions while iterating it; an unknown id gives an
        // empty set.
        return claim == null ? new LinkedHashSet<>() : new LinkedHashSet<>(claim.removed);
    }

    /** Whether a block at one of the structure's positions changed since the last call. */
    boolean takeChanged(String structureId) {
        Claim claim = claims.get(structureId);
        if (claim == null || !claim.changed) return false;
        claim.changed = false;
        return true;
    }

    public void recordRemovedPlacement(World world, int x, int y, int z, Block removed, int metadata) {
        long position = pack(x, y, z);
        String owner = owners.get(position);
        if (owner == null) return;
        Claim claim = claims.get(owner);
        // Set.add is false for a position already recorded, so breaking it twice neither re-flags
        // nor re-saves.
        if (claim.removed.add(position)) {
            claim.changed = true;
            func_76185_a();
        }
    }

    /** Only positions a structure holds and that are still standing are protected. */
    public boolean protectsPlayerBreak(World world, int x, int y, int z) {
        long position = pack(x, y, z);
        String owner = owners.get(position);
        // A removed position stays owned but no longer blocks breaking until restore takes it
        // back.
        return owner != null && !claims.get(owner).removed.contains(position);
    }

    /** A block changed at this position: its structure is checked again. */
    public void invalidateAt(World world, int x, int y, int z) {
        String owner = owners.get(pack(x, y, z));
        if (owner != null) claims.get(owner).changed = true;
    }

    /** One solar boiler per dimension holds the night; the holder may claim it again. */
    public boolean claimNight(World world, String structureId) {
        // The empty string is the free marker, so it can never become a holder.
        if (structureId == null || structureId.isEmpty()) return false;
        if (nightHolder.isEmpty()) {
            nightHolder = structureId;
            func_76185_a();
        }
        // The holder gets true on every call; any other structure gets false until releaseNight or
        // release frees it.
        return nightHolder.equals(structureId);
    }

    public void releaseNight(String structureId) {
        if (!nightHolder.isEmpty() && nightHolder.equals(structureId)) {
            nightHolder = "";
            func_76185_a();
        }
    }

    public String nightHolder() {
        return nightHolder;
    }

    /** Drops everything the structure holds: its protection, its removals and the night. */
    public void release(String structureId) {
        Claim claim = claims.remove(structureId);
        if (claim != null) for (Long position : claim.positions) owners.remove(position, structureId);
        releaseNight(structureId);
        func_76185_a();
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        claims.clear();
        owners.clear();
        // 10 is the NBT compound tag type, so only a list of compounds is read.
        NBTTagList list = tag.func_150295_c("claims", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            String id = entry.func_74779_i("id");
            Claim claim = new Claim();
            // The reverse index is rebuilt from the saved positions; changed flags start false
            // after a load.
            for (long position : longs(entry.func_74770_j("positions"))) {
                claim.positions.add(position);
                owners.put(position, id);
            }
            for (long position : longs(entry.func_74770_j("removed"))) claim.removed.add(position);
            claims.put(id, claim);
        }
        nightHolder = tag.func_74779_i("night");
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        NBTTagList list = new NBTTagList();
        for (Map.Entry<String, Claim> entry : claims.entrySet()) {
            NBTTagCompound claim = new NBTTagCompound();
            claim.func_74778_a("id", entry.getKey());
            claim.func_74773_a("positions", bytes(entry.getValue().positions));
            claim.func_74773_a("removed", bytes(entry.getValue().removed));
            list.func_74742_a(claim);
        }
        tag.func_74782_a("claims", list);
        tag.func_74778_a("night", nightHolder);
    }

    private static byte[] bytes(Set<Long> positions) {
        // Eight bytes per position in ByteBuffer's default big-endian order; three positions give
        // 24 bytes.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(positions.size() * 8);
        for (long position : positions) buffer.putLong(position);
        return buffer.array();
    }

    private static long[] longs(byte[] bytes) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
        // A length that is not a multiple of 8 drops its trailing bytes.
        long[] result = new long[bytes.length / 8];
        for (int i = 0; i < result.length; i++) result[i] = buffer.getLong();
        return result;
    }
}

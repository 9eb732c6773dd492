/*
 * Decides which blocks may not be broken or blown up; only CriticalMaterials.MaterialBlock
 * instances and GregTechAPI.sBlockMachines can ever be protected. When world.field_72995_K is
 * false the answer comes from CriticalWorldData; when it is true it comes from claims rebuilt from
 * NBT snapshots and kept in the CLIENT map, keyed by source machine state. recordRemoval logs
 * removals of those blocks to CriticalWorldData unless a matching beginOwnedWrite is open on the
 * same thread, so every beginOwnedWrite needs a later endOwnedWrite. filterExplosion strips
 * protected positions from a detonation.
 */
package com.velvelia.gtsr.common.critical;

import gregtech.api.GregTechAPI;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.World;
import net.minecraftforge.event.world.ExplosionEvent;

public final class CriticalBlockProtection {

    /**
     * Weak keys let an otherwise unreferenced machine state drop out with its claim; every access
     * synchronizes on this map because WeakHashMap is not thread safe.
     */
    private static final Map<CriticalMachineState, ClientClaim> CLIENT = new WeakHashMap<>();
    // Block writes performed by the mod itself, which must not be recorded as removals
    private static final ThreadLocal<ArrayDeque<OwnedWrite>> OWNED_WRITES = ThreadLocal.withInitial(ArrayDeque::new);

    private CriticalBlockProtection() {}

    public static void beginOwnedWrite(World world, int x, int y, int z) {
        OWNED_WRITES.get().addLast(new OwnedWrite(world, x, y, z));
    }

    /**
     * The arguments are not consulted and the last pushed entry is removed, so calls must end in
     * reverse order of beginOwnedWrite; calling with nothing open throws NoSuchElementException.
     */
    public static void endOwnedWrite(World world, int x, int y, int z) {
        ArrayDeque<OwnedWrite> writes = OWNED_WRITES.get();
        writes.removeLast();
        if (writes.isEmpty()) OWNED_WRITES.remove();
    }

    public static void recordRemoval(World world, int x, int y, int z, Block removed, int metadata) {
        if (world.field_72995_K
            || !(removed instanceof CriticalMaterials.MaterialBlock || removed == GregTechAPI.sBlockMachines)) return;
        // A match with any open write on this thread, not only the innermost, suppresses
        // recording.
        for (OwnedWrite write : OWNED_WRITES.get())
            if (write.world == world && write.x == x && write.y == y && write.z == z) return;
        CriticalWorldData.get(world).recordRemovedPlacement(world, x, y, z, removed, metadata);
    }

    private static final class OwnedWrite {
        final World world; final int x, y, z;
        OwnedWrite(World w, int x, int y, int z) { this.world = w; this.x = x; this.y = y; this.z = z; }
    }

    public static boolean protects(World world, int x, int y, int z) {
        if (world == null) return false;
        Block block = world.func_147439_a(x, y, z);
        // The block type is checked first, so any other block is never protected whatever the
        // claims say.
        if (!(block instanceof CriticalMaterials.MaterialBlock) && block != GregTechAPI.sBlockMachines) return false;
        if (!world.field_72995_K) return CriticalWorldData.get(world).protectsPlayerBreak(world, x, y, z);
        synchronized (CLIENT) {
            for (Map.Entry<CriticalMachineState, ClientClaim> entry : CLIENT.entrySet()) {
                CriticalMachineState source = entry.getKey();
                CriticalMachineState claim = entry.getValue().state;
                // A claim counts only if its source is in this world, the position lies in the
                // claim's region, the source is still loaded and the claim protects that exact
                // position; the first such claim ends the search.
                if (source.worldObj == world && contains(claim, x, y, z) && isClientSourceLoaded(source)
                    && claim.protectsPlayerBreak(x, y, z)) return true;
            }
            return false;
        }
    }

    private static boolean contains(CriticalMachineState c, int x, int y, int z) {
        // The region is half-open: the origin is inclusive and origin plus size is exclusive, so
        // originX 10 with size 3 covers x 10, 11 and 12.
        return x >= c.getOriginX() && x < c.getOriginX() + c.getRegionSize()
            && y >= c.getOriginY() && y < c.getOriginY() + c.getRegionHeight()
            && z >= c.getOriginZ() && z < c.getOriginZ() + c.getRegionSize();
    }

    // The source counts as loaded if either its own tile or its render anchor is present
    private static boolean isClientSourceLoaded(CriticalMachineState source) {
        World world = source.worldObj;
        // Shifting right by 4 floors the block coordinate to a chunk coordinate, e.g. x 37 gives 2
        // and x -1 gives -1; the tile must also resolve to this very state object.
        if (world.func_72863_F().func_73149_a(source.xCoord >> 4, source.zCoord >> 4)
            && CriticalMachineState.resolve(world.func_147438_o(source.xCoord, source.yCoord, source.zCoord))
                == source) return true;
        int x = CriticalRenderAnchors.getX(source);
        int z = CriticalRenderAnchors.getZ(source);
        if (!world.func_72863_F().func_73149_a(x >> 4, z >> 4)) return false;
        TileEntity tile = world.func_147438_o(x, CriticalRenderAnchors.getY(source), z);
        if (tile instanceof TileEntityCriticalRenderAnchor) {
            TileEntityCriticalRenderAnchor anchor = (TileEntityCriticalRenderAnchor) tile;
            if (!anchor.func_145837_r() && anchor.getVisualState() == source) return true;
        }
        return false;
    }

    public static void readClientSnapshot(CriticalMachineState source, NBTTagCompound visual) {
        if (source.worldObj == null || !source.worldObj.field_72995_K) return;
        synchronized (CLIENT) {
            // A snapshot without a protection tag clears any claim held for this source.
            if (!visual.func_74764_b("protection")) { CLIENT.remove(source); return; }
            NBTTagCompound snapshot = visual.func_74775_l("protection");
            ClientClaim current = CLIENT.get(source);
            // The same position with an equal snapshot keeps the existing claim instead of
            // rebuilding it.
            if (current != null && current.state.worldObj == source.worldObj
                && current.state.xCoord == source.xCoord && current.state.yCoord == source.yCoord
                && current.state.zCoord == source.zCoord && current.snapshot.equals(snapshot)) return;
            // The claim is a fresh state placed at the source's coordinates that holds only what
            // readProtectionSnapshot reads; the stored compound is what the next call compares
            // against.
            CriticalMachineState claim = new CriticalMachineState();
            claim.worldObj = source.worldObj; claim.xCoord = source.xCoord;
            claim.yCoord = source.yCoord; claim.zCoord = source.zCoord;
            claim.readProtectionSnapshot(snapshot);
            CLIENT.put(source, new ClientClaim(claim, (NBTTagCompound) snapshot.func_74737_b()));
        }
    }

    private static final class ClientClaim {
        final CriticalMachineState state; final NBTTagCompound snapshot;
        ClientClaim(CriticalMachineState s, NBTTagCompound n) { state = s; snapshot = n; }
    }

    public static void unloadClientWorld(World world) {
        // Claims are dropped if either the source or the claim points at the unloaded world, so
        // neither keeps matching later lookups.
        synchronized (CLIENT) { CLIENT.entrySet().removeIf(e ->
            e.getKey().worldObj == world || e.getValue().state.worldObj == world); }
    }

    public static void filterExplosion(ExplosionEvent.Detonate event) {
        if (event.world.field_72995_K) return;
        Iterator<ChunkPosition> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            ChunkPosition p = it.next();
            // Removing through the iterator edits the event's affected list in place, so the
            // protected blocks stay out of the detonation.
            if (protects(event.world, p.field_151329_a, p.field_151327_b, p.field_151328_c)) it.remove();
        }
    }
}

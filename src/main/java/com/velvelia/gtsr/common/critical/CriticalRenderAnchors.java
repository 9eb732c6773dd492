/*
 * Places, refreshes and removes a single render-anchor block tied to a critical machine, acting
 * only when the world's field_72995_K flag is false. The anchor's position comes from the machine
 * state: getX and getZ pass the controller's X and a depth of 34 for geometry version 2 (32
 * otherwise) to the state's block conversion, and getY adds 1 to the origin and controller Y, or 2
 * for version-2 layouts at revision 30 or later. ensure keeps the anchor in step with the machine
 * by syncing an owned anchor or creating one, while remove deletes owned anchors at the computed
 * spot. register adds the block and tile entity to the game registry once.
 */
package com.velvelia.gtsr.common.critical;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public final class CriticalRenderAnchors {
    public static final Block BLOCK = new BlockCriticalRenderAnchor();
    /**
     * Keeps register from adding the block and tile entity a second time.
     */
    private static boolean registered;

    private CriticalRenderAnchors() {}

    public static int getX(CriticalMachineState s) {
        return s.blockWorldX(s.getControllerX(), s.getGeometryVersion() == 2 ? 34 : 32);
    }

    public static int getY(CriticalMachineState s) {
        return s.getOriginY() + s.getControllerY() +
            (s.getGeometryVersion() == 2 && s.getV2LayoutRevision() >= 30 ? 2 : 1);
    }

    public static int getZ(CriticalMachineState s) {
        return s.blockWorldZ(s.getControllerX(), s.getGeometryVersion() == 2 ? 34 : 32);
    }

    public static void register() {
        if (registered) return;
        GameRegistry.registerBlock(BLOCK, CriticalMaterials.ConstructionOnlyItemBlock.class, "critical_render_anchor");
        GameRegistry.registerTileEntity(TileEntityCriticalRenderAnchor.class, "gtsr.critical.render_anchor");
        registered = true;
    }

    /**
     * Same as ensure with independentLoomPresent false, so the anchor is kept only while an
     * installation exists.
     */
    public static void ensure(CriticalMachineState s) {
        ensure(s, false);
    }

    /**
     * Acts only when the host tile entity is still the one at the state's own position, so a state
     * whose block was replaced does nothing.
     */
    public static void ensure(CriticalMachineState s, boolean independentLoomPresent) {
        if (s.worldObj == null || s.worldObj.field_72995_K) return;
        if (s.getHost() == null ||
            s.worldObj.func_147438_o(s.xCoord, s.yCoord, s.zCoord) != s.getHost()) return;
        // An installation needs a non-empty structure id and a non-zero state; with neither this
        // nor the loom flag the anchor is removed instead of placed.
        boolean installation = !s.getStructureId().isEmpty() && s.getState() != 0;
        if (!independentLoomPresent && !installation) {
            remove(s);
            return;
        }
        int x = getX(s), y = getY(s), z = getZ(s);
        if (!s.worldObj.func_72899_e(x, y, z)) return;
        // For version-2 revision-30+ layouts getY is one higher, so an owned anchor directly below
        // the current spot is deleted, leaving one anchor per machine.
        if (s.getGeometryVersion() == 2 && s.getV2LayoutRevision() >= 30) {
            TileEntity lower = s.worldObj.func_147438_o(x, y - 1, z);
            if (lower instanceof TileEntityCriticalRenderAnchor &&
                ((TileEntityCriticalRenderAnchor) lower).ownedBy(s))
                s.worldObj.func_147468_f(x, y - 1, z);
        }
        TileEntity tile = s.worldObj.func_147438_o(x, y, z);
        // An owned anchor already in place is only resynced; the flag passed is always true here,
        // since the false case returned above.
        if (tile instanceof TileEntityCriticalRenderAnchor && ((TileEntityCriticalRenderAnchor) tile).ownedBy(s)) {
            ((TileEntityCriticalRenderAnchor) tile).syncFrom(s, independentLoomPresent || installation);
            return;
        }
        // An anchor not owned by s is never replaced; a new block is set only when func_147437_c
        // holds at the spot, and its new tile entity is synced the same way.
        if (s.worldObj.func_147437_c(x, y, z) && s.worldObj.func_147465_d(x, y, z, BLOCK, 0, 3)) {
            TileEntity created = s.worldObj.func_147438_o(x, y, z);
            if (created instanceof TileEntityCriticalRenderAnchor)
                ((TileEntityCriticalRenderAnchor) created).syncFrom(s, independentLoomPresent || installation);
        }
    }

    public static void remove(CriticalMachineState s) {
        remove(s, s.getStructureFacing());
    }

    /**
     * Takes the facing as a parameter instead of using getX/getZ, so anchors laid out under
     * another facing can be found; the offset is rotated from the controller's own xCoord/zCoord,
     * e.g. version 2 with controllerZ 4 gives depth 30.
     */
    static void remove(CriticalMachineState s, ForgeDirection facing) {
        if (s.worldObj == null || s.worldObj.field_72995_K) return;
        int depth = (s.getGeometryVersion() == 2 ? 34 : 32) - s.getControllerZ();
        int x = s.xCoord + CriticalStructureAlignment.rotateX(0, depth, facing);
        int y = getY(s);
        int z = s.zCoord + CriticalStructureAlignment.rotateZ(0, depth, facing);
        if (s.worldObj.func_72899_e(x, y, z)) {
            TileEntity tile = s.worldObj.func_147438_o(x, y, z);
            if (tile instanceof TileEntityCriticalRenderAnchor && ((TileEntityCriticalRenderAnchor) tile).ownedBy(s))
                s.worldObj.func_147468_f(x, y, z);
        }
        // Also clears an owned anchor one below, matching the cleanup in ensure.
        if (s.getGeometryVersion() == 2 && s.getV2LayoutRevision() >= 30 &&
            s.worldObj.func_72899_e(x, y - 1, z)) {
            TileEntity lower = s.worldObj.func_147438_o(x, y - 1, z);
            if (lower instanceof TileEntityCriticalRenderAnchor && ((TileEntityCriticalRenderAnchor) lower).ownedBy(s))
                s.worldObj.func_147468_f(x, y - 1, z);
        }
    }
}

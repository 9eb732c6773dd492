/*
 * Mirrors a critical machine's visual data in a tile entity that does not tick, storing the
 * owner's coordinates and a copy of its visual NBT. A machine pushes state through syncFrom, which
 * skips unchanged data and slows clock-only changes, then flags the block so clients get the save
 * tag as a description packet. The client loads that tag and redraws, and getVisualState rebuilds
 * a reused CriticalMachineState for rendering and bounds. Loading, validation, invalidation and
 * chunk unload keep CriticalLoomProxyVisibility up to date.
 */
package com.velvelia.gtsr.common.critical;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;

public final class TileEntityCriticalRenderAnchor extends TileEntity {

    /**
     * Every getVisualState call returns this one instance. Its data is reread only when the world
     * changes or applyDescriptor runs.
     */
    private final CriticalMachineState visual = new CriticalMachineState();

    private NBTTagCompound descriptor = new NBTTagCompound();
    private int ownerX;
    private int ownerY;
    private int ownerZ;
    /**
     * Long.MIN_VALUE means no sync has happened yet, so the first call is never throttled.
     */
    private long lastSync = Long.MIN_VALUE;

    @Override
    public boolean canUpdate() {
        return false;
    }

    public boolean ownedBy(CriticalMachineState state) {
        // Coordinates must match first. A non-empty visualHostId then decides ownership; an empty
        // one falls back to comparing structureId.
        if (ownerX != state.xCoord || ownerY != state.yCoord || ownerZ != state.zCoord) {
            return false;
        }
        String hostId = descriptor.func_74779_i("visualHostId");
        return hostId.isEmpty() ? descriptor.func_74779_i("structureId").equals(state.getStructureId())
                : hostId.equals(state.getVisualHostId());
    }

    public void syncFrom(CriticalMachineState state) {
        syncFrom(state, true);
    }

    public void syncFrom(CriticalMachineState state, boolean loomVisible) {
        NBTTagCompound next = state.getVisualData();
        next.func_74778_a("visualHostId", state.getVisualHostId());
        next.func_74757_a("loomVisible", loomVisible);
        // The same owner with an identical descriptor has nothing new to send.
        if (ownedBy(state) && descriptor.equals(next)) {
            return;
        }
        long now = field_145850_b.func_82737_E();
        // Clock-only changes wait 20 ticks. With lastSync 100 and now 115, a changed cycleTicks is
        // skipped; at now 120 the gap is 20 and the update goes out. The now >= lastSync check
        // lets a world time that went backwards through.
        if (ownedBy(state) && sameStatus(descriptor, next) && lastSync != Long.MIN_VALUE
                && now >= lastSync && now - lastSync < 20L) {
            return;
        }
        ownerX = state.xCoord;
        ownerY = state.yCoord;
        ownerZ = state.zCoord;
        // A copy is stored, so later edits to next cannot change the descriptor.
        descriptor = (NBTTagCompound) next.func_74737_b();
        lastSync = now;
        func_70296_d();
        // The tile is marked dirty for saving, and the block is marked for update so clients
        // receive the description packet.
        field_145850_b.func_147471_g(field_145851_c, field_145848_d, field_145849_e);
    }

    private static boolean sameStatus(NBTTagCompound previous, NBTTagCompound next) {
        // Both tags are copied before the four clock keys are removed, so the stored descriptor is
        // left whole.
        NBTTagCompound a = (NBTTagCompound) previous.func_74737_b();
        NBTTagCompound b = (NBTTagCompound) next.func_74737_b();
        String[] clock = { "cycleTicks", "constructionElapsed", "cursor", "status" };
        for (String key : clock) {
            a.func_82580_o(key);
            b.func_82580_o(key);
        }
        return a.equals(b);
    }

    public boolean isLoomVisible() {
        // An explicit loomVisible wins. Without that key, the descriptor counts as visible when it
        // names a structure.
        return descriptor.func_74764_b("loomVisible") ? descriptor.func_74767_n("loomVisible")
                : !descriptor.func_74779_i("structureId").isEmpty();
    }

    public CriticalMachineState getVisualState() {
        // Owner coordinates are refreshed on every call, but visual data is reloaded only when the
        // world reference differs from the last call.
        boolean worldChanged = visual.worldObj != field_145850_b;
        visual.worldObj = field_145850_b;
        visual.xCoord = ownerX;
        visual.yCoord = ownerY;
        visual.zCoord = ownerZ;
        if (worldChanged) {
            visual.readVisualData(descriptor);
        }
        return visual;
    }

    private void applyDescriptor() {
        getVisualState().readVisualData(descriptor);
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74768_a("ownerX", ownerX);
        tag.func_74768_a("ownerY", ownerY);
        tag.func_74768_a("ownerZ", ownerZ);
        tag.func_74782_a("visual", descriptor.func_74737_b());
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        ownerX = tag.func_74762_e("ownerX");
        ownerY = tag.func_74762_e("ownerY");
        ownerZ = tag.func_74762_e("ownerZ");
        descriptor = (NBTTagCompound) tag.func_74775_l("visual").func_74737_b();
        // On the server, or before a world is attached, loaded data is marked invalid and the loom
        // hidden until syncFrom runs again. Client packets keep the flags as sent.
        if (field_145850_b == null || !field_145850_b.field_72995_K) {
            descriptor.func_74757_a("valid", false);
            descriptor.func_74757_a("loomVisible", false);
        }
        applyDescriptor();
        CriticalLoomProxyVisibility.refresh(this);
    }

    @Override
    public void func_145829_t() {
        super.func_145829_t();
        CriticalLoomProxyVisibility.refresh(this);
    }

    @Override
    public void func_145843_s() {
        // The anchor leaves the visibility registry both on invalidation and on chunk unload.
        CriticalLoomProxyVisibility.remove(this);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        CriticalLoomProxyVisibility.remove(this);
        super.onChunkUnload();
    }

    @Override
    public Packet func_145844_m() {
        NBTTagCompound tag = new NBTTagCompound();
        func_145841_b(tag);
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 1, tag);
    }

    @Override
    public void onDataPacket(NetworkManager network, S35PacketUpdateTileEntity packet) {
        // The packet reuses the load path. On the client the world is remote, so the flags
        // survive, and then only this block is redrawn.
        func_145839_a(packet.func_148857_g());
        if (field_145850_b != null) {
            field_145850_b.func_147458_c(field_145851_c, field_145848_d, field_145849_e,
                    field_145851_c, field_145848_d, field_145849_e);
        }
    }

    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        // Bounds come from the visual state placed at the owner's coordinates, not from this
        // block.
        return getVisualState().getRenderBoundingBox();
    }

    @Override
    public double func_145833_n() {
        // This value is a squared distance, so the anchor renders up to 512 blocks away.
        return 512.0D * 512.0D;
    }
}

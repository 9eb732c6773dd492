/*
 * Stores which site, role, node, objective and zone a ruin mechanism belongs to, copied from a
 * RuinsBlueprint.Node by initialize. func_145841_b and func_145839_a write and read the same five
 * keys, and func_145844_m packs that write into an update packet that onDataPacket reads back, so
 * saving and client sync share one format.
 */
package com.velvelia.gtsr.common.dimension.prosperity.echo;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;

public final class TileRuinMechanism extends TileEntity {

    /**
     * Empty strings and -1 indices mark a tile that initialize has not yet filled.
     */
    public String siteId = "";
    public String role = "";
    public int nodeIndex = -1;
    public int objectiveIndex = -1;
    public int zone = -1;

    public void initialize(String siteId, RuinsBlueprint.Node node) {
        this.siteId = siteId;
        this.role = node.role;
        this.nodeIndex = node.index;
        this.objectiveIndex = node.objectiveIndex;
        this.zone = node.zone;
        this.func_70296_d();
        // Mark the block so the new data is sent to clients
        field_145850_b.func_147471_g(field_145851_c, field_145848_d, field_145849_e);
    }

    @Override
    public void func_145839_a(NBTTagCompound compound) {
        super.func_145839_a(compound);
        siteId = compound.func_74779_i("siteId");
        role = compound.func_74779_i("role");
        nodeIndex = compound.func_74762_e("nodeIndex");
        objectiveIndex = compound.func_74762_e("objectiveIndex");
        zone = compound.func_74762_e("zone");
    }

    @Override
    public void func_145841_b(NBTTagCompound compound) {
        super.func_145841_b(compound);
        // Keys here must match those read in func_145839_a, or saved values come back lost.
        compound.func_74778_a("siteId", siteId);
        compound.func_74778_a("role", role);
        compound.func_74768_a("nodeIndex", nodeIndex);
        compound.func_74768_a("objectiveIndex", objectiveIndex);
        compound.func_74768_a("zone", zone);
    }

    @Override
    public Packet func_145844_m() {
        NBTTagCompound compound = new NBTTagCompound();
        // Reusing func_145841_b means any field added there also reaches clients.
        func_145841_b(compound);
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 1, compound);
    }

    @Override
    public void onDataPacket(NetworkManager manager, S35PacketUpdateTileEntity packet) {
        // Replaces all five fields with the values the packet carries.
        func_145839_a(packet.func_148857_g());
    }
}

/*
 * Holds the spacetime altar's identity and activation flag in a tile entity and keeps them in step
 * across saves and clients. instanceId makes the id lazily, and only when a world is attached and
 * its field_72995_K flag is false, so a client only ever holds an id the server sent. Saving goes
 * through instanceId, so writing the tile fills in a missing id. The update packet reuses that
 * same write, and onDataPacket feeds the received tag back through the read method, so a client
 * ends up with the server's id and activated flag.
 */
package com.velvelia.gtsr.common.dimension.prosperity.altar;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;

/**
 * The spacetime altar's story, held by a story node. Its instance id ("altarInstance", made once on
 * the server and sent to clients) names this altar, so that a reading of a replaced altar is
 * refused; "activated" records that a reader activated it.
 */
public final class TileSpacetimeAltarStory extends TileEntity {

    private String instance = "";
    private boolean activated;

    public String instanceId() {
        // With no world attached, or on the client, the current id (possibly empty) is returned as
        // is and nothing is generated.
        if (instance.isEmpty() && field_145850_b != null && !field_145850_b.field_72995_K) {
            instance = UUID.randomUUID().toString();
            func_70296_d();
        }
        return instance;
    }

    public boolean isActivated() {
        return activated;
    }

    /** Activates the altar once; false if it already was. */
    boolean activate() {
        // A second call returns false without touching the world; nothing in this class clears the
        // flag except a read that loads false.
        if (activated) return false;
        activated = true;
        func_70296_d();
        field_145850_b.func_147471_g(field_145851_c, field_145848_d, field_145849_e);
        return true;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        String saved = tag.func_74779_i("altarInstance");
        // Ids outside 1 to 120 characters are not this altar's; a new one is made when asked.
        instance = saved.length() > 120 ? "" : saved;
        activated = tag.func_74767_n("activated");
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74778_a("altarInstance", instanceId());
        tag.func_74757_a("activated", activated);
    }

    @Override
    public Packet func_145844_m() {
        NBTTagCompound tag = new NBTTagCompound();
        func_145841_b(tag);
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 1, tag);
    }

    @Override
    public void onDataPacket(NetworkManager manager, S35PacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
    }
}

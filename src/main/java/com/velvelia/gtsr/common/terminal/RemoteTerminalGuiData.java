/*
 * Gui data for a machine terminal in one of two forms. The local form uses the player's position
 * and dimension. The remote form carries a dimension, a terminal kind and an optional Grant. For
 * remote data, the world and tile entity come through the Grant, and canUseRemote decides access.
 */
package com.velvelia.gtsr.common.terminal;

import com.cleanroommc.modularui.factory.PosGuiData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class RemoteTerminalGuiData extends PosGuiData {

    public final boolean remote;
    public final int targetDimension;
    public final MachineTerminalHistory.Kind terminalKind;
    private final MachineTerminalHistory.Grant grant;

    /**
     * Local form: remote is false, so canUseRemote always returns false and lookups defer to
     * PosGuiData.
     */
    public RemoteTerminalGuiData(EntityPlayer player, int x, int y, int z) {
        super(player, x, y, z);
        this.remote = false;
        this.targetDimension = player.field_71093_bK;
        this.terminalKind = null;
        this.grant = null;
    }

    RemoteTerminalGuiData(EntityPlayer player, int x, int y, int z, int dimension, MachineTerminalHistory.Kind kind,
        MachineTerminalHistory.Grant grant) {
        super(player, x, y, z);
        this.remote = true;
        this.targetDimension = dimension;
        this.terminalKind = kind;
        this.grant = grant;
    }

    /**
     * Copies every field, and the copy shares the source's Grant reference.
     */
    protected RemoteTerminalGuiData(RemoteTerminalGuiData source) {
        super(source.getPlayer(), source.getX(), source.getY(), source.getZ());
        this.remote = source.remote;
        this.targetDimension = source.targetDimension;
        this.terminalKind = source.terminalKind;
        this.grant = source.grant;
    }

    @Override
    public World getWorld() {
        // Remote data with a Grant reads the world from the granted base tile instead of the
        // player's world.
        return remote && grant != null ? grant.base.getWorld() : super.getWorld();
    }

    @Override
    public TileEntity getTileEntity() {
        if (!remote) return super.getTileEntity();
        // Resolves the tile from the Grant's entry on each call. Remote data without a Grant, such
        // as data read from a packet, yields null.
        return grant == null ? null : (TileEntity) MachineTerminalHistory.resolve(grant.entry);
    }

    public boolean canUseRemote(EntityPlayer player) {
        // Requires the same player object, a false field_70128_L and remote data. After that, a
        // client world (field_72995_K) is enough, while the server side also needs a Grant that
        // passes valid.
        return player == getPlayer() && !player.field_70128_L
            && remote
            && (player.field_70170_p.field_72995_K || grant != null && grant.valid(player));
    }
}

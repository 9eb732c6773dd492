// Stand-in for ModularUI2 (host GUI library, not served): UI data for a block position in the player's world.
package com.cleanroommc.modularui.factory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;

public class PosGuiData extends GuiData {
    private final int x;
    private final int y;
    private final int z;

    public PosGuiData(EntityPlayer player, int x, int y, int z) {
        super(player);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public TileEntity getTileEntity() {
        return getWorld() == null ? null : getWorld().func_147438_o(x, y, z);
    }

    /** The squared distance from the player to the block's centre. */
    public double getSquaredDistance(EntityPlayer player) {
        double dx = x + 0.5 - player.field_70165_t;
        double dy = y + 0.5 - player.field_70163_u;
        double dz = z + 0.5 - player.field_70161_v;
        return dx * dx + dy * dy + dz * dz;
    }
}

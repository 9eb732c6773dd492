// Stand-in for ModularUI2 (host GUI library, not served): what a UI is opened with: at least the player.
package com.cleanroommc.modularui.factory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class GuiData {
    private final EntityPlayer player;

    public GuiData(EntityPlayer player) {
        this.player = player;
    }

    public EntityPlayer getPlayer() { return player; }

    public World getWorld() { return player.field_70170_p; }

    public boolean isClient() { return player.field_70170_p != null && player.field_70170_p.field_72995_K; }
}

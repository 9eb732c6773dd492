// Stand-in for ModularUI 1 (host GUI library, not served): what a window is built for: the player.
package com.gtnewhorizons.modularui.api.screen;

import net.minecraft.entity.player.EntityPlayer;

public class UIBuildContext {
    protected final EntityPlayer player;

    public UIBuildContext(EntityPlayer player) {
        this.player = player;
    }

    public EntityPlayer getPlayer() { return player; }
}

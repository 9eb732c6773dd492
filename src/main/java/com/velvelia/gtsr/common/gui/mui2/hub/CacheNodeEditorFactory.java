/*
 * Entry point for the cache node editor: register activates the shared node factory once, and open
 * hands the player and tile to the hub terminal factory as a CACHE_NODE terminal.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import com.velvelia.gtsr.common.terminal.TerminalUiType;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;

public final class CacheNodeEditorFactory {
    private CacheNodeEditorFactory() {}

    public static void register() {
        HubTerminalFactory.NODE.registerInstance();
    }

    public static boolean open(EntityPlayer player, IGregTechTileEntity base) {
        return HubTerminalFactory.open(TerminalUiType.CACHE_NODE, player, base);
    }
}

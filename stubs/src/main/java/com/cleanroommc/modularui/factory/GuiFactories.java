// Stand-in for ModularUI2 (host GUI library, not served): the factories ModularUI2 registers itself.
package com.cleanroommc.modularui.factory;

public final class GuiFactories {
    private GuiFactories() {}

    public static TileEntityGuiFactory tileEntity() {
        return TileEntityGuiFactory.INSTANCE;
    }
}

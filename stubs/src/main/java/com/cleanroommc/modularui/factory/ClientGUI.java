// Stand-in for ModularUI2 (host GUI library, not served): shows screens on the client (no window here: the shown screen is the current one).
package com.cleanroommc.modularui.factory;

import com.cleanroommc.modularui.screen.ModularScreen;

import net.minecraft.client.Minecraft;

public final class ClientGUI {
    /** The screen size screens are laid out for without a window: the host's default 854x480 at GUI scale 2. */
    static final int DEFAULT_WIDTH = 427;
    static final int DEFAULT_HEIGHT = 240;

    private ClientGUI() {}

    /** Shows the screen, closing the one shown before. */
    public static void open(ModularScreen screen) {
        ModularScreen previous = ModularScreen.getCurrent();
        if (previous != null && previous != screen) previous.close();
        Minecraft minecraft = Minecraft.func_71410_x();
        // It takes the place of a plain screen shown before it.
        if (minecraft != null && minecraft.field_71462_r != null) minecraft.func_147108_a(null);
        ModularScreen.setCurrent(screen);
        screen.onOpen();
        int width = minecraft == null ? DEFAULT_WIDTH : Math.max(1, minecraft.field_71443_c / 2);
        int height = minecraft == null ? DEFAULT_HEIGHT : Math.max(1, minecraft.field_71440_d / 2);
        screen.onResize(width, height);
    }

    /** Hides the current screen. */
    public static void close() {
        ModularScreen previous = ModularScreen.getCurrent();
        ModularScreen.setCurrent(null);
        if (previous != null) previous.close();
    }
}

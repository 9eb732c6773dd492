package com.velvelia.miaokatzecore.client.camera;

import java.util.function.Supplier;

/** Tracks whether the currently visible pause menu belongs to camera preview. */
final class CameraPauseLifecycle {
    private int automaticDepth;
    private Object automaticScreen;
    private Object automaticWorld;

    void pause(Object world, Runnable openMenu, Supplier<Object> installedMenu) {
        // A depth counter, so automatic() stays true until the outermost pause call returns, even
        // if openMenu throws.
        automaticDepth++;
        try {
            openMenu.run();
        } finally {
            automaticDepth--;
            // Remember only the menu that was actually installed, if any.
            automaticScreen = installedMenu.get();
            // The world is stored only with an installed menu. A null screen therefore never
            // matches afterwards.
            automaticWorld = automaticScreen == null ? null : world;
        }
    }

    boolean automatic() {
        return automaticDepth != 0;
    }

    boolean screen(Object screen, Object world) {
        // While opening, any screen counts; afterwards the recorded screen and
        // world must both match.
        return screen != null && world != null && (automatic()
                || screen == automaticScreen && world == automaticWorld);
    }

    void observe(Object screen, Object world) {
        // Once the visible screen or world differs, the record is forgotten. A later return to the
        // same screen is then not treated as automatic.
        if (!automatic() && (screen != automaticScreen || world != automaticWorld)) {
            automaticScreen = null;
            automaticWorld = null;
        }
    }
}

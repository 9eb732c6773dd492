// Stand-in for GTNHLib (host, not served): only what the project calls.
package com.gtnewhorizon.gtnhlib.client.renderer;

import net.minecraft.client.renderer.Tessellator;

/**
 * Hands each thread its tessellator: the shared one on the client thread, which is the thread that
 * first used this class.
 */
public class TessellatorManager {
    private static final Thread mainThread = Thread.currentThread();
    private static final ThreadLocal<Tessellator> theTessellator = ThreadLocal.withInitial(Tessellator::new);

    public static boolean isOnMainThread() { return Thread.currentThread() == mainThread; }

    public static Tessellator get() { return isOnMainThread() ? Tessellator.field_78398_a : theTessellator.get(); }

    /** Nothing captures tessellator output in the stand-in. */
    public static boolean isCurrentlyCapturing() { return false; }

    public static int getDirectCaptureDepth() { return 0; }
}

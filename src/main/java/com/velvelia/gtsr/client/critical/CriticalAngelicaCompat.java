package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.BlockCriticalRenderAnchor;
import com.velvelia.gtsr.common.critical.CriticalMaterials;
import com.velvelia.gtsr.common.critical.TileEntityCriticalRenderAnchor;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;

/** Optional Angelica hooks, resolved by reflection. */
@SideOnly(Side.CLIENT)
public final class CriticalAngelicaCompat {
    /**
     * One flag per thread; null means no capture is active on that thread.
     */
    private static final ThreadLocal<Boolean> CAPTURE = new ThreadLocal<Boolean>();

    private CriticalAngelicaCompat() {}

    /** Registers the anchor tile entity with Angelica's dynamic render bounds, if Angelica is present. */
    public static void register() {
        try {
            Class<?> registry = Class.forName(
                "com.gtnewhorizons.angelica.rendering.TileEntityRenderBoundsRegistry");
            registry.getMethod("registerDynamicClass", String.class).invoke(null,
                TileEntityCriticalRenderAnchor.class.getName());
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Angelica is optional; its absence must not affect vanilla rendering.
        } catch (ReflectiveOperationException ex) {
            // Angelica is present but the call failed, so the failure is raised instead of
            // ignored.
            throw new IllegalStateException("Cannot register Critical's dynamic Angelica render bounds", ex);
        }
    }

    /** Marks whether the block being rendered is one of Critical's; returns the previous state. */
    public static Boolean beginCapture(Block block) {
        // The previous value is returned so a nested capture can put it back through endCapture.
        Boolean previous = CAPTURE.get();
        CAPTURE.set(block instanceof CriticalMaterials.MaterialBlock
            || block instanceof BlockCriticalRenderAnchor);
        return previous;
    }

    /** Whether the current render is one of Critical's own TESR dispatches. */
    public static boolean isCapturing() {
        return Boolean.TRUE.equals(CAPTURE.get());
    }

    public static void endCapture(Boolean previous) {
        // Null means no capture was active before, so the entry is removed instead of being stored
        // as false.
        if (previous == null) {
            CAPTURE.remove();
        } else {
            CAPTURE.set(previous);
        }
    }
}

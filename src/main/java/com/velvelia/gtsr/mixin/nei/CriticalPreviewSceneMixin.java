/*
 * Swaps the world-scene renderer's block pass for cached geometry when its dummy world is marked
 * as a critical preview. The constructor hook stores the world, gtsr$cache builds one
 * CriticalPreviewCache for it on demand, the selection hooks invalidate that cache, and the
 * renderBlocks hook draws from the cache and cancels the original pass. If any check fails, the
 * original rendering runs unchanged.
 */
package com.velvelia.gtsr.mixin.nei;

import com.velvelia.gtsr.client.nei.CriticalPreviewCache;
import com.velvelia.gtsr.client.nei.CriticalPreviewTessellatorSupport;
import com.velvelia.gtsr.client.nei.CriticalPreviewWorld;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "blockrenderer6343.client.renderer.WorldSceneRenderer", remap = false)
public abstract class CriticalPreviewSceneMixin {

    @Shadow
    private RenderBlocks bufferBuilder;

    @Shadow
    private boolean renderAllFaces;

    @Shadow
    private Consumer<Object> onRender;

    @Shadow
    public LongSet renderedBlocks;

    @Unique
    private World gtsr$previewWorld;

    @Unique
    private CriticalPreviewCache gtsr$previewCache;

    @Inject(method = "<init>",
        at = @At("RETURN"),
        require = 1)
    private void gtsr$rememberWorld(@Coerce World world, CallbackInfo ci) {
        gtsr$previewWorld = world;
    }

    @Unique
    private CriticalPreviewCache gtsr$cache() {
        if (gtsr$previewWorld instanceof CriticalPreviewWorld wrapper &&
            wrapper.gtsr$isCriticalPreview()) {
            if (gtsr$previewCache == null) {
                gtsr$previewCache = new CriticalPreviewCache(gtsr$previewWorld);
            }
            return gtsr$previewCache;
        }
        return null;
    }

    @Inject(method = { "resetRenderedBlocks", "setRenderAllFaces" },
        at = @At("RETURN"),
        require = 2)
    private void gtsr$selectionChanged(CallbackInfo ci) {
        if (gtsr$previewCache != null) {
            gtsr$previewCache.invalidate();
        }
    }

    @Inject(method = "renderBlocks",
        at = @At("HEAD"),
        cancellable = true,
        require = 1)
    private void gtsr$appendCachedGeometry(Tessellator tessellator, LongCollection blocks,
        boolean renderShader, CallbackInfo ci) {
        // Only the renderer's own renderedBlocks set qualifies, compared by identity; shader
        // passes, empty sets and tessellators the support check rejects take the original path.
        if (renderShader || blocks != renderedBlocks || blocks.isEmpty() ||
            !CriticalPreviewTessellatorSupport.allows(tessellator)) {
            return;
        }

        CriticalPreviewCache cache = gtsr$cache();
        // A false result from prepare also falls back, leaving ci uncancelled.
        if (cache == null || !cache.prepare(blocks)) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        int previousAmbientOcclusion = minecraft.field_71474_y.field_74348_k;
        // The saved setting is zeroed for the cached draw and put back in the finally block.
        minecraft.field_71474_y.field_74348_k = 0;
        tessellator.func_78382_b();
        try {
            tessellator.func_78380_c(0xF000F0);
            cache.append(tessellator, bufferBuilder, renderAllFaces);
            if (onRender != null) {
                onRender.accept(this);
            }
        } finally {
            // Restoring the setting, drawing and resetting the translation to zero run even if
            // append or the onRender callback throws.
            minecraft.field_71474_y.field_74348_k = previousAmbientOcclusion;
            tessellator.func_78381_a();
            tessellator.func_78373_b(0.0D, 0.0D, 0.0D);
        }
        // Cancelling skips the original renderBlocks body, which would otherwise draw the same
        // blocks a second time.
        ci.cancel();
    }
}

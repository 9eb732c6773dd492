/*
 * Adds a change counter to the dummy preview world, so code holding it as a CriticalPreviewWorld
 * can tell when its contents differ. Counting starts once gtsr$markCriticalPreview is called.
 * After that, each HEAD hook compares the incoming write with the shadowed block, metadata, tile
 * and visible-layer state before the write lands. The hook increments gtsr$previewRevision only
 * when the value really changes, while clear always increments it.
 */
package com.velvelia.gtsr.mixin.nei;

import com.gtnewhorizon.gtnhlib.util.CoordinatePacker;
import com.velvelia.gtsr.client.nei.CriticalPreviewWorld;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "blockrenderer6343.client.world.TrackedDummyWorld", remap = false)
public abstract class CriticalPreviewWorldMixin implements CriticalPreviewWorld {

    @Unique
    private boolean gtsr$criticalPreview;

    /**
     * Only ever increases, so an unchanged value means no counted change since it was read.
     */
    @Unique
    private long gtsr$previewRevision;

    @Shadow
    public Long2ObjectMap<Block> blockMap;

    @Shadow
    public Long2IntMap blockMetaMap;

    @Shadow
    public Long2ObjectMap<TileEntity> tileMap;

    @Shadow
    private int visibleYLevel;

    @Override
    public void gtsr$markCriticalPreview() {
        gtsr$criticalPreview = true;
        gtsr$previewRevision++;
    }

    @Override
    public boolean gtsr$isCriticalPreview() {
        return gtsr$criticalPreview;
    }

    @Override
    public long gtsr$previewRevision() {
        return gtsr$previewRevision;
    }

    @Inject(method = "clear()V",
        at = @At("HEAD"),
        require = 1)
    private void gtsr$worldCleared(CallbackInfo ci) {
        if (gtsr$criticalPreview) {
            gtsr$previewRevision++;
        }
    }

    /**
     * Lists both names the method can have at runtime; require = 1 needs at least one of them to
     * match.
     */
    @Inject(method = { "setBlock(IIILnet/minecraft/block/Block;II)Z",
        "func_147465_d(IIILnet/minecraft/block/Block;II)Z" },
        at = @At("HEAD"),
        require = 1)
    private void gtsr$blockWrite(int x, int y, int z, Block block, int meta, int flags,
        CallbackInfoReturnable<Boolean> cir) {
        if (!gtsr$criticalPreview) {
            return;
        }

        // Air is compared as a null block with metadata 0. Placing a block with meta 3 over the
        // same block with meta 3 counts nothing, while meta 3 over meta 2, or air over a stored
        // block, increments the counter.
        long key = CoordinatePacker.pack(x, y, z);
        Block stored = block == Blocks.field_150350_a ? null : block;
        if (blockMap.get(key) != stored || blockMetaMap.get(key) != (stored == null ? 0 : meta)) {
            gtsr$previewRevision++;
        }
    }

    @Inject(method = { "setBlockMetadataWithNotify(IIIII)Z", "func_72921_c(IIIII)Z" },
        at = @At("HEAD"),
        require = 1)
    private void gtsr$metadataWrite(int x, int y, int z, int meta, int flags,
        CallbackInfoReturnable<Boolean> cir) {
        if (!gtsr$criticalPreview) {
            return;
        }

        long key = CoordinatePacker.pack(x, y, z);
        // Metadata writes at positions with no block entry are not counted.
        if (blockMap.containsKey(key) && blockMetaMap.get(key) != meta) {
            gtsr$previewRevision++;
        }
    }

    @Inject(method = { "setTileEntity(IIILnet/minecraft/tileentity/TileEntity;)V",
        "func_147455_a(IIILnet/minecraft/tileentity/TileEntity;)V" },
        at = @At("HEAD"),
        require = 1)
    private void gtsr$tileWrite(int x, int y, int z, TileEntity tile, CallbackInfo ci) {
        if (gtsr$criticalPreview &&
            tileMap.get(CoordinatePacker.pack(x, y, z)) != tile) {
            gtsr$previewRevision++;
        }
    }

    @Inject(method = { "removeTileEntity(III)V", "func_147475_p(III)V" },
        at = @At("HEAD"),
        require = 1)
    private void gtsr$tileRemoved(int x, int y, int z, CallbackInfo ci) {
        if (gtsr$criticalPreview &&
            tileMap.containsKey(CoordinatePacker.pack(x, y, z))) {
            gtsr$previewRevision++;
        }
    }

    @Inject(method = "setVisibleYLevel(I)V",
        at = @At("HEAD"),
        require = 1)
    private void gtsr$layerChanged(int y, CallbackInfo ci) {
        // Setting the layer to its current value is ignored.
        if (gtsr$criticalPreview && visibleYLevel != y) {
            gtsr$previewRevision++;
        }
    }
}

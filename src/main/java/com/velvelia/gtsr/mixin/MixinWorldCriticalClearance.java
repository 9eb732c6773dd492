/*
 * Watches World block and metadata writes on behalf of two consumers. When the
 * Chunk.setBlockMetadata call inside setBlockMetadataWithNotify reports a change, the block and
 * metadata that were there before are passed to CriticalBlockProtection.recordRemoval. After
 * setBlock or setBlockMetadataWithNotify returns true, CriticalRuntime.changedDuringClearance
 * receives the position.
 */
package com.velvelia.gtsr.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.gtsr.common.critical.CriticalBlockProtection;
import com.velvelia.gtsr.common.critical.CriticalRuntime;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(World.class)
public abstract class MixinWorldCriticalClearance {

    // Records the previous block and metadata when a metadata change goes through, using world coordinates.
    @WrapOperation(
        method = "setBlockMetadataWithNotify",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/chunk/Chunk;setBlockMetadata(IIII)Z"
        ),
        require = 1
    )
    private boolean gtsr$criticalMetadataRemoval(Chunk chunk, int x, int y, int z, int metadata,
            Operation<Boolean> original) {
        // Both reads happen before original.call, so they reflect the chunk as it was before the
        // write.
        Block previous = chunk.func_150810_a(x, y, z);
        int previousMetadata = chunk.func_76628_c(x, y, z);
        boolean changed = original.call(chunk, x, y, z, metadata);
        if (changed) {
            // The wrapped call receives chunk-local x and z, so each chunk field is shifted left
            // by 4 and added to rebuild the world coordinate. For example, 3 << 4 plus 5 gives 53,
            // and -1 << 4 plus 5 gives -11.
            CriticalBlockProtection.recordRemoval((World) (Object) this,
                (chunk.field_76635_g << 4) + x, y, (chunk.field_76647_h << 4) + z,
                previous, previousMetadata);
        }
        return changed;
    }

    @Inject(
        method = "setBlock(IIILnet/minecraft/block/Block;II)Z",
        at = @At("RETURN"),
        require = 1
    )
    private void gtsr$placed(int x, int y, int z, Block block, int metadata, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        // Only placements that return true are reported; a false return forwards nothing.
        if (cir.getReturnValue()) {
            CriticalRuntime.changedDuringClearance((World) (Object) this, x, y, z);
        }
    }

    /**
     * This RETURN hook and the metadata wrap above both apply to setBlockMetadataWithNotify. The
     * wrap records the removal during the call, and this hook reports the position after it
     * returns.
     */
    @Inject(method = "setBlockMetadataWithNotify", at = @At("RETURN"), require = 1)
    private void gtsr$metadata(int x, int y, int z, int metadata, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue()) {
            CriticalRuntime.changedDuringClearance((World) (Object) this, x, y, z);
        }
    }
}

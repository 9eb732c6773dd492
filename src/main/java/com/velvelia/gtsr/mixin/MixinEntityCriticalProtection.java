/*
 * Cancels Entity's func_145774_a at HEAD with false for any block position that
 * CriticalBlockProtection protects, and leaves other positions to the original method. remap =
 * false keeps the method name exactly as written.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.critical.CriticalBlockProtection;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityCriticalProtection {

    // Keeps explosions from destroying protected blocks.
    @Inject(
        method = "func_145774_a",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void gtsr$criticalCanExplode(Explosion explosion, World world, int x, int y,
            int z, Block block, float remainingPower, CallbackInfoReturnable<Boolean> cir) {
        // The explosion, block and remainingPower arguments are ignored; only the world position
        // decides the outcome.
        if (CriticalBlockProtection.protects(world, x, y, z)) cir.setReturnValue(false);
    }
}

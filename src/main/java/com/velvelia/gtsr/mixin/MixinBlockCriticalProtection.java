/*
 * Hooks three Block methods into CriticalBlockProtection. Every breakBlock call reports a removal
 * at HEAD without cancelling. For positions that CriticalBlockProtection protects,
 * getBlockHardness returns -1.0F and removedByPlayer returns false, both cancelling the original.
 * require = 1 on each injector makes the mixin fail to apply if its target is not found.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.critical.CriticalBlockProtection;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Block.class)
public abstract class MixinBlockCriticalProtection {

    /**
     * This hook only records the removal; the original breakBlock still runs afterwards with the
     * same arguments.
     */
    @Inject(
        method = "breakBlock",
        at = @At("HEAD"),
        require = 1
    )
    private void gtsr$criticalRemoved(World world, int x, int y, int z, Block removed,
            int metadata, CallbackInfo ci) {
        CriticalBlockProtection.recordRemoval(world, x, y, z, removed, metadata);
    }

    // Protected blocks report unbreakable hardness.
    @Inject(method = "getBlockHardness", at = @At("HEAD"), cancellable = true, require = 1)
    private void gtsr$criticalHardness(World world, int x, int y, int z,
            CallbackInfoReturnable<Float> cir) {
        if (CriticalBlockProtection.protects(world, x, y, z)) cir.setReturnValue(-1.0F);
    }

    /**
     * The full descriptor selects the overload that takes World, EntityPlayer and three ints;
     * remap = false keeps that name as written.
     */
    @Inject(
        method = "removedByPlayer(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/"
            + "EntityPlayer;III)Z",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void gtsr$criticalPlayerRemoval(World world, EntityPlayer player, int x, int y,
            int z, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the method, so the original removal code never
        // runs for a protected position.
        if (CriticalBlockProtection.protects(world, x, y, z)) cir.setReturnValue(false);
    }
}

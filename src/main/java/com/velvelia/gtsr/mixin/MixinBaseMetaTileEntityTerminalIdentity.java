/*
 * Keeps a per-tile identity state inside GT's BaseMetaTileEntity and exposes it through the
 * MachineTerminalIdentity interface the mixin adds. Two hooks copy that state into and out of the
 * tile's NBT compound, so the value travels with the tile's saved data.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.terminal.MachineTerminalIdentity;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every GT machine tile the identity the terminal history keys its entries by. It is saved
 * with the tile once assigned, so a machine keeps it across chunk and world reloads, and a machine
 * broken and placed again gets a new one.
 */
@Mixin(value = BaseMetaTileEntity.class, remap = false)
public abstract class MixinBaseMetaTileEntityTerminalIdentity implements MachineTerminalIdentity {

    /**
     * One State per tile instance, and final, so the getter and both NBT hooks always work on the
     * same object.
     */
    @Unique
    private final MachineTerminalIdentity.State gtsr$terminalIdentity = new MachineTerminalIdentity.State();

    @Override
    public String gtsr$terminalTargetIdentity() {
        return gtsr$terminalIdentity.identity();
    }

    /**
     * At TAIL, so the identity tags are added after the tile has written its own tags into the
     * same compound.
     */
    @Inject(method = "func_145841_b", at = @At("TAIL"))
    private void gtsr$saveTerminalIdentity(NBTTagCompound tag, CallbackInfo ci) {
        gtsr$terminalIdentity.write(tag);
    }

    /**
     * At TAIL, after the tile's own load has run, so the identity read from the compound is what
     * the tile holds afterwards.
     */
    @Inject(method = "func_145839_a", at = @At("TAIL"))
    private void gtsr$loadTerminalIdentity(NBTTagCompound tag, CallbackInfo ci) {
        gtsr$terminalIdentity.read(tag);
    }
}

/*
 * Lets three singularity machines treat registered pipeless steam sources as steam inputs during
 * their structure check. At the head of checkMachine the machine's list of extra steam sources is
 * emptied, so only sources registered while this check runs are present. The first isEmpty() call
 * inside checkMachine is then wrapped so it reports empty only when there are no piped inputs and
 * PipelessSteamSupport counts no sources. Each target is cast to IAdditionalSteamSourceHolder, so
 * each must implement that interface.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTECriticalSingularityCompressor;
import com.velvelia.gtsr.common.machine.MTEDenseStateManipulator;
import com.velvelia.gtsr.common.machine.MTESteamSingularityEntangler;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.structure.error.StructureError;

import java.util.List;

import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * checkMachine 通过第一个 {@code isEmpty()} 判定蒸汽入口是否存在;
 * 已登记的无管线蒸汽源同样算作蒸汽入口, 只有两者都没有时才视为空.
 */
@Mixin(
    value = {
        MTESteamSingularityEntangler.class,
        MTECriticalSingularityCompressor.class,
        MTEDenseStateManipulator.class },
    remap = false)
public abstract class SingularitySteamStructureMixin {

    // Runs before anything in checkMachine, so sources from an earlier check cannot survive into
    // this one.
    @Inject(method = "checkMachine", at = @At("HEAD"))
    private void gtsr$clearSteamSources(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors,
        CallbackInfo ci) {
        ((IAdditionalSteamSourceHolder) this).gtsr$getAdditionalSteamSources()
            .clear();
    }

    @WrapOperation(method = "checkMachine",
        at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z", ordinal = 0))
    private boolean gtsr$hasSteamSource(List<?> pressureInputs, Operation<Boolean> original) {
        // Example: no piped inputs (original true) and two registered sources gives true && false
        // = false, so the structure counts as having steam input.
        return original.call(pressureInputs) && PipelessSteamSupport.count(this) == 0;
    }
}

/*
 * Gives the mega steam turbine array a list of extra steam-source hatches, exposed through
 * IAdditionalSteamSourceHolder. The list is emptied by clearHatches and resetStructureRegistration
 * and filled by PipelessSteamSupport.add when addPressureSteamToMachineList meets a tile it
 * accepts. Pipeless sources also feed hasPressureSteamHatch, getStoredFluids, steam draining and
 * texture updates. During draining, the original depleteSteamByType runs first, and the sources
 * are drained only if it fails with demand left over.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.llamalad7.mixinextras.sugar.Local;
import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.base.MTESingularityModeMachineBase;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;
import com.velvelia.gtsr.compat.gtnl.PipelessSteamSupport;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 让巨型蒸汽涡轮阵列接受无管线蒸汽源: 结构检查时登记, 存储列表中计入,
 * 原有蒸汽入口不足以支付时从这些来源补扣.
 */
@Mixin(value = MTEMegaSteamTurbineArray.class, remap = false)
public abstract class TurbineSteamSourceMixin extends MTESingularityModeMachineBase<MTEMegaSteamTurbineArray>
    implements IAdditionalSteamSourceHolder {

    /**
     * Final and owned by this machine, so it is cleared in place and the reference the getter
     * hands out stays valid.
     */
    @Unique
    private final List<MTEHatch> gtsr$additionalSteamSources = new ArrayList<>();

    protected TurbineSteamSourceMixin(String aName) {
        super(aName);
    }

    /**
     * Stands in for the target's own method; its body only runs if the shadow fails to bind.
     */
    @Shadow
    private int getCasingTextureIndex() {
        throw new AssertionError();
    }

    @Override
    public List<MTEHatch> gtsr$getAdditionalSteamSources() {
        // Returns the list itself, not a copy, so changes made by callers show up here.
        return gtsr$additionalSteamSources;
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        // Runs after the superclass clear so both kinds of hatch are reset together.
        gtsr$additionalSteamSources.clear();
    }

    // 在超类的存储流体之后追加无管线蒸汽源中的存储
    @SuppressWarnings("UnresolvedMixinReference")
    @Override
    public ArrayList<FluidStack> getStoredFluids() {
        ArrayList<FluidStack> out = super.getStoredFluids();
        // Appends to the superclass's returned list, with source fluids after the ordinary
        // entries.
        out.addAll(PipelessSteamSupport.getStored(this));
        return out;
    }

    // 重新登记结构时丢弃旧的蒸汽源
    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "resetStructureRegistration", at = @At("HEAD"))
    private void gtsr$clearSteamSources(CallbackInfo ci) {
        gtsr$additionalSteamSources.clear();
    }

    // 无管线蒸汽源由 PipelessSteamSupport 登记
    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "addPressureSteamToMachineList", at = @At("HEAD"), cancellable = true)
    private void gtsr$addSteamSource(IGregTechTileEntity tile, int casingIndex,
        CallbackInfoReturnable<Boolean> cir) {
        // When add accepts the tile, the original method is skipped and true is returned;
        // otherwise the original registration runs.
        if (PipelessSteamSupport.add(this, tile, casingIndex)) {
            cir.setReturnValue(true);
        }
    }

    // 有无管线蒸汽源时也视为存在蒸汽入口
    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "hasPressureSteamHatch", at = @At("RETURN"), cancellable = true)
    private void gtsr$hasSteamSource(CallbackInfoReturnable<Boolean> cir) {
        // Only turns false into true; a true result is never changed.
        if (PipelessSteamSupport.count(this) > 0) {
            cir.setReturnValue(true);
        }
    }

    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "depleteSteamByType", at = @At("RETURN"), cancellable = true)
    private void gtsr$payRemainingSteam(SteamTurbineSteamTypes.SteamType steamType, long totalDemand,
        CallbackInfoReturnable<Boolean> cir, @Local(ordinal = 1) long remaining) {
        // remaining is the demand the original left unmet. Example: demand 1000, 600 drained,
        // returns false with remaining 400; a matching source giving 300 leaves 100, and a second
        // giving 200 reaches 0 and returns true. If the sources run out first, the result stays
        // false.
        if (cir.getReturnValue() || remaining <= 0) {
            return;
        }
        for (FluidStack stored : PipelessSteamSupport.getStored(this)) {
            // Only sources holding the same steam type as the demand are drained.
            if (SteamTurbineSteamTypes.classifyFluid(stored) != steamType) {
                continue;
            }
            // 从同类型的无管线蒸汽源中补扣剩余需求
            long drained = PipelessSteamSupport.drain(this, stored, remaining, false);
            remaining -= drained;
            if (remaining <= 0) {
                cir.setReturnValue(true);
                return;
            }
        }
    }

    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "updateAllHatchTextures", at = @At("TAIL"))
    private void gtsr$updateSteamTextures(CallbackInfo ci) {
        int casingTexture = getCasingTextureIndex();
        // Pipeless sources take the casing texture just as ordinary hatches do.
        for (MTEHatch source : gtsr$additionalSteamSources) {
            source.updateTexture(casingTexture);
        }
    }
}

/*
 * Takes over the running tick of GTNL steam multiblocks. When the machine consumes EU (negative
 * lEUt), the per-tick cost is scaled by efficiency and paid from native fuels through
 * GTNLSteamPayment, then cooling is applied from the receipt. If the cost overflows or cannot be
 * paid, the machine stops with POWER_LOSS. On a recipe's first tick a boost may be chosen that
 * cuts its duration to a quarter. The three unique fields carry that choice across ticks and
 * saves: saving writes native duration and progress, and loading divides them back and marks the
 * recipe as resumed. The original onRunningTick body is always skipped.
 */
package com.velvelia.gtsr.mixin.gtnl;

import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.compat.gtnl.GTNLSteamPayment;

import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 接管 GTNL 蒸汽多方块
 * ({@code com.science.gtnl.common.machine.multiMachineBase.SteamMultiMachineBase})
 * 的 onRunningTick: 每 tick 通过 {@link GTNLSteamPayment} 支付蒸汽消耗并处理冷却;
 * 配方开始时若可加速, 则进程时长缩短为四分之一; 付不起时停机.
 */
@Pseudo
@Mixin(
    targets = "com.science.gtnl.common.machine.multiMachineBase.SteamMultiMachineBase",
    remap = false)
public abstract class SteamMultiMachineBaseGTNLMixin {

    /**
     * Set once per recipe on its first tick; decides whether every later payment of that recipe is
     * boosted.
     */
    @Unique
    private boolean gtsr$boostedRecipe;
    /**
     * Unboosted recipe length, kept so saves store the native duration rather than the quartered
     * one.
     */
    @Unique
    private int gtsr$nativeDuration;
    /**
     * Set by loading a boosted recipe so the next tick is not taken as a fresh start even when
     * restored progress is 0; cleared after that tick.
     */
    @Unique
    private boolean gtsr$resumedRecipe;

    @Shadow
    public abstract int depleteInputQuantity(FluidStack required, boolean simulate);

    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "onRunningTick(Lnet/minecraft/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void gtsr$onRunningTickHead(ItemStack controllerStack, CallbackInfoReturnable<Boolean> cir) {
        // 把每 tick 的 EU 消耗按效率换算为需支付的能量
        MTESteamMultiBlockBase<?> self = (MTESteamMultiBlockBase<?>) (Object) this;
        // Zero or positive lEUt skips payment entirely and the tick just reports true.
        if (self.lEUt < 0) {
            // Negating Long.MIN_VALUE overflows, and any value above this bound would overflow
            // once multiplied by 10000 below, so both stop the machine.
            if (self.lEUt == Long.MIN_VALUE || -self.lEUt > 922_337_203_685_477L) {
                self.stopMachine(ShutDownReasonRegistry.POWER_LOSS);
                cir.setReturnValue(false);
                return;
            }
            // Efficiency is floored at 1000: lEUt -32 at efficiency 10000 costs 32, at 5000 costs
            // 64, and at 0 costs 320.
            long costing = -self.lEUt * 10000L / Math.max(1000, self.mEfficiency);
            List<GTNLSteamPayment.Fuel> fuels = GTNLSteamPayment.nativeFuels();
            boolean firstTick = self.mProgresstime == 0 && !gtsr$resumedRecipe;
            gtsr$resumedRecipe = false;
            if (firstTick) {
                gtsr$boostedRecipe = GTNLSteamPayment.canBoost(fuels, costing, this::depleteInputQuantity);
            }
            GTNLSteamPayment.Receipt receipt = GTNLSteamPayment.pay(fuels, costing, gtsr$boostedRecipe,
                this::depleteInputQuantity);
            // A null receipt means the fuels could not cover the cost.
            if (receipt == null) {
                self.stopMachine(ShutDownReasonRegistry.POWER_LOSS);
                cir.setReturnValue(false);
                return;
            }
            if (firstTick && gtsr$boostedRecipe) {
                gtsr$nativeDuration = self.mMaxProgresstime;
                // Example: 100 ticks becomes 25; 3 ticks becomes 0, raised to 1.
                self.mMaxProgresstime = Math.max(1, self.mMaxProgresstime / 4);
            }
            GTNLSteamPayment.cool((ICoolingHatchHolder) this, receipt);
        }
        // Reported as true whether or not anything was paid this tick.
        cir.setReturnValue(true);
    }

    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "saveNBTData", at = @At("TAIL"))
    private void gtsr$saveMode(NBTTagCompound nbt, CallbackInfo ci) {
        MTESteamMultiBlockBase<?> self = (MTESteamMultiBlockBase<?>) (Object) this;
        // 只有加速配方正在进行时才记录, 并以原生时长与进度保存
        boolean activeBoost = gtsr$boostedRecipe && self.mMaxProgresstime > 0
            && (self.mProgresstime > 0 || gtsr$resumedRecipe);
        // The flag is always written, so a save made without a boost clears the field on load.
        nbt.func_74757_a("gtsr.gtnlBoostedRecipe", activeBoost);
        if (activeBoost) {
            // Example: native 100 and boosted progress 20 saves progress 80; boosted progress 25
            // gives 100, clamped to 99 to stay below the native duration.
            nbt.func_74768_a("mMaxProgresstime", gtsr$nativeDuration);
            // 进度换算回原生时间, 并限制在原生时长之内
            nbt.func_74768_a(
                "mProgresstime",
                (int) Math.min(gtsr$nativeDuration - 1L, self.mProgresstime * 4L));
        }
    }

    @SuppressWarnings("UnresolvedMixinReference")
    @Inject(method = "loadNBTData", at = @At("TAIL"))
    private void gtsr$loadMode(NBTTagCompound nbt, CallbackInfo ci) {
        // A save without the key reads as false.
        gtsr$boostedRecipe = nbt.func_74767_n("gtsr.gtnlBoostedRecipe");
        MTESteamMultiBlockBase<?> self = (MTESteamMultiBlockBase<?>) (Object) this;
        if (gtsr$boostedRecipe && self.mMaxProgresstime > 0) {
            // 读入的是原生时长与进度, 恢复为加速后的四分之一
            gtsr$nativeDuration = self.mMaxProgresstime;
            self.mMaxProgresstime = Math.max(1, gtsr$nativeDuration / 4);
            // Example: native 100 and progress 80 restore to 25 and 20; progress 2 becomes 0,
            // which is why the resumed flag is set.
            self.mProgresstime /= 4;
            gtsr$resumedRecipe = true;
        }
    }
}

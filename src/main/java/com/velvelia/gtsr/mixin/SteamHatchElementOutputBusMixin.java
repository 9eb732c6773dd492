/*
 * Overwrites the output-bus hatch element's class list so that steam multiblocks also accept
 * MTESteamCoolingHatch in output-bus positions. It also supplies an mteBlacklist naming
 * MTEPressureSteamCoolingHatch.
 */
package com.velvelia.gtsr.mixin;

import com.velvelia.gtsr.common.machine.base.MTEPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.MTEHatchSteamBusOutput;

import java.util.Arrays;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * 修改蒸汽输出总线元素的实现，使其同时接受蒸汽输出总线和蒸汽冷却仓。
 * 由于是替换，这个mixin不要有其他重复调用的mixin陷阱。
 */

@Mixin(targets = "gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase$SteamHatchElement$2", remap = false)
public class SteamHatchElementOutputBusMixin {

    @Overwrite
    public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
        // Arrays.asList returns a fixed-size list, so callers cannot add classes to it.
        return Arrays.asList(MTEHatchSteamBusOutput.class, MTESteamCoolingHatch.class);
    }

    public List<Class<? extends IMetaTileEntity>> mteBlacklist() {
        // Holds only MTEPressureSteamCoolingHatch, and a new fixed-size list is built on every
        // call.
        return Arrays.asList(MTEPressureSteamCoolingHatch.class);
    }
}

/*
 * Extends the hub endpoint with read-only queries for multiblock formation, summed capacity,
 * stored amount and the stored fluid.
 */
package com.velvelia.gtsr.common.machine.base;

import net.minecraftforge.fluids.FluidStack;

public interface IHubController extends IHubArray {

    /** 多方块是否已完整成型 */
    boolean isFormed();

    /** 总容量（各子方块容量之和） */
    long getTotalCapacity();

    /** 当前已存储的流体总量 */
    long getStoredFluidAmount();

    /** 当前存储的流体类型 */
    FluidStack getStoredFluidStack();
}

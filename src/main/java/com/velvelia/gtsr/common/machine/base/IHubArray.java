package com.velvelia.gtsr.common.machine.base;

import net.minecraftforge.fluids.FluidStack;

/**
 * Hub endpoint. Cache nodes are identified by block position plus dimension, so unregistering or
 * changing a mode needs the same four values used at registration.
 */
public interface IHubArray {

    /** 从上游接收流体，返回接收量 */
    int receiveFluid(FluidStack fluid, boolean doFill);

    /** 向下游提取流体，返回提取的实际 FluidStack */
    FluidStack extractFluid(int maxDrain, boolean doDrain);

    /** 注册一个流体缓存端点 */
    void registerCacheNode(int cacheX, int cacheY, int cacheZ, int dim, boolean isInput);

    /** 注销一个流体缓存端点 */
    void unregisterCacheNode(int cacheX, int cacheY, int cacheZ, int dim);

    /** 更新缓存节点模式 */
    void updateCacheNodeMode(int cacheX, int cacheY, int cacheZ, int dim, boolean isInput);

    /** 此控制器是否接受指定 nodeType 的子节点 */
    boolean acceptsNodeType(String nodeType);

    /** 控制器是否准备好接受远程注册请求 */
    boolean isReadyForRemoteRegistration();
}

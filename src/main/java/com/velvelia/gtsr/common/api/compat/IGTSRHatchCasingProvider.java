/*
 * Declares a single getter for a hatch casing texture index.
 */
package com.velvelia.gtsr.common.api.compat;

public interface IGTSRHatchCasingProvider {
    /**
     * @return 机壳贴图索引
     */
    int getGTSRHatchCasingTextureIndex();
}

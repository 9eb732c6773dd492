/*
 * Declares a single getter returning a GTSRRedstoneHatchCheck instance.
 */
package com.velvelia.gtsr.common.api.compat;

import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchCheck;

public interface IGTSRRedstoneHatchCheck {
    GTSRRedstoneHatchCheck getGTSRRedstoneHatchCheck();
}

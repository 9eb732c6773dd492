/*
 * Binds the shared singularity machine GUI to the critical singularity compressor, adding only a
 * constructor.
 */
package com.velvelia.gtsr.common.gui;

import com.velvelia.gtsr.common.machine.MTECriticalSingularityCompressor;

public class MTECriticalSingularityCompressorGui extends MTESingularityMachineGui<MTECriticalSingularityCompressor> {

    public MTECriticalSingularityCompressorGui(MTECriticalSingularityCompressor multiblock) {
        super(multiblock);
    }
}

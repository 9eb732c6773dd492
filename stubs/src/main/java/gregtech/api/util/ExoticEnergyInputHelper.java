// Stand-in for GregTech 5 (host, not served): energy across plain and multi-amp hatches.
package gregtech.api.util;

import java.util.Collection;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;
import tectech.thing.metaTileEntity.hatch.MTEHatchEnergyMulti;

public final class ExoticEnergyInputHelper {
    private ExoticEnergyInputHelper() {}

    /** Takes the EU from the hatches in order, each giving what it stores; true when all was taken. */
    public static boolean drainEnergy(long eu, Collection<? extends MTEHatch> hatches) {
        for (MTEHatch hatch : hatches) {
            if (eu <= 0) break;
            long drain = Math.min(hatch.getBaseMetaTileEntity().getStoredEU(), eu);
            if (drain > 0 && hatch.getBaseMetaTileEntity().decreaseStoredEnergyUnits(drain, false)) eu -= drain;
        }
        return eu <= 0;
    }

    public static boolean isExoticEnergyInput(IMetaTileEntity mte) { return mte instanceof MTEHatchEnergyMulti; }

    public static boolean isExoticDynamo(IMetaTileEntity mte) { return mte instanceof MTEHatchDynamoMulti; }
}

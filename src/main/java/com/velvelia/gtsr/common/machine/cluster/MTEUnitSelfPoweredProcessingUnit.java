/*
 * Specialises the basic processing unit in two ways: it always reports itself as powered, and it
 * settles each power draw by draining that many EU from its energy input. The result of the drain
 * goes back to the caller unchanged.
 */
package com.velvelia.gtsr.common.machine.cluster;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

/**
 * A working unit whose links need continuous power: besides the cluster's steam it draws its
 * recipes' EU from the energy hatch on its 'P' cell, every tick a batch runs.
 */
public class MTEUnitSelfPoweredProcessingUnit extends MTEBasicProcessingUnit {

    public MTEUnitSelfPoweredProcessingUnit(int id, String name, String regionalName, int topologyType,
        ChainLink... links) {
        super(id, name, regionalName, topologyType, links);
    }

    protected MTEUnitSelfPoweredProcessingUnit(String name, int topologyType, ChainLink... links) {
        super(name, topologyType, links);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // The copy keeps the same topology type and chain links, so a placed unit behaves like the
        // one registered under this id.
        return new MTEUnitSelfPoweredProcessingUnit(mName, topologyType, links);
    }

    @Override
    protected boolean isPowered() {
        return true;
    }

    @Override
    boolean drawPower(long eu) {
        // This is false when the energy input cannot cover the whole amount, so the caller sees
        // the draw as failed.
        return drainEnergyInput(eu);
    }
}

/*
 * Describes a working unit by a topology code and a fixed set of chain links it can run. The
 * cluster calls provides on every unit for each link of a chain to find which units share that
 * link's time. The terminal reads the code and the first link when it draws the unit.
 */
package com.velvelia.gtsr.common.machine.cluster;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A working unit on a cluster's work pad: it runs the links it is built for, paid by the
 * cluster's steam. Its topology code names its first link to the terminal.
 */
public class MTEBasicProcessingUnit extends MTEClusterUnitBase {

    protected final int topologyType;
    protected final ChainLink[] links;

    public MTEBasicProcessingUnit(int id, String name, String regionalName, int topologyType, ChainLink... links) {
        super(id, name, regionalName);
        this.topologyType = topologyType;
        this.links = links;
    }

    protected MTEBasicProcessingUnit(String name, int topologyType, ChainLink... links) {
        super(name);
        this.topologyType = topologyType;
        this.links = links;
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEBasicProcessingUnit(mName, topologyType, links);
    }

    @Override
    public int getTopologyType() {
        return topologyType;
    }

    public List<ChainLink> getLinks() {
        return Collections.unmodifiableList(Arrays.asList(links));
    }

    /**
     * Compares by identity, which is enough because ChainLink is an enum; the cluster makes this
     * call for every unit and link whenever it looks for providers.
     */
    public boolean provides(ChainLink link) {
        for (ChainLink own : links) if (own == link) return true;
        return false;
    }

    /** Unpowered units need nothing but the cluster's steam. */
    boolean drawPower(long eu) {
        return true;
    }
}

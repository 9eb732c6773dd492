/*
 * Stores any fluid except steam in a stacked hub array built from shared base-class logic; this
 * class supplies the water-specific choices. It provides the shape width, the controller offset,
 * the fluid filter, the list of node types it takes, and the three unit counters. The base class
 * decides when to call setUnitCounts and getUnitCount. The structure definition is built once and
 * shared by every instance.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTModHandler;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;

/**
 * The water hub array: a store of any fluid but steam in 5 by 7 layers, the controller's base layer
 * and up to 31 stacked layers above it, whose storage units hold the fluid.
 */
public class MTEWaterHubArray extends MTEHubArrayBase<MTEWaterHubArray> {

    /**
     * Returned by horizontalOffset, which tells the base class where the controller stands across
     * the shape.
     */
    private static final int HORIZONTAL_OFF_SET = 2;
    private static final int VERTICAL_OFF_SET = 0;
    private static final int DEPTH_OFF_SET = 0;
    /**
     * Only water and singularity types are listed, so steam-grade nodes are refused by
     * acceptsNodeType.
     */
    private static final List<String> NODE_TYPES = Arrays.asList("water", "reinforced_water", "overpressure_water",
        "singularity_fluid_in", "singularity_fluid_out");
    /**
     * Static and built lazily, so the first getStructureDefinition call fixes the shape for all
     * water hubs.
     */
    private static IStructureDefinition<MTEWaterHubArray> definition;

    public int mHubUnitCount;
    public int mReinforcedHubUnitCount;
    public int mOverpressureHubUnitCount;

    public MTEWaterHubArray(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTEWaterHubArray(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEWaterHubArray(mName);
    }

    @Override
    public IStructureDefinition<MTEWaterHubArray> getStructureDefinition() {
        // Built with width 5 and no cap layer, because hasCap is always false here.
        if (definition == null) definition = hubDefinition(5, hasCap());
        return definition;
    }

    @Override
    protected boolean hasCap() {
        return false;
    }

    @Override
    protected int horizontalOffset() {
        return HORIZONTAL_OFF_SET;
    }

    @Override
    protected boolean acceptsFluid(FluidStack fluid) {
        // Rejects every steam variant GT recognises; any other fluid passes this check.
        return !GTModHandler.isAnySteam(fluid);
    }

    @Override
    public boolean acceptsNodeType(String nodeType) {
        return NODE_TYPES.contains(nodeType);
    }

    @Override
    protected void setUnitCounts(int normal, int reinforced, int overpressure) {
        mHubUnitCount = normal;
        mReinforcedHubUnitCount = reinforced;
        mOverpressureHubUnitCount = overpressure;
    }

    @Override
    protected int getUnitCount(int grade) {
        // Grade 3 reads the overpressure count and grade 2 the reinforced count; any other grade,
        // such as 1, 0 or 7, falls back to the normal count.
        return grade == 3 ? mOverpressureHubUnitCount : grade == 2 ? mReinforcedHubUnitCount : mHubUnitCount;
    }

    @Override
    protected String[] getUnitSyncNames() {
        // The names follow the same order as the setUnitCounts parameters: normal, reinforced,
        // overpressure.
        return new String[] { "hubHubUnitCount", "hubReinforcedHubUnitCount", "hubOverpressureHubUnitCount" };
    }
}

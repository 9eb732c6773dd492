/*
 * Configures the hub array base for steam. It supplies a seven-wide definition with a cap and a
 * fluid filter that admits only steam. It also supplies the storage node types it accepts and
 * three counters for pressure, reinforced and overpressure units, which the base fills and reads
 * by grade.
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
 * The steam hub array: a steam store of 7 by 9 layers, a cap under the controller's base layer and
 * up to 30 stacked layers above it, whose storage units hold the steam.
 */
public class MTESteamHubArray extends MTEHubArrayBase<MTESteamHubArray> {

    private static final int HORIZONTAL_OFF_SET = 3;
    private static final int VERTICAL_OFF_SET = 0;
    private static final int DEPTH_OFF_SET = 0;
    /**
     * Only these exact node type names are accepted.
     */
    private static final List<String> NODE_TYPES = Arrays.asList("steam", "reinforced_steam", "overpressure_steam",
        "singularity_steam", "singularity_steam_out");
    private static IStructureDefinition<MTESteamHubArray> definition;

    public int mPressureUnitCount;
    public int mReinforcedUnitCount;
    public int mOverpressureUnitCount;

    public MTESteamHubArray(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTESteamHubArray(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTESteamHubArray(mName);
    }

    @Override
    public IStructureDefinition<MTESteamHubArray> getStructureDefinition() {
        // Built once with width 7 and shared by every instance; hasCap is always true here.
        if (definition == null) definition = hubDefinition(7, hasCap());
        return definition;
    }

    @Override
    protected boolean hasCap() {
        return true;
    }

    @Override
    protected int horizontalOffset() {
        return HORIZONTAL_OFF_SET;
    }

    @Override
    protected boolean acceptsFluid(FluidStack fluid) {
        // Any kind of steam GT recognises is accepted; other fluids are refused.
        return GTModHandler.isAnySteam(fluid);
    }

    @Override
    public boolean acceptsNodeType(String nodeType) {
        return NODE_TYPES.contains(nodeType);
    }

    @Override
    protected void setUnitCounts(int normal, int reinforced, int overpressure) {
        mPressureUnitCount = normal;
        mReinforcedUnitCount = reinforced;
        mOverpressureUnitCount = overpressure;
    }

    @Override
    protected int getUnitCount(int grade) {
        // Grade 3 reads overpressure and grade 2 reinforced; any other grade, 1 or an unexpected
        // value, reads the normal count.
        return grade == 3 ? mOverpressureUnitCount : grade == 2 ? mReinforcedUnitCount : mPressureUnitCount;
    }

    @Override
    protected String[] getUnitSyncNames() {
        // Listed in the same order as setUnitCounts' parameters: normal, reinforced, overpressure.
        return new String[] { "hubPressureUnitCount", "hubReinforcedUnitCount", "hubOverpressureUnitCount" };
    }
}

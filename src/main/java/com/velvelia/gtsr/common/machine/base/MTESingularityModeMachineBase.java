/*
 * Shared parent that joins the extended-power multiblock base with survival construction. T is the
 * concrete machine type itself, so inherited structure and hatch methods are typed to the
 * subclass. It adds no state or behaviour of its own and only passes both constructor forms up.
 */
package com.velvelia.gtsr.common.machine.base;

import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;

import gregtech.api.metatileentity.implementations.MTEExtendedPowerMultiBlockBase;

/**
 * Base of the GTSR multiblocks that work in a steady mode instead of by recipes: the singularity
 * machines and the mega steam turbine array. Their structure is a StructureLib definition that
 * the controller builds itself, in creative and in survival; their EU/t is a long.
 */
public abstract class MTESingularityModeMachineBase<T extends MTESingularityModeMachineBase<T>>
    extends MTEExtendedPowerMultiBlockBase<T> implements ISurvivalConstructable {

    protected MTESingularityModeMachineBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    protected MTESingularityModeMachineBase(String name) {
        super(name);
    }
}

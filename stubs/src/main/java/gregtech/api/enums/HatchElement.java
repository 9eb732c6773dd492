// Stand-in for GregTech 5 (host, not served): the hatch kinds every GT multiblock accepts.
package gregtech.api.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchMaintenance;
import gregtech.api.metatileentity.implementations.MTEHatchMuffler;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.IGTHatchAdder;
import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;
import tectech.thing.metaTileEntity.hatch.MTEHatchEnergyMulti;

public enum HatchElement implements IHatchElement<MTEMultiBlockBase> {
    InputBus(MTEMultiBlockBase::addInputBusToMachineList, MTEHatchInputBus.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mInputBusses.size(); }
    },
    OutputBus(MTEMultiBlockBase::addOutputBusToMachineList, MTEHatchOutputBus.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mOutputBusses.size(); }
    },
    InputHatch(MTEMultiBlockBase::addInputHatchToMachineList, MTEHatchInput.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mInputHatches.size(); }
    },
    OutputHatch(MTEMultiBlockBase::addOutputHatchToMachineList, MTEHatchOutput.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mOutputHatches.size(); }
    },
    Energy(MTEMultiBlockBase::addEnergyInputToMachineList, MTEHatchEnergy.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mEnergyHatches.size(); }
    },
    /** Plain energy hatches and multi-amp ones. */
    MultiAmpEnergy((t, tile, casing) -> t.addEnergyInputToMachineList(tile, casing)
            || t.addExoticEnergyInputToMachineList(tile, casing), MTEHatchEnergy.class, MTEHatchEnergyMulti.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mEnergyHatches.size() + t.mExoticEnergyHatches.size(); }
    },
    ExoticEnergy(MTEMultiBlockBase::addExoticEnergyInputToMachineList, MTEHatchEnergyMulti.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mExoticEnergyHatches.size(); }
    },
    Dynamo(MTEMultiBlockBase::addDynamoToMachineList, MTEHatchDynamo.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mDynamoHatches.size(); }
    },
    ExoticDynamo(MTEMultiBlockBase::addExoticDynamoToMachineList, MTEHatchDynamoMulti.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mExoticDynamoHatches.size(); }
    },
    Maintenance(MTEMultiBlockBase::addMaintenanceToMachineList, MTEHatchMaintenance.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mMaintenanceHatches.size(); }
    },
    Muffler(MTEMultiBlockBase::addMufflerToMachineList, MTEHatchMuffler.class) {
        @Override public long count(MTEMultiBlockBase t) { return t.mMufflerHatches.size(); }
    };

    private final List<Class<? extends IMetaTileEntity>> mteClasses;
    private final Adder adder;

    @SafeVarargs
    HatchElement(Adder adder, Class<? extends IMetaTileEntity>... mteClasses) {
        this.adder = adder;
        this.mteClasses = Collections.unmodifiableList(Arrays.asList(mteClasses));
    }

    @Override public List<? extends Class<? extends IMetaTileEntity>> mteClasses() { return mteClasses; }

    @Override public IGTHatchAdder<? super MTEMultiBlockBase> adder() {
        return (t, tile, casing) -> adder.add(t, tile, casing);
    }

    private interface Adder {
        boolean add(MTEMultiBlockBase t, gregtech.api.interfaces.tileentity.IGregTechTileEntity tile, int casing);
    }
}

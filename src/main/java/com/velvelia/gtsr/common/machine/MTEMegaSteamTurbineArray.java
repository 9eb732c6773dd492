/*
 * Runs a steam turbine multiblock that turns steam into EU each server tick. checkMachine first
 * finds how many extra stacks are built from the back gear, then checks only that piece of the
 * structure. The hatch adders fill the pressure, overpressure and cooling lists during that check,
 * and resetStructureRegistration empties them before each new check. onPostTick calls generate,
 * which sizes the steam to the dynamos' free room, drains it from the sources in a fixed order,
 * and carries leftover fractions of an EU as energyCredit. Burnt steam goes to
 * SteamCoolingSupport, which keeps its running totals here through the gtsr$ accessors.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.velvelia.gtsr.api.compat.ICoolingHatch;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.IPressureSteamCoolingHatch;
import com.velvelia.gtsr.api.compat.SteamCoolingSupport;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machine.base.MTEOverpressureTurbineInputHatch;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESingularityModeMachineBase;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;
import com.velvelia.gtsr.common.machine.turbine.MegaSteamTurbineStructureDef;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualState;
import com.velvelia.gtsr.common.structure.RebuiltMachineMaterials;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchMultiInput;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;

/**
 * Mega Steam Turbine Array: a turbine hall whose rotor groups stand one behind the other, one
 * plus the extra stacks its structure holds ({@code axial_0} to {@code axial_4}, chosen by the
 * "lenght" channel when built). Its power groups, one more than its rotor groups, each pass
 * {@link #STEAM_PER_POWER_GROUP} litres of steam a tick; superheated steam, burnt first when
 * there is some, is worth twice steam. The EU (half an EU per litre of steam at 100%, 10% more per
 * material tier above the first) goes to its dynamos as far as they have room, the rest of a tick's
 * steam stays unburnt, and the burnt steam cools into its cooling hatches. Steam comes from its
 * pressure steam hatches, overpressure turbine input hatches and input hatches.
 */
public class MTEMegaSteamTurbineArray extends MTESingularityModeMachineBase<MTEMegaSteamTurbineArray>
    implements MachineVisualHost, ICoolingHatchHolder {

    /**
     * With mStackCount 2 there are 4 power groups, so at most 32,000 litres burn in a tick.
     */
    private static final int STEAM_PER_POWER_GROUP = 8_000;
    /**
     * A litre of steam earns worth × efficiency units, so plain steam at 100% earns 100 units,
     * half an EU.
     */
    private static final int ENERGY_UNITS_PER_EU = 200;

    /**
     * Tiers stay at -1 until a structure check sets them, and each new check resets them.
     */
    public int mCasingTier = -1;
    public int mMaterialTier = -1;
    public int mGlassTier = -1;
    /**
     * The extra stacks, 0 to 4, found by builtStacks. It is saved so visualDefinition has the
     * right size after a reload.
     */
    public int mStackCount;
    /**
     * Counted by onCasingAdded during a check and zeroed by resetStructureRegistration.
     */
    private int mCasingAmount;
    private final List<MTEHatchPressureSteamInput> mPressureSteamInputs = new ArrayList<>();
    private final List<MTEOverpressureTurbineInputHatch> mOverpressureInputs = new ArrayList<>();
    private final List<MTEHatch> mCoolingHatches = new ArrayList<>();
    /**
     * Energy units earned but not yet given as whole EU. It is carried across ticks and saved, so
     * fractions are never lost.
     */
    private long energyCredit;
    /**
     * This field and the next are kept here for the cooling support, which reads and writes them
     * through the gtsr$ accessors, and they are saved with the machine.
     */
    private long accumulatedSteam;
    private long pendingSuperheatedSteam;
    private long lastOutput;
    private final MachineVisualState visualState = new MachineVisualState();

    public MTEMegaSteamTurbineArray(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEMegaSteamTurbineArray(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEMegaSteamTurbineArray(mName);
    }

    /**
     * Hatch elements for the structure definition: each names the hatch classes it accepts, the
     * adder that registers one, and how many are registered so far.
     */
    public enum MegaSteamTurbineArrayHatchElement implements IHatchElement<MTEMegaSteamTurbineArray> {

        PressureSteamInput {
            @Override
            public long count(MTEMegaSteamTurbineArray machine) {
                return machine.mPressureSteamInputs.size();
            }
        },
        OverpressureInput,
        CoolingHatch,
        DynamoOutput;

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return switch (this) {
                case PressureSteamInput -> Collections.singletonList(MTEHatchPressureSteamInput.class);
                case OverpressureInput -> Collections.singletonList(MTEOverpressureTurbineInputHatch.class);
                case CoolingHatch -> Arrays.asList(MTESteamCoolingHatch.class, MTEPressureSteamCoolingHatch.class);
                case DynamoOutput -> Arrays.asList(MTEHatchDynamo.class, MTEHatchDynamoMulti.class);
            };
        }

        @Override
        public IGTHatchAdder<? super MTEMegaSteamTurbineArray> adder() {
            return switch (this) {
                case PressureSteamInput -> MTEMegaSteamTurbineArray::addPressureSteamToMachineList;
                case OverpressureInput -> MTEMegaSteamTurbineArray::addOverpressureToMachineList;
                case CoolingHatch -> MTEMegaSteamTurbineArray::addCoolingToMachineList;
                // A dynamo is tried as a regular dynamo first and as an exotic one only if that
                // fails.
                case DynamoOutput -> (machine, tile, casing) -> machine.addDynamoToMachineList(tile, casing)
                    || machine.addExoticDynamoToMachineList(tile, casing);
            };
        }

        @Override
        public long count(MTEMegaSteamTurbineArray machine) {
            return switch (this) {
                case PressureSteamInput -> machine.mPressureSteamInputs.size();
                case OverpressureInput -> machine.mOverpressureInputs.size();
                case CoolingHatch -> machine.mCoolingHatches.size();
                case DynamoOutput -> machine.mDynamoHatches.size() + machine.mExoticDynamoHatches.size();
            };
        }
    }

    @Override
    public IStructureDefinition<MTEMegaSteamTurbineArray> getStructureDefinition() {
        return MegaSteamTurbineStructureDef.definition();
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return MegaSteamTurbineStructureDef.visual(mStackCount);
    }

    public MachineVisualState visualState() {
        return visualState;
    }

    public void setMaterialTier(int tier) {
        mMaterialTier = tier;
    }

    /** A voltage casing passed the check. */
    public void onCasingAdded() {
        mCasingAmount++;
    }

    /**
     * Rotor groups are the base group plus each extra stack, and power groups add one more.
     */
    public int getGroupCount() {
        return mStackCount + 1;
    }

    public int getPowerGroupCount() {
        return mStackCount + 2;
    }

    public boolean addPressureSteamToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        // Anything that is not a pressure steam input hatch is refused, so the element chain can
        // try its next option.
        if (aTileEntity == null || !(aTileEntity.getMetaTileEntity() instanceof MTEHatchPressureSteamInput hatch)) {
            return false;
        }
        hatch.updateTexture(aBaseCasingIndex);
        return mPressureSteamInputs.add(hatch);
    }

    public boolean addOverpressureToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        if (aTileEntity == null
            || !(aTileEntity.getMetaTileEntity() instanceof MTEOverpressureTurbineInputHatch hatch)) return false;
        hatch.updateTexture(aBaseCasingIndex);
        return mOverpressureInputs.add(hatch);
    }

    public boolean addCoolingToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        // Only the two cooling hatch classes are accepted, and they share one list that the gtsr$
        // getters later split by class.
        if (aTileEntity == null || !(aTileEntity.getMetaTileEntity() instanceof MTEHatch hatch)
            || !(hatch instanceof MTESteamCoolingHatch || hatch instanceof MTEPressureSteamCoolingHatch)) {
            return false;
        }
        hatch.updateTexture(aBaseCasingIndex);
        return mCoolingHatches.add(hatch);
    }

    public boolean hasPressureSteamHatch() {
        return !mPressureSteamInputs.isEmpty();
    }

    /** Forgets the last check's hatches, tiers and counts before the structure is checked again. */
    public void resetStructureRegistration() {
        mPressureSteamInputs.clear();
        mOverpressureInputs.clear();
        mCoolingHatches.clear();
        mCasingTier = -1;
        mMaterialTier = -1;
        mGlassTier = -1;
        mCasingAmount = 0;
    }

    @Override
    public void clearHatches() {
        super.clearHatches();
        // Clearing the base's hatches also clears this class's own lists and tiers, so both stay
        // in step.
        resetStructureRegistration();
    }

    /**
     * The stack count whose back gear stands where it belongs, largest first, so only that piece
     * is checked; 0 when none does.
     */
    private int builtStacks() {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        // The probe starts at 4 and stops at the first gear found, so a gear at the 3-stack spot
        // makes the count 3 without looking further.
        for (int extra = 4; extra > 0; extra--) {
            int[] offset = new int[3];
            // The probe point is 12 blocks above the controller's shape origin, and STACK_PITCH ×
            // (extra + 2) deep, less the depth offset.
            getExtendedFacing().getWorldOffset(new int[] { 0, 12 - MegaSteamTurbineStructureDef.VERTICAL_OFFSET,
                MegaSteamTurbineStructureDef.STACK_PITCH * (extra + 2) - MegaSteamTurbineStructureDef.DEPTH_OFFSET },
                offset);
            int x = tile.getXCoord() + offset[0], y = tile.getYCoord() + offset[1], z = tile.getZCoord() + offset[2];
            if (RebuiltMachineMaterials.gearTier(tile.getWorld().func_147439_a(x, y, z),
                tile.getWorld().func_72805_g(x, y, z)) != null) return extra;
        }
        return 0;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Resetting first keeps hatches from an earlier check out of this one's lists.
        resetStructureRegistration();
        mStackCount = builtStacks();
        // The check fails on a shape mismatch, when there is no dynamo of either kind, or when
        // there is no steam source of any kind.
        if (!checkPiece(MegaSteamTurbineStructureDef.piece(mStackCount), MegaSteamTurbineStructureDef.HORIZONTAL_OFFSET,
            MegaSteamTurbineStructureDef.VERTICAL_OFFSET, MegaSteamTurbineStructureDef.DEPTH_OFFSET)
            || mDynamoHatches.isEmpty() && mExoticDynamoHatches.isEmpty()
            || !hasPressureSteamHatch() && mOverpressureInputs.isEmpty() && mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    private List<MTEHatch> steamSources() {
        // The order here is the drain order: pressure hatches first, then overpressure hatches,
        // then input hatches.
        List<MTEHatch> sources = new ArrayList<>(mPressureSteamInputs);
        sources.addAll(mOverpressureInputs);
        sources.addAll(mInputHatches);
        return sources;
    }

    /** The steam of this kind in the pressure and overpressure hatches and in the stored fluids (the input hatches'). */
    private long stored(SteamTurbineSteamTypes.SteamType type) {
        List<FluidStack> held = getStoredFluids();
        for (MTEHatch hatch : mPressureSteamInputs) if (hatch.isValid()) held.add(hatch.getFluid());
        for (MTEHatch hatch : mOverpressureInputs) if (hatch.isValid()) held.add(hatch.getFluid());
        long total = 0;
        // Only fluids that classifyFluid puts in the asked type add to the total.
        for (FluidStack fluid : held) if (SteamTurbineSteamTypes.classifyFluid(fluid) == type) total += fluid.amount;
        return total;
    }

    /** Drains the demand of this kind of steam from the sources in order; false when they run short. */
    public boolean depleteSteamByType(SteamTurbineSteamTypes.SteamType steamType, long totalDemand) {
        long remaining = totalDemand;
        for (MTEHatch hatch : steamSources()) {
            if (remaining <= 0) break;
            // Multi-input hatches are drained slot by slot, each slot of the asked type giving
            // what it can until the demand is met.
            if (hatch.isValid() && hatch instanceof MTEHatchMultiInput multi) {
                for (FluidStack slot : multi.getStoredFluid()) {
                    if (remaining <= 0) break;
                    if (slot == null || SteamTurbineSteamTypes.classifyFluid(slot) != steamType) continue;
                    FluidStack drained = multi.drain(ForgeDirection.UNKNOWN,
                        new FluidStack(slot, (int) Math.min(remaining, Integer.MAX_VALUE)), true);
                    if (drained != null) remaining -= drained.amount;
                }
                continue;
            }
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held == null || SteamTurbineSteamTypes.classifyFluid(held) != steamType) continue;
            // Other hatches hold one fluid, which is drained only when it is of the asked type.
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, (int) Math.min(remaining, Integer.MAX_VALUE),
                true);
            if (drained != null) remaining -= drained.amount;
        }
        // What was drained stays drained even when the sources run short and this returns false.
        return remaining <= 0;
    }

    private List<MTEHatch> dynamos() {
        List<MTEHatch> dynamos = new ArrayList<>();
        for (MTEHatch hatch : mDynamoHatches) if (hatch.isValid()) dynamos.add(hatch);
        for (MTEHatch hatch : mExoticDynamoHatches) if (hatch.isValid()) dynamos.add(hatch);
        return dynamos;
    }

    private static long room(MTEHatch dynamo) {
        IGregTechTileEntity tile = dynamo.getBaseMetaTileEntity();
        // Room is the smaller of a tick's output and the free storage. A 512 V, 2 A dynamo with
        // 600 EU free has room for 600.
        return Math.min(dynamo.maxEUOutput() * dynamo.maxAmperesOut(),
            Math.max(0L, tile.getEUCapacity() - tile.getStoredEU()));
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // The client only updates the visual state from whether the machine is formed.
        if (!aBaseMetaTileEntity.isServerSide()) {
            visualState.observe(this, aTick, mMachine, 0, 1, true);
            return;
        }
        // An unformed or disabled machine makes nothing, and the active flag follows whether any
        // EU was given.
        lastOutput = mMachine && aBaseMetaTileEntity.isAllowedToWork() ? generate() : 0;
        aBaseMetaTileEntity.setActive(lastOutput > 0);
        if (lastOutput > 0) visualState.advanced(aTick);
        visualState.observe(this, aTick, mMachine, lastOutput > 0 ? 1 : 0, 1, true);
    }

    /** One tick: burns what the power groups pass and the dynamos take; returns the EU given. */
    private long generate() {
        // Superheated steam is burnt whenever there is any, and plain steam waits until it runs
        // out.
        SteamTurbineSteamTypes.SteamType type = stored(SteamTurbineSteamTypes.SteamType.SH_STEAM) > 0
            ? SteamTurbineSteamTypes.SteamType.SH_STEAM : SteamTurbineSteamTypes.SteamType.STEAM;
        int worth = type == SteamTurbineSteamTypes.SteamType.SH_STEAM ? 2 : 1;
        // Material tier 3 gives 120%, and a tier of -1 or 1 gives 100%.
        int efficiency = 100 + 10 * (Math.max(1, mMaterialTier) - 1);
        long room = 0;
        for (MTEHatch dynamo : dynamos()) room += room(dynamo);
        // This rounds up the steam needed to fill the room after the carried credit. With 1000 EU
        // of room, no credit and plain steam at 100, it is (200,000 + 99) / 100 = 2000 litres.
        // When the dynamos have no room this is zero or less and nothing burns.
        long wanted = (room * ENERGY_UNITS_PER_EU - energyCredit + (long) worth * efficiency - 1)
            / ((long) worth * efficiency);
        // The steam burnt is the least of that need, what is stored, and the power groups' limit.
        long steam = Math.max(0L, Math.min(Math.min(wanted, stored(type)),
            (long) STEAM_PER_POWER_GROUP * getPowerGroupCount()));
        if (steam <= 0 || !depleteSteamByType(type, steam)) return 0;
        energyCredit += steam * worth * efficiency;
        long output = Math.min(room, energyCredit / ENERGY_UNITS_PER_EU);
        long left = output;
        for (MTEHatch dynamo : dynamos()) {
            long put = Math.min(left, room(dynamo));
            // EU counts as given only when the dynamo accepts it, and each dynamo gets at most its
            // own room.
            if (put > 0 && dynamo.getBaseMetaTileEntity().increaseStoredEnergyUnits(put, false)) left -= put;
        }
        // Only EU that was actually given is taken from the credit; the rest stays for the next
        // tick.
        energyCredit -= (output - left) * ENERGY_UNITS_PER_EU;
        // Exactly the litres burnt this tick are passed on, marked superheated or not, for the
        // cooling hatches.
        SteamCoolingSupport.pushCoolingProducts(this, (int) steam, type == SteamTurbineSteamTypes.SteamType.SH_STEAM);
        return output - left;
    }

    @Override
    public ArrayList<ICoolingHatch> gtsr$getCoolingHatches() {
        ArrayList<ICoolingHatch> hatches = new ArrayList<>();
        for (MTEHatch hatch : mCoolingHatches) if (hatch instanceof MTESteamCoolingHatch cooling) hatches.add(cooling);
        return hatches;
    }

    @Override
    public ArrayList<IPressureSteamCoolingHatch> gtsr$getPressureHatches() {
        ArrayList<IPressureSteamCoolingHatch> hatches = new ArrayList<>();
        for (MTEHatch hatch : mCoolingHatches) {
            if (hatch instanceof MTEPressureSteamCoolingHatch cooling) hatches.add(cooling);
        }
        return hatches;
    }

    @Override
    public long gtsr$getAccumulatedSteam() {
        return accumulatedSteam;
    }

    @Override
    public void gtsr$setAccumulatedSteam(long value) {
        accumulatedSteam = value;
    }

    @Override
    public long gtsr$getPendingSuperheatedSteam() {
        return pendingSuperheatedSteam;
    }

    @Override
    public void gtsr$setPendingSuperheatedSteam(long value) {
        pendingSuperheatedSteam = value;
    }

    private int getCasingTextureIndex() {
        // Hatches always take the solid steel casing texture, whatever the tiers found.
        return MegaSteamTurbineStructureDef.SOLID_STEEL_CASING_INDEX;
    }

    public void updateAllHatchTextures() {
        List<MTEHatch> hatches = new ArrayList<>(steamSources());
        hatches.addAll(mCoolingHatches);
        hatches.addAll(mOutputHatches);
        hatches.addAll(mInputBusses);
        hatches.addAll(dynamos());
        // Every registered hatch, dynamos included, gets that one texture after each passed check.
        for (MTEHatch hatch : hatches) hatch.updateTexture(getCasingTextureIndex());
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        aNBT.func_74768_a("mStackCount", mStackCount);
        aNBT.func_74772_a("energyCredit", energyCredit);
        aNBT.func_74772_a("accumulatedSteam", accumulatedSteam);
        aNBT.func_74772_a("pendingSuperheatedSteam", pendingSuperheatedSteam);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        mStackCount = aNBT.func_74762_e("mStackCount");
        energyCredit = aNBT.func_74763_f("energyCredit");
        accumulatedSteam = aNBT.func_74763_f("accumulatedSteam");
        pendingSuperheatedSteam = aNBT.func_74763_f("pendingSuperheatedSteam");
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        // The piece is chosen from the build item's stack size through constructExtraStacks, the
        // same piece function checkMachine uses.
        buildPiece(MegaSteamTurbineStructureDef.piece(MegaSteamTurbineStructureDef.constructExtraStacks(stackSize)),
            stackSize, hintsOnly, MegaSteamTurbineStructureDef.HORIZONTAL_OFFSET,
            MegaSteamTurbineStructureDef.VERTICAL_OFFSET, MegaSteamTurbineStructureDef.DEPTH_OFFSET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        return survivalBuildPiece(
            MegaSteamTurbineStructureDef.piece(MegaSteamTurbineStructureDef.constructExtraStacks(stackSize)),
            stackSize, MegaSteamTurbineStructureDef.HORIZONTAL_OFFSET, MegaSteamTurbineStructureDef.VERTICAL_OFFSET,
            MegaSteamTurbineStructureDef.DEPTH_OFFSET, elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Steam Turbine")
            .addInfo("8,000 L/t of steam per power group (rotor groups plus one); superheated steam is worth double")
            .addInfo("Half an EU per litre of steam at 100%, 10% more per material tier")
            .addInfo("Build length (channel \"lenght\" 1 to 5) adds rotor groups")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

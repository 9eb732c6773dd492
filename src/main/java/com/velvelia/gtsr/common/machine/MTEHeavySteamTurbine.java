/*
 * Runs a steam turbine multiblock from onPostTick rather than from a recipe loop. Each server
 * tick, settle() first flushes coolant left pending from earlier ticks. It then gathers the
 * dynamos' room, the fuel in the input hatches and the coolant room, and passes them to
 * HeavySteamTurbineCycle.settle, which decides the steam burnt, the EU produced, the efficiency
 * and the leftover credit. settle() then pushes the EU into the dynamos, drains the burnt fuel,
 * queues the coolant and advances the warm-up counters. On idle ticks onPostTick zeroes the
 * display values and counts toward cool-down. All running state is saved to NBT so a reload
 * resumes where it stopped.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.velvelia.gtsr.common.api.progress.GTSRProgressEntry;
import com.velvelia.gtsr.common.machine.base.MTEGTSRExtendedPowerMultiBlockBase;
import com.velvelia.gtsr.common.machine.turbine.HeavySteamTurbineCycle;
import com.velvelia.gtsr.common.machine.turbine.HeavySteamTurbineStructureDef;
import com.velvelia.gtsr.common.machine.turbine.SteamTurbineSteamTypes;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualState;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;

/**
 * Heavy Steam Turbine: a bronze (tier 1) or steel (tier 2) turbine that settles every tick by
 * {@link HeavySteamTurbineCycle}: it takes up to its rated flow of steam (superheated steam on
 * steel only, and first when there is some) from its input hatches, as much as its dynamos and
 * its coolant outputs have room for, and turns it into EU at its rotor efficiency. The rotor warms
 * up once every 20 working ticks (also across idle gaps) and cools by 10 points after every 20
 * idle ticks, stopped or disabled alike. Energy below one EU is kept as credit (1/200 EU); burnt
 * steam leaves one litre of distilled water per 160 litres (the rest waits as excess), burnt
 * superheated steam the same litres of steam, pushed into its output hatches or held pending. A
 * full dynamo or a full coolant output only stops the flow: the turbine restarts on its own.
 */
public class MTEHeavySteamTurbine extends MTEGTSRExtendedPowerMultiBlockBase<MTEHeavySteamTurbine>
    implements MachineVisualHost, ISurvivalConstructable {

    private static final String MAIN = "main";
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition.get("heavy_steam_turbine");
    /**
     * The controller offsets are read from the same visual definition as the effects, at indices
     * 0, 1 and 2.
     */
    private static final int HORIZONTAL_OFF_SET = VISUAL.offset(0);
    private static final int VERTICAL_OFF_SET = VISUAL.offset(1);
    private static final int DEPTH_OFF_SET = VISUAL.offset(2);

    /**
     * The tier stays -1 until checkPiece records a tier; HeavySteamTurbineCycle.output of that
     * tier must be non-zero for the check to pass.
     */
    public int mMaterialTier = -1;
    /**
     * Efficiency changes only through warmUp and coolDown, and it is fed into every tick's
     * settlement.
     */
    private int turbineEfficiency;
    /**
     * Energy below one EU, in units of ENERGY_UNITS_PER_EU, carried from tick to tick.
     */
    private int energyCredit;
    /**
     * Burnt steam litres not yet worth a whole litre of distilled water. The value is reduced
     * below STEAM_PER_WATER after every burn.
     */
    private int excessWater;
    /**
     * Coolant that the output hatches could not yet take; it is retried at the start of each
     * settlement.
     */
    private int pendingWater;
    private int pendingSteam;
    /**
     * These counters count within one second: workingTicks toward warm-up, idleTicks toward
     * cool-down, and fullFlowTicks for the full-flow bonus.
     */
    private int workingTicks;
    private int idleTicks;
    private int fullFlowTicks;
    private boolean superheated;
    /**
     * These fields are for display only: the progress entries read them, and idle ticks reset them
     * to zero.
     */
    private int lastEfficiency;
    private long lastOutput;
    private int lastSteam;
    private final MachineVisualState visualState = new MachineVisualState();

    public MTEHeavySteamTurbine(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
        registerEntries();
    }

    public MTEHeavySteamTurbine(String aName) {
        super(aName);
        registerEntries();
    }

    /**
     * Both constructors register the entries. Each supplier reads its field every time it is
     * shown, so the entries follow the latest tick.
     */
    private void registerEntries() {
        registerEntry(GTSRProgressEntry.of("steam_efficiency", "gtsr.turbine.steam_efficiency", "%.0f%%",
            EnumChatFormatting.GREEN, () -> lastEfficiency).showZero());
        registerEntry(GTSRProgressEntry.of("actual_output", "gtsr.turbine.actual_output", "%.0f EU/t",
            EnumChatFormatting.YELLOW, () -> lastOutput).showZero());
        registerEntry(GTSRProgressEntry.of("steam_rate", "gtsr.turbine.steam_rate", "%.0f L/t",
            EnumChatFormatting.AQUA, () -> lastSteam).showZero());
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEHeavySteamTurbine(mName);
    }

    /** Plain dynamos and multi-amp ones. */
    public enum DynamoElement implements IHatchElement<MTEHeavySteamTurbine> {

        OUTPUT;

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return Arrays.asList(MTEHatchDynamo.class, MTEHatchDynamoMulti.class);
        }

        @Override
        public IGTHatchAdder<? super MTEHeavySteamTurbine> adder() {
            // A tile is first offered as a plain dynamo and only then as a multi-amp dynamo.
            return (machine, tile, casing) -> machine.addDynamoToMachineList(tile, casing)
                || machine.addExoticDynamoToMachineList(tile, casing);
        }

        @Override
        public long count(MTEHeavySteamTurbine machine) {
            return machine.mDynamoHatches.size() + machine.mExoticDynamoHatches.size();
        }
    }

    @Override
    public IStructureDefinition<MTEHeavySteamTurbine> getStructureDefinition() {
        return HeavySteamTurbineStructureDef.definition();
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    public MachineVisualState visualState() {
        return visualState;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        mMaterialTier = -1;
        // The structure fails on a bad shape, on no input hatch, on no valid dynamo, or on a tier
        // whose rated output is zero.
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET) || mInputHatches.isEmpty()
            || dynamos().isEmpty() || HeavySteamTurbineCycle.output(mMaterialTier) == 0) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
        }
    }

    private List<MTEHatch> dynamos() {
        List<MTEHatch> dynamos = new ArrayList<>();
        // Invalid hatches are skipped, so both the room count and the EU delivery see only live
        // dynamos.
        for (MTEHatch hatch : mDynamoHatches) if (hatch.isValid()) dynamos.add(hatch);
        for (MTEHatch hatch : mExoticDynamoHatches) if (hatch.isValid()) dynamos.add(hatch);
        return dynamos;
    }

    private static long room(MTEHatch dynamo) {
        IGregTechTileEntity tile = dynamo.getBaseMetaTileEntity();
        // A dynamo's room comes from its voltage, its amperage, and its capacity minus the energy
        // it already stores.
        return HeavySteamTurbineCycle.usableDynamoCapacity(dynamo.maxEUOutput(), dynamo.maxAmperesOut(),
            tile.getEUCapacity(), tile.getStoredEU());
    }

    private long steamIn(FluidStack kind) {
        long total = 0;
        for (MTEHatch hatch : mInputHatches) {
            // Only valid hatches holding this exact fluid add to the total.
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held != null && held.isFluidEqual(kind)) total += held.amount;
        }
        return total;
    }

    /** How much of this coolant the output hatches would take. */
    private long coolantRoom(FluidStack coolant) {
        long room = 0;
        for (MTEHatchOutput hatch : mOutputHatches) {
            // Filling with Integer.MAX_VALUE, simulated, makes each hatch report its full free
            // space for that fluid without changing anything.
            if (hatch.isValid()) room += hatch.fill(new FluidStack(coolant.getFluid(), Integer.MAX_VALUE), false);
        }
        return room;
    }

    /** Pushes what waits into the output hatches; returns what is left waiting. */
    private int flush(FluidStack coolant, int waiting) {
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (waiting <= 0) break;
            // This fill is real; what each hatch accepts is subtracted, and the loop stops once
            // nothing is waiting.
            if (hatch.isValid()) waiting -= hatch.fill(new FluidStack(coolant.getFluid(), waiting), true);
        }
        return waiting;
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // The client only updates the visual state; all settlement happens on the server.
        if (!aBaseMetaTileEntity.isServerSide()) {
            visualState.observe(this, aTick, mMachine, 0, 1, true);
            return;
        }
        // Because of short-circuiting, settle() runs only when the machine is formed, past its
        // start-up check and allowed to work. Any other tick counts as idle.
        boolean working = mMachine && mStartUpCheck < 0 && aBaseMetaTileEntity.isAllowedToWork() && settle();
        if (!working) {
            lastEfficiency = 0;
            lastOutput = 0;
            lastSteam = 0;
            // Each idle second lowers efficiency once through coolDown, and then the idle count
            // starts over.
            if (++idleTicks >= HeavySteamTurbineCycle.TICKS_PER_SECOND) {
                turbineEfficiency = HeavySteamTurbineCycle.coolDown(turbineEfficiency);
                idleTicks = 0;
            }
        }
        aBaseMetaTileEntity.setActive(working);
        if (working) visualState.advanced(aTick);
        visualState.observe(this, aTick, mMachine, working ? 1 : 0, 1, true);
    }

    /** One tick's settlement; true when steam was burnt. */
    private boolean settle() {
        FluidStack water = GTModHandler.getDistilledWater(1L), steam = GTModHandler.getSteam(1L);
        // Pending coolant is flushed first, so the room measured below already includes space
        // freed this tick.
        pendingWater = flush(water, pendingWater);
        pendingSteam = flush(steam, pendingSteam);
        // Superheated steam is chosen only on tier 2 and only while some is present in the
        // hatches; otherwise plain steam is the fuel.
        superheated = mMaterialTier == 2 && steamIn(GTModHandler.getSuperHeatedSteam(1L)) > 0;
        FluidStack fuel = superheated ? GTModHandler.getSuperHeatedSteam(1L) : GTModHandler.getSteam(1L);
        long outputRoom = 0;
        for (MTEHatch dynamo : dynamos()) outputRoom += room(dynamo);
        // Coolant room is expressed in litres of steam that may still be burnt. In the water case,
        // 10 L of room with 2 L pending and 40 L of excess gives (10 − 2) × 160 − 40 = 1,240 L.
        long coolantSteamRoom = superheated ? coolantRoom(steam) - pendingSteam
            : (coolantRoom(water) - pendingWater) * HeavySteamTurbineCycle.STEAM_PER_WATER - excessWater;
        // The fraction of the old credit below one EU is set aside here and added back into the
        // new credit below.
        int remainder = energyCredit % HeavySteamTurbineCycle.ENERGY_UNITS_PER_EU;
        HeavySteamTurbineCycle.Settlement settlement = HeavySteamTurbineCycle.settle(mMaterialTier, superheated,
            turbineEfficiency, energyCredit, (int) Math.min(Integer.MAX_VALUE, steamIn(fuel)), outputRoom,
            (int) Math.max(0L, Math.min(Integer.MAX_VALUE, coolantSteamRoom)));
        int burnt = settlement.steam();
        // Superheated steam counts double. The part of units below a whole EU joins the credit for
        // the next tick.
        long units = (long) burnt * settlement.efficiency() * (superheated ? 2 : 1);
        energyCredit = settlement.credit() + remainder + (int) (units % HeavySteamTurbineCycle.ENERGY_UNITS_PER_EU);
        long left = settlement.output();
        for (MTEHatch dynamo : dynamos()) {
            // Each dynamo gets at most its own room, and left shrinks only when the dynamo accepts
            // the energy.
            long put = Math.min(left, room(dynamo));
            if (put > 0 && dynamo.getBaseMetaTileEntity().increaseStoredEnergyUnits(put, false)) left -= put;
        }
        // lastOutput shows the EU actually delivered, not the EU settled.
        lastOutput = settlement.output() - left;
        lastSteam = burnt;
        lastEfficiency = settlement.efficiency();
        // A tick that burns no steam is idle; its counters are handled in onPostTick.
        if (burnt <= 0) return false;
        for (MTEHatch hatch : mInputHatches) {
            if (burnt <= 0) break;
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held == null || !held.isFluidEqual(fuel)) continue;
            // Fuel is drained hatch by hatch, only from hatches holding the chosen fuel, until the
            // burnt amount is covered.
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, burnt, true);
            if (drained != null) burnt -= drained.amount;
        }
        if (superheated) {
            // Burnt superheated steam returns the same number of litres as plain steam, which is
            // queued and flushed at once.
            pendingSteam = flush(steam, pendingSteam + settlement.steam());
        } else {
            // For example, 100 L of excess plus 512 L burnt makes 612 L. That yields 3 L of water
            // (612 / 160), and 132 L stays as excess.
            excessWater += settlement.steam();
            pendingWater = flush(water, pendingWater + excessWater / HeavySteamTurbineCycle.STEAM_PER_WATER);
            excessWater %= HeavySteamTurbineCycle.STEAM_PER_WATER;
        }
        // A working tick ends any idle streak, so cool-down counting starts over.
        idleTicks = 0;
        if (settlement.fullFlow()) fullFlowTicks++;
        // workingTicks is not reset on idle ticks, so a second of work can span idle gaps. The
        // full-flow bonus applies only if every one of those ticks ran at full flow.
        if (++workingTicks >= HeavySteamTurbineCycle.TICKS_PER_SECOND) {
            turbineEfficiency = HeavySteamTurbineCycle.warmUp(turbineEfficiency,
                HeavySteamTurbineCycle.efficiencyLimit(mMaterialTier, superheated),
                fullFlowTicks >= HeavySteamTurbineCycle.TICKS_PER_SECOND);
            workingTicks = 0;
            fullFlowTicks = 0;
        }
        return true;
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        // The display fields are not saved; they are refilled on the next server tick.
        super.saveNBTData(aNBT);
        aNBT.func_74768_a("turbineEfficiency", turbineEfficiency);
        aNBT.func_74768_a("energyCredit", energyCredit);
        aNBT.func_74768_a("excessWater", excessWater);
        aNBT.func_74768_a("pendingWater", pendingWater);
        aNBT.func_74768_a("pendingSteam", pendingSteam);
        aNBT.func_74768_a("materialTier", mMaterialTier);
        aNBT.func_74768_a("workingTicks", workingTicks);
        aNBT.func_74768_a("idleTicks", idleTicks);
        aNBT.func_74768_a("fullFlowTicks", fullFlowTicks);
        aNBT.func_74757_a("superheated", superheated);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        turbineEfficiency = aNBT.func_74762_e("turbineEfficiency");
        energyCredit = aNBT.func_74762_e("energyCredit");
        excessWater = aNBT.func_74762_e("excessWater");
        pendingWater = aNBT.func_74762_e("pendingWater");
        pendingSteam = aNBT.func_74762_e("pendingSteam");
        // When the key is missing, the tier stays -1, the unformed value.
        mMaterialTier = aNBT.func_74764_b("materialTier") ? aNBT.func_74762_e("materialTier") : -1;
        workingTicks = aNBT.func_74762_e("workingTicks");
        idleTicks = aNBT.func_74762_e("idleTicks");
        fullFlowTicks = aNBT.func_74762_e("fullFlowTicks");
        superheated = aNBT.func_74767_n("superheated");
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        // Building uses the same offsets as checkMachine, read from the visual definition.
        buildPiece(MAIN, stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        return survivalBuildPiece(MAIN, stackSize, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Steam Turbine")
            .addInfo("Bronze: 256 EU/t from 512 L/t of steam, up to 125% efficiency")
            .addInfo("Steel: 1,024 EU/t from 2,048 L/t of steam (150%), or 1,024 L/t of superheated steam (200%)")
            .addInfo("Warms 2 points a working second up to 100%, then 1 per full-flow second")
            .addInfo("Cools 10 points per idle second; condenses 1 L of distilled water per 160 L of steam")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}

/*
 * Runs a fuel-to-steam generator once per server tick. onPostTick calls burn only while the
 * structure is formed and allowed to work. burn uses fuel, stored, take and emit to find, check,
 * drain and output. When nothing burns, clearCurrent resets the display figures and the chamber
 * heat cools. Flow, heat and the dense-steam remainder are the state that carries over between
 * ticks and is saved to NBT. On the client side, each tick only feeds the exhaust effect registry
 * and spawns particles.
 */
package com.velvelia.gtsr.common.machine.tcds;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.Locale;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * The thermo-chemical dense steam generator: a 3 × 3 × 3 heat-proof chamber with a muffler on top
 * that burns gas fuel (the gas turbine fuels) and liquid fuel (the diesel fuels) with air, and
 * turns distilled water into steam.
 * <p>
 * Every tick it burns up to its set flow of fuel in litres, split evenly between the two kinds
 * when it holds both, and four litres of air per litre of fuel. Each fuel gives its heat value
 * (the fuel recipe's value) × the flow efficiency × 2 × the chamber heat (as risen this tick) in steam
 * per litre; the steam takes one litre of distilled water per 160. Short of air or water, nothing burns. The
 * heat climbs while it burns, up to a cap the flow efficiency sets, and falls while it does not.
 * With a dense steam chip in the controller it makes dense steam instead, a litre for each
 * thousand of steam, carrying the rest to the next tick.
 */
public class MTEThermoChemicalDenseSteamGenerator extends MTEEnhancedMultiBlockBase<MTEThermoChemicalDenseSteamGenerator> {

    /**
     * These offsets put the controller at column 1, row 2, depth 0 of the shape, which is the '~'
     * in the first layer's last row.
     */
    static final int HORIZONTAL_OFF_SET = 1, VERTICAL_OFF_SET = 2, DEPTH_OFF_SET = 0;
    public static final int MIN_FLOW = 1, MAX_FLOW = 100_000, DEFAULT_FLOW = 100, RATED_FLOW = 1000;
    /**
     * The units are litres of air per litre of fuel, steam per litre of distilled water, and steam
     * per litre of dense steam.
     */
    static final int AIR_PER_FUEL = 4, STEAM_PER_WATER = 160, DENSE_RATIO = 1000;
    /**
     * These are percentage points per tick. From 0 the heat takes 2000 burning ticks to reach 100,
     * and cools from 100 to 0 in 1000 idle ticks.
     */
    static final double HEAT_RISE = 0.05, HEAT_FALL = 0.1;
    /** Heat-proof machine casing. */
    private static final int CASING_META = 11;

    /**
     * Built on first use and shared by every generator.
     */
    private static IStructureDefinition<MTEThermoChemicalDenseSteamGenerator> definition;

    public int mFlow = DEFAULT_FLOW;
    /**
     * These are the last tick's figures for display. burn sets them all on success, and
     * clearCurrent zeroes them on any tick that does not burn.
     */
    public int mCurrentOutputEquivalent, mCurrentFuelKind, mCurrentFuelConsumption, mCurrentGasConsumption,
        mCurrentLiquidConsumption, mCurrentAirConsumption, mCurrentWaterConsumption, mCurrentGasHeatValue,
        mCurrentLiquidHeatValue;
    /** Chamber heat in percent. */
    public double mHeat;
    /**
     * Steam that has not yet made a whole litre of dense steam. After emit it stays between 0 and
     * 999.
     */
    private long denseBuffer;

    public MTEThermoChemicalDenseSteamGenerator(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTEThermoChemicalDenseSteamGenerator(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEThermoChemicalDenseSteamGenerator(mName);
    }

    @Override
    public IStructureDefinition<MTEThermoChemicalDenseSteamGenerator> getStructureDefinition() {
        if (definition == null) {
            int casing = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings1, CASING_META);
            definition = StructureDefinition.<MTEThermoChemicalDenseSteamGenerator>builder()
                .addShape("main", new String[][] {
                    { "CCC", "CCC", "C~C" },
                    { "CMC", "C-C", "CCC" },
                    { "CCC", "CCC", "CCC" } })
                .addElement('C', ofChain(buildHatchAdder(MTEThermoChemicalDenseSteamGenerator.class)
                    .atLeast(HatchElement.InputHatch, HatchElement.OutputHatch, HatchElement.Maintenance)
                    .casingIndex(casing).dot(1).build(), ofBlock(GregTechAPI.sBlockCasings1, CASING_META)))
                .addElement('M', ofChain(buildHatchAdder(MTEThermoChemicalDenseSteamGenerator.class)
                    .atLeast(HatchElement.Muffler).casingIndex(casing).dot(2).build(),
                    ofBlock(GregTechAPI.sBlockCasings1, CASING_META)))
                .build();
        }
        return definition;
    }

    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // Besides the shape, the machine needs exactly one maintenance hatch, exactly one muffler,
        // and at least one input and one output hatch.
        return checkPiece("main", HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)
            && mMaintenanceHatches.size() == 1 && mMufflerHatches.size() == 1
            && !mInputHatches.isEmpty() && !mOutputHatches.isEmpty();
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        buildPiece("main", stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType(StatCollector.func_74838_a("gtsr.tcds.type"))
            .addInfo(StatCollector.func_74838_a("gtsr.tcds.info")).beginStructureBlock(3, 3, 3, false)
            .toolTipFinisher();
    }

    // Flow

    public int getFlow() {
        return mFlow;
    }

    /** Flows below 1 L/t are refused; flows above the maximum are set to the maximum. */
    public void setFlow(int flow) {
        // For example, setFlow(0) leaves the flow as it was, and setFlow(200000) stores 100000.
        if (flow < MIN_FLOW) return;
        mFlow = Math.min(MAX_FLOW, flow);
    }

    /** 1 up to the rated flow, then falling with the square root of the overload, to no less than 0.25. */
    public static double flowEfficiency(int flow) {
        if (flow <= 0) return 0.0;
        if (flow <= RATED_FLOW) return 1.0;
        // For example, flow 4000 gives sqrt(0.25) = 0.5. Flow 16000 gives exactly 0.25, and
        // anything higher is held at 0.25; flow 100000 would give 0.1 without the floor.
        return Math.max(0.25, Math.sqrt((double) RATED_FLOW / flow));
    }

    /** The highest heat the chamber reaches at the set flow, in percent. */
    public double heatCap() {
        // For example, a flow of 4000 caps the heat at 50%.
        return 100.0 * flowEfficiency(mFlow);
    }

    public String heatCapDisplay() {
        return String.format(Locale.ROOT, "%.1f%%", heatCap());
    }

    // Burning

    @Override
    public void onPostTick(IGregTechTileEntity base, long tick) {
        super.onPostTick(base, tick);
        // The client never burns; it only tracks whether the machine is active for the exhaust
        // effect and spawns particles every tenth tick.
        if (base.isClientSide()) {
            TcdsParticleFx.update(this, base.isActive());
            if (base.isActive() && tick % 10 == 0) TcdsParticleFxClient.spawnParticles(this);
            return;
        }
        // The short circuit means burn, which drains fluids, runs only on a formed machine that is
        // allowed to work.
        boolean burning = mMachine && base.isAllowedToWork() && burn();
        if (!burning) {
            clearCurrent();
            // The heat falls on every idle tick, including ticks where burn found fuel but lacked
            // air or water, and is floored at 0.
            mHeat = Math.max(0.0, mHeat - HEAT_FALL);
        }
        base.setActive(burning);
    }

    private void clearCurrent() {
        mCurrentOutputEquivalent = mCurrentFuelKind = mCurrentFuelConsumption = mCurrentGasConsumption = 0;
        mCurrentLiquidConsumption = mCurrentAirConsumption = mCurrentWaterConsumption = 0;
        mCurrentGasHeatValue = mCurrentLiquidHeatValue = 0;
    }

    /** One tick of burning; false when there is no fuel or too little air or water. */
    private boolean burn() {
        FluidStack[] gas = fuel(RecipeMaps.gasTurbineFuels), liquid = fuel(RecipeMaps.dieselFuels);
        // kind is a bit mask: 1 means gas only, 2 liquid only, 3 both.
        int kind = (gas != null ? 1 : 0) | (liquid != null ? 2 : 0);
        if (kind == 0) return false;
        // When both fuels are present, an odd flow gives the extra litre to gas: flow 101 splits
        // into 51 gas and 50 liquid.
        int gasShare = kind == 3 ? (mFlow + 1) / 2 : kind == 1 ? mFlow : 0;
        int liquidShare = kind == 2 ? mFlow : kind == 3 ? mFlow - gasShare : 0;
        // Each use is capped by what the hatches hold. A share one fuel cannot fill is not passed
        // to the other.
        int gasUse = gas == null ? 0 : (int) Math.min(gasShare, stored(gas[0]));
        int liquidUse = liquid == null ? 0 : (int) Math.min(liquidShare, stored(liquid[0]));
        int gasHeat = gas == null ? 0 : gas[1].amount, liquidHeat = liquid == null ? 0 : liquid[1].amount;
        long air = (long) (gasUse + liquidUse) * AIR_PER_FUEL;
        // The heat rises before output is computed, so the first tick from cold already burns at
        // 0.05%.
        double efficiency = flowEfficiency(mFlow), heat = Math.min(heatCap(), mHeat + HEAT_RISE);
        // Worked example: flow 100, gas only, heat value 200, efficiency 1 and heat 50 give 100 ×
        // 200 × 1 × 2 × 50 / 100 = 20000 steam. That needs 400 L of air and 125 L of water.
        long output = Math.round((double) gasUse * gasHeat * efficiency * 2.0 * heat / 100.0)
            + Math.round((double) liquidUse * liquidHeat * efficiency * 2.0 * heat / 100.0);
        // The clamp keeps the later int casts of output and water in range.
        output = Math.min(Integer.MAX_VALUE, output);
        // This is ceiling division, so 161 steam needs 2 litres of water.
        long water = (output + STEAM_PER_WATER - 1) / STEAM_PER_WATER;
        FluidStack airKind = Materials.Air.getGas(1L), waterKind = GTModHandler.getDistilledWater(1L);
        // Every requirement is checked before anything is drained, so a failed tick uses up
        // nothing. At least one litre of water must be present even when output is 0.
        if (stored(airKind) < air || stored(waterKind) < Math.max(1, water)) return false;
        if (gasUse > 0) take(gas[0], gasUse);
        if (liquidUse > 0) take(liquid[0], liquidUse);
        take(airKind, air);
        take(waterKind, water);
        emit(output);
        // The risen heat is kept only on ticks that actually burn.
        mHeat = heat;
        mCurrentFuelKind = kind;
        mCurrentFuelConsumption = gasUse + liquidUse;
        mCurrentGasConsumption = gasUse;
        mCurrentLiquidConsumption = liquidUse;
        mCurrentAirConsumption = (int) air;
        mCurrentWaterConsumption = (int) water;
        mCurrentGasHeatValue = gasHeat;
        mCurrentLiquidHeatValue = liquidHeat;
        mCurrentOutputEquivalent = (int) output;
        return true;
    }

    /** Steam, or with the chip dense steam for each whole thousand. */
    private void emit(long output) {
        // The chip is read from controller slot 1.
        ItemStack chip = mInventory[1];
        if (chip != null && GTSRItemList.TcdsBoostChip.isStackEqual(chip, false, true)) {
            denseBuffer += output;
            // For example, a buffer of 300 plus output 2500 gives 2800, which emits 2 dense litres
            // and leaves 800.
            long dense = denseBuffer / DENSE_RATIO;
            denseBuffer -= dense * DENSE_RATIO;
            if (dense > 0) addOutput(Materials.DenseSteam.getGas(dense));
        } else if (output > 0) {
            addOutput(GTModHandler.getSteam(output));
        }
    }

    /** The first fluid in the input hatches that the fuel map burns, with its heat value as amount. */
    private FluidStack[] fuel(RecipeMap<?> map) {
        // Hatches are scanned in order, so the first hatch holding a fluid this map burns picks
        // the fuel. Fluids with no recipe, or a heat value of 0, are passed over.
        for (MTEHatchInput hatch : mInputHatches) {
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held == null || held.amount <= 0) continue;
            for (GTRecipe recipe : map.getAllRecipes()) {
                if (recipe.mFluidInputs != null && recipe.mFluidInputs.length > 0 && recipe.mFluidInputs[0] != null
                    && recipe.mFluidInputs[0].isFluidEqual(held) && recipe.mSpecialValue > 0) {
                    // The 1-litre stack is only a fluid key for stored and take. The second
                    // stack's amount carries the recipe's heat value per litre.
                    return new FluidStack[] { new FluidStack(held.getFluid(), 1),
                        new FluidStack(held.getFluid(), recipe.mSpecialValue) };
                }
            }
        }
        return null;
    }

    private long stored(FluidStack kind) {
        // The amount is summed over all input hatches, so a fluid spread across several hatches
        // counts as one supply.
        long amount = 0;
        for (MTEHatchInput hatch : mInputHatches) {
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held != null && kind != null && held.isFluidEqual(kind)) amount += held.amount;
        }
        return amount;
    }

    private void take(FluidStack kind, long amount) {
        // Drains hatch by hatch until the amount is met. Hatches holding a different fluid give
        // nothing back, and the loop moves on.
        long left = amount;
        for (MTEHatchInput hatch : mInputHatches) {
            if (left <= 0) return;
            FluidStack taken = hatch.drain(ForgeDirection.UNKNOWN,
                new FluidStack(kind.getFluid(), (int) Math.min(left, Integer.MAX_VALUE)), true);
            if (taken != null) left -= taken.amount;
        }
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74768_a("flow", mFlow);
        tag.func_74780_a("heat", mHeat);
        tag.func_74772_a("denseBuffer", denseBuffer);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        // A missing flow tag gives the default, and a stored flow is clamped into the allowed
        // range. A missing heat or buffer tag reads as 0.
        mFlow = tag.func_74764_b("flow") ? Math.max(MIN_FLOW, Math.min(MAX_FLOW, tag.func_74762_e("flow"))) : DEFAULT_FLOW;
        mHeat = tag.func_74769_h("heat");
        denseBuffer = tag.func_74763_f("denseBuffer");
    }
}

/*
 * Runs a multiblock controller whose work is held in a CriticalMachineState journal. Each server
 * tick it finds hatches at the journal's resource-port positions, lets the state advance, charges
 * or emits energy, exports buffered outputs and copies progress into the standard GregTech display
 * fields. A kind-selector controller and a preset-kind controller at a fixed world offset can
 * resolve to one shared state through getCriticalState; tick work, loom validation and removal
 * then defer to whichever side owns it. The base recipe loop is disabled, and consumption goes
 * through the public snapshot, funding and energy methods, which are metered per tick against a
 * cap of T3 voltage times 16.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.gtnhlib.util.numberformatting.NumberFormatUtil;
import com.gtnewhorizon.structurelib.alignment.IAlignmentLimits;
import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.gtnewhorizon.structurelib.alignment.enumerable.Flip;
import com.gtnewhorizon.structurelib.alignment.enumerable.Rotation;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.velvelia.gtsr.api.compat.GTVersionCompat;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps;
import com.velvelia.gtsr.client.nei.CriticalPreviewWorld;
import com.velvelia.gtsr.common.api.progress.GTSRProgressEntry;
import com.velvelia.gtsr.common.critical.CriticalControllerTextures;
import com.velvelia.gtsr.common.critical.CriticalEnergyDebit;
import com.velvelia.gtsr.common.critical.CriticalEnergyPorts;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalHatchFunding;
import com.velvelia.gtsr.common.critical.CriticalLoomStructure;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalNativeMEFunding;
import com.velvelia.gtsr.common.critical.CriticalProcessingModes;
import com.velvelia.gtsr.common.critical.CriticalRenderAnchors;
import com.velvelia.gtsr.common.critical.CriticalStellarRuntime;
import com.velvelia.gtsr.common.critical.CriticalStructureAlignment;
import com.velvelia.gtsr.common.critical.CriticalStructures;
import com.velvelia.gtsr.common.critical.CriticalTier;
import com.velvelia.gtsr.common.critical.CriticalTooltips;
import com.velvelia.gtsr.common.gui.MTECriticalMachineGui;
import com.velvelia.gtsr.common.machine.base.MTEGTSRExtendedPowerMultiBlockBase;

import gregtech.api.enums.Materials;
import gregtech.api.interfaces.IChunkLoader;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchBulkCatalystHousing;
import gregtech.api.metatileentity.implementations.MTEHatchDataAccess;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchInputBusDebug;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.ExoticEnergyInputHelper;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.shutdown.ShutDownReason;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;
import gregtech.common.tileentities.machines.IDualInputHatch;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

import mcp.mobius.waila.api.IWailaConfigHandler;
import mcp.mobius.waila.api.IWailaDataAccessor;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

@IMetaTileEntity.SkipGenerateDescription
public final class MTECriticalMachine
        extends MTEGTSRExtendedPowerMultiBlockBase<MTECriticalMachine>
        implements IChunkLoader, ISurvivalConstructable {

    /**
     * Null marks this controller as the kind selector, which is the loom controller. The state
     * itself is then preset to SUN, so code that reads presetKind sees null while the state still
     * has a concrete kind.
     */
    private final CriticalMachineKind presetKind;
    /**
     * The controller's own journal. getCriticalState may hand out a partner's journal instead, so
     * comparing a result with this field tells whether this controller is deferring.
     */
    private final CriticalMachineState state = new CriticalMachineState();
    /**
     * The four per-tick counters below are zeroed at the start of each owning tick, before
     * state.updateEntity can spend or emit through this controller. They limit spending to the
     * tick cap, limit emission to the tier voltage times 16, and limit dynamo output to 16
     * amperes.
     */
    private long spentThisTick;
    private long emittedThisTick;
    private boolean structureStopping;
    private int amperesSpentThisTick;
    /**
     * Keyed by hatch identity, so two hatches that compare equal still keep separate per-tick
     * budgets.
     */
    private final Map<MTEHatch, Long> spentPerHatch = new IdentityHashMap<>();
    private final Map<MTEHatch, Integer> amperesPerHatch = new IdentityHashMap<>();
    /**
     * Maps each resource port's position key to the tile found there, or null. discoverHatches
     * compares this map with a fresh scan to decide whether the hatch lists must be rebuilt.
     */
    private final Map<Long, TileEntity> discoveredPorts = new LinkedHashMap<>();
    /**
     * The last state code and validation flag that triggered a structure check. The code starts at
     * -1, so the first refresh re-checks for any other code.
     */
    private int lastState = -1;
    private boolean lastCanonical;
    /**
     * The loom validation cache is owned by the validation owner. A validation time of
     * Long.MIN_VALUE means it has never been validated, and a pending invalidation forces a
     * recheck on the next query.
     */
    private boolean loomValid;
    private boolean loomGeometryValid;
    private boolean loomInvalidationPending;
    private long loomValidatedAt = Long.MIN_VALUE;
    /**
     * The tick of the last ME snapshot, or Long.MIN_VALUE when a refresh is due. Funding calls
     * reset it so the next read sees the consumed inputs.
     */
    private long meSourceCacheTick = Long.MIN_VALUE;
    /**
     * The discovery throttle records the tick and state code of the last scan. discoveryNeeded
     * forces the next scan, for example after clearHatches.
     */
    private long hatchDiscoveryTick = Long.MIN_VALUE;
    private int hatchDiscoveryState = -1;
    private boolean discoveryNeeded = true;
    /**
     * Both ME arrays start empty, so the snapshot getters return an array even before the first
     * refresh fills them.
     */
    private ItemStack[] meItems = new ItemStack[0];
    private FluidStack[] meFluids = new FluidStack[0];
    /**
     * Both auxiliary lists are filled by the structure adder and by discoverHatches, and
     * CriticalHatchElement counts them. clearHatches empties both.
     */
    private final List<MTEHatchDataAccess> dataAccessHatches = new ArrayList<>();
    private final List<MTEHatchBulkCatalystHousing> catalystHousingHatches = new ArrayList<>();
    /**
     * The preview world and the selection last built in it. constructPreview compares against them
     * to skip rebuilding an unchanged preview.
     */
    private World previewWorld;
    private NBTTagCompound previewSelection;

    /**
     * Hatch elements for the structure definition. Each one counts its hatches from the machine's
     * list and adds a tile only when its meta tile is of the element's class.
     */
    public enum CriticalHatchElement implements IHatchElement<MTECriticalMachine> {
        DataAccess("gt.blockmachines.hatch.dataaccess.name", MTEHatchDataAccess.class) {
            @Override
            public long count(MTECriticalMachine machine) {
                return machine.dataAccessHatches.size();
            }
        },
        BulkCatalyst("gt.blockmachines.hatch.catalystbulk.name", MTEHatchBulkCatalystHousing.class) {
            @Override
            public long count(MTECriticalMachine machine) {
                return machine.catalystHousingHatches.size();
            }
        };

        private final String translationKey;
        private final Class<? extends IMetaTileEntity> type;

        CriticalHatchElement(String translationKey, Class<? extends IMetaTileEntity> type) {
            this.translationKey = translationKey;
            this.type = type;
        }

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return Collections.singletonList(type);
        }

        /**
         * The adder rejects null tiles and tiles of another class before calling the shared
         * registration. The casing index is narrowed from the adder's Short to an int.
         */
        public IGTHatchAdder<? super MTECriticalMachine> adder() {
            return (machine, tile, casing) -> tile != null
                    && type.isInstance(tile.getMetaTileEntity())
                    && machine.addCriticalAuxiliaryHatch(tile, casing.shortValue());
        }

        /**
         * Translates the key at call time, so the name follows the client's current language.
         */
        public String getDisplayName() {
            return StatCollector.func_74838_a(translationKey);
        }

        public String getDescriptionLangKey() {
            return translationKey;
        }
    }

    /**
     * Shared registration for both auxiliary hatch types. It retextures the hatch with the casing
     * index and adds it at most once, using a contains check. It returns false for any other meta
     * tile, so the structure adder reports that the element did not match.
     */
    private boolean addCriticalAuxiliaryHatch(IGregTechTileEntity tile, int casing) {
        IMetaTileEntity metaTile = tile.getMetaTileEntity();
        if (metaTile instanceof MTEHatchDataAccess hatch) {
            hatch.updateTexture(casing);
            if (!dataAccessHatches.contains(hatch)) {
                dataAccessHatches.add(hatch);
            }
            return true;
        }
        metaTile = tile.getMetaTileEntity();
        if (metaTile instanceof MTEHatchBulkCatalystHousing hatch) {
            hatch.updateTexture(casing);
            if (!catalystHousingHatches.contains(hatch)) {
                catalystHousingHatches.add(hatch);
            }
            return true;
        }
        return false;
    }

    /**
     * Registration constructor. A null kind makes a loom controller with a SUN-preset state. The
     * start-up check is set to 200, and progress entries are registered so they read live state.
     */
    public MTECriticalMachine(int id, String name, String localizedName,
            CriticalMachineKind kind) {
        super(id, name, localizedName);
        this.presetKind = kind;
        state.setLoomController(kind == null);
        state.presetKind(kind == null ? CriticalMachineKind.SUN : kind);
        mStartUpCheck = 200;
        registerCriticalProgress();
    }

    /**
     * The constructor newMetaEntity uses for each placed tile. It repeats the same preset,
     * start-up delay and progress registration as the registration constructor.
     */
    public MTECriticalMachine(String name, CriticalMachineKind kind) {
        super(name);
        this.presetKind = kind;
        state.setLoomController(kind == null);
        state.presetKind(kind == null ? CriticalMachineKind.SUN : kind);
        mStartUpCheck = 200;
        registerCriticalProgress();
    }

    /**
     * Each entry is a supplier evaluated on display, so the values follow whatever
     * getCriticalState resolves at that moment, including a partner's state. showZero keeps the
     * entries visible at zero.
     */
    private void registerCriticalProgress() {
        registerEntry(GTSRProgressEntry.of("criticalConstruction", "gtsr.critical.construction", "%.1f%%",
                EnumChatFormatting.YELLOW, () -> constructionPercent()).showZero());
        registerEntry(GTSRProgressEntry.of("criticalBatch", "gtsr.critical.batch", "%.1f%%",
                EnumChatFormatting.GREEN, () -> batchPercent()).showZero());
        registerEntry(GTSRProgressEntry.of("criticalStoredEnergy", "gtsr.spacetime.gui.energy", "%,.0f EU",
                EnumChatFormatting.AQUA, () -> getCriticalState().getBufferedEnergy()).showZero());
    }

    /**
     * State code 2 always shows 100 percent. Otherwise it is placed over total, capped at 100: 30
     * placed of 120 gives 25.0. A total of zero or less gives 0.0 instead of dividing by zero.
     */
    private double constructionPercent() {
        CriticalMachineState criticalState = getCriticalState();
        if (criticalState.getState() == 2) {
            return 100.0;
        }
        int total = criticalState.getJobTotal();
        return total <= 0 ? 0.0
                : Math.min(100.0, 100.0 * criticalState.getConstructionPlaced() / total);
    }

    /**
     * Progress 50 of duration 200 gives 25.0. A duration of zero or less gives 0.0, and the result
     * is capped at 100.0 if progress runs past the duration.
     */
    private double batchPercent() {
        CriticalMachineState criticalState = getCriticalState();
        return criticalState.getBatchDuration() <= 0 ? 0.0
                : Math.min(100.0, 100.0 * criticalState.getBatchProgress() / criticalState.getBatchDuration());
    }

    /**
     * Extends the base scanner lines with lines from the resolved state. The construction line
     * appears only for state codes 1, 3 and 4, and the batch and usage lines only while a batch
     * duration is set. Usage shows the batch EU per tick only while working, otherwise 0.
     */
    @Override
    public String[] getInfoData() {
        List<String> info = new ArrayList<>(Arrays.asList(super.getInfoData()));
        CriticalMachineState criticalState = getCriticalState();
        if (criticalState.getGeometryVersion() == 2) {
            info.add(StatCollector.func_74838_a("gtsr.critical.v2.shared"));
        }
        info.add(criticalState.getStatus());
        info.add(StatCollector.func_74838_a("gtsr.critical.status." + criticalState.getState()) + " / "
                + StatCollector.func_74838_a("gtsr.critical.reason." + criticalState.getReasonCode()));
        if (criticalState.getState() == 1 || criticalState.getState() == 3 || criticalState.getState() == 4) {
            info.add(StatCollector.func_74838_a("gtsr.critical.construction") + " " + criticalState.getStage()
                    + ": " + criticalState.getConstructionPlaced() + "/" + criticalState.getJobTotal());
        }
        if (criticalState.getBatchDuration() > 0) {
            info.add(StatCollector.func_74838_a("gtsr.critical.batch") + ": " + criticalState.getBatchProgress()
                    + "/" + criticalState.getBatchDuration() + " t");
            info.add(StatCollector.func_74837_a("GT5U.multiblock.scanner.usage",
                    NumberFormatUtil.formatNumber(Long.valueOf(criticalState.isWorking()
                            ? criticalState.getBatchEuPerTick() : 0L))));
        }
        info.add(StatCollector.func_74838_a("gtsr.spacetime.gui.energy") + " "
                + NumberFormatUtil.formatNumber(Long.valueOf(criticalState.getBufferedEnergy())) + " / "
                + NumberFormatUtil.formatNumber(Long.valueOf(criticalState.energyCapacity())) + " EU");
        return info.toArray(new String[0]);
    }

    /**
     * Packs the resolved state into the tag that getWailaBody reads on the client. energyUsage is
     * the negated net flow. For example, spending 1000 and emitting 0 gives lEUt of -1000 and an
     * energyUsage of 1000.
     */
    @Override
    public void getWailaNBTData(EntityPlayerMP player, TileEntity tile, NBTTagCompound tag, World world,
            int x, int y, int z) {
        super.getWailaNBTData(player, tile, tag, world, x, y, z);
        CriticalMachineState criticalState = getCriticalState();
        tag.func_74768_a("progress", criticalState.getBatchProgress());
        tag.func_74768_a("maxProgress", criticalState.getBatchDuration());
        tag.func_74772_a("energyUsage", -lEUt);
        tag.func_74776_a("efficiency", mEfficiency / 100.0F);
        tag.func_74768_a("criticalState", criticalState.getState());
        tag.func_74768_a("criticalReason", criticalState.getReasonCode());
        tag.func_74768_a("criticalStage", criticalState.getStage());
        tag.func_74768_a("criticalJobProgress", criticalState.getConstructionPlaced());
        tag.func_74768_a("criticalJobTotal", criticalState.getJobTotal());
        tag.func_74772_a("criticalBufferedEnergy", criticalState.getBufferedEnergy());
        tag.func_74772_a("criticalEnergyCapacity", criticalState.energyCapacity());
    }

    /**
     * Reads only keys written by getWailaNBTData. It uses the same rule for when the construction
     * line appears (codes 1, 3 and 4) as getInfoData.
     */
    @Override
    public void getWailaBody(ItemStack stack, List<String> tip, IWailaDataAccessor accessor,
            IWailaConfigHandler config) {
        super.getWailaBody(stack, tip, accessor, config);
        NBTTagCompound tag = accessor.getNBTData();
        int stateCode = tag.func_74762_e("criticalState");
        tip.add(StatCollector.func_74838_a("gtsr.critical.status." + stateCode) + " / "
                + StatCollector.func_74838_a("gtsr.critical.reason." + tag.func_74762_e("criticalReason")));
        if (stateCode == 1 || stateCode == 3 || stateCode == 4) {
            tip.add(StatCollector.func_74838_a("gtsr.critical.construction") + " "
                    + tag.func_74762_e("criticalStage") + ": " + tag.func_74762_e("criticalJobProgress")
                    + "/" + tag.func_74762_e("criticalJobTotal"));
        }
        tip.add(StatCollector.func_74838_a("gtsr.spacetime.gui.energy") + " "
                + NumberFormatUtil.formatNumber(Long.valueOf(tag.func_74763_f("criticalBufferedEnergy"))) + " / "
                + NumberFormatUtil.formatNumber(Long.valueOf(tag.func_74763_f("criticalEnergyCapacity"))) + " EU");
    }

    public boolean isKindSelector() {
        return presetKind == null;
    }

    public CriticalMachineKind getPresetKind() {
        return presetKind;
    }

    /**
     * Binds the host first, then, for geometry version 2, looks for the partner controller at the
     * offset blockWorldX/Z(56, 35 or 47) on this controller's Y level. The partner counts only if
     * this controller faces as expected, the chunk is loaded, and the partner has the opposite
     * role, the expected facing and version 2. A selector takes the partner's state when it does
     * not own the journal and the partner's kind supports V2. A preset controller takes the
     * selector's state when the selector owns the journal, the kinds match and this state is its
     * loom-owned main.
     */
    public CriticalMachineState getCriticalState() {
        getLocalCriticalState();
        if (state.getGeometryVersion() == 2 && getBaseMetaTileEntity() != null) {
            IGregTechTileEntity tile = getBaseMetaTileEntity();
            int sx = state.blockWorldX(56, isKindSelector() ? 35 : 47);
            int sz = state.blockWorldZ(56, isKindSelector() ? 35 : 47);
            if (tile.getFrontFacing() == state.getControllerFacing(isKindSelector())
                    && tile.getWorld().func_72863_F().func_73149_a(sx >> 4, sz >> 4)) {
                TileEntity other = tile.getWorld().func_147438_o(sx, tile.getYCoord(), sz);
                if (other instanceof IGregTechTileEntity gt
                        && gt.getFrontFacing()
                        == state.getControllerFacing(!isKindSelector())
                        && gt.getMetaTileEntity() instanceof MTECriticalMachine partner
                        && partner.isKindSelector() != isKindSelector()
                        && partner.getLocalCriticalState().getGeometryVersion() == 2) {
                    CriticalMachineState partnerState = partner.getLocalCriticalState();
                    if (isKindSelector() && !state.isLoomJournalOwner()
                            && CriticalMachineState.supportsV2Kind(partner.getPresetKind())) {
                        return partnerState;
                    }
                    if (!isKindSelector() && partnerState.isLoomJournalOwner()
                            && partnerState.getKind() == presetKind
                            && state.isLoomOwnedMainOf(partnerState)) {
                        return partnerState;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Rebinds the host on every call, so the state always refers to the tile entity currently
     * hosting this controller.
     */
    public CriticalMachineState getLocalCriticalState() {
        if (getBaseMetaTileEntity() instanceof TileEntity host) {
            state.bindHost(host);
        }
        return state;
    }

    /**
     * Returns false unless the local state allows removal and this controller is not deferring to
     * a partner. It also returns false when the selector position's chunk is unloaded, because the
     * owning selector there could not be ruled out. It returns true only when no selector at that
     * offset claims this state as its loom-owned main.
     */
    public boolean canRemoveOrphanedMain(EntityPlayer player) {
        CriticalMachineState local = getLocalCriticalState();
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile == null || !local.canRemoveOrphanedMain(player) || getCriticalState() != local) {
            return false;
        }
        int sx = local.blockWorldX(56, 47);
        int sz = local.blockWorldZ(56, 47);
        if (!tile.getWorld().func_72863_F().func_73149_a(sx >> 4, sz >> 4)) {
            return false;
        }
        TileEntity other = tile.getWorld().func_147438_o(sx, tile.getYCoord(), sz);
        return !(other instanceof IGregTechTileEntity gt
                && gt.getMetaTileEntity() instanceof MTECriticalMachine selector
                && selector.isKindSelector()
                && local.isLoomOwnedMainOf(selector.getLocalCriticalState()));
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTECriticalMachine(mName, presetKind);
    }

    /**
     * Allows only horizontal facings, with no rotation and no flip. Vertical and unknown
     * directions are rejected.
     */
    @Override
    protected IAlignmentLimits getInitialAlignmentLimits() {
        return (direction, rotation, flip) -> direction.offsetY == 0
                && direction != ForgeDirection.UNKNOWN
                && rotation == Rotation.NORMAL
                && flip == Flip.NONE;
    }

    /**
     * The null check covers calls made before this class's field initializers run, as happens for
     * any override invoked from a superclass constructor. Selectors and any non-version-2 geometry
     * use the legacy facing mapping.
     */
    @Override
    public ExtendedFacing getExtendedFacing() {
        if (state == null) {
            return ExtendedFacing.DEFAULT;
        }
        return CriticalStructureAlignment.facing(
                getLocalCriticalState().getStructureFacing(),
                isKindSelector() || state.getGeometryVersion() != 2);
    }

    @Override
    public IStructureDefinition<MTECriticalMachine> getStructureDefinition() {
        return CriticalStructures.definition(this);
    }

    /**
     * Public wrappers so CriticalStructures can reach the protected piece builders of the base
     * class.
     */
    public boolean buildCriticalPiece(String piece, ItemStack trigger,
            boolean hinting, int x, int y, int z) {
        return buildPiece(piece, trigger, hinting, x, y, z);
    }

    public int survivalBuildCriticalPiece(String piece, ItemStack trigger, int x, int y,
            int z, int elements,
            ISurvivalBuildEnvironment environment) {
        return super.survivalBuildPiece(piece, trigger, x, y, z, elements, environment, false);
    }

    @Override
    public void construct(ItemStack trigger, boolean hinting) {
        CriticalStructures.construct(this, trigger, hinting);
    }

    /**
     * Runs only inside a preview world. The selection key combines the configuration, the trigger
     * stack size and the controller Z, and an unchanged key in the same world returns early. The
     * world is marked as a critical preview before building without hints.
     */
    public void constructPreview(ItemStack trigger) {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile == null || !CriticalStructures.isPreviewWorld(tile.getWorld())) {
            return;
        }
        CriticalMachineState criticalState = getCriticalState();
        NBTTagCompound selection = criticalState.getConfiguration().write();
        selection.func_74768_a("previewTriggerCount", trigger == null ? 0 : trigger.field_77994_a);
        selection.func_74768_a("previewControllerZ", criticalState.getControllerZ());
        World world = tile.getWorld();
        // Skip rebuilding when the same preview world already shows this selection
        if (world == previewWorld && selection.equals(previewSelection)) {
            return;
        }
        if (world instanceof CriticalPreviewWorld preview) {
            preview.gtsr$markCriticalPreview();
        }
        CriticalStructures.construct(this, trigger, false);
        previewWorld = world;
        previewSelection = selection;
    }

    @Override
    public int survivalConstruct(ItemStack trigger, int elements,
            ISurvivalBuildEnvironment environment) {
        return CriticalStructures.survivalConstruct(this, trigger, elements, environment);
    }

    /**
     * Refreshes loom validation first, since validation rebuilds hatch lists and updates the
     * state. Because && binds tighter than ||, an issue is raised for an invalid fabrication host,
     * or for state code 2 when the structure is not validated.
     */
    @Override
    public void checkMachine(IGregTechTileEntity tile, ItemStack trigger,
                               List<StructureError> issues) {
        isLoomStructureValid();
        CriticalMachineState criticalState = getCriticalState();
        if (!criticalState.isFabricationHostValid() || criticalState.getState() == 2
                && !criticalState.isStructureValidated()) {
            issues.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
        }
    }

    /**
     * Besides the base hatch lists, it empties both auxiliary lists and forces the next
     * discoverHatches call to rescan. It also drops the ME snapshot, because it was read from the
     * cleared busses and hatches.
     */
    @Override
    public void clearHatches() {
        super.clearHatches();
        dataAccessHatches.clear();
        catalystHousingHatches.clear();
        discoveryNeeded = true;
        meSourceCacheTick = Long.MIN_VALUE;
    }

    /**
     * Without force, a rescan happens only when discovery is flagged, the state code changed, or
     * 20 ticks have passed: last scan at 100 skips at 115 and scans at 120. A scan rebuilds the
     * lists only if some port's tile differs by identity from the last scan, a port was added or
     * removed, or a rebuild is forced or flagged.
     */
    private void discoverHatches(boolean force) {
        CriticalMachineState criticalState = getCriticalState();
        if (criticalState.getWorldObj() == null) {
            return;
        }
        long now = criticalState.getWorldObj().func_82737_E();
        if (!force && !discoveryNeeded &&
                hatchDiscoveryState == criticalState.getState()
                && hatchDiscoveryTick != Long.MIN_VALUE
                && now - hatchDiscoveryTick < 20L) {
            return;
        }
        hatchDiscoveryTick = now;
        hatchDiscoveryState = criticalState.getState();
        Map<Long, TileEntity> next = new LinkedHashMap<>();
        for (CriticalGeometry.Voxel port : criticalState.getResourceHatchPorts()) {
            int x = criticalState.blockWorldX(port);
            int y = criticalState.blockWorldY(port.y);
            int z = criticalState.blockWorldZ(port);
            // A tile is fetched only if its chunk is already loaded, so discovery never loads
            // chunks. Ports that are not standard hatches are recorded with null, keeping every
            // port key in the comparison.
            TileEntity tile = criticalState.worldObj
                    .func_72863_F().func_73149_a(x >> 4, z >> 4)
                    ? criticalState.worldObj.func_147438_o(x, y, z) : null;
            next.put(port.positionKey(), criticalState.isStandardHatch(port) ? tile : null);
        }
        boolean changed = next.size() != discoveredPorts.size();
        for (Map.Entry<Long, TileEntity> entry : next.entrySet()) {
            changed |= !discoveredPorts.containsKey(entry.getKey())
                    || discoveredPorts.get(entry.getKey()) != entry.getValue();
        }
        if (!force && !discoveryNeeded && !changed) {
            return;
        }
        // clearHatches sets discoveryNeeded again, which the final assignment of this method
        // resets once registration is done.
        clearHatches();
        meSourceCacheTick = Long.MIN_VALUE;
        discoveredPorts.clear();
        discoveredPorts.putAll(next);
        for (TileEntity tile : next.values()) {
            if (tile instanceof IGregTechTileEntity gt
                    && gt.getMetaTileEntity() instanceof MTEHatchDataAccess hatch
                    && !dataAccessHatches.contains(hatch)) {
                dataAccessHatches.add(hatch);
            }
        }
        for (TileEntity tile : next.values()) {
            if (tile instanceof IGregTechTileEntity gt
                    && gt.getMetaTileEntity() instanceof MTEHatchBulkCatalystHousing hatch
                    && !catalystHousingHatches.contains(hatch)) {
                catalystHousingHatches.add(hatch);
            }
        }
        // Standard hatch hosts are offered as exotic energy input, then normal energy input, then
        // dynamo, then exotic dynamo. Only a tile that none of these accepts falls through to the
        // generic machine list.
        for (TileEntity tile : next.values()) {
            if (!CriticalMachineState.isStandardHatchHost(tile)
                    || !(tile instanceof IGregTechTileEntity gt)) {
                continue;
            }
            // The casing texture depends only on whether the state uses geometry version 2.
            int texture = CriticalControllerTextures.casingIndex(
                    criticalState.getGeometryVersion() == 2);
            if (!addExoticEnergyInputToMachineList(gt, texture)
                    && !addEnergyInputToMachineList(gt, texture)
                    && !addDynamoToMachineList(gt, texture)
                    && !addExoticDynamoToMachineList(gt, texture)) {
                addToMachineList(gt, texture);
            }
        }
        discoveryNeeded = false;
    }

    /**
     * When the base class flags an update, this sets a 100-tick countdown unless one is already
     * pending, then clears the flag, before the base tick runs.
     */
    @Override
    public void onPostTick(IGregTechTileEntity gt, long ticksSinceLastCall) {
        if (gt.isServerSide() && mUpdated) {
            if (mUpdate <= 0) {
                mUpdate = 100;
            }
            mUpdated = false;
        }
        super.onPostTick(gt, ticksSinceLastCall);
        if (!gt.isServerSide()) {
            return;
        }
        CriticalMachineState criticalState = getCriticalState();
        // Version 2 controllers hold a light level of 4, and it is written only when the value
        // differs.
        if (getLocalCriticalState().getGeometryVersion() == 2) {
            byte lightLevel = 4;
            if (gt instanceof BaseMetaTileEntity metaTile
                    && metaTile.getLightValue() != lightLevel) {
                metaTile.setLightValue(lightLevel);
            }
        }
        discoverHatches(false);
        // The shared state is ticked only by its owner. A controller deferring to a partner, a
        // loom-owned main or a legacy-geometry selector only refreshes its structure check and
        // mirrors the partner's working flag; the last two show inactive. onRemoval and onUnload
        // use the exact negation of this test.
        if (criticalState != state || state.isLoomOwnedMain()
                || isKindSelector() && state.usesLegacyV2Geometry()) {
            refreshNativeStructure(criticalState, gt);
            gt.setActive(criticalState != state && criticalState.isWorking());
            return;
        }
        // Counters are reset before updateEntity, because the state spends and emits through this
        // controller during that call. chargeBattery then uses whatever tick budget remains.
        spentThisTick = 0L;
        emittedThisTick = 0L;
        amperesSpentThisTick = 0;
        spentPerHatch.clear();
        amperesPerHatch.clear();
        criticalState.updateEntity();
        chargeBattery();
        // Render anchors are re-ensured only when the tick count passed in is a multiple of 20.
        if (ticksSinceLastCall % 20L == 0L) {
            CriticalRenderAnchors.ensure(
                    criticalState, isLoomGeometryValid());
        }
        refreshNativeStructure(criticalState, gt);
        exportHatchResources();
        syncNativeMachineDisplay(criticalState);
        gt.setActive(criticalState.isWorking());
    }

    /**
     * A structure check runs only when the state code or the validated flag has changed since the
     * last check, not every tick.
     */
    private void refreshNativeStructure(CriticalMachineState criticalState,
            IGregTechTileEntity tile) {
        if (lastState != criticalState.getState()
                || lastCanonical != criticalState.isStructureValidated()) {
            lastState = criticalState.getState();
            lastCanonical = criticalState.isStructureValidated();
            checkStructure(true, tile);
        }
    }

    /**
     * Left empty so the base multiblock loop never runs recipes; work is driven by the critical
     * state in onPostTick.
     */
    @Override
    protected void runMachine(IGregTechTileEntity controller, long ticks) {
    }

    @Override
    protected boolean supportsCraftingMEBuffer() {
        return false;
    }

    @Override
    public boolean getDefaultHasMaintenanceChecks() {
        return false;
    }

    /**
     * State codes 1 and 4 show construction time, and other working states show batch time. Both
     * are zero when idle. mEUt is lEUt clamped to the int range, so a net 3,000,000,000 shows as
     * Integer.MAX_VALUE. Efficiency reads 0 only when idle with no energy flow, otherwise 10000.
     */
    private void syncNativeMachineDisplay(CriticalMachineState criticalState) {
        boolean constructing = criticalState.getState() == 1 || criticalState.getState() == 4;
        mProgresstime = !criticalState.isWorking() ? 0 : constructing
                ? criticalState.getConstructionElapsedTicks()
                : criticalState.getBatchProgress();
        mMaxProgresstime = !criticalState.isWorking() ? 0 : constructing
                ? criticalState.getConstructionDurationTicks()
                : criticalState.getBatchDuration();
        lEUt = emittedThisTick - spentThisTick;
        mEUt = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, lEUt));
        mEfficiency = !criticalState.isWorking() && lEUt == 0L ? 0 : 10000;
        if (criticalState.isWorking()) {
            mLastWorkingTick = mTotalRunTime;
        }
        // Reason code 1 maps to the insufficient-power result at the batch EU per tick. Otherwise
        // the result is success while working and NONE when idle.
        setCheckRecipeResult(criticalState.getReasonCode() == 1
                ? CheckRecipeResultRegistry.insufficientPower(criticalState.getBatchEuPerTick())
                : criticalState.isWorking()
                ? CheckRecipeResultRegistry.SUCCESSFUL
                : CheckRecipeResultRegistry.NONE);
    }

    /**
     * For an incomplete-structure stop of a machine allowed to work, the base stop runs and
     * working is re-enabled afterwards, so a broken structure does not leave the machine switched
     * off. The finally block clears the flag even if the base stop throws.
     */
    @Override
    public void stopMachine(ShutDownReason reason) {
        structureStopping = getBaseMetaTileEntity() != null
                && getBaseMetaTileEntity().isAllowedToWork()
                && reason == ShutDownReasonRegistry.STRUCTURE_INCOMPLETE;
        try {
            super.stopMachine(reason);
            if (structureStopping) {
                getBaseMetaTileEntity().enableWorking();
            }
        } finally {
            structureStopping = false;
        }
    }

    /**
     * True only during such a structure stop, so listeners such as onDisableWorking can tell it
     * apart from a player's shutdown.
     */
    public boolean isStructureStopInProgress() {
        return structureStopping;
    }

    /**
     * A SOLAR controller recomputes its power demand when switched off, but not during the
     * automatic disable inside a structure stop.
     */
    @Override
    public void onDisableWorking() {
        super.onDisableWorking();
        if (presetKind == CriticalMachineKind.SOLAR && !structureStopping) {
            getCriticalState().updateSolarPowerDemand();
        }
    }

    /**
     * Delegates to the validation owner. Otherwise the cached result is reused for under 100
     * ticks: validated at 1000, it is reused at 1099 and rechecked at 1100. A recheck also happens
     * when the cache was never filled or an invalidation is pending.
     */
    public boolean isLoomStructureValid() {
        MTECriticalMachine owner = loomValidationOwner();
        if (owner != this) {
            return owner.isLoomStructureValid();
        }
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile == null) {
            return false;
        }
        long tick = tile.getWorld().func_82737_E();
        if (loomValidatedAt == Long.MIN_VALUE || loomInvalidationPending
                || tick - loomValidatedAt >= 100L) {
            return forceLoomStructureCheck();
        }
        return loomValid;
    }

    /**
     * Delegates to the validation owner. With loom chunks unloaded it marks the result invalid and
     * leaves the invalidation pending so the next query retries. Otherwise it clears hatches,
     * validates geometry, checks interfaces only if the geometry passed, and forces rediscovery to
     * refill the lists that clearHatches emptied.
     */
    public boolean forceLoomStructureCheck() {
        MTECriticalMachine owner = loomValidationOwner();
        if (owner != this) {
            return owner.forceLoomStructureCheck();
        }
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        if (tile == null) {
            return false;
        }
        if (!getCriticalState().areLoomChunksLoaded()) {
            loomInvalidationPending = true;
            loomValid = false;
            loomGeometryValid = false;
            return false;
        }
        loomInvalidationPending = false;
        loomValidatedAt = tile.getWorld().func_82737_E();
        clearHatches();
        loomGeometryValid = CriticalLoomStructure.validateGeometry(this);
        loomValid = loomGeometryValid
                && CriticalLoomStructure.validateInterfaces(this);
        discoverHatches(true);
        return loomValid;
    }

    /**
     * The owner is the controller hosting the partner state when this controller defers to one,
     * otherwise this controller. All loom queries are routed there, so a pair keeps one cache.
     */
    private MTECriticalMachine loomValidationOwner() {
        CriticalMachineState criticalState = getCriticalState();
        if (criticalState != state
                && criticalState.getHost() instanceof IGregTechTileEntity host
                && host.getMetaTileEntity() instanceof MTECriticalMachine main) {
            return main;
        }
        return this;
    }

    /**
     * Runs the cached validity check first so the geometry flag is refreshed when it is stale.
     */
    public boolean isLoomGeometryValid() {
        MTECriticalMachine owner = loomValidationOwner();
        if (owner != this) {
            return owner.isLoomGeometryValid();
        }
        isLoomStructureValid();
        return loomGeometryValid;
    }

    /**
     * The debug construction methods all act on the resolved state, so on a paired controller they
     * change the shared journal.
     */
    public boolean applyConstructionDebug(EntityPlayer player, int total, int speed,
            boolean unlimitedEnergy) {
        return getCriticalState().applyConstructionDebug(player, total, speed, unlimitedEnergy);
    }

    public boolean resetConstructionDebug(EntityPlayer player) {
        return getCriticalState().resetConstructionDebug(player);
    }

    public int getConstructionDebugRequirements() {
        return getCriticalState().getConstructionDebugRequirements();
    }

    public int getConstructionDebugSpeed() {
        return getCriticalState().getConstructionDebugSpeed();
    }

    public boolean getConstructionDebugIgnoreEnergy() {
        return getCriticalState().getConstructionDebugIgnoreEnergy();
    }

    /**
     * Always false, so the base recipe check never starts a recipe.
     */
    @Override
    public boolean checkRecipe(ItemStack controllerStack) {
        return false;
    }

    /**
     * Adds the controller's stored EU to that of each valid energy hatch, saturating at
     * Long.MAX_VALUE. Unlike criticalRecipePower, it ignores the per-tick cap and hatch budgets.
     */
    public long availableCriticalEnergy() {
        long stored = getBaseMetaTileEntity() == null
                ? 0L : getBaseMetaTileEntity().getStoredEU();
        for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) {
            if (!hatch.isValid()) {
                continue;
            }
            long amount = hatch.getBaseMetaTileEntity().getStoredEU();
            stored = stored > Long.MAX_VALUE - amount
                    ? Long.MAX_VALUE : stored + amount;
        }
        return stored;
    }

    /**
     * Refreshes at most once per 20 ticks: a snapshot taken at tick 40 is reused until tick 60.
     * Funding and consumption reset meSourceCacheTick to force the next read.
     */
    private void refreshCriticalMESnapshot() {
        long current = getBaseMetaTileEntity().getWorld().func_82737_E();
        if (meSourceCacheTick != Long.MIN_VALUE
                && current - meSourceCacheTick < 20L) {
            return;
        }
        meSourceCacheTick = current;
        meItems = CriticalNativeMEFunding.snapshotItems(mInputBusses);
        meFluids = CriticalNativeMEFunding.snapshotFluids(mInputHatches);
    }

    public ItemStack[] criticalMEItemsSnapshot() {
        refreshCriticalMESnapshot();
        return meItems;
    }

    public FluidStack[] criticalMEFluidsSnapshot() {
        refreshCriticalMESnapshot();
        return meFluids;
    }

    /**
     * Input, bus and output lists are read-only views of the live base lists, while dual input
     * hatches come back as a fresh copy.
     */
    public List<MTEHatchInput> getCriticalInputHatches() {
        return Collections.unmodifiableList(mInputHatches);
    }

    public List<IDualInputHatch> getCriticalDualInputHatches() {
        return new ArrayList<>(mDualInputHatches);
    }

    public List<MTEHatchInputBus> getCriticalInputBusses() {
        return Collections.unmodifiableList(mInputBusses);
    }

    public List<MTEHatchOutput> getCriticalOutputHatches() {
        return Collections.unmodifiableList(mOutputHatches);
    }

    public List<MTEHatchOutputBus> getCriticalOutputBusses() {
        return Collections.unmodifiableList(mOutputBusses);
    }

    /**
     * Collects recipes from every valid data access hatch. An identity set drops the same recipe
     * object reported by two hatches.
     */
    public List<GTRecipe.RecipeAssemblyLine> criticalAssemblyRecipes() {
        Set<GTRecipe.RecipeAssemblyLine> result = Collections.newSetFromMap(
                new IdentityHashMap<>());
        for (MTEHatchDataAccess hatch : dataAccessHatches) {
            if (hatch.isValid()) {
                result.addAll(hatch.getAssemblyLineRecipes());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Highest input voltage among valid energy hatches, or 0 when there are none.
     */
    public long criticalRecipeVoltage() {
        long voltage = 0L;
        for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) {
            if (hatch.isValid()) {
                voltage = Math.max(voltage, hatch.maxEUInput());
            }
        }
        return voltage;
    }

    /**
     * Power available now is the lesser of the tick cap left after this tick's spending and the
     * controller's stored EU plus what hatches can give this tick. For example, 1000 cap left and
     * 600 stored and available gives 600.
     */
    public long criticalRecipePower() {
        return Math.min(
                Math.max(0L, criticalEnergyTickCap() - spentThisTick),
                GTUtility.addSafe(getBaseMetaTileEntity().getStoredEU(),
                        availableHatchEnergyThisTick()));
    }

    /**
     * A fixed per-tick spending cap, taken from T3 regardless of this machine's own tier.
     */
    public static long criticalEnergyTickCap() {
        return CriticalTier.T3.recipeVoltage() * 16L;
    }

    /**
     * Adapter for the stellar runtime. Every call reads live controller state, so the port stays
     * valid as long as the controller does.
     */
    public CriticalStellarRuntime.PowerPort criticalStellarPowerPort() {
        return new CriticalStellarRuntime.PowerPort() {
            @Override public long available() {
                return criticalRecipePower();
            }

            @Override public CriticalEnergyDebit debit(long eu) {
                return debitCriticalEnergy(eu);
            }

            @Override
            public long refund(long eu) {
                return emitCriticalEnergy(eu);
            }

            // Takes the lesser of the requested litres and the total helium-3 in the energy ports,
            // then takes it and confirms the debit. The callback receives each amount actually
            // consumed. It returns true unless the result is uncertain, so a partial burn still
            // returns true and only the callback tells how much burned.
            @Override
            public boolean burnHelium3(long litres,
                    LongConsumer burned) {
                List<CriticalEnergyPorts.Input> inputs =
                        CriticalEnergyPorts.snapshot(
                                MTECriticalMachine.this);
                FluidStack fluid =
                        Materials.Helium3.getGas(1L);
                java.math.BigInteger wanted =
                        java.math.BigInteger.valueOf(litres);
                java.math.BigInteger available =
                        CriticalEnergyPorts.total(
                                inputs, fluid);
                java.math.BigInteger requested =
                        available.min(wanted);
                CriticalEnergyPorts.DebitResult result =
                        CriticalEnergyPorts
                                .debitConfirmed(
                                        CriticalEnergyPorts.take(
                                                inputs, fluid,
                                                requested),
                                        (source, consumed) ->
                                                burned.accept(
                                                        consumed));
                return !result.uncertain;
            }

            // Binary search for the largest litre count that output hatches can accept, assuming a
            // fitting amount implies every smaller amount fits. Rounding the midpoint up ensures
            // progress: low 0, until 1 tests 1. With 10 requested and 6 fitting, it tests 5, 8, 6,
            // 7 and ends at 6. The plan is rebuilt before commit, and 0 is returned if that fails.
            @Override
            public long
                    emitHeliumPlasma(long litres) {
                long low = 0L;
                long until = litres;
                while (low < until) {
                    long middle =
                            low + ((until - low) / 2L)
                                    + ((until - low) % 2L);
                    if (stellarPlasmaOutput(middle)
                            != null) {
                        low = middle;
                    } else {
                        until = middle - 1L;
                    }
                }
                if (low > 0L) {
                    CriticalEnergyPorts.OutputPlan plan =
                            stellarPlasmaOutput(low);
                    if (plan == null) {
                        return 0L;
                    }
                    plan.commit();
                }
                return low;
            }

            // Identifies the port by dimension id and coordinates as "dim:x:y:z".
            @Override
            public String identity() {
                IGregTechTileEntity tile =
                        getBaseMetaTileEntity();
                return tile.getWorld().field_73011_w
                        .field_76574_g
                        + ":" + tile.getXCoord()
                        + ":" + tile.getYCoord()
                        + ":" + tile.getZCoord();
            }

            // Marks the host tile as changed so it is saved.
            @Override
            public void changed() {
                getBaseMetaTileEntity()
                        .func_70296_d();
            }
        };
    }

    /**
     * Plans helium plasma output of the given litres with no items. A null plan means the outputs
     * cannot take it.
     */
    private CriticalEnergyPorts.OutputPlan stellarPlasmaOutput(
            long litres) {
        return CriticalEnergyPorts.outputs(
                this,
                Collections.singletonList(
                        new CriticalEnergyPorts.FluidAmount(
                                Materials.Helium.getPlasma(1L),
                                java.math.BigInteger
                                        .valueOf(litres))),
                new ItemStack[0]);
    }

    /**
     * True when some valid normal dynamo could take an emitted packet. These are the same voltage
     * and amperage conditions emitCriticalEnergy uses to skip a hatch; exotic dynamos are not
     * checked here.
     */
    public boolean hasCriticalStellarRefundOutput() {
        for (MTEHatchDynamo dynamo : mDynamoHatches) {
            if (dynamo.isValid()
                    && dynamo.maxEUOutput() > 0L
                    && dynamo.maxEUOutput()
                            <= Integer.MAX_VALUE
                    && dynamo.maxAmperesOut() > 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers, in order, physical items, ME items, catalyst stacks, and one circuit per distinct
     * valid bus. Catalysts count only in PROCESSING mode with the quantumForceTransformerRecipes
     * map selected. Each catalyst is a copy whose size is set to the housing's item count, which
     * may exceed a normal stack. A debug bus uses its last slot as the circuit slot, and a
     * negative slot means the bus has none.
     */
    public ItemStack[] criticalRecipeItemsSnapshot() {
        List<ItemStack> result = new ArrayList<>();
        Collections.addAll(result, criticalPhysicalItemsSnapshot());
        Collections.addAll(result, criticalMEItemsSnapshot());
        CriticalMachineState criticalState = getCriticalState();
        if (criticalState.getKind() == CriticalMachineKind.PROCESSING
                && CriticalProcessingModes.selected(criticalState).equals(
                        GTVersionCompat.requireGppRecipeMap(
                                "quantumForceTransformerRecipes")
                                .unlocalizedName)) {
            for (MTEHatchBulkCatalystHousing hatch : catalystHousingHatches) {
                if (hatch.isValid() && hatch.getItemStack() != null
                        && hatch.getItemCount() > 0) {
                    ItemStack catalyst = hatch.getItemStack().func_77946_l();
                    catalyst.field_77994_a = hatch.getItemCount();
                    result.add(catalyst);
                }
            }
        }
        Set<MTEHatchInputBus> seenCircuitBusses = Collections.newSetFromMap(
                new IdentityHashMap<>());
        for (MTEHatchInputBus bus : mInputBusses) {
            if (!bus.isValid() || !seenCircuitBusses.add(bus)) {
                continue;
            }
            int circuitSlot = bus instanceof MTEHatchInputBusDebug
                    ? bus.func_70302_i_() - 1
                    : bus.getCircuitSlot();
            if (circuitSlot < 0) {
                continue;
            }
            ItemStack circuit = bus.func_70301_a(circuitSlot);
            if (circuit != null) {
                result.add(circuit.func_77946_l());
            }
        }
        return result.toArray(new ItemStack[0]);
    }

    public ItemStack[] criticalPhysicalItemsSnapshot() {
        return CriticalHatchFunding.snapshotItems(mInputBusses);
    }

    public FluidStack[] criticalPhysicalFluidsSnapshot() {
        return CriticalHatchFunding.snapshotFluids(mInputHatches);
    }

    /**
     * Lists physical items, then physical energy-port fluids, then ME items and ME fluids with an
     * "ME: " prefix. An empty result shows a dash.
     */
    public String getCriticalInputOverviewForGui() {
        StringBuilder text = new StringBuilder();
        for (ItemStack stack : criticalPhysicalItemsSnapshot()) {
            appendInputOverview(text, stack.func_82833_r(),
                    java.math.BigInteger.valueOf(stack.field_77994_a));
        }
        List<CriticalEnergyPorts.Input> energyInputs =
                CriticalEnergyPorts.snapshot(this);
        for (CriticalEnergyPorts.FluidAmount fluid :
                CriticalEnergyPorts.quantities(energyInputs,
                        false)) {
            appendInputOverview(text,
                    fluid.fluid.getLocalizedName(),
                    fluid.amount);
        }
        for (ItemStack stack : criticalMEItemsSnapshot()) {
            appendInputOverview(text, "ME: " + stack.func_82833_r(),
                    java.math.BigInteger.valueOf(stack.field_77994_a));
        }
        for (CriticalEnergyPorts.FluidAmount fluid :
                CriticalEnergyPorts.quantities(energyInputs,
                        true)) {
            appendInputOverview(text, "ME: "
                    + fluid.fluid.getLocalizedName(),
                    fluid.amount);
        }
        return text.length() == 0 ? "—" : text.toString();
    }

    /**
     * Lists non-empty item slots of valid output busses, then non-empty tanks of valid output
     * hatches.
     */
    public String getCriticalOutputOverviewForGui() {
        StringBuilder text = new StringBuilder();
        for (MTEHatchOutputBus bus : mOutputBusses) {
            if (!bus.isValid()) {
                continue;
            }
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                ItemStack stack = bus.func_70301_a(slot);
                if (stack != null && stack.field_77994_a > 0) {
                    appendInputOverview(text, stack.func_82833_r(),
                            stack.field_77994_a);
                }
            }
        }
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (!hatch.isValid()) {
                continue;
            }
            for (FluidTankInfo tank : hatch.getTankInfo(ForgeDirection.UNKNOWN)) {
                if (tank != null && tank.fluid != null && tank.fluid.amount > 0) {
                    appendInputOverview(text, tank.fluid.getLocalizedName(),
                            tank.fluid.amount);
                }
            }
        }
        return text.length() == 0 ? "—" : text.toString();
    }

    /**
     * Copies every stack, so callers can change the results without touching the busses.
     */
    public ItemStack[] criticalOutputItemsSnapshot() {
        List<ItemStack> result = new ArrayList<>();
        for (MTEHatchOutputBus bus : mOutputBusses) {
            if (!bus.isValid()) {
                continue;
            }
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                ItemStack stack = bus.func_70301_a(slot);
                if (stack != null && stack.field_77994_a > 0) {
                    result.add(stack.func_77946_l());
                }
            }
        }
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Each fluid is copied from the tank info of valid output hatches.
     */
    public FluidStack[] criticalOutputFluidsSnapshot() {
        List<FluidStack> result = new ArrayList<>();
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (!hatch.isValid()) {
                continue;
            }
            for (FluidTankInfo tank : hatch.getTankInfo(ForgeDirection.UNKNOWN)) {
                if (tank != null && tank.fluid != null && tank.fluid.amount > 0) {
                    result.add(tank.fluid.copy());
                }
            }
        }
        return result.toArray(new FluidStack[0]);
    }

    private static void appendInputOverview(StringBuilder text, String name,
            int amount) {
        appendInputOverview(text, name, java.math.BigInteger.valueOf(amount));
    }

    /**
     * Once the text reaches 2048 characters nothing more is added, although the last entry added
     * may pass that length. At 2040 characters one more line is still appended. Entries are
     * separated by newlines.
     */
    private static void appendInputOverview(StringBuilder text, String name,
            java.math.BigInteger amount) {
        if (text.length() >= 2048) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(name).append(" x ").append(amount);
    }

    /**
     * Funding takes from the physical busses and hatches, so the ME snapshot is dropped to be
     * re-read on next use.
     */
    public CriticalNativeMEFunding.Result fundCriticalHatchInputs(
            ItemStack[] requestedItems,
            FluidStack[] requestedFluids) {
        CriticalNativeMEFunding.Result result = CriticalHatchFunding.fund(
                this, mInputBusses, mInputHatches,
                requestedItems, requestedFluids);
        meSourceCacheTick = Long.MIN_VALUE;
        return result;
    }

    /**
     * Uses the same test that consumeCriticalEnergy applies before spending: non-negative, within
     * the tick cap left, and within stored plus hatch energy this tick. A missing host counts as
     * zero stored.
     */
    public boolean canConsumeCriticalEnergy(long amount) {
        long cap = CriticalTier.T3.recipeVoltage() * 16L;
        long stored = getBaseMetaTileEntity() == null
                ? 0L : getBaseMetaTileEntity().getStoredEU();
        return amount >= 0L && amount <= cap - spentThisTick
                && amount <= GTUtility.addSafe(
                        stored, availableHatchEnergyThisTick());
    }

    public CriticalNativeMEFunding.ItemConsumption
            consumeAllCriticalInputItem(ItemStack requested) {
        CriticalNativeMEFunding.ItemConsumption result =
                CriticalHatchFunding.consumeAllItem(this, mInputBusses, requested);
        meSourceCacheTick = Long.MIN_VALUE;
        return result;
    }

    /**
     * Takes from the controller first, with hatches covering the rest: for 500 with 200 stored,
     * hatches give 300 and then the controller gives 200. Hatches are drained before the
     * controller is decreased, so a hatch failure returns false with the controller untouched.
     */
    public boolean consumeCriticalEnergy(long eu) {
        long cap = CriticalTier.T3.recipeVoltage() * 16L;
        long stored = getBaseMetaTileEntity().getStoredEU();
        if (eu < 0L || eu > cap - spentThisTick
                || eu > GTUtility.addSafe(
                        stored, availableHatchEnergyThisTick())) {
            return false;
        }
        long fromController = Math.min(eu, stored);
        if (eu > fromController && !drainNativeHatchEnergy(eu - fromController)) {
            return false;
        }
        if (fromController > 0L) {
            getBaseMetaTileEntity().decreaseStoredEnergyUnits(fromController, false);
        }
        spentThisTick += eu;
        return true;
    }

    /**
     * Clamps the request to criticalRecipePower and pays from the controller first, then from each
     * distinct valid hatch within its tick budget. Confirmed is what actually left storage.
     * uncertain is set when a decrease fails or any runtime exception occurs, and reports what was
     * confirmed up to that point. A negative request throws.
     */
    public CriticalEnergyDebit debitCriticalEnergy(long requested) {
        if (requested < 0L) {
            throw new IllegalArgumentException("negative debit");
        }
        long remaining = Math.min(requested, criticalRecipePower());
        long confirmed = 0L;
        if (remaining == 0L) {
            return new CriticalEnergyDebit(requested, 0L, false);
        }
        long localPayment = Math.min(remaining, getBaseMetaTileEntity().getStoredEU());
        try {
            if (localPayment > 0L) {
                if (!getBaseMetaTileEntity().decreaseStoredEnergyUnits(localPayment, false)) {
                    return new CriticalEnergyDebit(requested, 0L, true);
                }
                confirmed += localPayment;
                remaining -= localPayment;
                spentThisTick += localPayment;
            }
            Set<MTEHatch> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) {
                if (remaining == 0L) {
                    break;
                }
                if (!seen.add(hatch) || !hatch.isValid()) {
                    continue;
                }
                long take = Math.min(remaining, Math.min(
                        nativeHatchBudget(hatch),
                        hatch.getBaseMetaTileEntity().getStoredEU()));
                if (take <= 0L) {
                    continue;
                }
                // The hatch's tick budget and spentThisTick are charged before its decrease is
                // attempted.
                spentPerHatch.put(hatch, spentPerHatch.getOrDefault(hatch, 0L) + take);
                spentThisTick += take;
                if (!hatch.getBaseMetaTileEntity().decreaseStoredEnergyUnits(take, false)) {
                    return new CriticalEnergyDebit(requested, confirmed, true);
                }
                confirmed += take;
                remaining -= take;
            }
            return new CriticalEnergyDebit(requested, confirmed, false);
        } catch (RuntimeException failure) {
            return new CriticalEnergyDebit(requested, confirmed, true);
        }
    }

    /**
     * A hatch's budget is its input voltage times working amperes, saturating at Long.MAX_VALUE,
     * minus what it already gave this tick. 2048 V at 4 A with 3000 spent leaves 5192. A zero or
     * negative product leaves 0.
     */
    private long nativeHatchBudget(MTEHatch hatch) {
        long voltage = hatch.maxEUInput();
        long amperage = hatch.maxWorkingAmperesIn();
        long power = voltage > 0L && amperage > Long.MAX_VALUE / voltage
                ? Long.MAX_VALUE : voltage * amperage;
        return Math.max(0L, power - spentPerHatch.getOrDefault(hatch, 0L));
    }

    /**
     * Sums, over distinct valid hatches, the lesser of stored EU and remaining tick budget,
     * saturating on overflow.
     */
    private long availableHatchEnergyThisTick() {
        long result = 0L;
        Set<MTEHatch> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) {
            if (!seen.add(hatch) || !hatch.isValid()) {
                continue;
            }
            long amount = Math.min(
                    hatch.getBaseMetaTileEntity().getStoredEU(),
                    nativeHatchBudget(hatch));
            result = GTUtility.addSafe(result, amount);
        }
        return result;
    }

    /**
     * Refuses up front if the hatches cannot cover the amount, then drains hatch by hatch within
     * each budget, recording per-hatch spending. It does not add to spentThisTick; callers do
     * that.
     */
    private boolean drainNativeHatchEnergy(long amount) {
        if (amount < 0L || availableHatchEnergyThisTick() < amount) {
            return false;
        }
        long remaining = amount;
        for (MTEHatch hatch : getExoticAndNormalEnergyHatchList()) {
            if (!hatch.isValid()) {
                continue;
            }
            long take = Math.min(remaining, Math.min(
                    nativeHatchBudget(hatch),
                    hatch.getBaseMetaTileEntity().getStoredEU()));
            if (take <= 0L) {
                continue;
            }
            if (!ExoticEnergyInputHelper.drainEnergy(
                    take, Collections.singletonList(hatch))) {
                return false;
            }
            spentPerHatch.put(hatch, spentPerHatch.getOrDefault(hatch, 0L) + take);
            remaining -= take;
            if (remaining == 0L) {
                return true;
            }
        }
        return remaining == 0L;
    }

    /**
     * Only an enabled, validated BATTERY charges. It moves the least of free storage, hatch energy
     * this tick and the tier cap left: with 10,000 free, 4,000 in hatches and 8,000 cap left, it
     * stores 4,000. It reads the local state, which the owner check in onPostTick has already
     * matched.
     */
    private void chargeBattery() {
        if (state.getKind() != CriticalMachineKind.BATTERY
                || !state.isEnabled() || !state.isStructureValidated()) {
            return;
        }
        long capacity = Math.max(0L, maxEUStore()
                - getBaseMetaTileEntity().getStoredEU());
        long remaining = Math.max(0L, state.getTier().recipeVoltage() * 16L - spentThisTick);
        long amount = Math.min(capacity,
                Math.min(availableHatchEnergyThisTick(), remaining));
        if (amount > 0L && drainNativeHatchEnergy(amount)) {
            spentThisTick += amount;
            getBaseMetaTileEntity().increaseStoredEnergyUnits(amount, false);
        }
    }

    /**
     * Stores what fits into the controller's free capacity and returns that accepted amount.
     * BATTERY, TURBINE, SUN and ACCELERATOR also push stored energy out, within the tier voltage
     * times 16 per tick and 16 amperes across all dynamos. For example, a 2048 EU, 4 A hatch
     * sending 5000 uses 3 amperes, with packets of 2048, 2048 and 904.
     */
    public long emitCriticalEnergy(long eu) {
        long capacity = Math.max(0L, maxEUStore()
                - getBaseMetaTileEntity().getStoredEU());
        long accepted = Math.min(Math.max(0L, eu), capacity);
        if (accepted > 0L && !getBaseMetaTileEntity().increaseStoredEnergyUnits(accepted, false)) {
            accepted = 0L;
        }
        CriticalMachineKind kind = state.getKind();
        if (kind != CriticalMachineKind.BATTERY && kind != CriticalMachineKind.TURBINE
                && kind != CriticalMachineKind.SUN && kind != CriticalMachineKind.ACCELERATOR) {
            return accepted;
        }
        long voltage = state.getTier().recipeVoltage();
        long available = Math.min(getBaseMetaTileEntity().getStoredEU(),
                Math.max(0L, voltage * 16L - emittedThisTick));
        long emitted = 0L;
        int amperesLeft = Math.max(0, 16 - amperesSpentThisTick);
        // The dynamo lists are copied before narrowing, because the loop narrows the live lists
        // and the finally block must restore them.
        ArrayList<MTEHatchDynamo> originalDynamos = new ArrayList<>(mDynamoHatches);
        List<MTEHatch> originalExoticDynamos = new ArrayList<>(mExoticDynamoHatches);
        List<MTEHatch> allOutputs = new ArrayList<>(originalDynamos);
        allOutputs.addAll(originalExoticDynamos);
        Set<MTEHatch> counted = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (MTEHatch hatch : allOutputs) {
                if (!counted.add(hatch) || !hatch.isValid()
                        || hatch.maxEUOutput() > Integer.MAX_VALUE) {
                    continue;
                }
                long nativeAmperes = Math.min(amperesLeft, Math.max(
                        0L, hatch.maxAmperesOut()
                                - amperesPerHatch.getOrDefault(hatch, 0)));
                // Narrow the dynamo lists to this one hatch so each packet lands on it
                mDynamoHatches.clear();
                mExoticDynamoHatches.clear();
                if (hatch instanceof MTEHatchDynamo dynamo) {
                    mDynamoHatches.add(dynamo);
                } else {
                    mExoticDynamoHatches.add(hatch);
                }
                for (long amperes = 0L; amperes < nativeAmperes && available > 0L; amperes++) {
                    // Each ampere's packet is capped by what is left to emit, the hatch's output
                    // voltage and the hatch's free storage. A packet that is zero or refused ends
                    // this hatch.
                    long hatchCapacity = Math.max(0L, hatch.maxEUStore()
                            - hatch.getBaseMetaTileEntity().getStoredEU());
                    long packet = Math.min(available,
                            Math.min(hatch.maxEUOutput(), hatchCapacity));
                    if (packet <= 0L
                            || !addEnergyOutputMultipleDynamos(packet, true)) {
                        break;
                    }
                    emitted += packet;
                    amperesPerHatch.put(hatch,
                            amperesPerHatch.getOrDefault(hatch, 0) + 1);
                    amperesSpentThisTick++;
                    available -= packet;
                    amperesLeft--;
                }
                if (amperesLeft == 0 || available == 0L) {
                    break;
                }
            }
        } finally {
            mDynamoHatches.clear();
            mDynamoHatches.addAll(originalDynamos);
            mExoticDynamoHatches.clear();
            mExoticDynamoHatches.addAll(originalExoticDynamos);
        }
        // Emitted energy is deducted from the controller only after the loop, as one total.
        if (emitted > 0L) {
            getBaseMetaTileEntity().decreaseStoredEnergyUnits(emitted, false);
            emittedThisTick += emitted;
        }
        return accepted;
    }

    /**
     * Item slots from 18 upward move only as whole stacks, with a slot cleared when its copy is
     * accepted. Fluid tanks from index 8 upward move partially: of 1000 L with 600 accepted, 600
     * is drained and 400 stays buffered.
     */
    private void exportHatchResources() {
        for (int slot = 18; slot < state.func_70302_i_(); slot++) {
            ItemStack stack = state.func_70301_a(slot);
            if (stack != null && addOutputAtomic(stack.func_77946_l())) {
                state.func_70299_a(slot, null);
            }
        }
        FluidTankInfo[] tanks = state.getTankInfo(ForgeDirection.UNKNOWN);
        for (int slot = 8; slot < tanks.length; slot++) {
            FluidStack requested = tanks[slot].fluid;
            if (requested != null) {
                FluidStack remaining = requested.copy();
                addOutputPartial(remaining,
                        getOutputHatches(new FluidStack[] {requested}), true);
                int moved = requested.amount - remaining.amount;
                if (moved > 0) {
                    FluidStack drained = requested.copy();
                    drained.amount = moved;
                    state.drain(ForgeDirection.UNKNOWN, drained, true);
                }
            }
        }
    }

    /**
     * The chunk to keep loaded comes from this controller's own state, not a partner's.
     */
    @Override
    public ChunkCoordIntPair getActiveChunk() {
        return state.getActiveConstructionChunk();
    }

    /**
     * Capacity follows the resolved state, so a paired controller reports the shared journal's
     * capacity.
     */
    @Override
    public long maxEUStore() {
        return getCriticalState().energyCapacity();
    }

    /**
     * Only the local journal is written, so a deferring controller never saves its partner's
     * state.
     */
    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        NBTTagCompound journal = new NBTTagCompound();
        state.writeToNBT(journal);
        tag.func_74782_a("criticalState", journal);
    }

    /**
     * The stellar runtime is copied and marked as an item copy before being stored in the item
     * tag, leaving the live journal unchanged. Stored EU is saved with it when a host exists.
     */
    @Override
    public void setItemNBT(NBTTagCompound tag) {
        super.setItemNBT(tag);
        NBTTagCompound journal = new NBTTagCompound();
        getLocalCriticalState().writeToNBT(journal);
        if (journal.func_150297_b("criticalStellarRuntime", 10)) {
            NBTTagCompound runtime =
                    (NBTTagCompound) journal
                            .func_74775_l(
                                    "criticalStellarRuntime")
                            .func_74737_b();
            CriticalStellarRuntime.markItemCopy(runtime);
            journal.func_74782_a(
                    "criticalStellarRuntime", runtime);
        }
        tag.func_74782_a("criticalState", journal);
        if (getBaseMetaTileEntity() != null) {
            tag.func_74772_a("mStoredEnergy", getBaseMetaTileEntity().getStoredEU());
        }
    }

    /**
     * Access is decided by the resolved state, so a paired controller uses the shared journal's
     * rules.
     */
    @Override
    public boolean isAccessAllowed(EntityPlayer player) {
        return getCriticalState().canUse(player);
    }

    @Override
    public float getExplosionResistance(ForgeDirection direction) {
        return 10_000.0F;
    }

    /**
     * Version 2 controllers are fully opaque to light.
     */
    @Override
    public int getLightOpacity() {
        return getLocalCriticalState().getGeometryVersion() == 2
                ? 255 : super.getLightOpacity();
    }

    /**
     * Loading always clears the loom cache and marks an invalidation pending, so validity is
     * rechecked after load. Without a saved journal, the state is re-preset to the kind, with SUN
     * for selectors.
     */
    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        loomValidatedAt = Long.MIN_VALUE;
        loomInvalidationPending = true;
        loomGeometryValid = false;
        loomValid = false;
        if (tag.func_150297_b("criticalState", 10)) {
            state.readFromNBT(tag.func_74775_l("criticalState"));
        } else {
            state.presetKind(presetKind == null ? CriticalMachineKind.SUN : presetKind);
        }
    }

    /**
     * A SOLAR controller releases its night demand first. The local state is invalidated only when
     * this controller owns the tick work; removing a deferring side leaves the shared journal
     * intact.
     */
    @Override
    public void onRemoval() {
        CriticalMachineState criticalState = getCriticalState();
        if (presetKind == CriticalMachineKind.SOLAR) {
            criticalState.releaseSolarNightDemand();
        }
        if (!state.isLoomOwnedMain() && criticalState == state
                && (!isKindSelector() || !state.usesLegacyV2Geometry())) {
            state.invalidate();
        }
        super.onRemoval();
    }

    /**
     * Uses the same ownership test as onRemoval, so only the owning side tells the state its chunk
     * is unloading.
     */
    @Override
    public void onUnload() {
        if (!state.isLoomOwnedMain() && getCriticalState() == state
                && (!isKindSelector() || !state.usesLegacyV2Geometry())) {
            state.onChunkUnload();
        }
        super.onUnload();
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return CriticalTooltips.create(presetKind);
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return CriticalRecipeMaps.forKind(presetKind);
    }

    /**
     * No primary map gives an empty list. SOLAR adds stellar irradiation and SUN adds stellar
     * lifecycle to the primary map.
     */
    @Override
    public Collection<RecipeMap<?>> getAvailableRecipeMaps() {
        RecipeMap<?> primary = getRecipeMap();
        if (primary == null) {
            return Collections.emptyList();
        }
        if (presetKind == CriticalMachineKind.SOLAR) {
            return Arrays.asList(primary, CriticalRecipeMaps.stellarIrradiation);
        }
        if (presetKind == CriticalMachineKind.SUN) {
            return Arrays.asList(primary, CriticalRecipeMaps.stellarLifecycle);
        }
        return Collections.singletonList(primary);
    }

    @Override
    protected MTEMultiBlockBaseGui<?> getGui() {
        return new MTECriticalMachineGui(this);
    }

    /**
     * Textures depend on the preset kind, the facing, the active flag and whether the local state
     * uses geometry version 2.
     */
    @Override
    public ITexture[] getTexture(IGregTechTileEntity baseMetaEntity, ForgeDirection sideDirection,
            ForgeDirection facingDirection, int colorIndex, boolean active, boolean redstoneLevel) {
        return CriticalControllerTextures.get(presetKind, sideDirection, facingDirection, active,
                getLocalCriticalState().getGeometryVersion() == 2);
    }
}

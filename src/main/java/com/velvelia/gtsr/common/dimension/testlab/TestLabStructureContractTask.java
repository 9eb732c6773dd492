/*
 * Runs one in-world structure contract for a single multiblock controller at one tier and height
 * setting. It is a tick-driven state machine that spreads its work over many server ticks. It
 * force-loads a chunk grid around a remote station, places the controller, lists the native
 * structure cells through a TestLabStructure model, and claims each cell only after proving it is
 * empty. It then builds the structure natively, installs the required ports, and runs formation,
 * survival, redstone, minimum-casing, mixed-tier and tier-channel probes, writing each outcome
 * into an evidence map. Finally it clears the owned blocks in reverse order, releases its chunk
 * tickets and derives a report status from failures, skipped checks and cleanup problems.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;
import com.gtnewhorizon.structurelib.alignment.constructable.IConstructable;
import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.gtnewhorizon.structurelib.structure.AutoPlaceEnvironment;
import com.gtnewhorizon.structurelib.structure.IItemSource;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.MTEMegaSteamTurbineArray;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.MTESteamStorageUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicAmplifierUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEClusterUnitBase;
import com.velvelia.gtsr.common.machine.cluster.MTEUnitSelfPoweredProcessingUnit;
import com.velvelia.gtsr.common.machine.turbine.MegaSteamTurbineStructureDef;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSpace;
import com.velvelia.gtsr.common.structure.GTSRStructureUtility;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.Loader;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTLanguageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.ForgeChunkManager;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Phase values are -1 preload chunks, 0 claim cells, 7 verify the fluid guard, 1 construct, 2
 * inspect candidates, 3 ports and probes, 4 casing reduction, 5 summary, 6 cleanup, 8 residue
 * check, and 9 report. Each tick handles a bounded batch of work and returns null until phase 9
 * returns a Result.
 */
final class TestLabStructureContractTask implements TestLabTask {
    /**
     * Height of the controller. The fluid guard scans layers from 65 up to the highest structure
     * cell, so this value sets the guard's lowest top layer.
     */
    private static final int STATION_Y = 96;

    private final MetaTileEntityID machineId;
    private final int casing;
    private final int pipe;
    private final int gear;
    private final int height;
    private final boolean extended;
    /**
     * The station starts far from the world origin. retryEmptyStation moves X by 512 blocks per
     * attempt; Z never changes.
     */
    private int stationX = 16_384;
    private int stationZ = 16_384;
    /**
     * Number of station relocations so far. The catch handler allows a retry only while this is
     * below 3.
     */
    private int stationAttempt;
    /**
     * Tickets are filled in order; retain reuses the last one until its chunk list reaches the
     * ticket's depth.
     */
    private final List<ForgeChunkManager.Ticket> tickets = new ArrayList<>();
    /**
     * Chunks already forced for the current station. The set makes retain skip a chunk it has
     * already forced.
     */
    private final Set<ChunkCoordIntPair> chunks = new LinkedHashSet<>();
    /**
     * Unique native positions in enumeration order. A second visit to the same x,y,z is dropped in
     * initializeStation.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * The controller station comes first, then each cell claimed in phase 0. Cleanup walks this
     * list backwards, and fingerprint hashes it in this order.
     */
    private final List<Cell> owned = new ArrayList<>();
    /**
     * Cells of the fluid guard box, filled only for the solar overpressure array. They are checked
     * empty before construction and again after cleanup.
     */
    private final List<Cell> spillGuard = new ArrayList<>();
    private final List<String> plannedPieces = new ArrayList<>();
    private final Map<String, Object> evidence = new LinkedHashMap<>();
    private final List<String> failures = new ArrayList<>();
    private final List<String> notRun = new ArrayList<>();
    private final List<String> optionalNotRun = new ArrayList<>();
    /**
     * Keyed by element identity because one element object serves many positions. Candidates are
     * computed once per element and reused for each of its cells.
     */
    private final Map<IStructureElement, List<ItemStack>> candidates = new IdentityHashMap<>();
    /**
     * Native GT description keys that lack packaged text, mapped to the source of the English text
     * that was used. This map is published into evidence.
     */
    private final Map<String, String> descriptionFallbacks = new LinkedHashMap<>();
    private IGregTechTileEntity tile;
    private MTEMultiBlockBase machine;
    private TestLabStructure model;
    private ItemStack trigger;
    private AutoPlaceEnvironment environment;
    private CountingSource source;
    private int phase;
    /**
     * One index shared by the batch loops of phases 0, 2, 4, 6, 7 and 8. It is reset at each
     * transition; phase 6 counts it down from the end of owned.
     */
    private int cursor;
    /**
     * Count of positions, not elements, whose candidates include a hatch. It is the input to the
     * minimum-casing floor.
     */
    private int shellSlots;
    /**
     * Target mechanical casing count for phase 4, taken from
     * GTSRStructureUtility.minimumCasings(shellSlots).
     */
    private int floor;
    /**
     * Runs from 0 to 169, covering a 13 by 13 grid of chunks around the station.
     */
    private int preloadCursor;
    /**
     * Set by any cell that stays non-air or keeps a tile entity after clearing, by a cleanup
     * exception, or by fluid-guard residue. Any of these makes the status BLOCKED.
     */
    private boolean cleanupFailed;
    /**
     * Makes prepareCleanup run at most once per station, whether it is reached from phase 6 or
     * from stop.
     */
    private boolean cleanupPrepared;
    /**
     * True only after phase 7 has walked the whole guard. Only then does cleanup go to the residue
     * check in phase 8.
     */
    private boolean spillGuardVerified;
    private int spillResidues;

    private TestLabStructureContractTask(
            MetaTileEntityID machineId,
            int casing,
            int pipe,
            int gear,
            int height,
            boolean extended) {
        this.machineId = machineId;
        this.casing = casing;
        this.pipe = pipe;
        this.gear = gear;
        this.height = height;
        this.extended = extended;
    }

    /**
     * Builds every case first and then filters by the request. Each non-critical multiblock gets a
     * default case with all channels at 1, followed by extra tier and height sweeps for the
     * turbine, kinetic and hub arrays. A request matches "all", an exact id, an id without its
     * "structure." prefix, or an enum name in any case; an enum name selects every case of that
     * machine.
     */
    static List<TestLabTask> select(String requested) {
        List<TestLabTask> all = new ArrayList<>();
        for (MetaTileEntityID id : MetaTileEntityID.values()) {
            Object prototype = GregTechAPI.METATILEENTITIES[id.ID];
            // Only prototypes that are multiblocks are tested. Critical machines are excluded
            // here.
            if (prototype instanceof MTEMultiBlockBase && !(prototype instanceof MTECriticalMachine)) {
                all.add(
                        new TestLabStructureContractTask(
                                id,
                                1,
                                1,
                                1,
                                1,
                                representative(id) || id == MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE));
            }
        }
        for (MetaTileEntityID id : new MetaTileEntityID[] {
            MetaTileEntityID.KINETIC_PROCESSING_ARRAY, MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY
        }) {
            // Casing tiers 2 through 12 with the other channels at 1. Tier 1 is already covered by
            // the default case above, so the ids do not collide.
            for (int tier = 2; tier <= 12; tier++) {
                all.add(new TestLabStructureContractTask(id, tier, 1, 1, 1, false));
            }
            // Pipe and gear are raised together to 2 and then 3 while casing stays at 1.
            all.add(new TestLabStructureContractTask(id, 1, 2, 2, 1, false));
            all.add(new TestLabStructureContractTask(id, 1, 3, 3, 1, false));
        }
        all.add(new TestLabStructureContractTask(MetaTileEntityID.HEAVY_STEAM_TURBINE, 2, 1, 1, 1, false));
        // Heights 4, 5 and 17 give turbine stack counts (height-1)/4 of 0, 1 and 4, which
        // checkTiers compares with mStackCount.
        all.add(new TestLabStructureContractTask(MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY, 1, 1, 1, 4, false));
        all.add(new TestLabStructureContractTask(MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY, 12, 3, 2, 5, false));
        all.add(new TestLabStructureContractTask(MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY, 12, 3, 2, 17, false));
        for (MetaTileEntityID id : new MetaTileEntityID[] {
            MetaTileEntityID.STEAM_HUB_ARRAY, MetaTileEntityID.WATER_HUB_ARRAY
        }) {
            // Hub arrays are swept over casing 2 and 3. The hub storage unit installed later
            // depends on the casing value.
            all.add(new TestLabStructureContractTask(id, 2, 2, 2, 1, false));
            all.add(new TestLabStructureContractTask(id, 3, 3, 3, 1, false));
            all.add(new TestLabStructureContractTask(id, 3, 3, 3, 2, false));
            all.add(new TestLabStructureContractTask(id, 3, 3, 3, 30, false));
        }
        List<TestLabTask> result = new ArrayList<>();
        for (TestLabTask task : all) {
            if ("all".equals(requested)
                    || task.id().equals(requested)
                    || task.id().equals("structure." + requested)
                    || ((TestLabStructureContractTask) task).machineId.name().equalsIgnoreCase(requested)) {
                result.add(task);
            }
        }
        // Failure and policy contract selections are appended. The exception is thrown only when
        // none of the three sources matched.
        result.addAll(TestLabStructureFailureTask.select(requested));
        result.addAll(TestLabStructurePolicyTask.select(requested));
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Unknown structure contract: " + requested);
        }
        return result;
    }

    /**
     * Representative machines must form, have their tier fields checked, and get the mixed-tier
     * probe (except the air compressor). Failing to form is recorded as a failure, not as notRun.
     */
    private static boolean representative(MetaTileEntityID id) {
        return id == MetaTileEntityID.AIR_COMPRESSOR
                || id == MetaTileEntityID.KINETIC_PROCESSING_ARRAY
                || id == MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY
                || id == MetaTileEntityID.STEAM_HUB_ARRAY
                || id == MetaTileEntityID.WATER_HUB_ARRAY;
    }

    @Override
    public String id() {
        // For STEAM_HUB_ARRAY with casing 3, pipe 3, gear 3 and height 30 this yields
        // structure.steam_hub_array.c3p3g3h30. The extended flag is not part of the id.
        return "structure."
                + machineId.name().toLowerCase(Locale.ROOT)
                + ".c"
                + casing
                + "p"
                + pipe
                + "g"
                + gear
                + "h"
                + height;
    }

    @Override
    public String displayName() {
        return id() + " native structure contract";
    }

    @Override
    public int timeoutTicks() {
        // 2,400 ticks to cover preload, claiming, construction, every probe and batched cleanup.
        return 2_400;
    }

    @Override
    public boolean requiresFixtureChunks() {
        // The task forces its own chunks through retain, so it needs no shared fixture chunks.
        return false;
    }

    @Override
    public String performancePhase() {
        // Reports time under the current phase number, so the batch phases can be told apart.
        return "structure.contract." + phase;
    }

    @Override
    public void start(WorldServer world, int ignoredX, int ignoredY, int ignoredZ) throws Exception {
        if (!(world.field_73011_w instanceof TestLabWorldProvider)) {
            throw new IllegalArgumentException("Not testlab");
        }
        phase = -1;
    }

    /**
     * Runs once after all 169 chunks are forced. It places the controller, sets up the channel
     * trigger and the model, checks that the enumeration is complete and inside the loaded area,
     * and prepares the item source and the build environment.
     */
    private void initializeStation(WorldServer world) throws Exception {
        if (!(world.field_73011_w instanceof TestLabWorldProvider)) {
            throw new IllegalArgumentException("Not testlab");
        }
        // The controller's chunk is retained before the air check, so the check reads a loaded
        // chunk.
        retain(world, stationX, stationZ);
        // This message lacks the phrase "FIXTURE_BLOCKED occupied", so an occupied controller spot
        // ends the case as BLOCKED without a relocation.
        if (!world.func_147437_c(stationX, STATION_Y, stationZ)) {
            throw new IllegalStateException(
                    "FIXTURE_BLOCKED independent controller station occupied; never overwrite");
        }
        // The controller is owned index 0. prepareCleanup clears it before any other cell, and it
        // is the first cell fingerprint hashes.
        owned.add(new Cell(null, stationX, STATION_Y, stationZ));
        tile = TestLabFixtures.machine(world, stationX, STATION_Y, stationZ, machineId.ID);
        machine = (MTEMultiBlockBase) tile.getMetaTileEntity();
        // One item carries every channel value. Both construct passes, survivalConstruct,
        // placement queries and the model all read their tiers from it.
        trigger = new ItemStack(Items.field_151055_y, 1);
        ChannelDataAccessor.setChannelData(trigger, "casing", casing);
        // Rebuilt machines also read glass, which equals casing, and material, which equals pipe.
        if (rebuiltMachine()) {
            ChannelDataAccessor.setChannelData(trigger, "glass", casing);
            ChannelDataAccessor.setChannelData(trigger, "material", pipe);
        }
        ChannelDataAccessor.setChannelData(trigger, "pipe", pipe);
        ChannelDataAccessor.setChannelData(trigger, "gear", gear);
        // The mega turbine reads its length from the channel named lenght; every other machine
        // reads height.
        ChannelDataAccessor.setChannelData(trigger, machine instanceof MTEMegaSteamTurbineArray ? "lenght" : "height", height);
        model = new TestLabStructure(world, machine, trigger, true);
        // Hubs and the turbine replace the model's default enumeration with an explicit list of
        // pieces. Other machines use the single piece motion or main.
        if (machine instanceof MTESteamHubArray || machine instanceof MTEWaterHubArray) {
            configureVariablePieces();
        } else if (machine instanceof MTEMegaSteamTurbineArray) {
            configureVariablePieces();
        } else {
            plannedPieces.add(machineId == MetaTileEntityID.AIR_COMPRESSOR
                            || machineId == MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE
                    ? "motion"
                    : "main");
        }
        evidence.put("shapePieces", new ArrayList<>(plannedPieces));
        // The controller's own definition is fetched by reflection. Counting its non-navigating
        // elements over the planned pieces gives the number of visits the model should have
        // listed.
        IStructureDefinition definition = (IStructureDefinition)
                ((Object) machine).getClass().getMethod("getStructureDefinition").invoke(machine);
        int expectedVisits = 0;
        for (String piece : plannedPieces) {
            for (IStructureElement element : definition.getStructureFor(piece)) {
                if (!element.isNavigating()) {
                    expectedVisits++;
                }
            }
        }
        List<?> rawCells = (List<?>) field(model, "cells");
        evidence.put("definitionElementVisits", expectedVisits);
        evidence.put("enumeratedElementVisits", rawCells.size());
        // A lower or higher count means the model did not walk the same pieces as the definition.
        // The station is then treated as a blocked fixture, not as a test failure.
        if (rawCells.size() != expectedVisits) {
            throw new IllegalStateException("FIXTURE_BLOCKED incomplete native enumeration expected="
                    + expectedVisits
                    + " actual="
                    + rawCells.size());
        }
        Set<String> positions = new LinkedHashSet<>();
        for (Object raw : rawCells) {
            Cell cell = new Cell(
                    (IStructureElement) field(raw, "element"),
                    (Integer) field(raw, "x"),
                    (Integer) field(raw, "y"),
                    (Integer) field(raw, "z"));
            // The position's chunk must be loaded and lie within 6 chunks of the station in X and
            // within 6, or 8 for the turbine, in Z. For example, a cell 100 blocks east of the
            // station is 6 or 7 chunks away depending on alignment; 7 would block.
            if (!world.func_72899_e(cell.x, cell.y, cell.z)
                    || Math.abs((cell.x >> 4) - (stationX >> 4)) > 6
                    || Math.abs((cell.z >> 4) - (stationZ >> 4))
                            > (machine instanceof MTEMegaSteamTurbineArray ? 8 : 6)) {
                throw new IllegalStateException(
                        "FIXTURE_BLOCKED native position outside loaded station " + cell.key());
            }
            // Only the first visit to a position becomes a Cell, so later phases touch each block
            // once.
            if (positions.add(cell.key())) {
                cells.add(cell);
            }
        }
        // Bounds checked against the cell count: the lower bound comes from minimumShapeCells, the
        // upper bound is 50,000 for the turbine and 16,000 otherwise. A hub at height 30 must list
        // at least 70+25*30=820 cells.
        if (cells.size() < minimumShapeCells()
                || cells.size() > (machine instanceof MTEMegaSteamTurbineArray ? 50_000 : 16_000)) {
            throw new IllegalStateException(
                    "FIXTURE_BLOCKED native shape sanity rejected cells=" + cells.size());
        }
        source = new CountingSource();
        // The environment acts as a fake player with the fixture owner's profile. Its chat
        // callback drops all messages.
        environment = AutoPlaceEnvironment.fromLegacy(
                source,
                FakePlayerFactory.get(
                        world,
                        new GameProfile(
                                TestLabFixtures.OWNER, "[GTSR Structure Contract]")),
                msg -> {});
        evidence.put("origin", stationX + "," + STATION_Y + "," + stationZ);
        evidence.put("nativeCells", cells.size());
        evidence.put(
                "channels",
                rebuiltMachine()
                        ? "casing=" + casing + ",material=" + pipe + ",glass=" + casing + ",height=" + height
                        : "casing=" + casing + ",pipe=" + pipe + ",gear=" + gear + ",height=" + height);
        evidence.put("legacyStationsTouched", false);
        evidence.put("loadedStationChunks", chunks.size());
        evidence.put("clientDescriptionRendering", "NOT_RUN: dedicated-server resource validation only");
        // Only this machine gets a fluid guard around its footprint.
        if (machineId == MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY) {
            declareSpillGuard();
        }
    }

    /**
     * Takes the bounding box of the station and all cells, widens it by 8 blocks on each
     * horizontal side, and covers layers 65 up to the highest cell. For a 25 by 25 footprint with
     * a top at 110, the box is 41 by 41 by 46 layers, which is 77,326 cells.
     */
    private void declareSpillGuard() {
        int minX = stationX;
        int maxX = stationX;
        int minZ = stationZ;
        int maxZ = stationZ;
        int maxY = STATION_Y;
        for (Cell cell : cells) {
            minX = Math.min(minX, cell.x);
            maxX = Math.max(maxX, cell.x);
            minZ = Math.min(minZ, cell.z);
            maxZ = Math.max(maxZ, cell.z);
            maxY = Math.max(maxY, cell.y);
        }
        minX -= 8;
        maxX += 8;
        minZ -= 8;
        maxZ += 8;
        // The number of layers is maxY-64, which matches the y loop from 65 to maxY inclusive.
        // Volumes above 100,000 cells are refused before any list is built.
        long volume = (long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - 64);
        if (volume <= 0L || volume > 100_000L) {
            throw new IllegalStateException("FIXTURE_BLOCKED fluid guard exceeds bounded station volume: " + volume);
        }
        for (int y = 65; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    spillGuard.add(new Cell(null, x, y, z));
                }
            }
        }
        evidence.put(
                "declaredFluidGuard", minX + ",65," + minZ + ".." + maxX + ',' + maxY + ',' + maxZ);
        evidence.put("declaredFluidGuardCells", spillGuard.size());
    }

    /**
     * Clears the model's cells, element groups and order, then adds only the pieces listed here.
     * Each piece is also recorded in plannedPieces so the visit count in initializeStation sums
     * the same pieces.
     */
    private void configureVariablePieces() throws Exception {
        ((List<?>) field(model, "cells")).clear();
        ((Map<?, ?>) field(model, "elementGroups")).clear();
        ((List<?>) field(model, "elementOrder")).clear();
        if (machine instanceof MTEMegaSteamTurbineArray) {
            // The extra stack count derived from the trigger picks the turbine piece, which is
            // placed at the fixed offsets 25, 22, 1.
            int extra = MegaSteamTurbineStructureDef.constructExtraStacks(trigger);
            String piece = MegaSteamTurbineStructureDef.piece(extra);
            model.piece(piece, 25, 22, 1);
            plannedPieces.add(piece);
            evidence.put("expectedExtraStacks", extra);
        } else {
            // Hub offsets are read from the controller's own fields, so the model uses the same
            // anchors as the machine.
            int horizontalOffset = (Integer) field(machine, "HORIZONTAL_OFF_SET");
            int verticalOffset = (Integer) field(machine, "VERTICAL_OFF_SET");
            int depthOffset = (Integer) field(machine, "DEPTH_OFF_SET");
            boolean steam = machine instanceof MTESteamHubArray;
            int totalHeight = (Integer)
                    method(machine, "getConstructTotalHeight", ItemStack.class).invoke(machine, trigger);
            if (steam) {
                model.piece("cap", horizontalOffset, -1, depthOffset);
                plannedPieces.add("cap");
            }
            model.piece("base", horizontalOffset, verticalOffset, depthOffset);
            plannedPieces.add("base");
            // Steam hubs spend two layers on cap and base, water hubs one on base. With a total
            // height of 5, a steam hub gets 3 stack pieces at vertical offsets 1, 2 and 3, and a
            // water hub gets 4.
            for (int n = 0; n < totalHeight - (steam ? 2 : 1); n++) {
                model.piece("stack", horizontalOffset, 1 + n, depthOffset);
                plannedPieces.add("stack");
            }
            evidence.put("expectedTotalHeight", totalHeight);
        }
    }

    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) throws Exception {
        try {
            if (phase == -1) {
                int budget = 0;
                // Forces 16 chunks per tick. Cursor 20 maps to column 20%13=7, which is one chunk
                // east, and row 20/13=1, which is 5 chunks north, or 3 chunks north for the
                // turbine, whose grid is shifted toward +Z.
                while (budget < 16 && preloadCursor < 169) {
                    retain(
                            world,
                            stationX + ((preloadCursor % 13) - 6) * 16,
                            stationZ
                                    + ((preloadCursor / 13)
                                                    - (machineId == MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY
                                                            ? 4
                                                            : 6))
                                            * 16);
                    budget++;
                    preloadCursor++;
                }
                if (preloadCursor < 169) {
                    return null;
                }
                // Runs only after every chunk in the grid is forced, so the enumeration bounds
                // check sees loaded chunks.
                initializeStation(world);
                phase = 0;
            }
            if (phase == 0) {
                int budget = 0;
                // Claims up to 128 cells per tick. A cell is added to owned only after its chunk
                // is retained, its height is inside 0..255 and it is air, so cleanup clears only
                // positions that were empty when claimed.
                while (budget < 128 && cursor < cells.size()) {
                    Cell cell = cells.get(cursor);
                    retain(world, cell.x, cell.z);
                    if (cell.y < 0 || cell.y >= 256 || !world.func_147437_c(cell.x, cell.y, cell.z)) {
                        throw new IllegalStateException(
                                "FIXTURE_BLOCKED occupied/native-height position " + cell.key());
                    }
                    TestLabFixtures.track(world, cell.x, cell.y, cell.z);
                    owned.add(cell);
                    budget++;
                    cursor++;
                }
                if (cursor < cells.size()) {
                    return null;
                }
                // Goes to phase 7 only when a fluid guard was declared; otherwise it goes straight
                // to construction.
                phase = spillGuard.isEmpty() ? 1 : 7;
                cursor = 0;
            }
            if (phase == 7) {
                int budget = 0;
                while (budget < 4_096 && cursor < spillGuard.size()) {
                    Cell cell = spillGuard.get(cursor);
                    // The controller cell is skipped because it already holds the controller
                    // placed by initializeStation.
                    if (cell.x != stationX || cell.y != STATION_Y || cell.z != stationZ) {
                        // Every other guard cell must be loaded, air, and free of a tile entity.
                        // Up to 4,096 are checked per tick.
                        if (!world.func_72899_e(cell.x, cell.y, cell.z)
                                || !world.func_147437_c(cell.x, cell.y, cell.z)
                                || world.func_147438_o(cell.x, cell.y, cell.z) != null) {
                            throw new IllegalStateException(
                                    "FIXTURE_BLOCKED occupied declared fluid-guard position " + cell.key());
                        }
                    }
                    budget++;
                    cursor++;
                }
                if (cursor < spillGuard.size()) {
                    return null;
                }
                spillGuardVerified = true;
                evidence.put("fluidGuardBeforeConstruct", "PASS: entire declared volume verified empty");
                phase = 1;
            }
            if (phase == 1) {
                // A hints-only construct on the empty shape must leave the owned cells'
                // fingerprint unchanged. The real construct follows immediately, and its
                // fingerprint is kept as evidence.
                String before = fingerprint(world);
                ((IConstructable) machine).construct(trigger, true);
                require(before.equals(fingerprint(world)), "hintsOnly modified world");
                evidence.put("hintsOnlyEmptyWorldFingerprint", before);
                ((IConstructable) machine).construct(trigger, false);
                evidence.put("nativeConstructWorldFingerprint", fingerprint(world));
                phase = 2;
                cursor = 0;
                return null;
            }
            if (phase == 2) {
                // Rebuilt machines skip the candidate matrix and go to port installation, leaving
                // shellSlots at 0.
                if (rebuiltMachine()) {
                    evidence.put(
                            "candidatePredicateMatrix",
                            "OUT_OF_SCOPE: native required-port installation below");
                    phase = 3;
                    return null;
                }
                int budget = 0;
                // Inspects 64 positions per tick. Each element's candidates are computed once, but
                // shellSlots grows for every position whose element offers a hatch.
                while (budget < 64 && cursor < cells.size()) {
                    Cell cell = cells.get(cursor);
                    if (!candidates.containsKey(cell.element)) {
                        inspectCandidates(world, cell);
                    }
                    if (hasHatch(candidates.get(cell.element))) {
                        shellSlots++;
                    }
                    budget++;
                    cursor++;
                }
                if (cursor < cells.size()) {
                    return null;
                }
                evidence.put("explicitCandidateGroups", candidates.size());
                evidence.put("hatchReplaceablePositions", shellSlots);
                phase = 3;
                return null;
            }
            if (phase == 3) {
                // Ports are installed before the first formation check, since the contract checks
                // ship no default ports.
                installRequiredPorts(world);
                boolean formed = TestLabStructure.checkStructure(machine, tile);
                evidence.put("nativeCheckStructure", formed);
                if (!formed) {
                    // A representative, the centrifuge or the heavy turbine failing to form is a
                    // failure with the model's diagnosis. For other machines it is recorded as
                    // notRun, which turns a clean run into UNSUPPORTED.
                    if (representative(machineId)
                            || machineId == MetaTileEntityID.ATMOSPHERIC_CENTRIFUGE
                            || machineId == MetaTileEntityID.HEAVY_STEAM_TURBINE) {
                        require(
                                false,
                                "native constructed representative rejected: "
                                        + model.diagnoseFailure());
                    } else {
                        notRun.add(
                                "formation: native shape constructed; specialized port/topology fixture not supplied");
                    }
                }
                // A second hints-only pass on the populated structure must also leave the world
                // unchanged.
                String before = fingerprint(world);
                ((IConstructable) machine).construct(trigger, true);
                require(before.equals(fingerprint(world)), "formed hintsOnly modified world");
                evidence.put("hintsOnlyPopulatedWorldFingerprint", before);
                // Survival runs for extended cases and for the heavy turbine, but only once the
                // structure has formed.
                if (formed && (extended || machineId == MetaTileEntityID.HEAVY_STEAM_TURBINE)) {
                    survivalProbe(world);
                }
                // Only the extended air compressor case runs the five-hatch redstone boundary.
                if (formed && machineId == MetaTileEntityID.AIR_COMPRESSOR && extended) {
                    redstoneProbe(world);
                }
                // Mixed tiers are probed for non-rebuilt formed cases of the turbine array, the
                // hub arrays and the heavy turbine. The non-rebuilt condition leaves the hubs and
                // the heavy turbine from that group.
                if (formed
                        && !rebuiltMachine()
                        && ((representative(machineId) && machineId != MetaTileEntityID.AIR_COMPRESSOR)
                                || machineId == MetaTileEntityID.HEAVY_STEAM_TURBINE)) {
                    mixedTierProbe(world);
                }
                if (formed && rebuiltMachine()) {
                    rebuiltRestProbe(world);
                }
                // Only formed, extended, non-rebuilt cases walk the casing count down to the
                // floor. The others skip phase 4.
                if (formed && extended && !rebuiltMachine()) {
                    floor = GTSRStructureUtility.minimumCasings(shellSlots);
                    evidence.put("expectedMinimumCasings", floor);
                    evidence.put("initialMechanicalCasings", casingCount());
                    phase = 4;
                    cursor = 0;
                    return null;
                }
                phase = 5;
                return null;
            }
            if (phase == 4) {
                int budget = 0;
                // Two cells per tick, because each replacement may try up to 12 hatches, each with
                // a full structure check. The loop stops as soon as the count reaches the floor.
                while (budget < 2 && cursor < cells.size() && casingCount() > floor) {
                    Cell cell = cells.get(cursor);
                    // Only plain blocks are replaced; positions holding tile entities are left
                    // alone.
                    if (world.func_147438_o(cell.x, cell.y, cell.z) == null
                            && !world.func_147437_c(cell.x, cell.y, cell.z)) {
                        replaceCountedCasing(world, cell, true);
                    }
                    budget++;
                    cursor++;
                }
                if (casingCount() > floor && cursor < cells.size()) {
                    return null;
                }
                // The boundary probe runs only at exactly the floor. Stopping above it, because
                // the cells ran out, is recorded as notRun.
                if (casingCount() != floor) {
                    notRun.add("minimum boundary unreachable with available legal hatch types; actual="
                            + casingCount());
                } else {
                    minimumBoundary(world);
                }
                phase = 5;
                return null;
            }
            if (phase == 5) {
                if (representative(machineId)) {
                    checkTiers();
                }
                // Entries in optionalNotRun are reported but never change the status.
                if (!extended && machineId != MetaTileEntityID.HEAVY_STEAM_TURBINE) {
                    optionalNotRun.add("survival/minimum-boundary: representative matrix only");
                }
                if (!evidence.containsKey("redstone0to4and5")) {
                    evidence.put(
                            "redstone0to4and5",
                            "NOT_RUN: air-compressor representative only");
                    optionalNotRun.add("redstone0to4and5: air-compressor representative only");
                }
                if (!evidence.containsKey("mixedTierCounterexample")) {
                    evidence.put(
                            "mixedTierCounterexample",
                            "NOT_RUN: single-family representative matrix only");
                    optionalNotRun.add("mixed-tier: single-family representative matrix only");
                }
                evidence.put("production", "NOT_RUN: structure contract scope only");
                phase = 6;
                // Cleanup walks owned from its last entry back to the controller at index 0.
                cursor = owned.size() - 1;
            }
        } catch (Exception | LinkageError problem) {
            String message = problem.getClass().getSimpleName() + ": " + problem.getMessage();
            // Retries only the occupied-cell and occupied-guard messages, only before
            // construction, and at most three times. Later blocks are recorded as fixtureBlocked.
            if (message.contains("FIXTURE_BLOCKED occupied")
                    && (phase < 1 || phase == 7)
                    && stationAttempt < 3) {
                retryEmptyStation(world);
                return null;
            }
            // Fixture problems go to evidence and make the status BLOCKED; any other exception is
            // a test failure.
            if (message.contains("FIXTURE_BLOCKED")) {
                evidence.put("fixtureBlocked", message);
            } else {
                failures.add(message);
            }
            phase = 6;
            cursor = owned.size() - 1;
        }
        // Clears 128 owned cells per tick, newest first, after the one-time controller and liquid
        // pass.
        if (phase == 6) {
            prepareCleanup(world);
            int budget = 0;
            while (budget < 128 && cursor >= 0) {
                clearOwned(world, owned.get(cursor));
                budget++;
                cursor--;
            }
            if (cursor >= 0) {
                return null;
            }
            // Residue is checked only when the guard was proven empty before construction;
            // otherwise the report follows directly.
            phase = spillGuardVerified ? 8 : 9;
            cursor = 0;
        }
        if (phase == 8) {
            int budget = 0;
            // Any guard cell that is no longer air, or that holds a tile entity, counts as residue
            // and marks cleanup as failed.
            while (budget < 4_096 && cursor < spillGuard.size()) {
                Cell cell = spillGuard.get(cursor);
                if (!world.func_147437_c(cell.x, cell.y, cell.z)
                        || world.func_147438_o(cell.x, cell.y, cell.z) != null) {
                    cleanupFailed = true;
                    spillResidues++;
                    // Only the first eight residue positions are described, with block name and
                    // metadata; the count keeps growing past that.
                    if (spillResidues <= 8) {
                        evidence.put(
                                "fluidGuardResidue" + spillResidues,
                                cell.key() + " block="
                                        + Block.field_149771_c.func_148750_c(
                                                world.func_147439_a(cell.x, cell.y, cell.z))
                                        + " meta="
                                        + world.func_72805_g(cell.x, cell.y, cell.z));
                    }
                }
                budget++;
                cursor++;
            }
            if (cursor < spillGuard.size()) {
                return null;
            }
            evidence.put(
                    "fluidGuardAfterCleanup",
                    spillResidues == 0 ? "PASS: declared volume remains empty" : "BLOCKED");
            evidence.put("fluidGuardResidueCount", spillResidues);
            phase = 9;
        }
        if (phase == 9) {
            // Tickets are released before the report is built, so a returned result never leaves
            // chunks forced.
            release();
            evidence.put("cleanup", cleanupFailed ? "BLOCKED" : "PASS");
            evidence.put("failures", failures);
            evidence.put("notRun", notRun);
            evidence.put("optionalNotRun", optionalNotRun);
            // BLOCKED wins over FAIL, FAIL over UNSUPPORTED, and UNSUPPORTED over PASS. One
            // failure plus two notRun entries gives FAIL; no failures with one notRun gives
            // UNSUPPORTED.
            TestLabReport.Status status = cleanupFailed || evidence.containsKey("fixtureBlocked")
                    ? TestLabReport.Status.BLOCKED
                    : !failures.isEmpty()
                            ? TestLabReport.Status.FAIL
                            : notRun.isEmpty() ? TestLabReport.Status.PASS : TestLabReport.Status.UNSUPPORTED;
            return new TestLabReport.Result(
                    status,
                    "structure_contract=" + status
                            + " case=" + id()
                            + " failures=" + failures.size()
                            + " requiredNotRun=" + notRun.size()
                            + " optionalNotRun=" + optionalNotRun.size(),
                    evidence);
        }
        return null;
    }

    /**
     * Runs once. It clears the controller first, then every owned cell whose block material is
     * liquid, before the reverse walk removes the surrounding blocks. The drained count goes to
     * evidence.
     */
    private void prepareCleanup(WorldServer world) {
        if (cleanupPrepared) {
            return;
        }
        cleanupPrepared = true;
        if (!owned.isEmpty()) {
            clearOwned(world, owned.get(0));
        }
        int drained = 0;
        for (Cell cell : owned) {
            if (world.func_147439_a(cell.x, cell.y, cell.z).func_149688_o().func_76224_d()) {
                clearOwned(world, cell);
                drained++;
            }
        }
        evidence.put("cleanupDrainedOwnedLiquidsBeforeWalls", drained);
    }

    private void clearOwned(WorldServer world, Cell cell) {
        try {
            // Sets air with update flag 2, then requires both air and no tile entity. Either
            // leftover marks cleanup as failed.
            world.func_147465_d(cell.x, cell.y, cell.z, Blocks.field_150350_a, 0, 2);
            if (!world.func_147437_c(cell.x, cell.y, cell.z)
                    || world.func_147438_o(cell.x, cell.y, cell.z) != null) {
                cleanupFailed = true;
            }
        } catch (RuntimeException | LinkageError cleanupProblem) {
            cleanupFailed = true;
            evidence.put(
                    "cleanupProblem",
                    cleanupProblem.getClass().getSimpleName() + ": " + cleanupProblem.getMessage());
        }
    }

    /**
     * Collects the stacks an element would accept here: its listed stacks copied, plus every hatch
     * or steam storage prototype that its predicate accepts. The result is cached by element, and
     * a description check runs whenever any hatch is offered.
     */
    private void inspectCandidates(WorldServer world, Cell cell) {
        IStructureElement.BlocksToPlace blocks = cell.element.getBlocksToPlace(
                machine, world, cell.x, cell.y, cell.z, trigger, environment);
        List<ItemStack> stacks = new ArrayList<>();
        if (blocks != null) {
            if (blocks.getStacks() != null) {
                for (ItemStack stack : blocks.getStacks()) {
                    require(stack != null && stack.func_77973_b() != null, "invalid candidate at " + cell.key());
                    if (stack != null && stack.func_77973_b() != null) {
                        stacks.add(stack.func_77946_l());
                    }
                }
            }
            if (blocks.getPredicate() != null) {
                int considered = 0;
                // Each prototype is tried as a machine-block stack whose damage equals its
                // registry index. Other prototypes are skipped before the budget counter rises.
                for (int id = 0; id < GregTechAPI.METATILEENTITIES.length; id++) {
                    Object prototype = GregTechAPI.METATILEENTITIES[id];
                    if (!(prototype instanceof MTEHatch)
                            && !(prototype instanceof MTESteamStorageUnit)) {
                        continue;
                    }
                    // More than 4,096 hatch-like prototypes aborts the inspection with an
                    // exception, which the tick handler records as a failure.
                    if (++considered > 4_096) {
                        throw new IllegalStateException("Native hatch candidate budget exceeded");
                    }
                    ItemStack candidate = new ItemStack(GregTechAPI.sBlockMachines, 1, id);
                    if (blocks.getPredicate().test(candidate) && !containsStack(stacks, candidate)) {
                        stacks.add(candidate);
                    }
                }
            }
        }
        candidates.put(cell.element, stacks);
        // An element that accepts hatches must describe itself, and each description line is
        // validated.
        if (hasHatch(stacks)) {
            List<String> descriptions = cell.element.getDescription(machine);
            require(
                    descriptions != null && !descriptions.isEmpty(),
                    "hatch candidates without description at " + cell.key());
            if (descriptions != null) {
                for (String description : descriptions) {
                    validateDescription(description);
                }
            }
        }
    }

    /**
     * Two stacks match on item and damage alone; stack size and NBT are ignored.
     */
    private static boolean containsStack(List<ItemStack> stacks, ItemStack candidate) {
        for (ItemStack stack : stacks) {
            if (stack.func_77973_b() == candidate.func_77973_b()
                    && stack.func_77960_j() == candidate.func_77960_j()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the blocks already claimed and releases all tickets, then moves 512 blocks (32
     * chunks) along X, so the next 13 by 13 grid shares no chunk with the last. Attempt 1 puts the
     * station at X=16,896.
     */
    private void retryEmptyStation(WorldServer world) {
        for (Cell cell : owned) {
            clearOwned(world, cell);
        }
        release();
        stationAttempt++;
        stationX = 16_384 + stationAttempt * 512;
        cells.clear();
        owned.clear();
        spillGuard.clear();
        plannedPieces.clear();
        candidates.clear();
        evidence.clear();
        failures.clear();
        notRun.clear();
        optionalNotRun.clear();
        tile = null;
        machine = null;
        model = null;
        cursor = 0;
        preloadCursor = 0;
        shellSlots = 0;
        phase = -1;
        cleanupPrepared = false;
        cleanupFailed = false;
        spillGuardVerified = false;
        // Evidence is wiped, so this count is the only record of the abandoned stations.
        evidence.put("stationRelocations", stationAttempt);
    }

    /**
     * The lowest plausible count of unique cells. For a turbine of height 17, (17-1)/4=4, so the
     * minimum is 19,400+5,170*4=40,080; for a water hub of height 2 it is 25+13*2=51.
     */
    private int minimumShapeCells() {
        return switch (machineId) {
            case AIR_COMPRESSOR -> 23;
            case KINETIC_PROCESSING_ARRAY -> 399;
            case MEGA_STEAM_TURBINE_ARRAY -> 19400 + 5170 * Math.min(4, Math.max(0, (height - 1) / 4));
            case STEAM_HUB_ARRAY -> 70 + 25 * height;
            case WATER_HUB_ARRAY -> 25 + 13 * height;
            default -> 1;
        };
    }

    /**
     * Only text shaped like a key, three or more dot-separated word segments, is looked up. Plain
     * sentences pass once they are non-blank. Keys starting with GTSR. or gtsr. are checked in the
     * gtsr resources in both locales; any other key is checked against GregTech.
     */
    private void validateDescription(String description) {
        require(description != null && !description.trim().isEmpty(), "empty hatch description");
        if (description == null || !description.matches("[a-zA-Z0-9_]+(?:\\.[a-zA-Z0-9_]+){2,}")) {
            return;
        }
        String domain = description.startsWith("GTSR.") || description.startsWith("gtsr.") ? "gtsr" : "gregtech";
        if ("gregtech".equals(domain)) {
            validateNativeGtDescription(description);
            return;
        }
        for (String locale : new String[] {"en_US", "zh_CN"}) {
            try {
                String value = DescriptionResources.dictionary(domain, locale).get(description);
                require(
                        value != null && !value.trim().isEmpty(),
                        "missing packaged description " + domain + '/' + locale + ": " + description);
            } catch (IOException missingResource) {
                String reason = "description resources unavailable: " + missingResource.getMessage();
                if (!notRun.contains(reason)) {
                    notRun.add(reason);
                }
            }
        }
    }

    /**
     * Finds English text from the packaged en_US file, or else from GTLanguageManager's private
     * fallback map when the key is registered. The English must exist and differ from the key
     * itself. A missing zh_CN entry, or English taken from the fallback map, is listed in
     * nativeGtDescriptionFallbacks instead of failing.
     */
    private void validateNativeGtDescription(String description) {
        try {
            String english = DescriptionResources.dictionary("gregtech", "en_US").get(description);
            String source = "packaged en_US";
            if (!hasText(english) && GTLanguageManager.hasGTLocalizationKey(description)) {
                // The fallback map is a static private field, so it is read by reflection with a
                // null owner.
                Field fallback = GTLanguageManager.class.getDeclaredField("stringTranslateLanguageListFallBack");
                fallback.setAccessible(true);
                english = (String) ((Map<?, ?>) fallback.get(null)).get(description);
                source = "GTLanguageManager registered English fallback";
            }
            require(
                    hasText(english) && !description.equals(english),
                    "missing native GT English resource/registered fallback: " + description);
            if (!hasText(english) || description.equals(english)) {
                return;
            }
            String chinese = DescriptionResources.dictionary("gregtech", "zh_CN").get(description);
            if (!hasText(chinese)) {
                descriptionFallbacks.put(description, "zh_CN absent; " + source + ": " + english);
                evidence.put("nativeGtDescriptionFallbacks", descriptionFallbacks);
            } else if (!"packaged en_US".equals(source)) {
                descriptionFallbacks.put(description, source + ": " + english + "; packaged zh_CN exists");
                evidence.put("nativeGtDescriptionFallbacks", descriptionFallbacks);
            }
        } catch (IOException | ReflectiveOperationException unavailable) {
            String reason = "native GT description evidence unavailable: " + unavailable.getMessage();
            if (!notRun.contains(reason)) {
                notRun.add(reason);
            }
        }
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Reads .lang files from the classpath, caching each parsed file by path for the whole JVM.
     */
    private static final class DescriptionResources {
        private static final Map<String, Map<String, String>> CACHE = new LinkedHashMap<>();

        /**
         * Synchronized so that parse and insert happen as one step. A missing file throws before
         * anything is cached, so the next call tries again.
         */
        static synchronized Map<String, String> dictionary(String domain, String locale) throws IOException {
            String path = "/assets/" + domain + "/lang/" + locale + ".lang";
            Map<String, String> cached = CACHE.get(path);
            if (cached != null) {
                return cached;
            }
            InputStream resource = TestLabStructureContractTask.class.getResourceAsStream(path);
            if (resource == null) {
                throw new IOException(path);
            }
            Map<String, String> result = new LinkedHashMap<>();
            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A UTF-8 byte-order mark is stripped from any line that starts with one.
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                    if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                        continue;
                    }
                    int equals = line.indexOf('=');
                    // A line needs an equals sign after at least one character. Keys are trimmed
                    // but values keep their spacing; a later duplicate key overwrites an earlier
                    // one.
                    if (equals > 0) {
                        result.put(line.substring(0, equals).trim(), line.substring(equals + 1));
                    }
                }
            }
            CACHE.put(path, result);
            return result;
        }
    }

    /**
     * Installs the ports each family needs before formation is checked. The drilling hub gets
     * three fixed HV hatches. Hubs get a storage unit chosen by casing tier, input and output
     * hatches, and a chip. Cluster units get family-specific ports. Everything else borrows the
     * port requests that TestLabMachineTask prepares.
     */
    private void installRequiredPorts(WorldServer world) throws Exception {
        if (machineId == MetaTileEntityID.SINGULARITY_DRILLING_HUB) {
            int[] ids = {
                ItemList.Hatch_Input_HV.get(1L).func_77960_j(),
                ItemList.Hatch_Output_Bus_HV.get(1L).func_77960_j(),
                ItemList.Hatch_Output_HV.get(1L).func_77960_j()
            };
            for (int id : ids) {
                // A null from install means the hatch could not be placed, which is fatal for the
                // drilling hub.
                if (model.install(id) == null) {
                    throw new IllegalStateException("required native drilling-hub hatch not installable id=" + id);
                }
            }
            evidence.put(
                    "drillingHubRequiredPorts",
                    "HV fluid input, HV item output bus, HV fluid output; real metadata");
            return;
        }
        if (machine instanceof MTESteamHubArray || machine instanceof MTEWaterHubArray) {
            // Casing 3 selects the overpressure unit, 2 the reinforced unit, and any other value
            // the base unit.
            model.install(
                    (casing == 3
                                    ? MetaTileEntityID.OVERPRESSURE_HUB_STORAGE_UNIT
                                    : casing == 2
                                            ? MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT
                                            : MetaTileEntityID.HUB_STORAGE_UNIT)
                            .ID);
            boolean water = machine instanceof MTEWaterHubArray;
            model.install(
                    (water ? MetaTileEntityID.WATER_HUB_INPUT_HATCH : MetaTileEntityID.STEAM_HUB_INPUT_HATCH).ID);
            model.install(
                    (water ? MetaTileEntityID.WATER_HUB_OUTPUT_HATCH : MetaTileEntityID.STEAM_HUB_OUTPUT_HATCH).ID);
            // The chip goes into inventory slot 1 of the controller's tile. Casing 3 uses the
            // reinforced chip.
            tile
                    .func_70299_a(
                            1, (casing == 3 ? GTSRItemList.ReinforcedHubSingularityChip : GTSRItemList.HubSingularityChip)
                                    .get(1));
            return;
        }
        if (machineId.name().startsWith("CLUSTER_")) {
            if (machineId == MetaTileEntityID.CLUSTER_CONTROLLER) {
                model.install(ItemList.Hatch_Input_LV.get(1L).func_77960_j());
            }
            if (machine instanceof MTEBasicLogisticsUnit) {
                model.install(ItemList.Hatch_Input_Bus_LV.get(1L).func_77960_j());
                model.install(ItemList.Hatch_Output_Bus_LV.get(1L).func_77960_j());
                model.install(ItemList.Hatch_Input_LV.get(1L).func_77960_j());
                model.install(ItemList.Hatch_Output_LV.get(1L).func_77960_j());
            } else if (machine instanceof MTEBasicAmplifierUnit) {
                model.install(ItemList.Hatch_Input_LV.get(1L).func_77960_j());
            } else if (machine instanceof MTEUnitSelfPoweredProcessingUnit) {
                // The self-powered unit gets an IV energy port from TestLabClusterLayout only if
                // no energy hatch already sits on a cell.
                boolean hasEnergy = false;
                for (Cell cell : cells) {
                    TileEntity existing = world.func_147438_o(cell.x, cell.y, cell.z);
                    if (existing instanceof IGregTechTileEntity
                            && ((IGregTechTileEntity) existing).getMetaTileEntity()
                                    instanceof MTEHatchEnergy) {
                        hasEnergy = true;
                    }
                }
                if (!hasEnergy) {
                    TestLabClusterLayout.energyPort(
                            world,
                            (MTEClusterUnitBase) machine,
                            ItemList.Hatch_Energy_IV.get(1L).func_77960_j());
                }
            }
            return;
        }
        // A TestLabMachineTask is wired to this controller, machine and model by reflection, then
        // prepared, so its list of port requests is reused without running that task.
        TestLabMachineTask requestSource = new TestLabMachineTask(machineId, 1);
        setField(requestSource, "controller", tile);
        setField(requestSource, "multi", machine);
        setField(requestSource, "structure", model);
        method(requestSource, "prepare", WorldServer.class).invoke(requestSource, world);
        for (Object request : (List<?>) field(requestSource, "requests")) {
            int id = (Integer) field(request, "meta");
            IGregTechTileEntity found = model.install(id);
            // Optional requests that cannot be installed are skipped; only required ones abort.
            if (found == null && (Boolean) field(request, "required")) {
                throw new IllegalStateException("required native hatch not installable id=" + id);
            }
        }
    }

    /**
     * Removes two plain blocks that have item forms and stocks one item of each. Each survival
     * pass with budget 1 must then place exactly one block and use one item, and the structure
     * must form again. After that, every GregTech tile on the shape must return SKIP with no item
     * use and no world change.
     */
    private void survivalProbe(WorldServer world) throws Exception {
        if (!(machine instanceof ISurvivalConstructable)) {
            notRun.add("survivalConstruct unavailable");
            return;
        }
        List<Cell> holes = new ArrayList<>();
        for (Cell cell : cells) {
            // Tile entities and air are skipped. The item is built from the block and its metadata
            // before the block is removed.
            if (world.func_147438_o(cell.x, cell.y, cell.z) != null
                    || world.func_147437_c(cell.x, cell.y, cell.z)) {
                continue;
            }
            Block block = world.func_147439_a(cell.x, cell.y, cell.z);
            ItemStack resource = new ItemStack(
                    block, 1, world.func_72805_g(cell.x, cell.y, cell.z));
            if (resource.func_77973_b() == null) {
                continue;
            }
            if (holes.size() < 2) {
                holes.add(cell);
                source.add(resource);
            }
            if (holes.size() == 2) {
                break;
            }
        }
        if (holes.size() != 2) {
            notRun.add("survival: fewer than two item-backed positions");
            return;
        }
        for (Cell cell : holes) {
            world.func_147465_d(cell.x, cell.y, cell.z, Blocks.field_150350_a, 0, 2);
        }
        // With two blocks missing the structure must be rejected. Otherwise the repair below would
        // prove nothing.
        require(!TestLabStructure.checkStructure(machine, tile), "two missing structure blocks accepted");
        ISurvivalBuildEnvironment env = ISurvivalBuildEnvironment.create(source, environment.getActor());
        int first = ((ISurvivalConstructable) machine).survivalConstruct(trigger, 1, env);
        int present = 0;
        for (Cell cell : holes) {
            if (!world.func_147437_c(cell.x, cell.y, cell.z)) {
                present++;
            }
        }
        // After the first pass exactly one of the two holes must be filled and exactly one item
        // used.
        require(
                present == 1 && source.consumed == 1,
                "survival budget1 expected one block/one resource; present="
                        + present
                        + " consumed="
                        + source.consumed);
        // The second pass must use the second item and restore formation. This checks that a
        // budgeted build resumes where it stopped.
        int second = ((ISurvivalConstructable) machine).survivalConstruct(trigger, 1, env);
        require(
                source.consumed == 2,
                "survival resume did not consume second resource: " + source.consumed);
        require(
                TestLabStructure.checkStructure(machine, tile),
                "survival resume did not restore native formation");
        evidence.put(
                "survivalBudgetResume",
                "two-missing-block repair only; not whole-machine survival build; first="
                        + first
                        + ",second="
                        + second
                        + ",realResourcesConsumed="
                        + source.consumed);
        // Existing hatches are legal, so placing over them must be a no-op: the fingerprint and
        // the use count are compared before and after.
        int skips = 0;
        for (Cell cell : cells) {
            if (world.func_147438_o(cell.x, cell.y, cell.z) instanceof IGregTechTileEntity) {
                String before = fingerprint(world);
                int consumed = source.consumed;
                IStructureElement.PlaceResult result = cell.element.survivalPlaceBlock(
                        machine, world, cell.x, cell.y, cell.z, trigger, environment);
                require(
                        result == IStructureElement.PlaceResult.SKIP
                                && consumed == source.consumed
                                && before.equals(fingerprint(world)),
                        "legal existing hatch did not SKIP without consumption/world changes at "
                                + cell.key()
                                + ": "
                                + result);
                skips++;
            }
        }
        evidence.put("legalExistingHatchSkipCount", skips);
    }

    /**
     * Replaces one casing block with a hatch candidate so that the casing count drops by exactly
     * one. When preserveFormation is set, the structure must also stay formed. Each failed try is
     * rolled back.
     */
    private boolean replaceCountedCasing(WorldServer world, Cell cell, boolean preserveFormation)
            throws Exception {
        List<ItemStack> stacks = candidates.get(cell.element);
        if (stacks == null) {
            return false;
        }
        Block previous = world.func_147439_a(cell.x, cell.y, cell.z);
        int previousMeta = world.func_72805_g(cell.x, cell.y, cell.z);
        int count = casingCount();
        int attempts = 0;
        for (ItemStack stack : stacks) {
            int id = hatchId(stack);
            // Non-hatch stacks and the redstone hatch are never tried here.
            if (id < 0 || id == MetaTileEntityID.REDSTONE_HATCH.ID) {
                continue;
            }
            // At most 12 hatch types are tried per cell, which bounds the structure checks per
            // call.
            if (++attempts > 12) {
                break;
            }
            TestLabFixtures.machine(world, cell.x, cell.y, cell.z, id);
            boolean formed = TestLabStructure.checkStructure(machine, tile);
            // For example, with 40 casings, success needs a count of 39 after placement; with
            // preserveFormation the check must also pass.
            if ((!preserveFormation || formed) && casingCount() == count - 1) {
                return true;
            }
            // The tile entity is removed before the old block is set back, and the structure is
            // checked again so the next try compares against the restored layout.
            world.func_147475_p(cell.x, cell.y, cell.z);
            world.func_147465_d(cell.x, cell.y, cell.z, previous, previousMeta, 2);
            TestLabStructure.checkStructure(machine, tile);
        }
        return false;
    }

    /**
     * Turns shell casings into redstone hatches one at a time. Counts 1 to 4 must still form, with
     * the casing count lower by the number of hatches; the fifth must be rejected. Restoring in
     * reverse must form again at four and end at the original count.
     */
    private void redstoneProbe(WorldServer world) throws Exception {
        List<Cell> replaced = new ArrayList<>();
        List<Block> blocks = new ArrayList<>();
        List<Integer> metas = new ArrayList<>();
        int initial = casingCount();
        require(TestLabStructure.checkStructure(machine, tile), "redstone zero baseline rejected");
        for (Cell cell : cells) {
            // Only positions whose element accepts a hatch and that hold a plain block are used.
            if (!hasHatch(candidates.get(cell.element))
                    || world.func_147438_o(cell.x, cell.y, cell.z) != null
                    || world.func_147437_c(cell.x, cell.y, cell.z)) {
                continue;
            }
            replaced.add(cell);
            blocks.add(world.func_147439_a(cell.x, cell.y, cell.z));
            metas.add(world.func_72805_g(cell.x, cell.y, cell.z));
            TestLabFixtures.machine(
                    world, cell.x, cell.y, cell.z, MetaTileEntityID.REDSTONE_HATCH.ID);
            int n = replaced.size();
            boolean formed = TestLabStructure.checkStructure(machine, tile);
            // == binds weaker than <=, so this requires formed to equal n<=4: formed at n=4, not
            // formed at n=5.
            require(formed == n <= 4, "redstone count " + n + " formation=" + formed);
            if (n <= 4) {
                require(
                        casingCount() == initial - n,
                        "redstone hatch incorrectly counted as mechanical casing");
            }
            if (n == 5) {
                break;
            }
        }
        require(replaced.size() == 5, "redstone boundary needs five shell positions");
        // Restores the blocks in reverse order. After index 4 is put back, four hatches remain,
        // which must form again.
        for (int n = replaced.size() - 1; n >= 0; n--) {
            Cell cell = replaced.get(n);
            world.func_147475_p(cell.x, cell.y, cell.z);
            world.func_147465_d(cell.x, cell.y, cell.z, blocks.get(n), metas.get(n), 2);
            if (n == 4) {
                require(
                        TestLabStructure.checkStructure(machine, tile),
                        "redstone 5->4 restoration rejected");
            }
        }
        require(
                TestLabStructure.checkStructure(machine, tile) && casingCount() == initial,
                "redstone fixture restoration failed");
        evidence.put(
                "redstone0to4and5",
                "native count0..4 PASS/count5 FAIL/5to4 PASS; each hatch excluded from casing count");
    }

    /**
     * At the floor the structure must form. Then one more casing is replaced without requiring
     * formation; the result must be rejected, and restoring that block must form again. Only the
     * first replaceable cell is used.
     */
    private void minimumBoundary(WorldServer world) throws Exception {
        require(TestLabStructure.checkStructure(machine, tile), "minimum casing count rejected");
        evidence.put("minimumCasingPASS", casingCount());
        for (Cell cell : cells) {
            if (world.func_147438_o(cell.x, cell.y, cell.z) != null
                    || world.func_147437_c(cell.x, cell.y, cell.z)) {
                continue;
            }
            Block block = world.func_147439_a(cell.x, cell.y, cell.z);
            int meta = world.func_72805_g(cell.x, cell.y, cell.z);
            if (!replaceCountedCasing(world, cell, false)) {
                continue;
            }
            require(
                    !TestLabStructure.checkStructure(machine, tile),
                    "minimum minus one casings incorrectly formed");
            evidence.put("minimumMinusOneFAIL", casingCount());
            world.func_147475_p(cell.x, cell.y, cell.z);
            world.func_147465_d(cell.x, cell.y, cell.z, block, meta, 2);
            require(
                    TestLabStructure.checkStructure(machine, tile),
                    "casing restoration rejected");
            evidence.put("casingRestorationPASS", casingCount());
            return;
        }
        notRun.add("minimum-minus-one: no replaceable remaining casing");
    }

    /**
     * Reads each tier field the controller has and compares it with the channel that should drive
     * it. Absent fields are skipped, except that rebuilt machines must expose glass and material
     * tiers.
     */
    private void checkTiers() throws Exception {
        Map<String, Integer> observed = new LinkedHashMap<>();
        for (String name : new String[] {
            "mCasingTier",
            "mFrameTier",
            "mPipeTier",
            "mGearTier",
            "mStackCount",
            "mGlassTier",
            "mMaterialTier"
        }) {
            try {
                observed.put(name, (Integer) field(machine, name));
            } catch (NoSuchFieldException ignored) {
            }
        }
        evidence.put("nativeTiers", observed);
        if (observed.containsKey("mCasingTier")) {
            require(observed.get("mCasingTier") == casing, "casing channel mismatch " + observed);
        }
        if (observed.containsKey("mFrameTier") && !rebuiltMachine()) {
            // On non-rebuilt machines the frame tier follows the casing channel.
            require(observed.get("mFrameTier") == casing, "frame must share casing channel " + observed);
        }
        if (rebuiltMachine()) {
            require(observed.get("mGlassTier") == casing, "glass channel mismatch " + observed);
            require(observed.get("mMaterialTier") == pipe, "material channel mismatch " + observed);
            evidence.put(
                    "frameMaterial",
                    "steel/titanium/tungstensteel follows material channel " + pipe);
            evidence.put(
                    "minimumCasingBoundary",
                    "OUT_OF_SCOPE: rebuilt fixed bodies use required blocks and explicit ports");
        }
        if (observed.containsKey("mPipeTier")) {
            require(observed.get("mPipeTier") == pipe, "pipe channel mismatch " + observed);
        }
        if (observed.containsKey("mGearTier")) {
            // On rebuilt machines the gear field must follow the material channel, which carries
            // the pipe value.
            require(
                    observed.get("mGearTier") == (rebuiltMachine() ? pipe : gear),
                    "gear/material channel mismatch " + observed);
        }
        if (machine instanceof MTEMegaSteamTurbineArray) {
            // Height is one-based: height 5 gives (5-1)/4=1 stack and height 4 gives 0.
            require(
                    observed.get("mStackCount") == (height - 1) / 4,
                    "one-based turbine height mismatch " + observed);
        }
    }

    private boolean rebuiltMachine() {
        return machineId == MetaTileEntityID.KINETIC_PROCESSING_ARRAY
                || machineId == MetaTileEntityID.MEGA_STEAM_TURBINE_ARRAY;
    }

    /**
     * Checks two things: removing the first member of the first visual group breaks formation, and
     * restoring it forms again. It then swaps one frame for a frame of a different material and
     * restores it. For the turbine it also compares the stack and group counts with the trigger.
     */
    private void rebuiltRestProbe(WorldServer world) throws Exception {
        MachineVisualHost host = (MachineVisualHost) machine;
        MachineVisualDefinition definition = host.visualDefinition();
        MachineVisualDefinition.Cell member =
                definition.groups.get(0).members.get(0);
        // Visual cells are relative to the controller; transform rotates them by the controller's
        // facing before the controller's coordinates are added.
        int[] position = MachineVisualSpace.transform(
                host.getExtendedFacing(), member.x, member.y, member.z);
        int x = tile.getXCoord() + position[0];
        int y = tile.getYCoord() + position[1];
        int z = tile.getZCoord() + position[2];
        Block block = world.func_147439_a(x, y, z);
        int meta = world.func_72805_g(x, y, z);
        require(!world.func_147437_c(x, y, z), "moving rest cube missing before probe");
        world.func_147465_d(x, y, z, Blocks.field_150350_a, 0, 2);
        boolean rejected = !TestLabStructure.checkStructure(machine, tile);
        require(rejected, "missing moving rest cube accepted by full native structure check");
        world.func_147465_d(x, y, z, block, meta, 2);
        boolean restored = TestLabStructure.checkStructure(machine, tile);
        require(restored, "moving rest cube restoration did not restore native formation");
        evidence.put("movingRestMissingRejected", rejected);
        evidence.put("movingRestRestoreFormed", restored);
        evidence.put("movingRestProbePosition", x + "," + y + "," + z);
        String[][] layers = definition.shapeLayers();
        // Swap the first 'E' frame position for a frame of the wrong material and expect rejection.
        restoreRows:
        for (int ly = 0; ly < layers.length; ly++)
            for (int lz = 0; lz < layers[ly].length; lz++) {
                // Layers are indexed by y and then z, with the column as the character index. The
                // first frame in each row is tried, and the loop stops after the first row that
                // has one.
                int lx = layers[ly][lz].indexOf('E');
                if (lx < 0) continue;
                // Shape coordinates are shifted by the definition's offsets, with y inverted
                // because layer 0 is the top, before being rotated like the rest cube.
                int[] framePosition = MachineVisualSpace.transform(host.getExtendedFacing(),
                        lx - definition.offset(0), definition.offset(1) - ly, lz - definition.offset(2));
                int fx = tile.getXCoord() + framePosition[0];
                int fy = tile.getYCoord() + framePosition[1];
                int fz = tile.getZCoord() + framePosition[2];
                Block frameBlock = world.func_147439_a(fx, fy, fz);
                int frameMeta = world.func_72805_g(fx, fy, fz);
                // Pipe 1 gets a titanium frame and any other pipe value a steel frame, so the
                // swapped frame differs from the material the channel selects.
                int wrongMeta = pipe == 1
                        ? Materials.Titanium.mMetaItemSubID
                        : Materials.Steel.mMetaItemSubID;
                world.func_147465_d(fx, fy, fz, GregTechAPI.sBlockFrames, wrongMeta, 2);
                require(!TestLabStructure.checkStructure(machine, tile), "mixed material frame accepted");
                world.func_147465_d(fx, fy, fz, frameBlock, frameMeta, 2);
                require(TestLabStructure.checkStructure(machine, tile), "material frame restoration rejected");
                evidence.put("mixedFrameRejectedAndRestored", true);
                break restoreRows;
            }
        // With e extra stacks the turbine must report e stacks, e+1 groups and e+2 power groups.
        if (machine instanceof MTEMegaSteamTurbineArray) {
            MTEMegaSteamTurbineArray turbine = (MTEMegaSteamTurbineArray) machine;
            int expected = MegaSteamTurbineStructureDef.constructExtraStacks(trigger);
            require(turbine.mStackCount == expected, "native axial extra-group mismatch");
            require(turbine.getGroupCount() == expected + 1, "native total group count mismatch");
            require(turbine.getPowerGroupCount() == expected + 2, "native power group count mismatch");
            evidence.put("nativeExtraGroups", turbine.mStackCount);
            evidence.put("nativeTotalGroups", turbine.getGroupCount());
            evidence.put("nativePowerGroups", turbine.getPowerGroupCount());
        }
    }

    /**
     * Controllers name their casing counter differently. The three names are tried in order, and
     * the last lookup throws if none exists.
     */
    private int casingCount() throws Exception {
        try {
            return (Integer) field(machine, "mMechanicalCasingCount");
        } catch (NoSuchFieldException ignored) {
        }
        try {
            return (Integer) field(machine, "mCasingAmount");
        } catch (NoSuchFieldException ignored) {
            return (Integer) field(machine, "mCasingCount");
        }
    }

    /**
     * For each of the three channels, builds a trigger with that one tier flipped and looks for a
     * plain block that the flipped tier would place differently. That block is placed, the
     * structure must be rejected, and the original is restored. At most one counterexample is
     * counted per channel.
     */
    private void mixedTierProbe(WorldServer world) throws Exception {
        int checked = 0;
        for (String channel : rebuiltMachine()
                ? new String[] {"casing", "material", "glass"}
                : new String[] {"casing", "pipe", "gear"}) {
            ItemStack mixed = trigger.func_77946_l();
            int current = ChannelDataAccessor.getChannelData(mixed, channel);
            // Tier 1 flips to 2 and any other tier flips to 1, so the flipped value always differs
            // from the current one.
            ChannelDataAccessor.setChannelData(mixed, channel, current == 1 ? 2 : 1);
            for (Cell cell : cells) {
                if (world.func_147438_o(cell.x, cell.y, cell.z) != null
                        || world.func_147437_c(cell.x, cell.y, cell.z)) {
                    continue;
                }
                Block block = world.func_147439_a(cell.x, cell.y, cell.z);
                int meta = world.func_72805_g(cell.x, cell.y, cell.z);
                IStructureElement.BlocksToPlace alternatives = cell.element.getBlocksToPlace(
                        machine, world, cell.x, cell.y, cell.z, mixed, environment);
                boolean different = false;
                // A position qualifies only if some non-hatch alternative differs from the current
                // block in item or metadata.
                if (alternatives != null && alternatives.getStacks() != null) {
                    for (ItemStack stack : alternatives.getStacks()) {
                        if (stack != null
                                && hatchId(stack) < 0
                                && stack.func_77973_b() != null
                                && (stack.func_77973_b() != Item.func_150898_a(block)
                                        || stack.func_77960_j() != meta)) {
                            different = true;
                        }
                    }
                }
                if (!different) {
                    continue;
                }
                world.func_147465_d(cell.x, cell.y, cell.z, Blocks.field_150350_a, 0, 2);
                // The block is cleared first so the element places the flipped tier into air. If
                // the block comes back identical, the restore still runs but nothing is counted.
                cell.element.placeBlock(machine, world, cell.x, cell.y, cell.z, mixed);
                boolean changed = block != world.func_147439_a(cell.x, cell.y, cell.z)
                        || meta != world.func_72805_g(cell.x, cell.y, cell.z);
                if (changed) {
                    require(
                            !TestLabStructure.checkStructure(machine, tile),
                            "mixed " + channel + " tier unexpectedly formed");
                    checked++;
                }
                world.func_147475_p(cell.x, cell.y, cell.z);
                world.func_147465_d(cell.x, cell.y, cell.z, block, meta, 2);
                require(
                        TestLabStructure.checkStructure(machine, tile),
                        "mixed tier restoration failed for " + channel);
                // One changed block per channel is enough; the scan moves to the next channel.
                if (changed) {
                    break;
                }
            }
        }
        evidence.put("mixedTierCounterexample", "nativeSingleBlockCounterexamples=" + checked);
        // If no channel produced a different block, the probe is recorded as notRun instead of
        // passing.
        if (checked == 0) {
            notRun.add("mixed-tier: no different native material selected");
        }
    }

    /**
     * Records a failure without throwing, so a phase keeps running its later checks after a failed
     * one.
     */
    private void require(boolean condition, String message) {
        if (!condition) {
            failures.add(message);
        }
    }

    // FNV-1a hash over block id, metadata and tile entity NBT of every owned cell.
    private String fingerprint(WorldServer world) {
        // The hash depends on the order of owned, and only owned cells count, so blocks outside
        // the claimed shape never change it. The NBT contributes through its hashCode.
        long hash = 0xcbf29ce484222325L;
        for (Cell cell : owned) {
            hash ^= Block.func_149682_b(world.func_147439_a(cell.x, cell.y, cell.z));
            hash *= 0x100000001b3L;
            hash ^= world.func_72805_g(cell.x, cell.y, cell.z);
            hash *= 0x100000001b3L;
            TileEntity te = world.func_147438_o(cell.x, cell.y, cell.z);
            if (te != null) {
                NBTTagCompound nbt = new NBTTagCompound();
                te.func_145841_b(nbt);
                hash ^= nbt.hashCode();
                hash *= 0x100000001b3L;
            }
        }
        return Long.toHexString(hash);
    }

    /**
     * Forces the chunk containing x,z once per station. Each forced chunk is checked to be on its
     * ticket and then passed to TestLabFixtures.requireChunk.
     */
    private void retain(WorldServer world, int x, int z) {
        ChunkCoordIntPair chunk = new ChunkCoordIntPair(x >> 4, z >> 4);
        if (!chunks.add(chunk)) {
            return;
        }
        ForgeChunkManager.Ticket ticket =
                tickets.isEmpty() ? null : tickets.get(tickets.size() - 1);
        // A new ticket is requested when none exists yet, or when the last one has a positive
        // depth and is full. A depth of 0 or less is never treated as full.
        if (ticket == null
                || (ticket.getChunkListDepth() > 0
                        && ticket.getChunkList().size() >= ticket.getChunkListDepth())) {
            Object mod = Loader.instance()
                    .getIndexedModList()
                    .get("gtsr")
                    .getMod();
            ticket = ForgeChunkManager.requestTicket(mod, world, ForgeChunkManager.Type.NORMAL);
            if (ticket == null) {
                throw new IllegalStateException("FIXTURE_BLOCKED temporary chunk ticket unavailable");
            }
            // Every ticket is tagged with this owner type in its mod data.
            ticket.getModData().func_74778_a("OwnerType", "TestLabTransient");
            tickets.add(ticket);
        }
        ForgeChunkManager.forceChunk(ticket, chunk);
        // Forcing can fail silently, so the ticket's list is checked and a missing chunk blocks
        // the fixture.
        if (!ticket.getChunkList().contains(chunk)) {
            throw new IllegalStateException("FIXTURE_BLOCKED temporary ticket did not retain "
                    + chunk.field_77276_a
                    + ','
                    + chunk.field_77275_b);
        }
        TestLabFixtures.requireChunk(world, chunk.field_77276_a, chunk.field_77275_b);
    }

    /**
     * Releases every ticket and forgets the forced chunks, so a relocated station forces its own
     * grid again.
     */
    private void release() {
        for (ForgeChunkManager.Ticket ticket : tickets) {
            TestLabRuntime.releaseOwnedTicket(ticket);
        }
        tickets.clear();
        chunks.clear();
    }

    @Override
    public void stop(WorldServer world) {
        if (tile != null) {
            tile.disableWorking();
        }
        prepareCleanup(world);
        release();
    }

    @Override
    public String debug(WorldServer world) {
        return id()
                + " phase="
                + phase
                + " cursor="
                + cursor
                + " cells="
                + cells.size()
                + " failures="
                + failures;
    }

    /**
     * True when at least one stack resolves to a hatch id; null or empty lists give false.
     */
    private static boolean hasHatch(List<ItemStack> stacks) {
        if (stacks != null) {
            for (ItemStack stack : stacks) {
                if (hatchId(stack) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A stack counts as a hatch only if it is the GregTech machine block item and its damage
     * indexes a registered prototype that is not a multiblock. Any other stack gives -1.
     */
    private static int hatchId(ItemStack stack) {
        if (stack == null
                || stack.func_77973_b() != Item.func_150898_a(GregTechAPI.sBlockMachines)) {
            return -1;
        }
        int id = stack.func_77960_j();
        return id >= 0
                        && id < GregTechAPI.METATILEENTITIES.length
                        && GregTechAPI.METATILEENTITIES[id] != null
                        && !(GregTechAPI.METATILEENTITIES[id] instanceof MTEMultiBlockBase)
                ? id
                : -1;
    }

    /**
     * Searches the class and then each superclass, since many counters are declared on base
     * classes. The found field is made accessible.
     */
    private static Field findField(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object field(Object owner, String name) throws Exception {
        return findField(owner, name).get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        findField(owner, name).set(owner, value);
    }

    /**
     * Same superclass walk as findField, matching the exact parameter types.
     */
    private static Method method(Object owner, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A world position plus the structure element that claims it. Controller and guard cells carry
     * a null element.
     */
    private static final class Cell {
        final IStructureElement element;
        final int x;
        final int y;
        final int z;

        Cell(IStructureElement element, int x, int y, int z) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        String key() {
            return x + "," + y + "," + z;
        }
    }

    /**
     * An item source that counts the items it really hands out. Simulated takes leave the stock
     * and the counter unchanged.
     */
    private static final class CountingSource implements IItemSource {
        final List<ItemStack> inventory = new ArrayList<>();
        int consumed;

        void add(ItemStack stack) {
            inventory.add(stack.func_77946_l());
        }

        @Override
        public Map<ItemStack, Integer> take(Predicate<ItemStack> predicate, boolean simulate, int count) {
            Map<ItemStack, Integer> taken = new LinkedHashMap<>();
            for (ItemStack stack : inventory) {
                if (count <= 0) {
                    break;
                }
                if (stack.field_77994_a > 0 && predicate.test(stack)) {
                    int amount = Math.min(count, stack.field_77994_a);
                    ItemStack result = stack.func_77946_l();
                    result.field_77994_a = amount;
                    taken.put(result, amount);
                    count -= amount;
                    if (!simulate) {
                        stack.field_77994_a -= amount;
                        consumed += amount;
                    }
                }
            }
            return taken.isEmpty() ? Collections.emptyMap() : taken;
        }
    }
}

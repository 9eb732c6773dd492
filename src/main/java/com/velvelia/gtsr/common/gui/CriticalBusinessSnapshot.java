/*
 * Captures a critical machine's status, construction economy, runtime readings, material lists,
 * configuration and repair state into one snapshot on the server, syncs it to the client through a
 * ModularUI GenericSyncValue, and turns the raw fields into GUI translation keys and text. On the
 * server, the getter built by register calls capture at most once every five ticks. The serializer
 * hands the snapshot to write, and the deserializer rebuilds it with read, which must consume
 * fields in exactly the order write emits them. The sync value's equality check compares every
 * stored field. The client accessors derive engineering keys from the construction sub-snapshot,
 * the repair array and fixed configuration slots.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.critical.CriticalConfiguration;
import com.velvelia.gtsr.common.critical.CriticalEnergyPorts;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.recipe.CriticalShellCatalog;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.FluidStack;

final class CriticalBusinessSnapshot {
    /**
     * VERSION is written first on the wire, and read also accepts 2 and 3. MAX_IDENTITIES limits
     * identity rows both when capturing and when reading. MAX_TEXT and MAX_VALUE bound the length
     * of each string that read accepts.
     */
    private static final int VERSION = 4, MAX_TEXT = 4096, TEXT_FIELDS = 11, MAX_IDENTITIES = 64, MAX_VALUE = 256;

    final CriticalConstructionSnapshot construction;
    /**
     * Fixed slot layout: 0 status key, 1 production flag as "true"/"false", 2 runtime status key,
     * 3 blocker key, 4 status detail, 5 and 6 supply terrace notice key and detail, 7 to 9 energy
     * stored, capacity and batch EU per tick as decimal strings, and 10 left empty by capture.
     */
    private final String[] text;
    final int economyVersion;
    /**
     * Each row has nine fields in the order family, key, name, demand, installed, escrow, missing,
     * next, paid. The name slot is stored empty and resolved on demand by identity.
     */
    private final String[][] identities;
    /**
     * Rows of {translation key, display value} built by the static runtime method.
     */
    private final String[][] runtime;
    /**
     * Twelve ints: 0 kind ordinal, 1 to 3 parallel, speed and efficiency plugin counts, 4 batch
     * progress, 5 batch duration, 6 steam mode, 7 loom flag, 8 legacy stellar cancel flag, 9
     * geometry version, and 10 and 11 written as zero by capture.
     */
    private final int[] configuration;
    private final CriticalConfiguration displayConfiguration;
    /**
     * Seven slots: next item costs, next fluid costs, missing items, missing fluids, physical
     * inputs, outputs, and ME items. Slots 4 and 6 carry the energy-port quantities chosen with
     * false and true respectively.
     */
    private final CriticalMaterialSnapshot[] materials;
    /**
     * Five ints: repair phase, scan progress, scan total, known-damage flag and
     * dismantle-requested flag.
     */
    private final int[] repair;
    private CriticalBusinessSnapshot(CriticalConstructionSnapshot construction, String[] text,
            int economyVersion, String[][] identities, String[][] runtime, int[] configuration,
            CriticalMaterialSnapshot[] materials) {
        // Delegates with an all-zero repair array, so every repair accessor reports phase 0, no
        // damage and no dismantle.
        this(construction, text, economyVersion, identities, runtime, configuration, materials, new int[5]);
    }
    private CriticalBusinessSnapshot(CriticalConstructionSnapshot construction, String[] text,
            int economyVersion, String[][] identities, String[][] runtime, int[] configuration,
            CriticalMaterialSnapshot[] materials, int[] repair) {
        this.construction = construction;
        this.text = text;
        this.economyVersion = economyVersion;
        this.identities = identities;
        this.runtime = runtime;
        this.configuration = configuration;
        // decodeConfiguration reads both configuration and construction, so this assignment must
        // stay after those two fields are set.
        this.displayConfiguration = decodeConfiguration();
        this.materials = materials;
        this.repair = repair;
    }

    /**
     * Initial client sample used before the first packet arrives. It shows the loading key and "0"
     * for the energy text slots, and holds no identity or runtime rows. Its all-zero configuration
     * makes hasSample false.
     */
    static CriticalBusinessSnapshot empty() {
        String[] values = new String[TEXT_FIELDS];
        Arrays.fill(values, "");
        values[0] = "ui.state.loading";
        values[7] = values[8] = values[9] = "0";
        return new CriticalBusinessSnapshot(CriticalConstructionSnapshot.empty(), values, 0,
                new String[0][9], new String[0][2], new int[12], emptyMaterials());
    }

    static GenericSyncValue<CriticalBusinessSnapshot, ?> register(PanelSyncManager sync,
            CriticalMachineState state, MTECriticalMachine machine) {
        // Single-element arrays let the getter lambda replace the cached sample and tick. On the
        // server the cache starts null, so the first call always captures.
        CriticalBusinessSnapshot[] clientSample = { sync.isClient() ? empty() : null };
        long[] capturedTick = { Long.MIN_VALUE };
        GenericSyncValue<CriticalBusinessSnapshot, ?> value = GenericSyncValue
                .builder(CriticalBusinessSnapshot.class)
                // The client returns the last received sample; the server recaptures at most every 5 ticks.
                .getter(() -> {
                    if (sync.isClient()) return clientSample[0];
                    // With no world the tick stays 0. After the first capture at tick 0 the
                    // difference is always 0, so no recapture happens until a world is present.
                    long gameTick = state.worldObj == null ? 0L : state.worldObj.func_82737_E();
                    // Recaptures when there is no sample, when the tick moved backwards, or when
                    // five ticks have passed. For example, a capture at 100 is reused through 104
                    // and replaced at 105.
                    if (clientSample[0] == null || gameTick < capturedTick[0]
                            || gameTick - capturedTick[0] >= 5L) {
                        clientSample[0] = capture(state, machine);
                        capturedTick[0] = gameTick;
                    }
                    return clientSample[0];
                })
                .serializer((packet, snapshot) -> snapshot.write(packet))
                .deserializer(CriticalBusinessSnapshot::read)
                .equals((left, right) -> left.construction.same(right.construction)
                        && Arrays.equals(left.text, right.text)
                        && left.economyVersion == right.economyVersion
                        && Arrays.deepEquals(left.identities, right.identities)
                        && Arrays.deepEquals(left.runtime, right.runtime)
                        && sameMaterials(left.materials, right.materials)
                        && Arrays.equals(left.configuration, right.configuration)
                        && Arrays.equals(left.repair, right.repair))
                .copyImmutable().build();
        // The fixed key pairs this value between the client and server panels, so both sides must
        // register it under the same name.
        sync.syncValue("critical.businessSnapshot", value);
        return value;
    }
    /**
     * Builds a fresh snapshot from live state. When machine is null, the energy list is empty and
     * the three machine-backed material slots are empty.
     */
    private static CriticalBusinessSnapshot capture(CriticalMachineState state,
            MTECriticalMachine machine) {
        String[] values = new String[TEXT_FIELDS];
        Arrays.fill(values, "");
        // Status code 2 always shows the generic "status.2" key instead of the state's display
        // key.
        values[0] = state.getStatusCode() == 2
                ? "status.2" : state.getDisplayStatusKey();
        values[1] = Boolean.toString(state.isProductionEnabled());
        values[2] = state.getRuntimeStatusKey();
        values[3] = state.getRuntimeBlockerKey();
        values[4] = state.getStatus();
        values[5] = state.getSupplyTerraceNoticeKey();
        values[6] = state.getSupplyTerraceNoticeDetail();
        values[7] = Long.toString(state.getEnergyStored());
        values[8] = Long.toString(state.getEnergyCapacity());
        values[9] = Long.toString(state.getBatchEuPerTick());
        List<CriticalEnergyPorts.Input> energy = machine == null
                ? Collections.emptyList() : CriticalEnergyPorts.snapshot(machine);
        CriticalMaterialSnapshot[] materials = new CriticalMaterialSnapshot[] {
                CriticalMaterialSnapshot.capture(state.getConstructionNextItemCostsForGui(),
                        new FluidStack[0]),
                CriticalMaterialSnapshot.capture(new ItemStack[0],
                        state.getConstructionNextFluidCostsForGui()),
                CriticalMaterialSnapshot.capture(state.getConstructionMissingItemsForGui(),
                        new FluidStack[0]),
                CriticalMaterialSnapshot.capture(new ItemStack[0],
                        state.getConstructionMissingFluidsForGui()),
                machine == null ? emptyMaterial() : CriticalMaterialSnapshot.capture(
                        machine.criticalPhysicalItemsSnapshot(),
                        CriticalEnergyPorts.quantities(energy, false)),
                machine == null ? emptyMaterial() : CriticalMaterialSnapshot.capture(
                        machine.criticalOutputItemsSnapshot(),
                        machine.criticalOutputFluidsSnapshot()),
                machine == null ? emptyMaterial() : CriticalMaterialSnapshot.capture(
                        machine.criticalMEItemsSnapshot(),
                        CriticalEnergyPorts.quantities(energy, true))
        };
        NBTTagCompound economy = state.getConstructionEconomySnapshot();
        // Reads the "rows" list as compound tags (NBT type 10).
        NBTTagList rows = economy.func_150295_c("rows", 10);
        // Failing here keeps capture from producing a packet that read would reject for exceeding
        // the same limit.
        if (rows.func_74745_c() > MAX_IDENTITIES) {
            throw new IllegalStateException("Too many construction identities");
        }
        String[][] identities = new String[rows.func_74745_c()][9];
        String[] names = { "family", "key", "name", "demand", "installed", "escrow", "missing",
                "next", "paid" };
        for (int row = 0; row < identities.length; row++) {
            for (int field = 0; field < names.length; field++) {
                // Field 2 (name) is never sent. It is resolved on the client by identityName.
                String raw = field == 2 ? "" : rows.func_150305_b(row).func_74779_i(names[field]);
                // Mirrors read's MAX_VALUE limit, so an oversized field stops capture instead of
                // failing on the client.
                if (raw.length() > MAX_VALUE) {
                    throw new IllegalStateException("Oversized construction identity field");
                }
                identities[row][field] = raw;
            }
        }
        // The configuration and repair arrays are laid out in the slot order that the accessors
        // below index.
        return new CriticalBusinessSnapshot(CriticalConstructionSnapshot.capture(state),
                values, economy.func_74762_e("version"), identities, runtime(state),
                new int[] { state.getKind().ordinal(), state.getParallelPlugins(),
                        state.getSpeedPlugins(), state.getEfficiencyPlugins(),
                        state.getBatchProgress(), state.getBatchDuration(),
                        state.getSteamMode(), state.isLoomStructureValid() ? 1 : 0,
                        state.canCancelLegacyStellarBatch() ? 1 : 0,
                        state.getGeometryVersion(), 0, 0}, materials,
                new int[] { state.getRepairPhase(), state.getRepairScanProgress(),
                        state.getRepairScanTotal(), state.hasKnownStructureDamage() ? 1 : 0,
                        state.isDismantleRequested() ? 1 : 0 });
    }
    /**
     * Wire order: version, construction, eleven text strings, economy version, identity count
     * followed by nine strings per row, runtime count followed by two strings per row, twelve
     * configuration ints, seven materials, five repair ints. Any change here misaligns read unless
     * it changes in step.
     */
    private void write(PacketBuffer buffer) throws IOException {
        buffer.func_150787_b(VERSION);
        construction.write(buffer);
        for (String value : text) buffer.func_150785_a(value);
        buffer.func_150787_b(economyVersion);
        buffer.func_150787_b(identities.length);
        for (String[] row : identities) for (String field : row) buffer.func_150785_a(field);
        buffer.func_150787_b(runtime.length);
        for (String[] row : runtime) for (String field : row) buffer.func_150785_a(field);
        // Written as fixed-width ints with no length prefix, so read assumes exactly twelve.
        for (int value : configuration) buffer.writeInt(value);
        for (CriticalMaterialSnapshot material : materials) material.write(buffer);
        // Always written, because write always stamps the current VERSION, and read consumes these
        // only for that version.
        for (int value : repair) buffer.writeInt(value);
    }

    /**
     * Accepts versions 2, 3 and 4. Versions below 3 make material read use its older layout, and
     * versions below 4 carry no repair block, leaving repair at zeros.
     */
    private static CriticalBusinessSnapshot read(PacketBuffer buffer) throws IOException {
        int version = buffer.func_150792_a();
        if (version != 2 && version != 3 && version != VERSION) {
            throw new IOException("Unsupported critical business snapshot: " + version);
        }
        CriticalConstructionSnapshot construction = CriticalConstructionSnapshot.read(buffer);
        String[] text = new String[TEXT_FIELDS];
        // Each text slot is bounded by MAX_TEXT. The array size is fixed at TEXT_FIELDS, not taken
        // from the packet.
        for (int index = 0; index < text.length; index++) text[index] = buffer.func_150789_c(MAX_TEXT);
        int economyVersion = buffer.func_150792_a();
        int identityCount = buffer.func_150792_a();
        // Counts are validated before allocation, so a negative or huge count cannot size the
        // array.
        if (identityCount < 0 || identityCount > MAX_IDENTITIES) {
            throw new IOException("Invalid construction identity count: " + identityCount);
        }
        String[][] identities = new String[identityCount][9];
        for (String[] row : identities) {
            for (int field = 0; field < row.length; field++) {
                row[field] = buffer.func_150789_c(MAX_VALUE);
            }
        }
        int runtimeCount = buffer.func_150792_a();
        // Capture produces at most 23 rows (solar kind: scope, 21 solar rows, settlement), within
        // this cap of 40.
        if (runtimeCount < 0 || runtimeCount > 40) {
            throw new IOException("Invalid runtime row count: " + runtimeCount);
        }
        String[][] runtime = new String[runtimeCount][2];
        for (String[] row : runtime) for (int field = 0; field < row.length; field++) {
            row[field] = buffer.func_150789_c(MAX_VALUE);
        }
        int[] configuration = new int[12];
        for (int index = 0; index < configuration.length; index++) configuration[index] = buffer.readInt();
        CriticalMaterialSnapshot[] materials = new CriticalMaterialSnapshot[7];
        for (int index = 0; index < materials.length; index++) {
            materials[index] = CriticalMaterialSnapshot.read(buffer, version >= 3);
        }
        int[] repair = new int[5];
        // For older versions the repair array keeps its zero defaults.
        if (version >= VERSION) for (int index = 0; index < repair.length; index++) {
            repair[index] = buffer.readInt();
        }
        return new CriticalBusinessSnapshot(construction, text, economyVersion, identities,
                runtime, configuration, materials, repair);
    }
    /**
     * Translates the status key in text slot 0 under the "gtsr.critical." prefix.
     */
    String detail() {
        return StatCollector.func_74838_a("gtsr.critical." + text[0]);
    }
    int repairPhase() { return repair[0]; }
    int repairScanProgress() { return repair[1]; }
    int repairScanTotal() { return repair[2]; }
    /**
     * Damage only counts once construction reports status 2. A set damage flag under any other
     * status is ignored.
     */
    boolean structureDamaged() {
        return construction.status() == 2 && repair[3] != 0;
    }
    /**
     * Validation is shown for status 2 without damage, either during repair phase 3 or when
     * construction reports reason 4.
     */
    boolean structureChecking() {
        return construction.status() == 2
                && !structureDamaged() && (repairPhase() == 3
                || construction.reason() == 4);
    }
    boolean dismantleRequested() { return repair[4] != 0; }
    /**
     * Checks run in priority order: dismantle, then damage, then scanning (phase 1), then
     * validation, and finally the plain status key. For example, damage during phase 1 still
     * yields the damaged key.
     */
    String engineeringStatusKey() {
        if (dismantleRequested()) return "ui.dismantle.queued";
        if (structureDamaged()) return "ui.repair.damaged";
        if (repairPhase() == 1) return "ui.repair.scanning";
        if (structureChecking()) return "ui.repair.validating";
        return "status." + construction.status();
    }
    /**
     * For a finished structure, returns the damage or validation detail. Otherwise the cause is
     * the construction reason when enabled, or 7 when disabled.
     */
    String engineeringReasonKey() {
        if (dismantleRequested()) return "ui.dismantle.queued_detail";
        if (construction.status() == 2) {
            if (structureDamaged()) return "ui.repair.damaged_detail";
            return structureChecking() ? "ui.repair.validating_detail" : "status.2";
        }
        int cause = construction.enabled() ? construction.reason()
                : 7;
        // Reason 4 with an invalid loom is reported as loom damage before any other reason
        // handling.
        if (cause == 4 && !loomValid()) {
            return "ui.repair.loom_damage";
        }
        // Reason 4 during a phase-1 scan is not shown as a reason. Example: enabled, reason 4,
        // valid loom, phase 1 falls through to the scanning detail.
        if (cause != 0
                && (repairPhase() != 1 || cause != 4)) {
            return "reason." + cause;
        }
        // With cause 0 and no scan running, falls back to the raw status key from text slot 0.
        return repairPhase() == 1
                ? "ui.repair.scanning_detail" : text[0];
    }
    /**
     * Mirrors engineeringReasonKey's priority. Specific recovery keys are checked first, and the
     * construction snapshot's own recoveryKey is the last resort.
     */
    String engineeringRecoveryKey() {
        if (dismantleRequested()) return "ui.dismantle.await_delivery";
        if (construction.status() == 2) {
            if (structureDamaged()) return "ui.repair.at_loom";
            return structureChecking() ? "ui.repair.await_validation" : "ui.engineering.complete";
        }
        if (!construction.enabled()) return "ui.recover.construction";
        int cause = construction.reason();
        if (cause == 4 && !loomValid()) {
            return "ui.repair.restore_loom";
        }
        // A running scan takes precedence over dismantle or build advice when the cause is 0 or 4.
        if (repairPhase() == 1
                && (cause == 0 || cause == 4)) return "ui.repair.await_scan";
        if (construction.status() == 3
                && cause == 0) return "ui.recover.dismantle";
        if (construction.status() == 3
                && cause == 5) {
            return "ui.recover.dismantle_output";
        }
        if (repairPhase() == 2
                && cause == 0) return "ui.repair.continue";
        if (construction.status() == 0
                && cause == 0) return "ui.recover.build";
        return construction.recoveryKey();
    }
    /**
     * Empty when no notice key was captured. Otherwise returns the translated key followed by a
     * space and the raw detail.
     */
    String supplyTerraceNotice() {
        return text[5].isEmpty() ? ""
                : StatCollector.func_74838_a("gtsr.critical." + text[5]) + " " + text[6];
    }
    /**
     * parseBoolean returns false for anything other than "true" (ignoring case), including the
     * empty string.
     */
    boolean productionEnabled() { return Boolean.parseBoolean(text[1]); }
    String runtimeStatusKey() {
        // An empty runtime status maps to the same loading key used by empty().
        return text[2].isEmpty() ? "ui.state.loading" : text[2];
    }
    String runtimeBlockerKey() { return text[3]; }
    String runtimeBlockerDetail() {
        // The generic "runtime.blocked" key shows the raw status detail from slot 4. Any other
        // blocker key is translated.
        return "runtime.blocked".equals(text[3]) ? text[4]
                : StatCollector.func_74838_a("gtsr.critical." + text[3]);
    }
    String nextItems() { return materials[0].lines(); }
    String nextFluids() { return materials[1].lines(); }
    String missingItems() { return materials[2].lines(); }
    String missingFluids() { return materials[3].lines(); }
    String inputs() { return materials[4].lines(); }
    String outputs() { return materials[5].lines(); }
    String energy() { return text[7]; }
    String capacity() { return text[8]; }
    String power() { return text[9]; }
    String networkInputs() { return materials[6].lines(); }
    int identityCount() { return identities.length; }
    /**
     * Field 2 is recomputed on every call. Other fields are returned exactly as captured.
     */
    String identity(int row, int field) {
        if (field == 2) return identityName(identities[row][0], identities[row][1]);
        return identities[row][field];
    }
    /**
     * Controllers use the translated machine name for the configured kind. Equipment ids are split
     * at the last colon into a registry name and a metadata number, for example "mod:part:3"
     * becomes registry "mod:part" with meta 3. Other families go through the shell catalog. When
     * nothing matches, the raw id is shown.
     */
    private String identityName(String family, String id) {
        ItemStack matching = null;
        if ("controller".equals(family)) {
            return StatCollector.func_74838_a("gtsr.critical.machine."
                    + configuration().kind.key);
        } else if (!"equipment".equals(family)) {
            matching = CriticalShellCatalog.shell(id, 1);
        } else {
            int split = id.lastIndexOf(':');
            // split > 0 skips ids that have no colon or start with one. A non-numeric metadata
            // part is caught and falls back to the id.
            if (split > 0) try {
                Item item = (Item) Item.field_150901_e.func_82594_a(id.substring(0, split));
                if (item != null) matching = new ItemStack(item, 1, Integer.parseInt(id.substring(split + 1)));
            } catch (NumberFormatException ignored) {
                matching = null;
            }
        }
        return matching == null ? id : matching.func_82833_r();
    }
    /**
     * True once slot 9 (geometry version) is positive. The empty() placeholder has 0, so it
     * reports no sample.
     */
    boolean hasSample() { return configuration[9] > 0; }
    private static CriticalMaterialSnapshot emptyMaterial() {
        return CriticalMaterialSnapshot.capture(new ItemStack[0], new FluidStack[0]);
    }
    private static CriticalMaterialSnapshot[] emptyMaterials() {
        CriticalMaterialSnapshot[] values = new CriticalMaterialSnapshot[7];
        // One empty material instance is shared by all seven slots.
        Arrays.fill(values, emptyMaterial());
        return values;
    }
    /**
     * Element-wise comparison using each material's same check. Arrays of different length are
     * never equal.
     */
    private static boolean sameMaterials(CriticalMaterialSnapshot[] left,
            CriticalMaterialSnapshot[] right) {
        if (left.length != right.length) return false;
        for (int index = 0; index < left.length; index++) {
            if (!left[index].same(right[index])) return false;
        }
        return true;
    }
    int runtimeCount() { return runtime.length; }
    String runtime(int row, int field) { return runtime[row][field]; }
    CriticalConfiguration configuration() { return displayConfiguration; }
    /** GUI projection only; plugin counts are clamped to eight in total. */
    private CriticalConfiguration decodeConfiguration() {
        // Counts are clamped so they never sum past eight, filled in the order parallel, speed,
        // efficiency. Example: 6, 5, 3 becomes 6, 2, 0, and a negative count becomes 0.
        int parallelPlugins = Math.max(0, Math.min(8, configuration[1]));
        int speedPlugins = Math.max(0, Math.min(8 - parallelPlugins, configuration[2]));
        int efficiencyPlugins = Math.max(0,
                Math.min(8 - parallelPlugins - speedPlugins, configuration[3]));
        // The efficiency count is stored under the key "economy", and the tier comes from the
        // construction snapshot rather than from configuration.
        NBTTagCompound projection = new NBTTagCompound();
        projection.func_74768_a("tier", construction.tier());
        projection.func_74768_a("kind", configuration[0]);
        projection.func_74768_a("parallel", parallelPlugins);
        projection.func_74768_a("speed", speedPlugins);
        projection.func_74768_a("economy", efficiencyPlugins);
        return CriticalConfiguration.read(projection);
    }
    int batchTicks() { return configuration[4]; }
    int batchDuration() { return configuration[5]; }
    int steamMode() { return configuration[6]; }
    boolean loomValid() { return configuration[7] != 0; }
    boolean canCancelLegacyStellarBatch() { return configuration[8] != 0; }

    /**
     * Builds display rows for the machine kind. Every kind except SUN gets a sample scope row
     * first and a settlement row last, and SUN reads the stellar runtime compound instead of the
     * energy data.
     */
    private static String[][] runtime(CriticalMachineState state) {
        NBTTagCompound energy = (NBTTagCompound) state.energyRuntimeData().func_74737_b();
        ArrayList<String[]> rows = new ArrayList<String[]>();
        if (state.getKind() != CriticalMachineKind.SUN) {
            row(rows, "sample_scope", energy.func_74767_n("funded") ? "active" : "last");
        }
        if (state.getKind() == CriticalMachineKind.BATTERY) {
            chemicalRows(rows, energy);
            row(rows, "batch_wireless", number(energy, "eu") + " EU");
            // The batch EU is averaged over 400 ticks, for example 8000 EU gives "20" EU/t.
            row(rows, "mean_power", decimal(number(energy, "eu"), 400) + " EU/t");
            row(rows, "last_wireless", number(energy, "lastGeneratedEU") + " EU");
        } else if (state.getKind() == CriticalMachineKind.TURBINE) {
            BigInteger rawEu = number(energy, "turbineRawHeat");
            // Raw turbine heat is halved exactly, so 7 shows as "3.5".
            row(rows, "steam.heat", decimal(rawEu, 2) + " EU");
            row(rows, "steam.multiplier", energy.func_74762_e("efficiency") + "%");
            row(rows, "steam.warmup", energy.func_74762_e("turbineRunTicks") + " / "
                    + energy.func_74762_e("turbineTargetWarmupTicks") + " t");
            row(rows, "steam.water_remainder", Integer.toString(energy.func_74762_e("waterRemainder")));
            row(rows, "steam.return_water", number(energy, "turbineWater") + " L");
            for (int index = 0; index < 6; index++) {
                row(rows, "steam.volume." + index,
                        number(energy, "turbineVolume" + index) + " L");
            }
            row(rows, "steam.generation_remainder",
                    energy.func_74762_e("generationRemainder") + " / 200 EU");
            row(rows, "batch_wireless", number(energy, "eu") + " EU");
            row(rows, "mean_power", decimal(number(energy, "eu"), 400) + " EU/t");
            row(rows, "last_wireless", number(energy, "lastGeneratedEU") + " EU");
        } else if (state.getKind() == CriticalMachineKind.SOLAR) {
            row(rows, "solar.route", Integer.toString(state.getSolarRoute()));
            // The plasma flag wins over the salt flag. With neither set the route is "0".
            row(rows, "solar.batch_route", energy.func_74767_n("solarBatchPlasmaMode") ? "2"
                    : energy.func_74767_n("solarBatchSaltMode") ? "1" : "0");
            row(rows, "solar.mode", Integer.toString(state.getSteamMode()));
            row(rows, "solar.batch_mode", Integer.toString(energy.func_74762_e("solarBatchSteamMode")));
            // Shows a dash when no solar factor was stored.
            row(rows, "solar.dimension", energy.func_74764_b("solarFactor")
                    ? Double.toString(energy.func_74769_h("solarFactor")) : "—");
            row(rows, "solar.coolant", energy.func_74779_i("solarCoolant"));
            row(rows, "solar.exciter", energy.func_74779_i("solarExciter"));
            row(rows, "solar.coolant_litres", number(energy, "solarCoolantLitres") + " L / 20 s");
            row(rows, "solar.exciter_litres", number(energy, "solarExciterLitres") + " L / 20 s");
            // Divides by 20 × 400 = 8000, rounded half-up to three places. For example, 12345
            // gives 1.543125, shown as "1.543".
            row(rows, "solar.equivalent_power", new BigDecimal(number(energy, "solarEquivalentEU"))
                            .divide(BigDecimal.valueOf(20L).multiply(
                                    BigDecimal.valueOf(400L)), 3,
                                    RoundingMode.HALF_UP)
                            .stripTrailingZeros().toPlainString() + " EU/t");
            // Locale.ROOT keeps the decimal point fixed regardless of the player's locale. A load
            // of 0.4567 shows as "45.7%".
            row(rows, "solar.load", String.format(Locale.ROOT, "%.1f%%",
                    energy.func_74769_h("solarLoad") * 100.0D));
            row(rows, "solar.powder_cap", "256 / 400 t");
            row(rows, "solar.water", number(energy, "solarWater") + " L");
            row(rows, "solar.salt", number(energy, "solarSalt") + " L");
            row(rows, "solar.plasma", energy.func_74779_i("solarPlasma"));
            row(rows, "solar.plasma_litres", number(energy, "solarPlasmaLitres") + " L");
            row(rows, "solar.water_status", energy.func_74779_i("solarWaterStatus"));
            row(rows, "solar.salt_status", energy.func_74779_i("solarSaltStatus"));
            row(rows, "solar.moon_dust", Integer.toString(energy.func_74762_e("solarMoonDust")));
            row(rows, "solar.stone_dust", Integer.toString(energy.func_74762_e("solarStoneDust")));
            row(rows, "solar.night", Boolean.toString(state.holdsNightForGui()));
        } else if (state.getKind() == CriticalMachineKind.SUN) {
            NBTTagCompound sun = state.getStellarRuntimeSnapshot();
            row(rows, "sun.phase", Integer.toString(sun.func_74762_e("phase")));
            row(rows, "sun.production_paused",
                    Boolean.toString(sun.func_74767_n("productionPaused")));
            row(rows, "sun.ignition_paid", Long.toString(sun.func_74763_f("ignitionPaid"))
                    + " / " + Long.toString(sun.func_74763_f("ignitionRequired")) + " EU");
            row(rows, "sun.ignition_fuel",
                    Long.toString(sun.func_74763_f("ignitionHelium3Paid")) + " / "
                            + Long.toString(sun.func_74763_f("ignitionHelium3Required")) + " L");
            row(rows, "sun.sustain_power",
                    Long.toString(sun.func_74763_f("sustainEuPerTick")) + " EU/t");
            row(rows, "sun.sustain_fuel",
                    Long.toString(sun.func_74763_f("sustainHelium3PerTick")) + " L/t");
            row(rows, "sun.run_power", Long.toString(sun.func_74763_f("runEuPerTick")) + " EU/t");
            // A half remainder of exactly 1 appends ".5", so 12 pending with remainder 1 reads
            // "12.5 L".
            row(rows, "sun.plasma_pending", Long.toString(sun.func_74763_f("pendingPlasmaL"))
                    + (sun.func_74762_e("plasmaHalfRemainder") == 1 ? ".5" : "") + " L");
            row(rows, "sun.refund", Long.toString(sun.func_74763_f("refund")) + " EU");
        }
        if (state.getKind() != CriticalMachineKind.SUN) {
            // "uncertain" takes precedence over "funded". With neither flag set the row reads
            // "waiting".
            row(rows, "settlement", energy.func_74767_n("uncertain") ? "uncertain"
                    : energy.func_74767_n("funded") ? "funded" : "waiting");
        }
        return rows.toArray(new String[0][]);
    }
    private static void row(List<String[]> rows, String key, String value) {
        // Rejecting oversized values here keeps read's MAX_VALUE limit from failing on the client.
        // Every key gets the "ui.runtime." prefix.
        if (value.length() > MAX_VALUE) throw new IllegalStateException("Oversized critical runtime value");
        rows.add(new String[] { "ui.runtime." + key, value });
    }
    /**
     * Values are stored as strings and parsed as BigInteger, so they may exceed the long range. A
     * missing, empty or non-numeric value yields zero.
     */
    private static BigInteger number(NBTTagCompound energy, String key) {
        String value = energy.func_74779_i(key);
        if (value.isEmpty()) return BigInteger.ZERO;
        try {
            return new BigInteger(value);
        } catch (NumberFormatException invalid) {
            return BigInteger.ZERO;
        }
    }
    /**
     * The state is "current" only when funded, the batch rule is at least 2 and a recipe is named.
     * Funded without those is "legacy", and unfunded is "awaiting".
     */
    private static void chemicalRows(List<String[]> rows,
            NBTTagCompound energy) {
        boolean ready = energy.func_74767_n("funded");
        String recipe = energy.func_74779_i("chemicalRecipe");
        boolean current = ready && energy.func_74762_e("chemicalBatchRule") >= 2
                && !recipe.isEmpty();
        row(rows, "chemical.state", current ? "current" : ready ? "legacy" : "awaiting");
        row(rows, "chemical.recipe", recipe);
        // Efficiency is stored in hundredths and clamped to 1.00x..100.00x.
        int efficiency = Math.max(100,
                Math.min(10000,
                        energy.func_74762_e("chemicalEfficiencyHundredths")));
        row(rows, "chemical.efficiency",
                energy.func_74764_b("chemicalEfficiencyHundredths")
                        ? decimal(BigInteger.valueOf(efficiency),
                                100) + "x" : "—");
        row(rows, "chemical.heat", number(energy, "chemicalBatchHeat") + " EU");
        row(rows, "chemical.litres", energy.func_74764_b("chemicalBatchLitres")
                ? number(energy, "chemicalBatchLitres") + " L" : "—");
        // Litres per batch are divided by 20 for the per-second flow, so 50 L shows "2.5 L/s".
        row(rows, "chemical.flow",
                energy.func_74764_b("chemicalBatchLitres")
                        ? decimal(number(energy, "chemicalBatchLitres"), 20) + " L/s" : "—");
    }
    /**
     * Exact division throws ArithmeticException for a non-terminating result. Every caller divides
     * by 2, 20, 100 or 400, whose only prime factors are 2 and 5, so the result always terminates.
     * toPlainString after stripTrailingZeros turns 20 (stored as 2E+1) back into "20".
     */
    private static String decimal(BigInteger numerator, int denominator) {
        return new BigDecimal(numerator).divide(BigDecimal.valueOf(denominator))
                .stripTrailingZeros().toPlainString();
    }

}

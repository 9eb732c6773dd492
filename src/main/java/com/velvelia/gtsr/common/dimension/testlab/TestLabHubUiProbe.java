/*
 * Checks on the server that a steam or water hub array shows the right storage warning text and
 * visibility as its tier and unit counts change. For the steam hub it also checks that the
 * registered steam storage units return well-formed texture layers. inspect pairs four public
 * machine fields with four sync handlers by position and records their values. It then pushes ten
 * states through sample, which writes the fields, refreshes the caches, round-trips each cache
 * through a packet and fires each warning widget's update listener. A finally block writes the
 * recorded values back and verifies them; problems are appended to failures, while reflection
 * errors propagate as exceptions.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.MTESteamStorageUnit;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.CommonMetaTileEntity;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.StatCollector;
import net.minecraftforge.common.util.ForgeDirection;

/** Server-side production text/visibility/sync probe for the hub storage warnings. */
final class TestLabHubUiProbe {
    private TestLabHubUiProbe() {}

    /**
     * Returns without touching details or failures for any machine that is neither hub type.
     * Position i means one value across fieldNames, syncNames and every state array: the field at
     * i is set from state[i], and the sync value at i must then equal it.
     */
    static void inspect(
            List<IWidget> widgets,
            TestLabUiSnapshot.Manager manager,
            CommonMetaTileEntity machine,
            Map<String, Object> details,
            List<String> failures)
            throws Exception {
        boolean steam = machine instanceof MTESteamHubArray;
        if (!steam && !(machine instanceof MTEWaterHubArray)) return;
        if (steam) {
            List<Map<String, Object>> units = new ArrayList<>();
            // Only the steam hub gets this texture check, and each of the three unit kinds gets
            // its own row keyed by its registered id, even when the lookup fails.
            for (MetaTileEntityID id :
                    new MetaTileEntityID[] {
                        MetaTileEntityID.HUB_STORAGE_UNIT,
                        MetaTileEntityID.REINFORCED_HUB_STORAGE_UNIT,
                        MetaTileEntityID.OVERPRESSURE_HUB_STORAGE_UNIT
                    }) {
                Map<String, Object> unitRow = new LinkedHashMap<>();
                unitRow.put("registeredMetaTileId", id.ID);
                IMetaTileEntity entity = GregTechAPI.METATILEENTITIES[id.ID];
                // The registry slot may hold null or another type; instanceof is false for null,
                // so an empty slot becomes a recorded failure instead of an exception.
                if (entity instanceof MTESteamStorageUnit) {
                    MTESteamStorageUnit unit = (MTESteamStorageUnit) entity;
                    inspectTextures(unit, unitRow, failures);
                } else {
                    failures.add("Registered storage unit unavailable for texture probe: " + id);
                }
                units.add(unitRow);
            }
            details.put("registeredHubStorageTextureProbes", units);
        }

        String[] fieldNames =
                steam
                        ? new String[] {
                            "mSetTier", "mPressureUnitCount", "mReinforcedUnitCount", "mOverpressureUnitCount"
                        }
                        : new String[] {
                            "mSetTier", "mHubUnitCount", "mReinforcedHubUnitCount", "mOverpressureHubUnitCount"
                        };
        String[] syncNames =
                steam
                        ? new String[] {
                            "hubSetTier:0",
                            "hubPressureUnitCount:0",
                            "hubReinforcedUnitCount:0",
                            "hubOverpressureUnitCount:0"
                        }
                        : new String[] {
                            "hubSetTier:0",
                            "hubHubUnitCount:0",
                            "hubReinforcedHubUnitCount:0",
                            "hubOverpressureHubUnitCount:0"
                        };
        // These arrays are filled in lockstep, and originals are read before any write so the
        // finally block can put both the fields and the caches back.
        Field[] fields = new Field[4];
        IntSyncValue[] values = new IntSyncValue[4];
        int[] originalSource = new int[4];
        int[] originalCache = new int[4];
        for (int i = 0; i < 4; i++) {
            // getField finds only public fields, including inherited ones; a missing name throws
            // NoSuchFieldException out of inspect before anything has been written.
            fields[i] = machine.getClass().getField(fieldNames[i]);
            originalSource[i] = fields[i].getInt(machine);
            Object o = manager.handlers.get(syncNames[i]);
            if (!(o instanceof IntSyncValue)) {
                failures.add("Hub storage diagnostic missing native sync handler " + syncNames[i]);
                // Returning here needs no restore, because so far the fields have only been read
                // and no cache has been changed.
                return;
            }
            IntSyncValue value = (IntSyncValue) o;
            values[i] = value;
            originalCache[i] = value.getValue();
        }
        List<Map<String, Object>> samples = new ArrayList<>();
        details.put("hubStorageWarningSamples", samples);
        List<TextWidget<?>> warnings = new ArrayList<>();
        // Baseline for the final verdict: texture failures added above do not count against the
        // hub storage evidence, only failures added from here on.
        int beforeFailures = failures.size();
        try {
            // From this first write onward the finally block owns restoring the machine, including
            // when the widget lookup below fails and returns early.
            setSource(machine, fields, new int[] {-1, 0, 0, 0});
            refresh(values);
            // Each warning must be exactly one TextWidget found by its production widget name.
            for (String name : new String[] {"gtsr.hub.storage.missing", "gtsr.hub.storage.consequence"}) {
                TextWidget<?> found = null;
                int count = 0;
                for (IWidget widget : widgets) {
                    if (!name.equals(widget.getName())) continue;
                    count++;
                    if (widget instanceof TextWidget) {
                        found = (TextWidget<?>) widget;
                    }
                }
                // A matching name that is not a TextWidget still counts, so two matches, or one
                // non-text match, both fail. Returning from inside try still runs the restore, but
                // skips the evidence entries written after the finally block.
                if (count != 1 || found == null) {
                    failures.add("Expected one actual hub warning TextWidget named " + name + "; found " + count);
                    return;
                }
                warnings.add(found);
            }

            // Arguments are state name, field values, expected text key for warning 0, expected
            // visibility, and expected key for warning 1. Keys are compared only when visible is
            // true, so the empty strings in the hidden states are never looked up.
            sample(
                    "unknown_empty",
                    new int[] {-1, 0, 0, 0},
                    "storage_missing",
                    true,
                    "storage_no_capacity",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "bronze_empty",
                    new int[] {1, 0, 0, 0},
                    "storage_missing_normal",
                    true,
                    "storage_no_capacity",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "bronze_present",
                    new int[] {1, 1, 0, 0},
                    "",
                    false,
                    "",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            // Re-runs the bronze_empty values after bronze_present, checking that the same widget
            // instances hide and then show again when the count drops back to zero.
            sample(
                    "bronze_removed",
                    new int[] {1, 0, 0, 0},
                    "storage_missing_normal",
                    true,
                    "storage_no_capacity",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "steel_empty",
                    new int[] {2, 0, 0, 0},
                    "storage_missing_reinforced",
                    true,
                    "storage_no_capacity",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "steel_present",
                    new int[] {2, 0, 1, 0},
                    "",
                    false,
                    "",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            // Tier 2 with one unit in position 1 and none in position 2 keeps the reinforced
            // missing text but expects storage_cannot_form as the consequence, unlike steel_empty,
            // which expects storage_no_capacity.
            sample(
                    "steel_wrong_unit",
                    new int[] {2, 1, 0, 0},
                    "storage_missing_reinforced",
                    true,
                    "storage_cannot_form",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "tungstensteel_empty",
                    new int[] {3, 0, 0, 0},
                    "storage_missing_overpressure",
                    true,
                    "storage_no_capacity",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "tungstensteel_present",
                    new int[] {3, 0, 0, 1},
                    "",
                    false,
                    "",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
            sample(
                    "tungstensteel_wrong_unit",
                    new int[] {3, 0, 1, 0},
                    "storage_missing_overpressure",
                    true,
                    "storage_cannot_form",
                    machine,
                    fields,
                    values,
                    syncNames,
                    warnings,
                    samples,
                    failures);
        } finally {
            // Restore order matters: source fields first, then each cache set straight back to its
            // recorded value, then the listeners re-run so the widgets follow the restored caches
            // instead of the last sample.
            setSource(machine, fields, originalSource);
            for (int i = 0; i < values.length; i++) values[i].setIntValue(originalCache[i], false, false);
            for (TextWidget<?> warning : warnings) update(warning);
            // Reads both sides back after restoring; a mismatch is recorded as a failure and in
            // details rather than thrown.
            boolean restored = true;
            for (int i = 0; i < fields.length; i++) {
                restored &=
                        fields[i].getInt(machine) == originalSource[i] && values[i].getValue() == originalCache[i];
            }
            details.put("hubStorageSourceAndSyncRestored", restored);
            if (!restored) failures.add("Hub storage probe did not restore source and native sync caches");
        }
        // Reached only when no early return fired inside try. The verdict is PASS only if no
        // failure was added after the baseline taken before the samples.
        details.put("hubStorageSameWidgetTree", true);
        details.put(
                "hubStorageWarningEvidence",
                failures.size() == beforeFailures
                        ? "PASS: ten same-tree production text/visibility states with native sync cache and packet-codec checks"
                        : "FAIL: hub storage production widget/sync assertions");
        details.put(
                "hubStorageVisualEvidence",
                "NOT_RUN: client font metrics, collapse layout, GL and actual textures");
    }

    /**
     * Checks one state in two passes: first each sync value must hold state[i] both in its cache
     * and after a write/read packet round trip; then each warning widget must have the expected
     * enabled flag and, when visible, the expected localized text.
     */
    private static void sample(
            String name,
            int[] state,
            String missingKey,
            boolean visible,
            String consequenceKey,
            CommonMetaTileEntity machine,
            Field[] fields,
            IntSyncValue[] values,
            String[] syncNames,
            List<TextWidget<?>> warnings,
            List<Map<String, Object>> samples,
            List<String> failures)
            throws Exception {
        // Write and refresh come before any encoding, so each packet carries this state and not
        // the previous sample's.
        setSource(machine, fields, state);
        refresh(values);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("state", name);
        row.put("sameProductionWidgetInstances", true);
        List<Map<String, Object>> syncRows = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Each value gets its own buffer, released in finally even when write or readOnClient
            // throws.
            PacketBuffer packet = new PacketBuffer(Unpooled.buffer());
            try {
                values[i].write(packet);
                // A fresh receiver is used each time, so its value after readOnClient can come
                // only from the packet bytes.
                IntSyncValue decoded = new IntSyncValue(() -> 0);
                decoded.readOnClient(0, packet);
                Map<String, Object> sync = new LinkedHashMap<>();
                sync.put("id", syncNames[i]);
                sync.put("source", fields[i].getInt(machine));
                sync.put("cache", values[i].getValue());
                sync.put("decoded", decoded.getValue());
                syncRows.add(sync);
                // Example: in steel_present, position 2 must read 1 from the cache and 1 after
                // decoding, and the other positions must match 2, 0 and 0.
                if (values[i].getValue() != state[i] || decoded.getValue() != state[i]) {
                    failures.add(name + " native storage sync/codec mismatch: " + syncNames[i]);
                }
            } finally {
                packet.release();
            }
        }
        row.put("nativeSync", syncRows);
        List<Map<String, Object>> warningRows = new ArrayList<>();
        // Index 0 is the missing-text widget and index 1 is the consequence widget, following the
        // order of the name loop in inspect.
        for (int i = 0; i < warnings.size(); i++) {
            TextWidget<?> warning = warnings.get(i);
            // Fires the widget's own on-update listener by hand, so the enabled flag and text read
            // below reflect whatever it derives after the refresh.
            update(warning);
            String actual = text(warning);
            Map<String, Object> observed = new LinkedHashMap<>();
            observed.put("text", actual);
            observed.put("enabled", warning.isEnabled());
            observed.put("expectedVisible", visible);
            warningRows.add(observed);
            if (warning.isEnabled() != visible) failures.add(name + " warning " + i + " visibility mismatch");
            // Text is compared after formatting codes are stripped. Hidden widgets have their text
            // recorded but never asserted.
            if (visible && !actual.equals(tr(i == 0 ? missingKey : consequenceKey))) {
                failures.add(name + " warning " + i + " text mismatch: " + actual);
            }
        }
        row.put("productionWarnings", warningRows);
        samples.add(row);
    }

    /**
     * Writes state[i] into fields[i] for every field, so state must be at least as long as fields.
     */
    private static void setSource(CommonMetaTileEntity machine, Field[] fields, int[] state)
            throws IllegalAccessException {
        for (int i = 0; i < fields.length; i++) fields[i].setInt(machine, state[i]);
    }

    /**
     * Refreshes every cache from its source; both inspect and sample call this after each write so
     * cache checks see the new state.
     */
    private static void refresh(IntSyncValue[] values) {
        for (IntSyncValue value : values) value.updateCacheFromSource(false);
    }

    /**
     * A widget without a listener is left as it is.
     */
    private static void update(TextWidget<?> warning) {
        Consumer<IWidget> update = warning.getOnUpdateListener();
        if (update != null) update.accept(warning);
    }

    /**
     * Removes Minecraft section-sign formatting codes (colors 0-9 and a-f, styles k-o, reset r) in
     * either case, so the comparison sees only the visible words.
     */
    private static String text(TextWidget<?> warning) {
        return warning.getKey().getFormatted().replaceAll("(?i)§[0-9A-FK-OR]", "");
    }

    /**
     * Looks up a localized string through StatCollector. Example: storage_missing becomes the key
     * gtsr.gui.hub.storage_missing.
     */
    private static String tr(String suffix) {
        return StatCollector.func_74838_a("gtsr.gui.hub." + suffix);
    }

    /**
     * Calls the unit's getTexture with a null base tile for all 36 facing/side pairs of the six
     * valid directions. Rows go into the details map passed in, which is the per-unit row from
     * inspect, not the top-level map.
     */
    private static void inspectTextures(
            MTESteamStorageUnit unit, Map<String, Object> details, List<String> failures) {
        List<Map<String, Object>> samples = new ArrayList<>();
        for (ForgeDirection facing : ForgeDirection.VALID_DIRECTIONS) {
            for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
                ITexture[] textures = unit.getTexture(null, side, facing, -1, false, false);
                // Expects 2 layers on the front face and on top and bottom, and 1 elsewhere.
                // Example: facing NORTH, side EAST gives 1; facing UP, side UP gives 2, because
                // meeting one condition is enough.
                int expected = side == facing || side == ForgeDirection.UP || side == ForgeDirection.DOWN ? 2 : 1;
                boolean valid = textures != null && textures.length == expected;
                // A valid result also needs every layer non-null; a null array is reported with
                // layers set to null.
                if (textures != null) for (ITexture texture : textures) valid &= texture != null;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("facing", facing.name());
                row.put("side", side.name());
                row.put("layers", textures == null ? null : textures.length);
                row.put("valid", valid);
                samples.add(row);
                if (!valid) failures.add("Storage texture layer/null mismatch " + facing + "/" + side);
            }
        }
        details.put("hubStorageTextureSamples", samples);
        details.put(
                "hubStorageTextureEvidence",
                "PRODUCTION_GET_TEXTURE: 6 facings x 6 sides, null base tile; client GL/appearance NOT_RUN");
    }
}

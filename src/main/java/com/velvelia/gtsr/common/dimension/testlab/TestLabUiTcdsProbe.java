/*
 * Drives a TCDS terminal panel through ten machine states on one built panel and checks every
 * layer the state passes through. For each state it writes the machine's public fields, encodes
 * them with TcdsTerminalData, decodes that payload independently, and feeds the same bytes to the
 * production session as a length-prefixed client packet. It then reads the session's cached
 * snapshot by reflection. The decoded cache, the machine fields and the flow text widget must all
 * agree, and the widget tree and sync handlers must keep their identity. A truncated packet must
 * leave the cache untouched, and every mutated field and the cache are restored in finally
 * whatever happens.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.gtnewhorizon.gtnhlib.util.numberformatting.NumberFormatUtil;
import com.velvelia.gtsr.common.gui.mui2.TcdsTerminalPanel;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.terminal.TcdsTerminalData;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.PacketBuffer;

final class TestLabUiTcdsProbe {

    private TestLabUiTcdsProbe() {
    }

    static void inspect(ModularPanel panel, TestLabUiSnapshot.Manager manager,
        MTEThermoChemicalDenseSteamGenerator machine, Map<String, Object> observations, List<String> failures)
        throws Exception {
        // The production session is looked up by its sync key; without it nothing else can be
        // checked, so the probe stops after one failure.
        SyncHandler<?> sessionHandler = manager.handlers.get("tcds_session:0");
        if (!(sessionHandler instanceof TcdsTerminalPanel.Session)) {
            failures.add("Missing production tcds_session:0 handler");
            return;
        }
        TcdsTerminalPanel.Session session = (TcdsTerminalPanel.Session) sessionHandler;
        // Each listed field is saved and restored; getField accepts public fields only, and a
        // missing one throws out before any state is changed.
        String[] sourceNames = { "mFlow", "mCurrentOutputEquivalent", "mCurrentFuelKind",
            "mCurrentFuelConsumption", "mCurrentGasConsumption", "mCurrentLiquidConsumption",
            "mCurrentAirConsumption", "mCurrentWaterConsumption", "mCurrentGasHeatValue",
            "mCurrentLiquidHeatValue", "mHeat" };
        Field[] sourceFields = new Field[sourceNames.length];
        Object[] originalValues = new Object[sourceFields.length];
        for (int index = 0; index < sourceFields.length; index++) {
            sourceFields[index] = machine.getClass()
                .getField(sourceNames[index]);
            originalValues[index] = sourceFields[index].get(machine);
        }
        // getDeclaredField plus setAccessible lets the probe read and reset the session's snapshot
        // field whatever its access modifier.
        Field cacheField = TcdsTerminalPanel.Session.class.getDeclaredField("snapshot");
        cacheField.setAccessible(true);
        Object originalSession = cacheField.get(sessionHandler);
        // Baselines for identity checks: the pre-order widget list, and a copy of the handler map
        // so later changes to manager.handlers stay visible.
        List<IWidget> originalWidgets = widgets(panel);
        Map<String, SyncHandler<?>> originalHandlers = new LinkedHashMap<>(manager.handlers);
        TextWidget<?> flow = textValue(originalWidgets, "gtsr.tcds_terminal.flow_label");
        // Added before beforeFailures is taken, but a missing widget also fails the display check
        // for every state below.
        if (flow == null) failures.add("Missing actual TCDS flow dynamic text widget");
        List<Map<String, Object>> samples = new ArrayList<>();
        observations.put("terminalStateSamples", samples);
        // Failures added from here on decide the PASS/FAIL wording of terminalStateEvidence.
        int beforeFailures = failures.size();
        try {
            // Each row is {flow, fuel kind, output equivalent}. Row eight pushes flow to
            // Integer.MAX_VALUE, and the last row returns to a low idle state with zero heat,
            // labelled recovered_stopped.
            int[][] states = {
                { 1, 0, 0 }, { 100, 0, 0 }, { 500, 1, 300 }, { 1000, 2, 500 },
                { 2000, 3, 700 }, { 3000, 1, 0 }, { 4000, 2, 0 }, { 8000, 3, 900 },
                { Integer.MAX_VALUE, 3, 1000 }, { 100, 0, 0 }
            };
            for (int index = 0; index < states.length; index++) {
                int[] state = states[index];
                machine.mFlow = state[0];
                machine.mCurrentFuelKind = state[1];
                machine.mCurrentOutputEquivalent = state[2];
                // Consumptions are offset by the row index so each state is distinct. Example: row
                // 3 {1000, 2, 500} gives fuel 20, gas 0, liquid 0, air 32, water 34, gas heat 0,
                // liquid heat 1200, heat 75.
                machine.mCurrentFuelConsumption = state[1] == 1 || state[1] == 2 ? 17 + index : 0;
                machine.mCurrentGasConsumption = state[1] == 3 ? 19 + index : 0;
                machine.mCurrentLiquidConsumption = state[1] == 3 ? 23 + index : 0;
                machine.mCurrentAirConsumption = state[2] > 0 ? 29 + index : 0;
                machine.mCurrentWaterConsumption = state[2] > 0 ? 31 + index : 0;
                machine.mCurrentGasHeatValue = state[1] == 1 || state[1] == 3 ? 800 : 0;
                machine.mCurrentLiquidHeatValue = state[1] == 2 || state[1] == 3 ? 1_200 : 0;
                machine.mHeat = index == 9 ? 0D : index * 25D;
                byte[] payload = TcdsTerminalData.assembleSnapshot(machine);
                // Decoding the payload directly gives a reference snapshot independent of the
                // session, so the codec and the session can be checked separately.
                TcdsTerminalData.Snapshot source = TcdsTerminalData.readSnapshot(payload);
                if (source == null) throw new IllegalStateException("Production TCDS snapshot codec rejected source");
                PacketBuffer packet = new PacketBuffer(Unpooled.buffer());
                try {
                    // The packet is the int length followed by the bytes, the framing readOnClient
                    // is fed here; the buffer is released in finally even if decoding throws.
                    packet.writeInt(payload.length);
                    packet.writeBytes(payload);
                    session.readOnClient(0, packet);
                } finally {
                    packet.release();
                }
                TcdsTerminalData.Snapshot decoded = (TcdsTerminalData.Snapshot) cacheField.get(sessionHandler);
                // Compares the reference decode with what the session cached.
                boolean codec = snapshotsEqual(source, decoded);
                // Checks the reference decode against the live machine field by field; doubles use
                // Double.compare, so values must match exactly.
                boolean semantic = source.flow == machine.getFlow()
                    && source.output == machine.mCurrentOutputEquivalent
                    && source.fuelKind == machine.mCurrentFuelKind
                    && source.fuelConsumption == machine.mCurrentFuelConsumption
                    && source.gasConsumption == machine.mCurrentGasConsumption
                    && source.liquidConsumption == machine.mCurrentLiquidConsumption
                    && source.airConsumption == machine.mCurrentAirConsumption
                    && source.waterConsumption == machine.mCurrentWaterConsumption
                    && source.gasHeatValue == machine.mCurrentGasHeatValue
                    && source.liquidHeatValue == machine.mCurrentLiquidHeatValue
                    && Double.compare(source.heat, machine.mHeat) == 0
                    && Double.compare(
                        source.efficiency,
                        MTEThermoChemicalDenseSteamGenerator.flowEfficiency(machine.getFlow())
                    ) == 0
                    && source.heatCap.equals(machine.heatCapDisplay());
                String visibleFlow = flow == null ? null
                    : flow.getKey()
                        .getFormatted();
                String strippedFlow = visibleFlow == null ? null
                    : visibleFlow.replaceAll("(?i)\u00A7[0-9A-FK-OR]", "");
                String expectedFlow = NumberFormatUtil.formatNumber(machine.getFlow()) + " L/t";
                // A missing flow widget makes this false for every state.
                boolean display = flow != null && strippedFlow.equals(expectedFlow);
                Map<String, Object> sample = new LinkedHashMap<>();
                sample.put("state", index == 9 ? "recovered_stopped" : "flow_fuel_state_" + index);
                sample.put("flow", machine.getFlow());
                sample.put("fuelKind", machine.mCurrentFuelKind);
                sample.put("payloadBytes", payload.length);
                sample.put("sourceCodecEqual", semantic);
                sample.put("decodedProductionSessionEqual", codec);
                sample.put("productionFlowText", visibleFlow);
                sample.put("productionFlowPlainText", strippedFlow);
                sample.put("expectedFlowPlainText", expectedFlow);
                sample.put("displayEqual", display);
                sample.put("samePanelAndWidgets", originalWidgets.equals(widgets(panel)));
                sample.put("sameSyncHandlers", originalHandlers.equals(manager.handlers));
                samples.add(sample);
                if (!semantic || !codec || !display)
                    failures.add("TCDS source/session/display mismatch state " + index);
                if (!originalWidgets.equals(widgets(panel)) || !originalHandlers.equals(manager.handlers))
                    failures.add("TCDS panel widget/sync identity changed state " + index);
            }
            // The declared length stays the full payload size but one byte fewer is written, so
            // the session sees an incomplete snapshot.
            Object beforeTruncated = cacheField.get(sessionHandler);
            byte[] payload = TcdsTerminalData.assembleSnapshot(machine);
            PacketBuffer packet = new PacketBuffer(Unpooled.buffer());
            try {
                packet.writeInt(payload.length);
                packet.writeBytes(Arrays.copyOf(payload, payload.length - 1));
                session.readOnClient(0, packet);
            } finally {
                packet.release();
            }
            // Reference identity: any replacement of the cache, even with equal contents, counts
            // as not preserved.
            boolean preserved = cacheField.get(sessionHandler) == beforeTruncated;
            observations.put("terminalTruncatedPacketPreservesCache", preserved);
            if (!preserved) failures.add("Truncated TCDS snapshot replaced production session cache");
        } finally {
            // Runs after success, failure or an exception, so the shared fixture machine and
            // session return to their starting values.
            for (int index = 0; index < sourceFields.length; index++)
                sourceFields[index].set(machine, originalValues[index]);
            cacheField.set(sessionHandler, originalSession);
            // Verifies the restore by cache identity and by equals on each boxed field value.
            boolean restored = cacheField.get(sessionHandler) == originalSession;
            for (int index = 0; index < sourceFields.length; index++)
                restored &= originalValues[index].equals(sourceFields[index].get(machine));
            observations.put("terminalSourceAndSessionRestored", restored);
            if (!restored) failures.add("TCDS isolated fixture source/session restoration failed");
        }
        observations.put(
            "terminalStateEvidence",
            failures.size() == beforeFailures
                ? "PASS: ten same-panel source/codec/production-session/dynamic-text states and truncated packet rejection"
                : "FAIL: TCDS same-panel state checks"
        );
        observations.put(
            "terminalActionEvidence",
            "NOT_RUN: no C2S action, real route, permission or actual network transport exercised"
        );
    }

    private static boolean snapshotsEqual(TcdsTerminalData.Snapshot expectedValue, TcdsTerminalData.Snapshot actual)
        throws IllegalAccessException {
        // A null decode never matches; otherwise every public Snapshot field is compared with
        // equals on its boxed value.
        if (actual == null) return false;
        for (Field field : TcdsTerminalData.Snapshot.class.getFields())
            if (!field.get(expectedValue)
                .equals(field.get(actual)))
                return false;
        return true;
    }

    /**
     * A value row is a widget named by the label key with exactly two children, the second being
     * the TextWidget holding the value; null if none matches.
     */
    private static TextWidget<?> textValue(List<IWidget> widgets, String rowLabel) {
        for (IWidget widget : widgets) {
            if (rowLabel.equals(widget.getName()) && widget.getChildren()
                .size() == 2
                && widget.getChildren()
                    .get(1) instanceof TextWidget)
                return (TextWidget<?>) widget.getChildren()
                    .get(1);
        }
        return null;
    }

    /**
     * Flattens the tree depth-first in pre-order, root first, so two calls on an unchanged tree
     * give equal lists.
     */
    private static List<IWidget> widgets(IWidget root) {
        List<IWidget> result = new ArrayList<>();
        result.add(root);
        for (IWidget child : root.getChildren()) {
            result.addAll(widgets(child));
        }
        return result;
    }
}

/*
 * Packs a dense steam generator's current figures into a versioned byte array for the TCDS
 * terminal, and parses them back into a Snapshot. assembleSnapshot writes a version byte, ten
 * ints, two doubles and a string. readSnapshot reads them in exactly that order and returns null
 * on a different version, a short buffer or leftover bytes.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.Unpooled;

import net.minecraft.network.PacketBuffer;

/**
 * The TCDS terminal's snapshot of a generator: its set flow, what it burns and makes this tick,
 * its heat, its flow efficiency and its heat cap.
 */
public final class TcdsTerminalData {

    /**
     * This is written as the first byte and readSnapshot refuses any other value, so a payload of
     * another layout is refused only when this number differs.
     */
    private static final int VERSION = 1;

    public static final class Snapshot {
        public int flow, output, fuelKind, fuelConsumption, gasConsumption, liquidConsumption, airConsumption,
            waterConsumption, gasHeatValue, liquidHeatValue;
        public double heat, efficiency;
        public String heatCap;
    }

    private TcdsTerminalData() {}

    public static byte[] assembleSnapshot(MTEThermoChemicalDenseSteamGenerator machine) {
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        out.writeByte(VERSION);
        // The array order is the wire order: flow, output, fuel kind, the five consumptions, then
        // the gas and liquid heat values. It matches the reads in readSnapshot.
        for (int value : new int[] { machine.getFlow(), machine.mCurrentOutputEquivalent, machine.mCurrentFuelKind,
            machine.mCurrentFuelConsumption, machine.mCurrentGasConsumption, machine.mCurrentLiquidConsumption,
            machine.mCurrentAirConsumption, machine.mCurrentWaterConsumption, machine.mCurrentGasHeatValue,
            machine.mCurrentLiquidHeatValue }) {
            out.writeInt(value);
        }
        out.writeDouble(machine.mHeat);
        // Efficiency is computed on the server from the current flow and sent ready-made, so the
        // reader needs no copy of the formula.
        out.writeDouble(MTEThermoChemicalDenseSteamGenerator.flowEfficiency(machine.getFlow()));
        ByteBufUtils.writeUTF8String(out, machine.heatCapDisplay());
        byte[] payload = new byte[out.readableBytes()];
        out.readBytes(payload);
        return payload;
    }

    /** The snapshot these bytes hold, or null when they are not exactly one snapshot. */
    public static Snapshot readSnapshot(byte[] payload) {
        if (payload == null) return null;
        try {
            PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(payload));
            if (in.readByte() != VERSION) return null;
            Snapshot snapshot = new Snapshot();
            snapshot.flow = in.readInt();
            snapshot.output = in.readInt();
            snapshot.fuelKind = in.readInt();
            snapshot.fuelConsumption = in.readInt();
            snapshot.gasConsumption = in.readInt();
            snapshot.liquidConsumption = in.readInt();
            snapshot.airConsumption = in.readInt();
            snapshot.waterConsumption = in.readInt();
            snapshot.gasHeatValue = in.readInt();
            snapshot.liquidHeatValue = in.readInt();
            snapshot.heat = in.readDouble();
            snapshot.efficiency = in.readDouble();
            snapshot.heatCap = ByteBufUtils.readUTF8String(in);
            // Leftover bytes mean the payload is not exactly one snapshot, so it is refused in the
            // same way as a short one.
            return in.readableBytes() == 0 ? snapshot : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}

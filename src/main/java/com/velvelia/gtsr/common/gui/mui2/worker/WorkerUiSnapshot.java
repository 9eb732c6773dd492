/*
 * Holds one immutable set of worker values for the UI and its fixed wire form. The server builds
 * one from the machine and encodes it with write; WorkerUiSession compares and ships those bytes,
 * and the client rebuilds the object with read. write and read must list the fields in the same
 * order and types, or decoding yields wrong values or fails.
 */
package com.velvelia.gtsr.common.gui.mui2.worker;

import cpw.mods.fml.common.network.ByteBufUtils;

import net.minecraft.network.PacketBuffer;

public final class WorkerUiSnapshot {

    public final boolean miner;
    public final String statusKey;
    public final int depth;
    public final boolean flag;
    public final int tier;
    public final boolean crushed;
    public final int extracted;
    public final int displayRate;
    public final String fluidName;
    public final String title;

    public WorkerUiSnapshot(boolean miner, String statusKey, int depth, boolean flag, int tier, boolean crushed,
        int extracted, int displayRate, String fluidName, String title) {
        this.miner = miner;
        this.statusKey = statusKey;
        this.depth = depth;
        this.flag = flag;
        this.tier = tier;
        this.crushed = crushed;
        this.extracted = extracted;
        this.displayRate = displayRate;
        this.fluidName = fluidName;
        this.title = title;
    }

    /**
     * Order is boolean, string, int, boolean, int, boolean, int, int, string, string; the strings
     * go through ByteBufUtils as length-prefixed UTF-8.
     */
    public void write(PacketBuffer out) {
        out.writeBoolean(miner);
        ByteBufUtils.writeUTF8String(out, statusKey);
        out.writeInt(depth);
        out.writeBoolean(flag);
        out.writeInt(tier);
        out.writeBoolean(crushed);
        out.writeInt(extracted);
        out.writeInt(displayRate);
        ByteBufUtils.writeUTF8String(out, fluidName);
        ByteBufUtils.writeUTF8String(out, title);
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in constructor parameter order,
     * which matches write's order.
     */
    public static WorkerUiSnapshot read(PacketBuffer in) {
        return new WorkerUiSnapshot(in.readBoolean(), ByteBufUtils.readUTF8String(in), in.readInt(), in.readBoolean(),
            in.readInt(), in.readBoolean(), in.readInt(), in.readInt(), ByteBufUtils.readUTF8String(in),
            ByteBufUtils.readUTF8String(in));
    }
}

/*
 * Carries one cluster terminal snapshot from server to client as a single message: the target
 * controller's coordinates and dimension, a snapshot version and a byte payload. toBytes writes
 * these fields and fromBytes reads them back in the same order. The payload array is copied on the
 * way in and on the way out, so neither the sender's array nor a getter's caller can change what
 * the message holds.
 */
package com.velvelia.gtsr.common.terminal;

import cpw.mods.fml.common.network.simpleimpl.IMessage;

import io.netty.buffer.ByteBuf;

/**
 * A cluster terminal snapshot addressed to one controller (position and dimension), with the
 * snapshot version and the delta payload {@code ClusterSnapshot} merges.
 */
public final class PacketTerminalData implements IMessage {

    /** The largest payload read back. */
    private static final int MAX_PAYLOAD = 32768;

    private int x, y, z, dim, snapshotVersion;
    private byte[] payload = new byte[0];

    public PacketTerminalData() {}

    public PacketTerminalData(int x, int y, int z, int dim, int snapshotVersion, byte[] payload) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
        this.snapshotVersion = snapshotVersion;
        // Null becomes an empty array so toBytes can always write a length, and the clone keeps
        // later edits to the caller's array out of the message.
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeInt(dim);
        buf.writeInt(snapshotVersion);
        // This length prefix is what fromBytes checks before it reads any payload bytes.
        buf.writeInt(payload.length);
        buf.writeBytes(payload);
    }

    /** A length outside 0..32768 or past the packet's end reads as an empty payload. */
    @Override
    public void fromBytes(ByteBuf buf) {
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        dim = buf.readInt();
        snapshotVersion = buf.readInt();
        int length = buf.readInt();
        payload = new byte[length < 0 || length > MAX_PAYLOAD || length > buf.readableBytes() ? 0 : length];
        buf.readBytes(payload);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getDim() {
        return dim;
    }

    public int getSnapshotVersion() {
        return snapshotVersion;
    }

    public byte[] getPayload() {
        return payload.clone();
    }
}

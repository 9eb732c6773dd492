/*
 * Holds the client's single cluster-terminal snapshot, with the controller coordinates and
 * dimension it belongs to, all in static fields. accept merges a packet onto the current snapshot
 * only when the packet comes from the anchored controller, and otherwise merges onto nothing. A
 * new non-null result replaces the snapshot and moves the anchor to that packet's controller. The
 * getters read the snapshot once into a local, so a replacement in between cannot mix two
 * snapshots within one lookup.
 */
package com.velvelia.gtsr.client.terminal;

import com.velvelia.gtsr.common.gui.mui2.cluster.ClusterSnapshot;
import com.velvelia.gtsr.common.terminal.PacketTerminalData;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

/**
 * Client-side merged cluster-terminal snapshot, anchored to one controller.
 * Packets for the anchored controller merge onto the current snapshot.
 */
@SideOnly(Side.CLIENT)
public final class ClusterTerminalClientCache {

    /**
     * When null, isAnchored is false whatever the anchor fields hold; accept writes the anchor
     * before this.
     */
    private static volatile ClusterSnapshot current;
    private static int anchorX;
    private static int anchorY;
    private static int anchorZ;
    private static int anchorDim;

    private ClusterTerminalClientCache() {}

    public static void clear() { current = null; }

    public static boolean isAnchored(int x, int y, int z, int dim) {
        return current != null && x == anchorX && y == anchorY && z == anchorZ && dim == anchorDim;
    }

    // Defaults are returned until a snapshot is present.

    public static boolean getBool(String key, boolean def) {
        ClusterSnapshot s = current;
        return s == null ? def : s.getBool(key, def);
    }

    public static int getInt(String key, int def) {
        ClusterSnapshot s = current;
        return s == null ? def : s.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        ClusterSnapshot s = current;
        return s == null ? def : s.getLong(key, def);
    }

    public static byte[] getBytes(String key) {
        ClusterSnapshot s = current;
        return s == null ? null : s.getBytes(key);
    }

    public static String getStr(String key, String def) {
        ClusterSnapshot s = current;
        return s == null ? def : s.getStr(key, def);
    }

    /**
     * Shorthands that read fixed keys through getStr.
     */
    public static String getFDetail(String def) { return getStr("cl.f.detail", def); }
    public static String getStats(String def) { return getStr("cl.stats", def); }
    public static String getLeChains(String def) { return getStr("cl.le.chains", def); }

    // ── Message routing ─────────────────────────────────────────────────────

    /** Merge a data packet onto the snapshot of the same controller, if any. */
    public static void accept(PacketTerminalData msg) {
        ClusterSnapshot previous = isAnchored(msg.getX(), msg.getY(), msg.getZ(), msg.getDim())
            ? current : null;
        ClusterSnapshot next = ClusterSnapshot.merge(
            previous, msg.getSnapshotVersion(), msg.getPayload());
        // A merge that returns the previous object or null leaves both the snapshot and the anchor
        // unchanged.
        if (next == previous || next == null) return;
        anchorX = msg.getX();
        anchorY = msg.getY();
        anchorZ = msg.getZ();
        anchorDim = msg.getDim();
        current = next;
    }

    /** Drops the snapshot if it belongs to the packet's controller. */
    public static void invalidate(PacketTerminalData msg) {
        // Packets from other controllers leave the snapshot alone, unlike clear.
        if (isAnchored(msg.getX(), msg.getY(), msg.getZ(), msg.getDim())) current = null;
    }
}

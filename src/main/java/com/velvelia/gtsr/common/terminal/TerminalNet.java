/*
 * Holds the one SimpleNetworkWrapper channel for terminal messages and a server-wide snapshot
 * counter. register binds PacketTerminalData to ClusterDataHandler on the client side, and each
 * message that arrives is handed to ClusterTerminalClientCache.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.client.terminal.ClusterTerminalClientCache;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The terminals' network: the shared numbering of the snapshots the server sends, so a client can
 * drop one older than what it holds, and the channel that carries cluster snapshots to the
 * client's cluster cache.
 */
public final class TerminalNet {

    static final SimpleNetworkWrapper NETWORK = NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_terminal");
    /**
     * The counter starts at 0, so the first version handed out is 1. The atomic increment gives
     * concurrent callers distinct numbers.
     */
    private static final AtomicInteger SNAPSHOT_VERSION = new AtomicInteger();
    private static boolean registered;

    private TerminalNet() {}

    /** Registers the channel's messages, once; both sides register the same discriminators. */
    public static void register() {
        if (registered) return;
        registered = true;
        // Discriminator 0 belongs to PacketTerminalData, and Side.CLIENT makes the client the side
        // that handles it.
        NETWORK.registerMessage(ClusterDataHandler.class, PacketTerminalData.class, 0, Side.CLIENT);
    }

    /** A number larger than every one handed out before (until it wraps after 2^31 snapshots). */
    public static int nextSnapshotVersion() {
        return SNAPSHOT_VERSION.incrementAndGet();
    }

    public static final class ClusterDataHandler implements IMessageHandler<PacketTerminalData, IMessage> {
        @Override
        public IMessage onMessage(PacketTerminalData message, MessageContext context) {
            ClusterTerminalClientCache.accept(message);
            // Returning null sends no reply message.
            return null;
        }
    }
}

/*
 * Readings go from server to client and activations from client to server on one channel;
 * activations are queued on receipt and checked at the end of the server tick, a bounded number
 * per tick. A player's last reading holds the only nonce that player can spend, and a matching
 * activation spends it even when a later check fails.
 */
package com.velvelia.gtsr.common.dimension.prosperity.altar;

import com.velvelia.gtsr.common.network.BoundedRequestQueue;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.main.GTSteamReborn;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;

/**
 * The altar story channel. Using a story node sends the player a reading of its altar (position,
 * dimension, instance id and a fresh nonce), which opens the story screen; the screen's activate
 * sends the nonce back. The server accepts a nonce once, from the player it was issued to, while
 * that same altar is still there and the player within 8 blocks of it.
 */
public final class SpacetimeAltarStoryNetwork {

    public static final SimpleNetworkWrapper CHANNEL = NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_altar");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds received activations, keyed by their connection, until the server tick takes them.
     */
    private static final BoundedRequestQueue<Pending> QUEUE = new BoundedRequestQueue<>();
    /** The last reading each player was sent; a new reading replaces it. */
    private static final Map<EntityPlayerMP, Reading> ISSUED = new WeakHashMap<>();
    /**
     * Guards against registering the messages and the tick handler twice.
     */
    private static boolean registered;

    public static final class Reading implements IMessage {
        public int x, y, z, dimension;
        public String instance;
        public long nonce;

        @Override
        public void fromBytes(ByteBuf buf) {
            x = buf.readInt();
            y = buf.readInt();
            z = buf.readInt();
            dimension = buf.readInt();
            nonce = buf.readLong();
            instance = ByteBufUtils.readUTF8String(buf);
            // Rejects an empty instance or one over 120 characters while decoding.
            if (instance.isEmpty() || instance.length() > 120) throw new IllegalArgumentException("Altar instance length");
        }

        @Override
        public void toBytes(ByteBuf buf) {
            // Field order must match fromBytes: four ints, the nonce, then the instance string.
            buf.writeInt(x).writeInt(y).writeInt(z).writeInt(dimension).writeLong(nonce);
            ByteBufUtils.writeUTF8String(buf, instance);
        }
    }

    public static final class Activate implements IMessage {
        /**
         * Only the nonce travels; the server takes the altar from its own record of the reading.
         */
        long nonce;

        @Override
        public void fromBytes(ByteBuf buf) {
            nonce = buf.readLong();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeLong(nonce);
        }
    }

    public static final class ReadingHandler implements IMessageHandler<Reading, IMessage> {
        @Override
        public IMessage onMessage(Reading message, MessageContext context) {
            // Handed to the proxy; the handler does nothing else and sends no reply.
            GTSteamReborn.proxy.receiveAltarReading(message);
            return null;
        }
    }

    /** Queues the activation under its connection; the server tick checks and applies it. */
    public static final class ActivateHandler implements IMessageHandler<Activate, IMessage> {
        @Override
        public IMessage onMessage(Activate message, MessageContext context) {
            NetHandlerPlayServer connection = context.getServerHandler();
            // Nothing touches the world here; the connection is kept so the tick can match it to
            // the player again.
            QUEUE.offer(connection, new Pending(connection, message.nonce));
            return null;
        }
    }

    private SpacetimeAltarStoryNetwork() {}

    public static void register() {
        if (registered) return;
        CHANNEL.registerMessage(ReadingHandler.class, Reading.class, 0, Side.CLIENT);
        CHANNEL.registerMessage(ActivateHandler.class, Activate.class, 1, Side.SERVER);
        FMLCommonHandler.instance().bus().register(new SpacetimeAltarStoryNetwork());
        registered = true;
    }

    /** Sends the player a reading of the altar. */
    public static void read(EntityPlayerMP player, TileSpacetimeAltarStory altar) {
        Reading reading = new Reading();
        reading.x = altar.field_145851_c;
        reading.y = altar.field_145848_d;
        reading.z = altar.field_145849_e;
        reading.dimension = altar.func_145831_w().field_73011_w.field_76574_g;
        reading.instance = altar.instanceId();
        // SecureRandom keeps the nonce from being predictable from earlier ones.
        reading.nonce = RANDOM.nextLong();
        // Replaces any earlier reading, so only the newest nonce can be spent.
        ISSUED.put(player, reading);
        CHANNEL.sendTo(reading, player);
    }

    /** Client side: activates the altar of the reading that carried this nonce. */
    public static void activate(long nonce) {
        Activate activate = new Activate();
        activate.nonce = nonce;
        CHANNEL.sendToServer(activate);
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // At most MAX_PER_TICK activations are handled per tick; the rest wait for later ticks.
        for (int i = 0; i < BoundedRequestQueue.MAX_PER_TICK; i++) {
            Pending pending = QUEUE.poll();
            if (pending == null) return;
            EntityPlayerMP player = pending.player;
            // Dropped unless ServerPacketAuthority accepts the connection as the player's current
            // one.
            if (!ServerPacketAuthority.isCurrentPlayer(player, pending.connection)) continue;
            Reading reading = ISSUED.get(player);
            // A stale or wrong nonce is ignored without spending the stored reading.
            if (reading == null || reading.nonce != pending.nonce) continue;
            // The nonce is spent whatever the checks below decide.
            ISSUED.remove(player);
            // The player must still be in the reading's dimension, since the tile is looked up in
            // the player's world.
            if (player.field_71093_bK != reading.dimension) continue;
            TileEntity tile = player.field_70170_p.func_147438_o(reading.x, reading.y, reading.z);
            // The instance id must match too, so a different altar placed at the same position is
            // refused.
            if (tile instanceof TileSpacetimeAltarStory altar && reading.instance.equals(altar.instanceId())
                && player.func_70092_e(reading.x + 0.5D, reading.y + 0.5D, reading.z + 0.5D) <= 64.0D) {
                altar.activate();
            }
        }
    }

    private static final class Pending {
        final EntityPlayerMP player;
        final NetHandlerPlayServer connection;
        final long nonce;

        Pending(NetHandlerPlayServer connection, long nonce) {
            // The player is taken from the connection when the packet arrives, not when the tick
            // runs.
            this.player = connection.field_147369_b;
            this.connection = connection;
            this.nonce = nonce;
        }
    }
}

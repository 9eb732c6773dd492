/*
 * Keeps a per-world night flag on both sides. On the server it is recomputed at the end of each
 * world tick from the world data's night holder. On the client it is set from messages the server
 * sends, and a player is only sent one when the packed dimension-and-night word last told to it
 * changes. The network handler only queues messages; clientTick drains the queue at the start of
 * each client tick through CriticalNightClient. time turns a held night into a fixed clock value.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.client.critical.CriticalNightClient;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;

/**
 * The forced night of a dimension whose solar boiler holds the night claim. While it holds, the
 * dimension's clock reads midnight of the current day. The server tells each player of its
 * dimension's night; the client applies the latest word on its own thread.
 */
public final class CriticalNightClock {

    /**
     * Weak keys let unloaded worlds drop out; the map is synchronized because both the server tick
     * and receiveClient write it.
     */
    private static final Map<World, Boolean> NIGHT = Collections.synchronizedMap(new WeakHashMap<>());
    /** What each player was last told: its dimension and whether the night held there. */
    private static final Map<EntityPlayerMP, Long> TOLD = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Filled by Handler on the network thread and drained on the client thread, hence a concurrent
     * queue.
     */
    private static final ConcurrentLinkedQueue<TimeMessage> RECEIVED = new ConcurrentLinkedQueue<>();
    private static final SimpleNetworkWrapper NETWORK = NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_critnight");
    private static boolean registered;

    private CriticalNightClock() {}

    /** Follows each server world's night claim once per tick, and drains the client's received clock words. */
    public static void register() {
        // The guard makes repeated calls harmless, so the message id and the event subscription
        // are set up once.
        if (registered) return;
        // Side.CLIENT means Handler runs only on the receiving client.
        NETWORK.registerMessage(Handler.class, TimeMessage.class, 0, Side.CLIENT);
        // An instance is registered because the @SubscribeEvent methods are instance methods; this
        // is the only use of the private constructor.
        FMLCommonHandler.instance().bus().register(new CriticalNightClock());
        registered = true;
    }

    @SubscribeEvent
    public void tick(TickEvent.WorldTickEvent event) {
        // Acts once per tick, at its end, and skips worlds with field_72995_K set.
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
        // Night holds while any holder is recorded in the world data.
        boolean night = !CriticalWorldData.get(event.world).nightHolder().isEmpty();
        NIGHT.put(event.world, night);
        int dimension = event.world.field_73011_w.field_76574_g;
        // Packs dimension and night into one long: dimension 1 with night gives 3, and dimension
        // -1 without night gives -2. Shifting as a long keeps every int dimension distinct.
        long word = (long) dimension << 1 | (night ? 1L : 0L);
        for (Object entity : event.world.field_73010_i) {
            if (!(entity instanceof EntityPlayerMP)) continue;
            EntityPlayerMP player = (EntityPlayerMP) entity;
            // put returns the previous word, so a message goes out only to new players, to players
            // who changed dimension, or when the night flips.
            Long told = TOLD.put(player, word);
            if (told == null || told != word) NETWORK.sendTo(new TimeMessage(dimension, night), player);
        }
    }

    @SubscribeEvent
    public void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) CriticalNightClient.drain(RECEIVED);
    }

    public static boolean isNight(World world) {
        // A world with no entry reads as no night.
        return world != null && Boolean.TRUE.equals(NIGHT.get(world));
    }

    /** Midnight of the current day while the night holds, else null (the world's own time). */
    public static Long time(World world) {
        if (!isNight(world)) return null;
        // Example: a world time of 30,500 floors to day 1 and gives 24,000 + 18,000 = 42,000;
        // negative times floor downward too.
        return Math.floorDiv(world.func_72912_H().func_76073_f(), 24_000L) * 24_000L + 18_000L;
    }

    /** Whether a night word for this client world, from this connection, arrived and waits for the client thread. */
    public static boolean hasPendingNight(World world, Object connection) {
        if (world == null) return false;
        // Scans the whole queue without removing anything; the connection check keeps a word that
        // came from an earlier connection from counting.
        for (TimeMessage message : RECEIVED) {
            if (message.night && message.dimension == world.field_73011_w.field_76574_g
                    && message.clientConnection == connection) return true;
        }
        return false;
    }

    /** Applies the server's word to the client's world. */
    public static void receiveClient(World world, TimeMessage message) {
        NIGHT.put(world, message.night);
    }

    /** The server's word on a dimension's night; the receiving client notes its connection. */
    public static final class TimeMessage implements IMessage {

        public int dimension;
        public boolean night;
        /**
         * Not written by toBytes or read by fromBytes; only Handler sets it on the receiving side.
         */
        public Object clientConnection;

        /**
         * The no-argument constructor lets the channel build the message before fromBytes fills
         * it.
         */
        public TimeMessage() {}

        TimeMessage(int dimension, boolean night) {
            this.dimension = dimension;
            this.night = night;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            // Read order must match toBytes: the int first, then the boolean.
            dimension = buf.readInt();
            night = buf.readBoolean();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(dimension);
            buf.writeBoolean(night);
        }
    }

    public static final class Handler implements IMessageHandler<TimeMessage, IMessage> {

        @Override
        public IMessage onMessage(TimeMessage message, MessageContext context) {
            // Stamped before queueing so that hasPendingNight can match words to the connection
            // that delivered them.
            message.clientConnection = context.getClientHandler();
            RECEIVED.offer(message);
            // No reply message is sent.
            return null;
        }
    }
}

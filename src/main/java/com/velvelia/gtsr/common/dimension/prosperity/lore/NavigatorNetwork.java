/*
 * Carries ruin-navigator requests from a client to the server and the answers back. A client calls
 * query, which sends a Query. QueryHandler stores it with its connection in QUEUE, and the tick
 * handler drains QUEUE at the end of each server tick. answer enforces a per-player cooldown
 * through LAST_ANSWER, looks up the nearest site, and send packs a Result that ResultHandler
 * passes to the proxy. register must run once before any message is sent, because it assigns the
 * message ids and hooks the tick handler onto the FML bus.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import com.velvelia.gtsr.common.commands.RuinLocateCommand;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinSite;
import com.velvelia.gtsr.common.network.BoundedRequestQueue;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.main.GTSteamReborn;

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

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;

/**
 * The ruin navigator channel. Using the compass sends status 0, which opens the navigator; a query
 * names a ruin by its index in RuinLocateCommand.names() and is answered, on the server tick, with
 * status 1 and the nearest recorded site of that ruin in the player's world, 2 when there is none
 * (or the index names no ruin) and 3 while the player's cooldown runs. Status 4 (timeout) is the
 * client's own, for a query that stays unanswered.
 */
public final class NavigatorNetwork {

    /**
     * Query uses message id 0 and Result uses id 1; both are assigned in register.
     */
    public static final SimpleNetworkWrapper CHANNEL = NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_navigator");
    /** The relic that serves as the navigator's compass. */
    public static final String COMPASS = "future_city_address_witness";
    /** Server ticks between two answered queries of one player. */
    public static final int COOLDOWN_TICKS = 100;
    /**
     * These are the values of Result.status, which travels as one byte.
     */
    public static final int OPEN = 0, FOUND = 1, MISSING = 2, COOLDOWN = 3, TIMEOUT = 4;
    /**
     * QueryHandler fills this queue and tick drains it, so queries are answered only on the server
     * tick and never inside the packet handler.
     */
    private static final BoundedRequestQueue<Pending> QUEUE = new BoundedRequestQueue<>();
    /**
     * Holds the world tick of each player's last answer. It is keyed weakly on the player entity,
     * so an entry does not keep a player object alive.
     */
    private static final Map<EntityPlayerMP, Long> LAST_ANSWER = new WeakHashMap<>();
    /**
     * Lets register return early on a repeated call, so the messages and the tick handler are
     * never registered twice.
     */
    private static boolean registered;

    public static final class Query implements IMessage {
        /**
         * serial is echoed back unchanged in the Result so the client can match an answer to its
         * query.
         */
        int index, serial;

        @Override
        public void fromBytes(ByteBuf buf) {
            index = buf.readInt();
            serial = buf.readInt();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            // The field order must match fromBytes: index first, then serial.
            buf.writeInt(index).writeInt(serial);
        }
    }

    public static final class Result implements IMessage {
        /**
         * x, z and distance are set only when a site is found; for every other status they stay 0.
         */
        public int serial, index, x, z, distance, status, dimension;
        public UUID player;

        @Override
        public void fromBytes(ByteBuf buf) {
            serial = buf.readInt();
            index = buf.readInt();
            x = buf.readInt();
            z = buf.readInt();
            distance = buf.readInt();
            // Status is one byte and dimension follows it, mirroring toBytes field by field.
            status = buf.readByte();
            dimension = buf.readInt();
            // The UUID is rebuilt from two longs, most significant half first, as toBytes writes
            // them.
            player = new UUID(buf.readLong(), buf.readLong());
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(serial).writeInt(index).writeInt(x).writeInt(z).writeInt(distance);
            buf.writeByte(status).writeInt(dimension);
            // player must be set before sending; send always fills it.
            buf.writeLong(player.getMostSignificantBits()).writeLong(player.getLeastSignificantBits());
        }
    }

    /** Queues the query under its connection; the server tick answers it. */
    public static final class QueryHandler implements IMessageHandler<Query, IMessage> {
        @Override
        public IMessage onMessage(Query message, MessageContext context) {
            // The connection is kept alongside the query so the tick can confirm later that the
            // same player is still on it.
            NetHandlerPlayServer connection = context.getServerHandler();
            QUEUE.offer(connection, new Pending(connection, message));
            // Returns no reply here; the answer, if any, comes later from the server tick.
            return null;
        }
    }

    public static final class ResultHandler implements IMessageHandler<Result, IMessage> {
        @Override
        public IMessage onMessage(Result message, MessageContext context) {
            GTSteamReborn.proxy.receiveNavigator(message);
            return null;
        }
    }

    private NavigatorNetwork() {}

    public static void register() {
        if (registered) return;
        CHANNEL.registerMessage(QueryHandler.class, Query.class, 0, Side.SERVER);
        CHANNEL.registerMessage(ResultHandler.class, Result.class, 1, Side.CLIENT);
        // A fresh instance goes on the FML bus so its @SubscribeEvent tick method receives server
        // ticks.
        FMLCommonHandler.instance().bus().register(new NavigatorNetwork());
        registered = true;
    }

    public static boolean holdsCompass(EntityPlayer player) {
        // Reads the held stack; a null player or an empty hand yields false.
        ItemStack held = player == null ? null : player.func_70694_bm();
        // Compares the item by identity with the relic registered under COMPASS; the explicit null
        // check means a missing item never matches.
        return held != null && held.func_77973_b() != null && held.func_77973_b() == LoreRegistry.RELICS.get(COMPASS);
    }

    /** Client side: asks for the ruin at this index of the navigator's list. */
    public static void query(int index, int serial) {
        Query query = new Query();
        query.index = index;
        query.serial = serial;
        CHANNEL.sendToServer(query);
    }

    /** Opens the navigator on the player's client. */
    static void open(EntityPlayerMP player) {
        // This is not an answer to a query, so serial 0 and index -1 are sent with no site,
        // leaving the coordinates at 0.
        send(player, 0, -1, OPEN, null);
    }

    // Answers at most MAX_PER_TICK queued queries; a query whose player is no longer current or no
    // longer holds the compass goes unanswered.
    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the queue is drained once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        for (int i = 0; i < BoundedRequestQueue.MAX_PER_TICK; i++) {
            Pending pending = QUEUE.poll();
            // An empty queue ends this tick's work early.
            if (pending == null) return;
            EntityPlayerMP player = pending.player;
            // A skipped query still uses one of the MAX_PER_TICK slots, and no Result is sent for
            // it.
            if (!ServerPacketAuthority.isCurrentPlayer(player, pending.connection) || !holdsCompass(player)) continue;
            answer(player, pending.query);
        }
    }

    private static void answer(EntityPlayerMP player, Query query) {
        // The tick count comes from the player's current world, so the cooldown is measured
        // against that world's clock.
        long now = player.field_70170_p.func_82737_E();
        Long last = LAST_ANSWER.get(player);
        // The now >= last check ignores a recorded time from a later clock, for example after a
        // move to a world whose time is lower. Example: last 1000 and now 1050 gives 50 < 100, so
        // COOLDOWN is sent; at now 1100 the query is answered. A COOLDOWN reply does not restart
        // the timer.
        if (last != null && now >= last && now - last < COOLDOWN_TICKS) {
            send(player, query.serial, query.index, COOLDOWN, null);
            return;
        }
        // The time is stored before the lookup, so a MISSING answer starts the cooldown just as a
        // FOUND answer does.
        LAST_ANSWER.put(player, now);
        List<String> names = RuinLocateCommand.names();
        // An index outside names() gives a null site, and so MISSING, without calling locate.
        RuinSite site = query.index < 0 || query.index >= names.size() ? null
            : RuinLocateCommand.locate(player.field_70170_p, names.get(query.index), player.field_70165_t, player.field_70161_v);
        send(player, query.serial, query.index, site == null ? MISSING : FOUND, site);
    }

    private static void send(EntityPlayerMP player, int serial, int index, int status, RuinSite site) {
        Result result = new Result();
        result.serial = serial;
        result.index = index;
        result.status = status;
        if (site != null) {
            result.x = site.x;
            result.z = site.z;
            // Distance is the square root of distanceSq at the player's x and z, rounded. For
            // example, 200 gives 14.14, which is sent as 14.
            result.distance = (int) Math.round(Math.sqrt(site.distanceSq(player.field_70165_t, player.field_70161_v)));
        }
        // Dimension and player UUID are filled for every status, OPEN included.
        result.dimension = player.field_71093_bK;
        result.player = player.func_110124_au();
        CHANNEL.sendTo(result, player);
    }

    private static final class Pending {
        final EntityPlayerMP player;
        final NetHandlerPlayServer connection;
        final Query query;

        Pending(NetHandlerPlayServer connection, Query query) {
            // The player is taken from the connection when the query is queued; tick checks it is
            // still that connection's player.
            this.player = connection.field_147369_b;
            this.connection = connection;
            this.query = query;
        }
    }
}

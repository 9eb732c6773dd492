/*
 * Streams a critical machine's damage-highlight snapshots from the server to the player who asked
 * for them, over a dedicated network channel. request checks the player and machine, builds a
 * Session that captures the machine, its state, its host tile, the player's connection and
 * dimension, and stores it in SESSIONS keyed by player, so a new request replaces that player's
 * earlier one. It also sends a first frame at once. On the END phase of each server tick, tick
 * re-runs the same current checks, drops sessions that fail or have expired, and calls send again
 * once nextSample is reached. register must run first so the Frame message is bound to the channel
 * and the tick handler is on the event bus.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.common.machine.MTECriticalMachine;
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

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;

public final class CriticalDamageHighlights {

    /**
     * Session lifetime, added to the world's func_82737_E value when the Session is built.
     */
    public static final int DURATION_TICKS = 600;
    private static final SimpleNetworkWrapper NETWORK = NetworkRegistry.INSTANCE
        .newSimpleChannel("gtsr_critdamage");
    private static final Map<EntityPlayerMP, Session> SESSIONS = new HashMap<>();
    /**
     * Pre-incremented in request before any check that can still fail, so ids start at 1 and every
     * attempt consumes one, including failed ones.
     */
    private static long sequence;

    private CriticalDamageHighlights() {
    }

    public static void register() {
        // Discriminator 0, handled on the client side only.
        NETWORK.registerMessage(Handler.class, Frame.class, 0, Side.CLIENT);
        FMLCommonHandler.instance()
            .bus()
            .register(new CriticalDamageHighlights());
    }

    public static void onServerStopped() {
        SESSIONS.clear();
    }

    /**
     * Returns true only when a session was stored and its first frame sent; non-server players, a
     * null machine or a machine that is not a kind selector are refused before any session is
     * built.
     */
    public static boolean request(EntityPlayer viewer, MTECriticalMachine machine) {
        if (!(viewer instanceof EntityPlayerMP) || machine == null || !machine.isKindSelector()) {
            return false;
        }
        EntityPlayerMP player = (EntityPlayerMP) viewer;
        Session session = new Session(player, machine, ++sequence);
        // Short-circuit order means requestDamageHighlight is only called once the freshly
        // captured session passes current.
        if (!current(player, session) || !session.state.requestDamageHighlight(player)) {
            return false;
        }
        SESSIONS.put(player, session);
        send(player, session);
        return true;
    }

    /**
     * Each check compares live values against what the Session captured: the same connection,
     * dimension, world, structure id and state object, and that the player may still use the
     * machine.
     */
    private static boolean current(EntityPlayerMP player, Session session) {
        if (!ServerPacketAuthority.isCurrentPlayer(player, session.connection)
            || player.field_71093_bK != session.dimension
            || session.state.worldObj != player.field_70170_p
            || !session.structureId.equals(session.state.getStructureId())
            || session.machine.getCriticalState() != session.state
            || !session.state.canUse(player)) {
            return false;
        }
        // The host is compared by identity, so a replaced tile at the same coordinates ends the
        // session.
        IGregTechTileEntity tile = session.host;
        return tile != null && session.machine.getBaseMetaTileEntity() == tile
            && tile.getWorld() == player.field_70170_p
            && !((TileEntity) tile).func_145837_r()
            && tile.getMetaTileEntity() == session.machine
            && player.field_70170_p.func_72899_e(tile.getXCoord(), tile.getYCoord(), tile.getZCoord())
            && player.field_70170_p.func_147438_o(tile.getXCoord(), tile.getYCoord(), tile.getZCoord()) == tile;
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Without this guard each session would be checked twice per tick, once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Map.Entry<EntityPlayerMP, Session>> entries = SESSIONS.entrySet()
            .iterator();
        while (entries.hasNext()) {
            Map.Entry<EntityPlayerMP, Session> entry = entries.next();
            EntityPlayerMP player = entry.getKey();
            Session session = entry.getValue();
            // Removing through the iterator avoids a ConcurrentModificationException on the map.
            if (!current(player, session) || player.field_70170_p.func_82737_E() >= session.expires) {
                entries.remove();
            } else if (player.field_70170_p.func_82737_E() >= session.nextSample) {
                send(player, session);
            }
        }
    }

    private static void send(EntityPlayerMP player, Session session) {
        CriticalMachineState.DamageHighlightSnapshot snapshot = session.state.getDamageHighlightSnapshot();
        // nextSample advances even when nothing is sent, so the snapshot is polled every 5 counter
        // units while unchanged.
        session.nextSample = player.field_70170_p.func_82737_E() + 5L;
        // A frame is only sent when knownTotal, scanPending or the position contents differ from
        // the last one sent.
        if (session.last != null && session.last.knownTotal == snapshot.knownTotal
            && session.last.scanPending == snapshot.scanPending
            && Arrays.equals(session.last.positions, snapshot.positions)) return;
        session.last = snapshot;
        NETWORK.sendTo(new Frame(session.dimension, session.id, snapshot), player);
    }

    /**
     * Holds one player's request, with the identities that current re-checks and the last snapshot
     * sent.
     */
    private static final class Session {

        final MTECriticalMachine machine;
        final CriticalMachineState state;
        final IGregTechTileEntity host;
        final NetHandlerPlayServer connection;
        final String structureId;
        final int dimension;
        final long id, expires;
        long nextSample;
        /**
         * Null until the first send, which forces the first frame out.
         */
        CriticalMachineState.DamageHighlightSnapshot last;

        Session(EntityPlayerMP player, MTECriticalMachine machine, long id) {
            this.machine = machine;
            this.state = machine.getCriticalState();
            this.host = machine.getBaseMetaTileEntity();
            this.connection = player.field_71135_a;
            this.structureId = state.getStructureId();
            this.dimension = player.field_71093_bK;
            this.id = id;
            this.expires = player.field_70170_p.func_82737_E() + DURATION_TICKS;
        }
    }

    /**
     * Wire layout: int dimension, long session, int knownTotal, boolean scanPending, unsigned
     * short count, then count triples of ints.
     */
    public static final class Frame implements IMessage {

        public int dimension;
        public long session;
        public int knownTotal;
        public boolean scanPending;
        /**
         * Flat x, y, z triples; the empty default lets a no-argument frame serialize with count 0.
         */
        public int[] positions = new int[0];

        public Frame() {
        }

        private Frame(int dimension, long session, CriticalMachineState.DamageHighlightSnapshot snapshot) {
            this.dimension = dimension;
            this.session = session;
            this.knownTotal = snapshot.knownTotal;
            this.scanPending = snapshot.scanPending;
            // The snapshot's array is shared, not copied.
            this.positions = snapshot.positions;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            // 19 bytes is the fixed header: 4 + 8 + 4 + 1 + 2.
            if (buf.readableBytes() < 19) throw new IllegalArgumentException("Truncated Critical damage frame");
            dimension = buf.readInt();
            session = buf.readLong();
            knownTotal = buf.readInt();
            scanPending = buf.readBoolean();
            int count = buf.readUnsignedShort();
            // Rejects more than 1024 triples, more triples than knownTotal, or any byte count
            // other than exactly 12 per triple; for example, count 2 needs exactly 24 bytes left.
            if (count > 1024 || knownTotal < count
                || buf.readableBytes() != count * 12) throw new IllegalArgumentException(
                    "Critical damage frame size");
            positions = new int[count * 3];
            for (int i = 0; i < positions.length; i++) positions[i] = buf.readInt();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            // Mirrors the read-side limits, so a frame that writes successfully also passes
            // fromBytes; the cap of 1024 fits in the short.
            int count = positions.length / 3;
            if (positions.length % 3 != 0 || count > 1024
                || knownTotal < count) throw new IllegalArgumentException("Critical damage frame size");
            buf.writeInt(dimension)
                .writeLong(session)
                .writeInt(knownTotal)
                .writeBoolean(scanPending)
                .writeShort(count);
            for (int position : positions) buf.writeInt(position);
        }
    }

    public static final class Handler implements IMessageHandler<Frame, IMessage> {

        @Override
        public IMessage onMessage(Frame message, MessageContext context) {
            // Returning null sends no reply.
            GTSteamReborn.proxy.receiveCriticalDamageHighlights(message, context.getClientHandler());
            return null;
        }
    }
}

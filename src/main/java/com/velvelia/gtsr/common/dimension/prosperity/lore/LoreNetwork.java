/*
 * Defines the gtsr_lore channel and its two server-to-client messages, a history Snapshot and a
 * StructureTitle, each registered for the client side under its own discriminator. send builds a
 * Snapshot from the compound HistoryProgress.tag returns, plus the player's dimension and UUID,
 * and sends it to that player alone. Handlers pass received messages straight to
 * GTSteamReborn.proxy. register must run before any message is sent; its flag turns repeat calls
 * into no-ops.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import com.velvelia.gtsr.main.GTSteamReborn;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

/**
 * The lore channel: the server sends a player's history snapshot (open asks the client to open
 * the journal, otherwise it only updates an open one) and structure titles. Both carry the
 * addressed player and dimension, which the client checks before acting.
 */
public final class LoreNetwork {

    public static final SimpleNetworkWrapper CHANNEL = NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_lore");
    /** Longest title key a message may carry. */
    static final int MAX_KEY = 120;
    private static boolean registered;

    public static final class Snapshot implements IMessage {
        public boolean kingUnlocked, open;
        public int progress, sceneEntries, sceneBattles, dimension;
        public UUID player;

        @Override
        public void fromBytes(ByteBuf buf) {
            // The read order must mirror toBytes exactly: two booleans, four ints, then the UUID
            // as two longs, 34 bytes in all. Reordering one side alone scrambles every later
            // field.
            open = buf.readBoolean();
            kingUnlocked = buf.readBoolean();
            progress = buf.readInt();
            sceneEntries = buf.readInt();
            sceneBattles = buf.readInt();
            dimension = buf.readInt();
            player = new UUID(buf.readLong(), buf.readLong());
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeBoolean(open).writeBoolean(kingUnlocked);
            buf.writeInt(progress).writeInt(sceneEntries).writeInt(sceneBattles).writeInt(dimension);
            // player must be set before sending, since its bits are written unconditionally; send
            // always fills it.
            buf.writeLong(player.getMostSignificantBits()).writeLong(player.getLeastSignificantBits());
        }
    }

    public static final class StructureTitle implements IMessage {
        public int dimension;
        public UUID player;
        public String key;

        @Override
        public void fromBytes(ByteBuf buf) {
            dimension = buf.readInt();
            // The UUID is rebuilt from the most significant long first, the order toBytes writes
            // it in.
            player = new UUID(buf.readLong(), buf.readLong());
            key = ByteBufUtils.readUTF8String(buf);
            // Decoding throws on an empty key or one longer than MAX_KEY, so such a title never
            // reaches the proxy. A 120-character key passes and a 121-character key fails.
            if (key.isEmpty() || key.length() > MAX_KEY) throw new IllegalArgumentException("Structure title key length");
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(dimension);
            buf.writeLong(player.getMostSignificantBits()).writeLong(player.getLeastSignificantBits());
            ByteBufUtils.writeUTF8String(buf, key);
        }
    }

    /** Client side: a dedicated server's proxy ignores it. */
    public static final class SnapshotHandler implements IMessageHandler<Snapshot, IMessage> {
        @Override
        public IMessage onMessage(Snapshot message, MessageContext context) {
            GTSteamReborn.proxy.receiveLore(message);
            return null;
        }
    }

    public static final class TitleHandler implements IMessageHandler<StructureTitle, IMessage> {
        @Override
        public IMessage onMessage(StructureTitle message, MessageContext context) {
            GTSteamReborn.proxy.receiveStructureTitle(message);
            return null;
        }
    }

    private LoreNetwork() {}

    public static void register() {
        if (registered) return;
        // Discriminators 0 and 1 must match on both ends, because they pick the message class on
        // receipt.
        CHANNEL.registerMessage(SnapshotHandler.class, Snapshot.class, 0, Side.CLIENT);
        CHANNEL.registerMessage(TitleHandler.class, StructureTitle.class, 1, Side.CLIENT);
        registered = true;
    }

    /** Sends the player's current history, addressed to the player in its dimension. */
    public static void send(EntityPlayerMP player, boolean open) {
        // tag creates the history compound when it is missing, so the reads below always have a
        // compound to read, even for a player with no history yet.
        NBTTagCompound history = HistoryProgress.tag(player);
        Snapshot snapshot = new Snapshot();
        snapshot.open = open;
        snapshot.kingUnlocked = history.func_74767_n("kingUnlocked");
        snapshot.progress = history.func_74762_e("progress");
        snapshot.sceneEntries = history.func_74762_e("sceneEntries");
        snapshot.sceneBattles = history.func_74762_e("sceneBattles");
        snapshot.dimension = player.field_71093_bK;
        snapshot.player = player.func_110124_au();
        // The snapshot goes only to this player; its dimension and UUID let the client drop a
        // snapshot meant for another player or dimension.
        CHANNEL.sendTo(snapshot, player);
    }
}

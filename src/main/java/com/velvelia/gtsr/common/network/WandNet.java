/*
 * Carries tuning-wand requests between client and server over one SimpleNetworkWrapper channel.
 * Server-bound target and profile packets are only queued by their handlers. tick drains the
 * queue, drops requests from players who are no longer current, and routes each request to target
 * or profile. Both of those re-check the machine through machine. SCREENS keeps the last screen
 * opened for each player so that a later profile answer can be matched to it by token. register
 * must run once before any send, so the three message ids and the tick listener are in place on
 * both sides.
 */
package com.velvelia.gtsr.common.network;

import com.velvelia.gtsr.common.debug.MachineDebugRegistry;
import com.velvelia.gtsr.common.debug.WandClient;
import com.velvelia.gtsr.common.items.SingularityTuningWand;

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

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;

/**
 * The tuning wand's channel. The client sends the machine the wand was used on with a mode: 0 (Alt
 * held) opens the machine's profile screen, 1 applies the profile kept on the wand, 2 (sneaking)
 * applies it reversed (the singularity step lowers, the construction debug resets). The profile
 * screen's token names that machine while the screen is open; a profile sent for it is kept on the
 * wand, and the construction profile applies at once. A profile chosen in the air is only kept.
 * Requests wait for the server tick, where the player must still be current, hold the wand in
 * the same slot and stand within reach of the same machine.
 */
public final class WandNet {

    /**
     * Messages use discriminators 0 to 2 on this channel, and both sides must register them
     * identically.
     */
    public static final SimpleNetworkWrapper CHANNEL = NetworkRegistry.INSTANCE.newSimpleChannel("gtsr_wand");
    /** Squared distance from the player to the block's centre within which the wand works. */
    static final double REACH_SQ = 64.0D;
    /**
     * Requests wait here until tick takes them, at most BoundedRequestQueue.MAX_PER_TICK per
     * server tick.
     */
    private static final BoundedRequestQueue<Pending> QUEUE = new BoundedRequestQueue<>();
    /**
     * The last screen opened for each player. The keys are weak, so players who are gone do not
     * keep entries.
     */
    private static final Map<EntityPlayerMP, PacketOpen> SCREENS = new WeakHashMap<>();
    /**
     * The first token handed out is 1, which leaves token 0 free to mark air profiles.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger();
    private static boolean registered;

    private WandNet() {}

    public static final class PacketTarget implements IMessage {
        /**
         * mode and slot each travel as one signed byte, so they must stay within -128..127.
         */
        int x, y, z, dimension, metaId, mode, slot;

        @Override
        public void fromBytes(ByteBuf buf) {
            x = buf.readInt();
            y = buf.readInt();
            z = buf.readInt();
            dimension = buf.readInt();
            metaId = buf.readInt();
            mode = buf.readByte();
            slot = buf.readByte();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            // The write order must match fromBytes field for field.
            buf.writeInt(x).writeInt(y).writeInt(z).writeInt(dimension).writeInt(metaId);
            buf.writeByte(mode).writeByte(slot);
        }
    }

    /** A profile: for the screen of this token, or (token 0) the air profile of this family. */
    public static final class PacketProfile implements IMessage {
        int token;
        /**
         * A profile packet left with token 0 is treated as an air profile for family; a screen
         * answer leaves family empty.
         */
        String family = "";
        int[] values = new int[0];

        @Override
        public void fromBytes(ByteBuf buf) {
            token = buf.readInt();
            family = ByteBufUtils.readUTF8String(buf);
            values = readValues(buf);
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(token);
            ByteBufUtils.writeUTF8String(buf, family);
            writeValues(buf, values);
        }
    }

    /** Opens a machine's profile screen on the client (WandClient checks it against its own world). */
    public static final class PacketOpen implements IMessage {
        public int token;
        public String family = "";
        public int[] values = new int[0];
        public int dimension, slot, x, y, z, metaId;

        @Override
        public void fromBytes(ByteBuf buf) {
            token = buf.readInt();
            family = ByteBufUtils.readUTF8String(buf);
            values = readValues(buf);
            dimension = buf.readInt();
            // slot is read between dimension and the coordinates, mirroring toBytes; moving either
            // one breaks the other.
            slot = buf.readByte();
            x = buf.readInt();
            y = buf.readInt();
            z = buf.readInt();
            metaId = buf.readInt();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(token);
            ByteBufUtils.writeUTF8String(buf, family);
            writeValues(buf, values);
            buf.writeInt(dimension).writeByte(slot).writeInt(x).writeInt(y).writeInt(z).writeInt(metaId);
        }
    }

    public static final class TargetHandler implements IMessageHandler<PacketTarget, IMessage> {
        @Override
        public IMessage onMessage(PacketTarget message, MessageContext context) {
            NetHandlerPlayServer connection = context.getServerHandler();
            // Only the request and its connection are recorded here; the server tick does the
            // actual work.
            QUEUE.offer(connection, new Pending(connection, message, null));
            return null;
        }
    }

    public static final class ProfileHandler implements IMessageHandler<PacketProfile, IMessage> {
        @Override
        public IMessage onMessage(PacketProfile message, MessageContext context) {
            NetHandlerPlayServer connection = context.getServerHandler();
            QUEUE.offer(connection, new Pending(connection, null, message));
            return null;
        }
    }

    public static final class OpenHandler implements IMessageHandler<PacketOpen, IMessage> {
        @Override
        public IMessage onMessage(PacketOpen message, MessageContext context) {
            // Runs on the client; WandClient decides when and whether the screen opens.
            WandClient.enqueue(message);
            return null;
        }
    }

    public static void register() {
        if (registered) return;
        CHANNEL.registerMessage(TargetHandler.class, PacketTarget.class, 0, Side.SERVER);
        CHANNEL.registerMessage(ProfileHandler.class, PacketProfile.class, 1, Side.SERVER);
        CHANNEL.registerMessage(OpenHandler.class, PacketOpen.class, 2, Side.CLIENT);
        // A WandNet instance is put on the FML bus so that tick receives server ticks.
        FMLCommonHandler.instance().bus().register(new WandNet());
        registered = true;
    }

    /** Client side: the wand was used on the machine at this position. */
    public static void sendTarget(int x, int y, int z, int dimension, int metaId, int mode, int slot) {
        PacketTarget target = new PacketTarget();
        target.x = x;
        target.y = y;
        target.z = z;
        target.dimension = dimension;
        target.metaId = metaId;
        target.mode = mode;
        target.slot = slot;
        CHANNEL.sendToServer(target);
    }

    /** Client side: the profile chosen on the screen of this token. */
    public static void sendProfile(int token, int[] values) {
        PacketProfile profile = new PacketProfile();
        profile.token = token;
        // The packet holds its own copy of the values, so later changes to the caller's array do
        // not reach it.
        profile.values = values.clone();
        CHANNEL.sendToServer(profile);
    }

    /** Client side: the profile of this family chosen in the air. */
    public static void sendAirProfile(String family, int[] values) {
        PacketProfile profile = new PacketProfile();
        // token stays 0 here, which routes this packet to the air-profile branch in profile.
        profile.family = family;
        profile.values = values.clone();
        CHANNEL.sendToServer(profile);
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the queue is drained once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (int i = 0; i < BoundedRequestQueue.MAX_PER_TICK; i++) {
            Pending pending = QUEUE.poll();
            if (pending == null) return;
            // A dropped request still counts toward the per-tick limit.
            if (!ServerPacketAuthority.isCurrentPlayer(pending.player, pending.connection)) continue;
            // Each Pending holds exactly one of target or profile; the other is null.
            if (pending.target != null) target(pending.player, pending.target);
            else profile(pending.player, pending.profile);
        }
    }

    private static void target(EntityPlayerMP player, PacketTarget target) {
        IMetaTileEntity machine = machine(player, target.x, target.y, target.z, target.dimension, target.metaId,
            target.slot);
        // A machine with no adapter is ignored without feedback.
        MachineDebugRegistry.Adapter adapter = machine == null ? null : MachineDebugRegistry.find(machine);
        if (adapter == null) return;
        if (!adapter.canUse(machine, player)) {
            MachineDebugRegistry.feedback(player, "gtsr.wand.debug.denied");
            return;
        }
        ItemStack wand = player.func_70694_bm();
        if (target.mode == 1 || target.mode == 2) {
            // Mode 2 passes true for reversed; both modes apply the profile read from the wand.
            adapter.apply(machine, player, MachineDebugRegistry.readProfile(wand, adapter, machine), target.mode == 2);
            return;
        }
        // Modes other than 0, 1 and 2 are ignored.
        if (target.mode != 0) return;
        PacketOpen open = new PacketOpen();
        open.token = TOKENS.incrementAndGet();
        open.family = adapter.family();
        open.values = MachineDebugRegistry.readProfile(wand, adapter, machine);
        open.dimension = target.dimension;
        open.slot = target.slot;
        open.x = target.x;
        open.y = target.y;
        open.z = target.z;
        open.metaId = target.metaId;
        // Opening a new screen replaces the previous one, so answers carrying an older token are
        // refused.
        SCREENS.put(player, open);
        CHANNEL.sendTo(open, player);
    }

    private static void profile(EntityPlayerMP player, PacketProfile profile) {
        ItemStack wand = player.func_70694_bm();
        // Both kinds of profile need the wand in hand, because that is where they are written.
        if (wand == null || !(wand.func_77973_b() instanceof SingularityTuningWand)) return;
        if (profile.token == 0) {
            MachineDebugRegistry.Adapter adapter = MachineDebugRegistry.findFamily(profile.family);
            // An air profile is written with no machine and is never applied.
            if (adapter != null) MachineDebugRegistry.writeProfile(wand, adapter, null, profile.values);
            return;
        }
        // Only the screen the server opened last for this player answers, and only for its machine.
        PacketOpen screen = SCREENS.get(player);
        if (screen == null || screen.token != profile.token) return;
        // The machine checks run again at answer time, so moving out of reach, changing slot or
        // replacing the machine voids the answer.
        IMetaTileEntity machine = machine(player, screen.x, screen.y, screen.z, screen.dimension, screen.metaId,
            screen.slot);
        MachineDebugRegistry.Adapter adapter = machine == null ? null : MachineDebugRegistry.find(machine);
        // A failed write also stops the construction profile from being applied.
        if (adapter == null || !adapter.family().equals(screen.family) || !adapter.canUse(machine, player)
            || !MachineDebugRegistry.writeProfile(wand, adapter, machine, profile.values)) return;
        // The adapter receives its own copy of the values.
        if ("construction".equals(adapter.family())) adapter.apply(machine, player, profile.values.clone(), false);
    }

    /** The machine at the position, while the player holds the wand in that slot within reach of it. */
    private static IMetaTileEntity machine(EntityPlayerMP player, int x, int y, int z, int dimension, int metaId,
            int slot) {
        ItemStack wand = player.func_70694_bm();
        // The request fails unless the player is in the same dimension, has the same hotbar slot
        // selected with the wand in it, is within REACH_SQ of the block centre, and the world
        // reports the position present.
        if (player.field_71093_bK != dimension || player.field_71071_by.field_70461_c != slot || wand == null
            || !(wand.func_77973_b() instanceof SingularityTuningWand)
            || player.func_70092_e(x + 0.5D, y + 0.5D, z + 0.5D) > REACH_SQ
            || !player.field_70170_p.func_72899_e(x, y, z)) return null;
        TileEntity tile = player.field_70170_p.func_147438_o(x, y, z);
        // The meta id must match, so a different machine placed at the same spot is not targeted.
        if (!(tile instanceof IGregTechTileEntity base) || base.isDead() || base.getMetaTileID() != metaId) return null;
        return base.getMetaTileEntity();
    }

    private static int[] readValues(ByteBuf buf) {
        // The length is read unsigned (0–255) and each value as a signed byte. A value of 200
        // written on one side arrives as -56.
        int[] values = new int[buf.readUnsignedByte()];
        for (int i = 0; i < values.length; i++) values[i] = buf.readByte();
        return values;
    }

    private static void writeValues(ByteBuf buf, int[] values) {
        // Only the low eight bits of the length and of each value are written, so lists need at
        // most 255 entries and values within -128..127.
        buf.writeByte(values.length);
        for (int value : values) buf.writeByte(value);
    }

    private static final class Pending {
        final EntityPlayerMP player;
        final NetHandlerPlayServer connection;
        final PacketTarget target;
        final PacketProfile profile;

        Pending(NetHandlerPlayServer connection, PacketTarget target, PacketProfile profile) {
            // The player entity is taken from the connection when the request is queued; tick
            // checks it against the connection again before acting.
            this.player = connection.field_147369_b;
            this.connection = connection;
            this.target = target;
            this.profile = profile;
        }
    }
}

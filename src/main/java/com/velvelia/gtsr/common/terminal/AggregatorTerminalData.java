/*
 * Turns a crust matter aggregator's state into a versioned byte array (assembleSnapshot) and
 * parses that exact layout back into Snapshot and OreEntry objects (readSnapshot). readSnapshot
 * rejects any input that does not match field for field. executeAction checks that the player may
 * configure the machine, then sends a numbered action to it. The ore actions decode their payload
 * through ore() into a "name#damage" key. The write order in assembleSnapshot and the read order
 * in readSnapshot must change together; VERSION guards that layout.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;

/**
 * The aggregator configuration screen's snapshot of a crust matter aggregator (its ore pool with
 * filter and aim marks, ore mode, fortune, directional mode and costs) and its actions: 1 ore
 * mode, 2 fortune, 3 filter an ore, 4 refresh the pool, 5 directional mode, 6 aim at an ore, 7
 * clear the configuration. Actions 3 and 6 carry the ore as its item's registry name and damage.
 */
public final class AggregatorTerminalData {

    /**
     * First byte of every snapshot; readSnapshot returns null when it differs, so it must change
     * whenever the field layout changes.
     */
    private static final int VERSION = 1;

    private AggregatorTerminalData() {}

    /**
     * Fields are filled in the same order assembleSnapshot writes them.
     */
    public static final class Snapshot {
        public int oreMode;
        public int fortune;
        public boolean directionalMode;
        public boolean denseState;
        public double steamMult;
        public double uuMult;
        public double dimIncrease;
        public double weightIncrease;
        public final List<OreEntry> ores = new ArrayList<>();
    }

    /**
     * uniqueId and meta are the item's registry name and damage as written; displayStack is the
     * whole stack read back for display.
     */
    public static final class OreEntry {
        public String uniqueId;
        public int meta;
        public ItemStack displayStack;
        public float weight;
        public String[] dimAbbrs;
        public boolean filtered;
        public boolean aimed;
    }

    public static byte[] assembleSnapshot(MTECrustMatterAggregator machine) {
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        try {
            out.writeByte(VERSION);
            // Ore mode and fortune travel as one byte each and are read back unsigned, so only
            // values 0-255 come back unchanged.
            out.writeByte(machine.mOreMode);
            out.writeByte(machine.mFortune);
            out.writeBoolean(machine.mDirectional);
            out.writeBoolean(machine.isDenseState());
            out.writeDouble(machine.steamMultiplier());
            out.writeDouble(machine.uuMultiplier());
            out.writeDouble(machine.dimensionIncrease());
            out.writeDouble(machine.weightIncrease());
            List<MTECrustMatterAggregator.Ore> pool = machine.getOrePool();
            // Written as a short and read unsigned, so a pool of up to 65535 ores round-trips.
            out.writeShort(pool.size());
            for (MTECrustMatterAggregator.Ore ore : pool) {
                // Registry name plus the damage on the next line is the same pair that an action 3
                // or 6 payload carries back to ore().
                ByteBufUtils.writeUTF8String(out, Item.field_150901_e.func_148750_c(ore.ore.func_77973_b()));
                out.writeInt(ore.ore.func_77960_j());
                // Writing an item stack to a PacketBuffer declares IOException, which is why the
                // whole write sits in the try.
                out.func_150788_a(ore.ore);
                out.writeFloat(ore.weight);
                // The dimension count is one byte, read back unsigned, so at most 255 dimension
                // names round-trip.
                out.writeByte(ore.dimensions.size());
                for (String dimension : ore.dimensions) ByteBufUtils.writeUTF8String(out, dimension);
                out.writeBoolean(machine.isFiltered(ore.key));
                out.writeBoolean(machine.isAimed(ore.key));
            }
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        // Copies out exactly the bytes written, starting from the buffer's read index of zero.
        byte[] payload = new byte[out.readableBytes()];
        out.readBytes(payload);
        return payload;
    }

    /** The snapshot the bytes hold, or null for bytes of another version, cut short or too long. */
    public static Snapshot readSnapshot(byte[] bytes) {
        PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(bytes));
        try {
            // The version is checked before anything else, so a snapshot with another layout is
            // never half-parsed.
            if (in.readUnsignedByte() != VERSION) return null;
            Snapshot snapshot = new Snapshot();
            snapshot.oreMode = in.readUnsignedByte();
            snapshot.fortune = in.readUnsignedByte();
            snapshot.directionalMode = in.readBoolean();
            snapshot.denseState = in.readBoolean();
            snapshot.steamMult = in.readDouble();
            snapshot.uuMult = in.readDouble();
            snapshot.dimIncrease = in.readDouble();
            snapshot.weightIncrease = in.readDouble();
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                OreEntry entry = new OreEntry();
                entry.uniqueId = ByteBufUtils.readUTF8String(in);
                entry.meta = in.readInt();
                entry.displayStack = in.func_150791_c();
                entry.weight = in.readFloat();
                entry.dimAbbrs = new String[in.readUnsignedByte()];
                for (int d = 0; d < entry.dimAbbrs.length; d++) entry.dimAbbrs[d] = ByteBufUtils.readUTF8String(in);
                entry.filtered = in.readBoolean();
                entry.aimed = in.readBoolean();
                snapshot.ores.add(entry);
            }
            // Leftover bytes mean the layout did not match, so the snapshot is refused rather than
            // trusted partly.
            return in.readableBytes() == 0 ? snapshot : null;
        } catch (IOException | RuntimeException malformed) {
            return null;
        } finally {
            // Release runs on every path, including the early version return.
            in.release();
        }
    }

    /**
     * Runs one of the screen's actions for the player; false, changing nothing, for a player who
     * may not use the machine, an unknown action, a malformed ore, an ore not in the pool or
     * fortune in raw ore mode.
     */
    public static boolean executeAction(MTECrustMatterAggregator machine, EntityPlayer player, int action,
                                        byte[] payload) {
        // The permission check comes before the switch, so an unauthorised player cannot trigger
        // any action, not even the ones that take no payload.
        if (machine == null || !machine.canConfigure(player)) return false;
        switch (action) {
            case 1:
                machine.cycleOreMode();
                return true;
            case 2:
                // The machine's own answer is returned, which is how fortune in raw ore mode
                // reports false.
                return machine.cycleFortune();
            case 3:
            case 6:
                // Both ore actions share one decode; a null key stops the action before the
                // machine is touched.
                String key = ore(payload);
                return key != null && (action == 3 ? machine.toggleFilter(key) : machine.aim(key));
            case 4:
                machine.forceRefreshPool();
                return true;
            case 5:
                machine.toggleDirectional();
                return true;
            case 7:
                machine.clearConfig();
                return true;
            default:
                return false;
        }
    }

    private static String ore(byte[] payload) {
        // Reads a VarInt-prefixed UTF-8 name followed by one int damage; for example the name
        // "mod:ore" with damage 12 gives the key "mod:ore#12".
        ByteBuf in = Unpooled.wrappedBuffer(payload);
        try {
            String name = ByteBufUtils.readUTF8String(in);
            // Exactly four bytes must remain for the damage, so a truncated or padded payload is
            // refused.
            if (in.readableBytes() != Integer.BYTES) return null;
            return name + "#" + in.readInt();
        } catch (RuntimeException malformed) {
            return null;
        } finally {
            in.release();
        }
    }
}

/*
 * Keeps, per hub terminal item, a list of recently opened machine GUIs in the player's persisted
 * entity NBT, and checks whether a saved entry can still be opened remotely. recordOpened runs
 * after a GUI opens, confirms the new ModularContainer belongs to that tile, and passes an Entry
 * to BoundedMru with LIMIT as the bound. Each terminal stack is lazily given a random id in its
 * NBT, and history is partitioned by that id into at most TERMINAL_LIMIT partitions, with the
 * partition last written placed first. status grades a saved entry against the live world, and
 * Grant snapshots the player, connection, held stack, slot and machine so valid can later confirm
 * none of them changed.
 */
package com.velvelia.gtsr.common.terminal;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularContainer;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.items.HubTerminal;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.miaokatzecore.api.collection.BoundedMru;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.common.util.FakePlayer;

public final class MachineTerminalHistory {

    /**
     * Entries per terminal partition: read stops after this many stored tags, and recordOpened
     * passes it to BoundedMru as the list bound.
     */
    public static final int LIMIT = 32;
    /**
     * Partitions kept in total; write keeps the current one plus older ones until this count is
     * reached.
     */
    private static final int TERMINAL_LIMIT = 8;
    private static final String HISTORY = "gtsr.machineTerminalHistory";
    private static final String ID = "gtsr.terminalId";

    /**
     * Stored in NBT by name() and parsed back with valueOf, so renaming a constant makes older
     * saved entries fail Entry.read and drop out.
     */
    public enum Kind {
        CRITICAL, STEAM_HUB, WATER_HUB, DRILLING_HUB, CACHE_NODE, CLUSTER,
        TCDS, AGGREGATOR, ENTANGLEMENT, WORKER
    }

    private MachineTerminalHistory() {}

    public static boolean held(EntityPlayer player) {
        return player != null && player.func_70694_bm() != null
                && player.func_70694_bm().func_77973_b() instanceof HubTerminal;
    }

    /**
     * Returns an empty string for non-server players or when no terminal is found, and read treats
     * that as an empty history; otherwise the first call creates the stack tag if needed and
     * stores a random UUID in it, so later calls return the same id.
     */
    static String terminalId(EntityPlayer player) {
        if (!(player instanceof EntityPlayerMP)) return "";
        ItemStack stack = recordingTerminal(player);
        if (stack == null) return "";
        if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
        NBTTagCompound tag = stack.func_77978_p();
        if (!tag.func_74764_b(ID)) tag.func_74778_a(ID, UUID.randomUUID().toString());
        return tag.func_74779_i(ID);
    }

    /**
     * The held stack wins; otherwise the first terminal in main inventory slot order is used, so
     * two terminals carried together record under whichever comes first.
     */
    private static ItemStack recordingTerminal(EntityPlayer player) {
        if (held(player)) return player.func_70694_bm();
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack != null && stack.func_77973_b() instanceof HubTerminal) return stack;
        }
        return null;
    }

    /**
     * Checks run in order and the first match wins, so a class implementing IHubCacheNode and also
     * extending MTERemoteWorkerNode maps to CACHE_NODE; ENTANGLEMENT is reached only when no
     * earlier type matches and the singularity machine reports an entanglement terminal.
     */
    public static Kind kind(IGregTechTileEntity base) {
        if (base == null) return null;
        Object machine = base.getMetaTileEntity();
        if (machine instanceof MTECriticalMachine) return Kind.CRITICAL;
        if (machine instanceof MTESteamHubArray) return Kind.STEAM_HUB;
        if (machine instanceof MTEWaterHubArray) return Kind.WATER_HUB;
        if (machine instanceof MTESingularityDrillingHub) return Kind.DRILLING_HUB;
        if (machine instanceof IHubCacheNode) return Kind.CACHE_NODE;
        if (machine instanceof MTERemoteWorkerNode) return Kind.WORKER;
        if (machine instanceof MTESteamMineralLogisticsCluster) return Kind.CLUSTER;
        if (machine instanceof MTEThermoChemicalDenseSteamGenerator) return Kind.TCDS;
        if (machine instanceof MTECrustMatterAggregator) return Kind.AGGREGATOR;
        if (machine instanceof MTESingularityMachineBase
                && ((MTESingularityMachineBase) machine).hasEntanglementTerminal())
            return Kind.ENTANGLEMENT;
        return null;
    }

    /**
     * CRITICAL and ENTANGLEMENT are always on; every other kind follows a static flag in
     * Mui2TerminalRoutes, and a null kind is off.
     */
    static boolean enabled(Kind kind) {
        if (kind == null) return false;
        return switch (kind) {
            case CRITICAL, ENTANGLEMENT          -> true;
            case STEAM_HUB, WATER_HUB            -> Mui2TerminalRoutes.cacheHubTerminal;
            case DRILLING_HUB                    -> Mui2TerminalRoutes.singularityHubTerminal;
            case CACHE_NODE                      -> Mui2TerminalRoutes.cacheNodeEditor;
            case CLUSTER                         -> Mui2TerminalRoutes.clusterTerminal;
            case TCDS                            -> Mui2TerminalRoutes.tcdsTerminal;
            case AGGREGATOR                      -> Mui2TerminalRoutes.aggregatorConfig;
            case WORKER                          -> Mui2TerminalRoutes.remoteWorkerNodes;
        };
    }

    /**
     * Records nothing unless a real server player carries a terminal, the open container actually
     * changed from previousContainer and is a ModularContainer, and the tile has an identity and a
     * known kind.
     */
    public static void recordOpened(
            EntityPlayer player, IGregTechTileEntity base, Object previousContainer) {
        if (!(player instanceof EntityPlayerMP)
                || player instanceof FakePlayer
                || recordingTerminal(player) == null
                || player.field_71070_bA == previousContainer
                || !(player.field_71070_bA instanceof ModularContainer)
                || !(base instanceof MachineTerminalIdentity)
                || kind(base) == null) return;
        ModularContainer container = (ModularContainer) player.field_71070_bA;
        // The newly opened GUI must be positioned on this exact tile object, so a different GUI
        // opened in between is not recorded against base.
        if (!(container.getGuiData() instanceof PosGuiData)
                || ((PosGuiData) container.getGuiData()).getTileEntity() != base) return;
        Entry entry = new Entry(
                base, ((MachineTerminalIdentity) base).gtsr$terminalTargetIdentity());
        List<Entry> records = read(player);
        // Matching uses samePosition, so a new machine placed at recorded coordinates is matched
        // with the old entry even when its targetId differs.
        records = BoundedMru.moveToFront(records, entry, LIMIT, Entry::samePosition);
        write(player, records);
    }

    /**
     * Only the first partition among the first TERMINAL_LIMIT whose id matches is read, and at
     * most LIMIT tags from it; tags Entry.read rejects are skipped, so 40 stored tags with 3 bad
     * ones among the first 32 give 29 entries.
     */
    static List<Entry> read(EntityPlayer player) {
        String terminal = terminalId(player);
        List<Entry> records = new ArrayList<>();
        if (terminal.isEmpty()) return records;
        NBTTagList terminals = persisted(player).func_150295_c(HISTORY, Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < Math.min(TERMINAL_LIMIT, terminals.func_74745_c()); i++) {
            NBTTagCompound partition = terminals.func_150305_b(i);
            if (!terminal.equals(partition.func_74779_i("terminal"))) continue;
            NBTTagList list = partition.func_150295_c("machines", Constants.NBT.TAG_COMPOUND);
            for (int j = 0; j < Math.min(LIMIT, list.func_74745_c()); j++) {
                Entry entry = Entry.read(list.func_150305_b(j));
                if (entry != null) records.add(entry);
            }
            break;
        }
        return records;
    }

    /**
     * Removes only entries matching both position and targetId, so a newer machine's entry
     * recorded at the same spot is kept.
     */
    static void delete(EntityPlayer player, Entry entry) {
        List<Entry> records = read(player);
        records.removeIf(old ->
                old.samePosition(entry) && old.targetId.equals(entry.targetId));
        write(player, records);
    }

    /**
     * Rebuilds the history from scratch: the current partition goes first, then other partitions
     * are copied in their old order until TERMINAL_LIMIT is reached. With 8 old partitions and
     * none matching, the new one plus the first 7 old ones are kept and the 8th is dropped.
     */
    private static void write(EntityPlayer player, List<Entry> records) {
        String terminal = terminalId(player);
        NBTTagList old = persisted(player).func_150295_c(HISTORY, Constants.NBT.TAG_COMPOUND);
        NBTTagList next = new NBTTagList();
        NBTTagCompound current = new NBTTagCompound();
        current.func_74778_a("terminal", terminal);
        NBTTagList machines = new NBTTagList();
        records.forEach(entry -> machines.func_74742_a(entry.write()));
        current.func_74782_a("machines", machines);
        next.func_74742_a(current);
        for (int i = 0; i < Math.min(TERMINAL_LIMIT, old.func_74745_c())
                && next.func_74745_c() < TERMINAL_LIMIT; i++) {
            NBTTagCompound partition = old.func_150305_b(i);
            // The old copy of the current partition is skipped so a terminal never appears twice.
            if (!terminal.equals(partition.func_74779_i("terminal"))) next.func_74742_a(partition);
        }
        persisted(player).func_74782_a(HISTORY, next);
    }

    /**
     * Creates the Forge persisted sub-compound when absent and returns the live compound, so
     * writes made through it stay on the player; Forge carries this compound over when the player
     * respawns.
     */
    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound entity = player.getEntityData();
        if (!entity.func_74764_b(EntityPlayer.PERSISTED_NBT_TAG)) {
            entity.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        }
        return entity.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
    }

    /**
     * Checks that the chunk is already loaded before reading the tile, using x >> 4 and z >> 4 for
     * chunk coordinates (x = -1 gives chunk -1 through the arithmetic shift), so a lookup never
     * loads or generates a chunk.
     */
    static IGregTechTileEntity resolve(Entry entry) {
        World world = DimensionManager.getWorld(entry.dimension);
        if (world == null
                || !world.func_72863_F().func_73149_a(entry.x >> 4, entry.z >> 4))
            return null;
        TileEntity entity = world.func_147438_o(entry.x, entry.y, entry.z);
        return entity instanceof IGregTechTileEntity ? (IGregTechTileEntity) entity : null;
    }

    /**
     * Checks run in a fixed order and the first failure names the result: offline, replaced,
     * unsupported, denied, unbound, then ready. A tile counts as replaced when it is missing or
     * dead, lacks an identity, has a different identity, or has a different meta id.
     */
    static String status(EntityPlayer player, Entry entry) {
        World world = DimensionManager.getWorld(entry.dimension);
        if (world == null
                || !world.func_72863_F().func_73149_a(entry.x >> 4, entry.z >> 4))
            return "offline";
        IGregTechTileEntity base = resolve(entry);
        if (base == null || base.isDead()
                || !(base instanceof MachineTerminalIdentity)
                || !entry.targetId.equals(
                ((MachineTerminalIdentity) base).gtsr$terminalTargetIdentity())
                || base.getMetaTileID() != entry.metaId)
            return "replaced";
        if (kind(base) != entry.kind || !enabled(entry.kind)) return "unsupported";
        // Denied also covers an owner change since the entry was recorded, compared as strings
        // with an empty string for unowned.
        if (!entry.owner.equals(owner(base)) || !authorized(player, base)) return "denied";
        // Only cache nodes can be unbound; other kinds skip this check.
        if (base.getMetaTileEntity() instanceof IHubCacheNode
                && !((IHubCacheNode) base.getMetaTileEntity()).isBoundToHub()) return "unbound";
        return "ready";
    }

    /**
     * Unowned tiles map to an empty string, the same form Entry stores, so status can compare the
     * two directly.
     */
    static String owner(IGregTechTileEntity base) {
        return base.getOwnerUuid() == null ? "" : base.getOwnerUuid().toString();
    }

    /**
     * Fails for non-server, fake or dead players, tiles whose data is not accessible, dead tiles,
     * or tiles without a meta tile entity. Because && binds tighter than ||, the owner test only
     * rejects when an owner is set and differs, so unowned tiles pass it.
     */
    static boolean authorized(EntityPlayer player, IGregTechTileEntity base) {
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer
                || player.field_70128_L || !base.canAccessData() || base.isDead()
                || base.getOwnerUuid() != null
                && !base.getOwnerUuid().equals(player.func_110124_au())
                || base.getMetaTileEntity() == null) return false;
        // Critical machines use their own access rule instead of the generic one
        if (base.getMetaTileEntity() instanceof MTECriticalMachine)
            return ((MTECriticalMachine) base.getMetaTileEntity())
                    .getCriticalState().permitsTerminalAccess(player);
        return base.getMetaTileEntity().isAccessAllowed(player);
    }

    /**
     * True only when the player's open container carries RemoteTerminalGuiData flagged remote,
     * whose tile is this exact object by reference, and whose own canUseRemote check passes.
     */
    public static boolean hasRemoteAccess(EntityPlayer player, Object target) {
        return player != null
                && player.field_71070_bA instanceof ModularContainer
                && ((ModularContainer) player.field_71070_bA).getGuiData()
                instanceof RemoteTerminalGuiData
                && ((RemoteTerminalGuiData) ((ModularContainer) player.field_71070_bA).getGuiData()).remote
                && ((RemoteTerminalGuiData) ((ModularContainer) player.field_71070_bA).getGuiData()).getTileEntity() == target
                && ((RemoteTerminalGuiData) ((ModularContainer) player.field_71070_bA).getGuiData()).canUseRemote(player);
    }

    public static boolean remote(PosGuiData data) {
        return data instanceof RemoteTerminalGuiData && ((RemoteTerminalGuiData) data).remote;
    }

    /**
     * Same check as hasRemoteAccess, applied to given GUI data without looking at the open
     * container or the target.
     */
    public static boolean canUseRemote(EntityPlayer player, PosGuiData data) {
        return data instanceof RemoteTerminalGuiData
                && ((RemoteTerminalGuiData) data).remote
                && ((RemoteTerminalGuiData) data).canUseRemote(player);
    }

    /**
     * Snapshot of one opened machine, saved to NBT under fixed keys; position places it, while
     * targetId, metaId, kind and owner let status detect a changed machine.
     */
    public static final class Entry {
        public final int dimension;
        public final int x;
        public final int y;
        public final int z;
        public final int metaId;
        public final Kind kind;
        public final String targetId;
        public final String owner;
        public final String name;

        /**
         * Needs a live world and meta tile entity; the dimension comes from the world provider's
         * id, and name holds the machine's localization key rather than display text.
         */
        private Entry(IGregTechTileEntity base, String identity) {
            this(base.getWorld().field_73011_w.field_76574_g, base.getXCoord(),
                    base.getYCoord(), base.getZCoord(), base.getMetaTileID(),
                    MachineTerminalHistory.kind(base), identity,
                    MachineTerminalHistory.owner(base),
                    base.getMetaTileEntity().getLocalNameKey());
        }

        Entry(int dimension, int x, int y, int z, int metaId, Kind kind,
                String targetId, String owner, String name) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.metaId = metaId;
            this.kind = kind;
            this.targetId = targetId;
            this.owner = owner;
            // Null becomes an empty string, and longer names are cut to 96 characters to bound the
            // stored tag size.
            this.name = name == null ? "" : name.substring(0, Math.min(96, name.length()));
        }

        /**
         * Ignores identity, kind and owner so history matching is by place alone.
         */
        boolean samePosition(Entry other) {
            return dimension == other.dimension && x == other.x
                    && y == other.y && z == other.z;
        }

        NBTTagCompound write() {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("dim", dimension);
            tag.func_74768_a("x", x);
            tag.func_74768_a("y", y);
            tag.func_74768_a("z", z);
            tag.func_74768_a("meta", metaId);
            tag.func_74778_a("kind", kind.name());
            tag.func_74778_a("id", targetId);
            tag.func_74778_a("owner", owner);
            tag.func_74778_a("name", name);
            return tag;
        }

        /**
         * Rejects an id that is not exactly 36 characters long, which is the length of a UUID
         * string, and an owner longer than that, while an empty owner for unowned tiles is
         * allowed. Missing integer keys read as 0, and a missing or unknown kind makes valueOf
         * throw, which returns null.
         */
        static Entry read(NBTTagCompound tag) {
            try {
                String id = tag.func_74779_i("id");
                String owner = tag.func_74779_i("owner");
                if (id.length() != 36 || owner.length() > 36) return null;
                return new Entry(tag.func_74762_e("dim"), tag.func_74762_e("x"),
                        tag.func_74762_e("y"), tag.func_74762_e("z"), tag.func_74762_e("meta"),
                        Kind.valueOf(tag.func_74779_i("kind")), id, owner, tag.func_74779_i("name"));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * Captured when a remote open is granted, so a later request can confirm the same player,
     * connection, hotbar slot, stack object and machine are still in place.
     */
    static final class Grant {
        final EntityPlayer player;
        final NetHandlerPlayServer connection;
        final ItemStack terminal;
        final String terminalId;
        final int slot;
        final Entry entry;
        final IGregTechTileEntity base;
        final Object machine;

        Grant(EntityPlayer player, Entry entry, IGregTechTileEntity base) {
            this.player = player;
            this.connection = ServerPacketAuthority.connection(player);
            this.entry = entry;
            this.base = base;
            this.machine = base.getMetaTileEntity();
            this.terminal = player.func_70694_bm();
            this.terminalId = MachineTerminalHistory.terminalId(player);
            this.slot = player.field_71071_by.field_70461_c;
        }

        /**
         * Every condition must still hold, and they are evaluated in order so held and the tag
         * check are both true before the terminal tag is read. The machine is then resolved again
         * and must be the same objects with a ready status.
         */
        boolean valid(EntityPlayer player) {
            return player == this.player
                    && ServerPacketAuthority.isCurrentPlayer(player, connection)
                    && player.field_71071_by.field_70461_c == slot
                    && player.func_70694_bm() == terminal
                    && held(player) && terminal.func_77942_o()
                    && terminalId.equals(terminal.func_77978_p().func_74779_i(ID))
                    && resolve(entry) == base && base.getMetaTileEntity() == machine
                    && "ready".equals(status(player, entry));
        }
    }
}

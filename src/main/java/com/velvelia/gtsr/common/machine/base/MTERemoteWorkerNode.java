/*
 * Runs a worker bound to a singularity drilling hub through its HubNodeLink, on the server once
 * every 20 ticks. Each second the node re-registers with the hub, keeps its chunks loaded while
 * allowed to work, and then performs up to 1 + tier operations. Each operation pays the hub 320
 * steam and hands the yield to the hub's addOutput. The miner scans a square of layers below
 * itself and opens a new layer for each mining pipe taken from its slots. The driller pumps its
 * chunk's underground fluid when standing on bedrock. Upgrades take items from the player's
 * inventory and raise the tier, which widens the square and adds operations.
 */
package com.velvelia.gtsr.common.machine.base;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.gui.mui2.worker.RemoteWorkerNodePanel;
import com.velvelia.gtsr.common.gui.mui2.worker.WorkerUiSnapshot;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.render.TextureFactory;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import gregtech.common.UndergroundOil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * A remote worker node of a singularity drilling hub, bound to it through {@code gtsr.hubPos}. The
 * miner node mines the ores of the square below it, layer by layer, a mining pipe from its three
 * slots opening each layer; the drilling node pumps the underground fluid of its chunk once it
 * stands on bedrock. Each operation costs the hub steam and puts the yield into the hub's output
 * bus or hatch; the node and its footprint are kept loaded under this mod's chunk tickets while it
 * works. Upgrades (tiers 1 to 3) widen the square and add operations.
 */
public class MTERemoteWorkerNode extends MetaTileEntity {

    public static final int MAX_TIER = 3;
    /**
     * Charged to the hub through consumeSteam for every ore mined or every pump.
     */
    public static final int STEAM_PER_OPERATION = 320;
    private static final int NAME_LENGTH = 24;

    public final boolean miner;
    private final HubNodeLink link;
    /**
     * idleSeconds starts at Integer.MAX_VALUE, so isWorking is false until the first successful
     * operation. onPostTick never lets it grow past that value.
     */
    private int tier, depth, extracted, lastYield, idleSeconds = Integer.MAX_VALUE;
    /**
     * Holds a translation key, not display text, and is not saved, so it is rebuilt on the next
     * tick after loading.
     */
    private String status = "gtsr.node.status.unbound";
    private String fluidName = "";

    public MTERemoteWorkerNode(int id, String name, String regionalName, boolean miner) {
        // The 3 is the inventory slot count; the miner keeps its mining pipes there.
        super(id, name, regionalName, 3);
        this.miner = miner;
        this.link = link(miner);
    }

    public MTERemoteWorkerNode(String name, boolean miner) {
        super(name, 3);
        this.miner = miner;
        this.link = link(miner);
    }

    private static HubNodeLink link(boolean miner) {
        // The link is built with rate and capacity 0, so it carries the binding and custom name
        // but no fluid limits.
        return new HubNodeLink(miner ? "miner" : "driller", 0, 0, null);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTERemoteWorkerNode(mName, miner);
    }

    /** Formatting codes and control characters go, and the name is cut to 24 characters. */
    public static String sanitizeCustomName(String name) {
        if (name == null) return "";
        // func_110646_a strips formatting codes first, so they cannot survive the
        // control-character filter below.
        String plain = EnumChatFormatting.func_110646_a(name);
        StringBuilder out = new StringBuilder();
        // Filters by code point, so characters outside the basic plane are kept or dropped whole.
        plain.codePoints()
            .filter(c -> !Character.isISOControl(c))
            .forEach(out::appendCodePoint);
        String trimmed = out.toString()
            .trim();
        // The trim happens before the cut, so leading spaces do not use up the 24-character limit.
        return trimmed.length() > NAME_LENGTH ? trimmed.substring(0, NAME_LENGTH) : trimmed;
    }

    public boolean isBound() {
        return link.isBound();
    }

    public int getTier() {
        return tier;
    }

    public int getDepth() {
        return depth;
    }

    public String getCustomName() {
        return link.customName;
    }

    public void setCustomName(String name) {
        link.customName = name == null ? "" : name;
    }

    /** Worked within the last two seconds. */
    public boolean isWorking() {
        // idleSeconds rises once per 20 ticks and returns to 0 on each successful operation, so
        // only values 0 and 1 count as working.
        return idleSeconds < 2;
    }

    /** Pipes stand in the ground and can be pulled back. */
    public boolean isRetractable() {
        return miner && depth > 0;
    }

    /** A stopped miner's pipes can be recycled into its slots. */
    public boolean isRecyclable() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        return isRetractable() && base != null && !base.isAllowedToWork();
    }

    /** Pulls the pipes back into the slots (what does not fit is lost) and reopens from the top. */
    public boolean recycle() {
        if (!isRecyclable()) return false;
        int pipes = depth;
        // Empty slots get new stacks of up to 64 pipes, and existing pipe stacks are topped up to
        // their maximum size. Slots holding anything else are skipped. For example, depth 100 with
        // three empty slots gives stacks of 64 and 36.
        for (int slot = 0; slot < mInventory.length && pipes > 0; slot++) {
            ItemStack held = mInventory[slot];
            if (held == null) {
                int put = Math.min(64, pipes);
                mInventory[slot] = GTModHandler.getIC2Item("miningPipe", put);
                pipes -= put;
            } else if (isPipe(held)) {
                int put = Math.min(held.func_77976_d() - held.field_77994_a, pipes);
                held.field_77994_a += put;
                pipes -= put;
            }
        }
        // Depth goes to 0 even when not every pipe fitted, so the leftover pipes are gone. The
        // next mineOnce reopens layers from the top.
        depth = 0;
        markDirty();
        return true;
    }

    public ItemStack getWorkerUpgradeItem(int tier) {
        return switch (tier) {
            case 1 -> GTSRItemList.HubSingularityChip.get(1);
            case 2 -> GTSRItemList.ReinforcedHubSingularityChip.get(1);
            case 3 -> GTSRItemList.CriticalSteamEntangledSingularity.get(1);
            default -> null;
        };
    }

    /** Steam entangled singularities the upgrade to a tier costs besides its item. */
    public int getWorkerUpgradeCost(int tier) {
        // Returns 4 shifted left by tier minus one: tier 1 costs 4, tier 2 costs 8 and tier 3
        // costs 16. Any tier outside 1 to 3 costs 0.
        return tier >= 1 && tier <= MAX_TIER ? 4 << (tier - 1) : 0;
    }

    /**
     * Raises the tier by one when the player carries the next tier's item and singularities (a
     * creative player pays nothing); both are taken.
     */
    public boolean tryUpgrade(EntityPlayer player) {
        // At MAX_TIER the next item is null, so no further upgrade is possible.
        ItemStack item = getWorkerUpgradeItem(tier + 1);
        if (item == null || player == null) return false;
        if (!player.field_71075_bZ.field_75098_d) {
            int cost = getWorkerUpgradeCost(tier + 1);
            // Both counts are checked before anything is taken, so a failed upgrade leaves the
            // inventory untouched.
            if (count(player, item) < 1 || count(player, GTSRItemList.SteamEntangledSingularity.get(1)) < cost)
                return false;
            take(player, item, 1);
            take(player, GTSRItemList.SteamEntangledSingularity.get(1), cost);
        }
        tier++;
        markDirty();
        return true;
    }

    private static int count(EntityPlayer player, ItemStack kind) {
        int total = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a)
            if (stack != null && GTUtility.areStacksEqual(stack, kind, true)) total += stack.field_77994_a;
        return total;
    }

    private static void take(EntityPlayer player, ItemStack kind, int amount) {
        ItemStack[] slots = player.field_71071_by.field_70462_a;
        for (int i = 0; i < slots.length && amount > 0; i++) {
            if (slots[i] == null || !GTUtility.areStacksEqual(slots[i], kind, true)) continue;
            int taken = Math.min(amount, slots[i].field_77994_a);
            amount -= taken;
            // Slots are taken in inventory order, and a slot emptied to zero is cleared to null
            // rather than left as an empty stack.
            if ((slots[i].field_77994_a -= taken) <= 0) slots[i] = null;
        }
    }

    public WorkerUiSnapshot getWorkerUiSnapshot() {
        // The ready flag means no pipes are down for a miner, or bedrock underneath for a driller.
        // The rate is lastYield × 8 × operations, so a tier 1 miner whose last yield was 1 shows
        // 16.
        return new WorkerUiSnapshot(miner, status, depth, miner ? depth == 0 : onBedrock(), tier, false, extracted,
            lastYield * 8 * operations(), fluidName, link.customName);
    }

    private int operations() {
        // Operations per second: 1 at tier 0, up to 4 at tier 3.
        return 1 + tier;
    }

    /** Half the side of the mined square, the node's column in its middle. */
    private int radius() {
        // At tier 0 the radius is 1, a 3×3 square; at tier 3 it is 4, a 9×9 square.
        return 1 + tier;
    }

    /** The chunks the node works in: those its square touches (the miner's), else its own. */
    public List<ChunkCoordIntPair> getChunkFootprint() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        List<ChunkCoordIntPair> chunks = new ArrayList<>();
        int r = miner ? radius() : 0;
        // Shifting right by 4 gives the chunk index and floors correctly for negative coordinates.
        // For example, x = 15 with r = 2 spans 13 >> 4 = 0 to 17 >> 4 = 1, so two chunk columns.
        // The driller uses r = 0 and covers only its own chunk. Needs a non-null base tile.
        for (int cx = (base.getXCoord() - r) >> 4; cx <= (base.getXCoord() + r) >> 4; cx++)
            for (int cz = (base.getZCoord() - r) >> 4; cz <= (base.getZCoord() + r) >> 4; cz++)
                chunks.add(new ChunkCoordIntPair(cx, cz));
        return chunks;
    }

    public void releaseAllChunks() {
        if (getBaseMetaTileEntity() instanceof TileEntity tile) RemoteWorkerChunkTickets.release(tile);
    }

    @Override
    public void onPostTick(IGregTechTileEntity base, long tick) {
        // Work runs only on the server and only once every 20 ticks, so every counter here is in
        // seconds.
        if (!base.isServerSide() || tick % 20 != 0) return;
        if (idleSeconds < Integer.MAX_VALUE) idleSeconds++;
        if (!link.isBound()) {
            status = "gtsr.node.status.unbound";
            // An unbound node gives up its chunk tickets at once.
            releaseAllChunks();
            return;
        }
        IGregTechTileEntity hubTile = link.hubTile();
        if (hubTile == null || !(hubTile.getMetaTileEntity() instanceof MTESingularityDrillingHub hub)) {
            status = "gtsr.node.status.waiting_hub";
            // Returns here without releasing tickets, so chunks already held stay loaded while the
            // hub is missing.
            return;
        }
        // Registration repeats every second with the world's dimension id, so the hub relearns the
        // node after either one reloads.
        hub.registerNode(base.getXCoord(), base.getYCoord(), base.getZCoord(), base.getWorld().field_73011_w.field_76574_g);
        if (!base.isAllowedToWork()) {
            status = "gtsr.node.status.stopped";
            releaseAllChunks();
            return;
        }
        // Tickets are requested only past the isAllowedToWork check, and a stopped node releases
        // them above.
        RemoteWorkerChunkTickets.ensure((TileEntity) base, getChunkFootprint());
        RemoteWorkerChunkTickets.bindHub((TileEntity) base, (TileEntity) hubTile);
        if (!hub.isReadyForWork()) {
            status = "gtsr.node.status.waiting_hub";
            return;
        }
        // Stops at the first failed operation. idleSeconds and the working status are set only
        // after a success, so a failure keeps the status that method set.
        for (int i = 0; i < operations(); i++) {
            if (!(miner ? mineOnce(base, hub) : pumpOnce(base, hub))) break;
            idleSeconds = 0;
            status = "gtsr.node.status.working";
        }
    }

    private boolean onBedrock() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        return base != null && base.getWorld()
            .func_147439_a(base.getXCoord(), base.getYCoord() - 1, base.getZCoord()) == Blocks.field_150357_h;
    }

    /** One ore of the open layers, the nearest first; a new layer when those hold none. */
    private boolean mineOnce(IGregTechTileEntity base, MTESingularityDrillingHub hub) {
        World world = base.getWorld();
        int x = base.getXCoord(), y = base.getYCoord(), z = base.getZCoord(), r = radius();
        while (true) {
            // Scans the open layers nearest first, and each layer across the whole square. The
            // first ore with a dropped item is the one taken.
            for (int d = 1; d <= depth; d++) {
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                    Block block = world.func_147439_a(x + dx, y - d, z + dz);
                    if (!isOre(block)) continue;
                    Item item = block.func_149694_d(world, x + dx, y - d, z + dz);
                    // An ore block that drops no item is passed over and stays in place.
                    if (item == null) continue;
                    ItemStack yield = new ItemStack(item, 1, block.func_149643_k(world, x + dx, y - d, z + dz));
                    // Steam is checked only once an ore is found, so scanning layers that hold no
                    // ore costs nothing.
                    if (!hub.consumeSteam(STEAM_PER_OPERATION)) {
                        status = "gtsr.node.status.no_steam";
                        return false;
                    }
                    hub.addOutput(yield);
                    // The block is removed only after the yield has gone to the hub.
                    world.func_147468_f(x + dx, y - d, z + dz);
                    extracted++;
                    lastYield = 1;
                    return true;
                }
            }
            // The next layer is just below the deepest open one. Only the node's own column is
            // tested for bedrock or the bottom of the world.
            int next = y - depth - 1;
            if (next < 1 || world.func_147439_a(x, next, z) == Blocks.field_150357_h) {
                status = "gtsr.node.status.finished";
                return false;
            }
            // Each new layer uses one pipe. Without a pipe, mining stops with depth unchanged.
            if (!takePipe()) {
                status = "gtsr.node.status.no_pipes";
                return false;
            }
            // The loop then rescans with the new layer included. It leaves only through a return,
            // so layers without ore keep opening until an ore, bedrock, or a lack of pipes stops
            // it.
            depth++;
            markDirty();
        }
    }

    /** An ore block by its registry name: a name part "ore", or one starting with "ore" or ending in "ores". */
    static boolean isOre(Block block) {
        // Splits the registry name on ':', '_' and '.'. For example, "minecraft:iron_ore" gives
        // the part "ore", which starts with "ore", so the block counts.
        String name = Block.field_149771_c.func_148750_c(block);
        if (name == null) return false;
        for (String part : name.split("[:_.]")) {
            if (part.startsWith("ore") || part.endsWith("ores")) return true;
        }
        return false;
    }

    private static boolean isPipe(ItemStack stack) {
        return GTUtility.areStacksEqual(stack, GTModHandler.getIC2Item("miningPipe", 1), true);
    }

    private boolean takePipe() {
        for (int slot = 0; slot < mInventory.length; slot++) {
            if (mInventory[slot] == null || !isPipe(mInventory[slot])) continue;
            // Uses one pipe from the first pipe stack found, and clears the slot when it empties.
            if (--mInventory[slot].field_77994_a <= 0) mInventory[slot] = null;
            return true;
        }
        return false;
    }

    /** A share of the chunk's underground fluid, growing with the tier. */
    private boolean pumpOnce(IGregTechTileEntity base, MTESingularityDrillingHub hub) {
        // Checks only the block directly below the node.
        if (!onBedrock()) {
            status = "gtsr.node.status.no_bedrock";
            return false;
        }
        World world = base.getWorld();
        int cx = base.getXCoord() >> 4, cz = base.getZCoord() >> 4;
        // The call with -1 serves only as the availability check. The pump itself is the second
        // call, made after the steam is paid.
        FluidStack available = UndergroundOil.undergroundOil(world, cx, cz, -1f);
        if (available == null || available.amount <= 0) {
            status = "gtsr.node.status.depleted";
            return false;
        }
        if (!hub.consumeSteam(STEAM_PER_OPERATION)) {
            status = "gtsr.node.status.no_steam";
            return false;
        }
        // The coefficient grows with the tier: 0.01 at tier 0 up to 0.04 at tier 3.
        FluidStack pumped = UndergroundOil.undergroundOil(world, cx, cz, 0.01f * (tier + 1));
        if (pumped == null || pumped.amount <= 0) return false;
        hub.addOutput(pumped);
        extracted += pumped.amount;
        lastYield = pumped.amount;
        // Kept for the worker panel only; it is not saved.
        fluidName = FluidRegistry.getFluidName(pumped.getFluid());
        return true;
    }

    @Override
    public void onRemoval() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        if (base == null || !base.isServerSide()) return;
        // Tickets are released before the hub is told, so chunks are freed even when the hub is
        // gone.
        releaseAllChunks();
        IGregTechTileEntity hub = link.hubTile();
        if (hub != null && hub.getMetaTileEntity() instanceof MTESingularityDrillingHub drilling)
            drilling.unregisterCacheNode(base.getXCoord(), base.getYCoord(), base.getZCoord(),
                base.getWorld().field_73011_w.field_76574_g);
    }

    /** Its panel is its own screen while the route is on. */
    @Override
    public boolean hasMui2Gui() {
        // The static route flag decides whether the node opens its own panel.
        return Mui2TerminalRoutes.remoteWorkerNodes;
    }

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        return RemoteWorkerNodePanel.build(this, data, syncManager, uiSettings);
    }

    @Override
    public boolean isFacingValid(ForgeDirection facing) {
        return true;
    }

    @Override
    public ITexture[] getTexture(IGregTechTileEntity base, ForgeDirection side, ForgeDirection facing, int colorIndex,
        boolean active, boolean redstoneLevel) {
        ITexture casing = TextureFactory.of(GregTechAPI.sBlockCasings4, 0);
        // Only the bottom face carries the overlay.
        return side == ForgeDirection.DOWN
            ? new ITexture[] { casing, TextureFactory.of(Textures.BlockIcons.OVERLAY_FRONT_SCANNER) }
            : new ITexture[] { casing };
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        // Only the link, tier, depth and extracted count are saved. Status, last yield, idle time
        // and fluid name start fresh after a load.
        link.save(tag);
        tag.func_74768_a("gtsr.workerTier", tier);
        tag.func_74768_a("gtsr.workerDepth", depth);
        tag.func_74768_a("gtsr.workerExtracted", extracted);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        boolean wasBound = link.isBound();
        link.load(tag);
        // The tier is clamped to 0 to MAX_TIER, so bad saved data cannot push operations or radius
        // beyond tier 3.
        tier = Math.max(0, Math.min(MAX_TIER, tag.func_74762_e("gtsr.workerTier")));
        depth = tag.func_74762_e("gtsr.workerDepth");
        extracted = tag.func_74762_e("gtsr.workerExtracted");
        // The status changes to unbound only when a load takes away a binding the node already
        // had.
        if (wasBound && !link.isBound()) status = "gtsr.node.status.unbound";
    }

    /** The item keeps the binding, the name and the tier. */
    @Override
    public void setItemNBT(NBTTagCompound tag) {
        // The item keeps no depth, so a node placed again starts with no pipes counted in the
        // ground.
        link.save(tag);
        tag.func_74768_a("gtsr.workerTier", tier);
    }
}

/*
 * Links one cache node to a hub. It keeps the binding and the node's settings, and moves fluid
 * each time exchange is called. Binding starts on the item side: bindHeldNode writes the hub
 * position and a paid flag into the held node item. load then reads that tag into the node's link,
 * and save writes it back. exchange finds the hub through the saved position and registers the
 * node. It then moves fluid between the hub and a Tank in two steps, first simulating and then
 * committing, so that no fluid is lost between the two. The tank adapter edits a GT tank's fluid
 * field directly.
 */
package com.velvelia.gtsr.common.machine.base;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.common.blocks.ItemMachines;

import java.util.function.Predicate;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fluids.FluidStack;

/**
 * The hub side of a cache node: its binding ({@code gtsr.hubPos}), name, rate, capacity limit and
 * modes, saved in the node's NBT, and the once-a-second exchange with the hub.
 */
public final class HubNodeLink {

    /**
     * Key of a compound holding x, y, z and dim; hubPos and save write it, and load treats its
     * presence as being bound.
     */
    public static final String HUB_POS = "gtsr.hubPos";
    /**
     * Set once an item's first binding has been paid for, so bindHeldNode does not charge again
     * for a rebind.
     */
    public static final String SINGULARITY_CONSUMED = "gtsr.singularity_consumed";

    /** The node's own fluid, as the exchange sees it. */
    public interface Tank {

        FluidStack stored();

        /** Room left under the capacity limit. */
        int space();

        int fill(FluidStack fluid, boolean doFill);

        FluidStack drain(int amount, boolean doDrain);
    }

    /**
     * The tank of a GT machine as the exchange sees it: only the allowed fluid, up to the tank's
     * capacity, whatever the pipe rules of its mode.
     */
    public static Tank tank(MTEBasicTank owner, Predicate<FluidStack> allowed) {
        // Reads and writes owner.mFluid directly instead of going through the tank's own fill and
        // drain, so the exchange works whatever the node's mode.
        return new Tank() {

            @Override
            public FluidStack stored() {
                return owner.mFluid;
            }

            @Override
            public int space() {
                // Clamped at 0 so that a tank holding more than its capacity reports no room
                // instead of a negative number.
                return Math.max(0, owner.getCapacity() - owner.getFluidAmount());
            }

            @Override
            public int fill(FluidStack fluid, boolean doFill) {
                FluidStack held = owner.mFluid;
                // Refuses a null stack, a disallowed fluid, or a different fluid while some is
                // held; a held stack of amount 0 counts as empty.
                if (fluid == null || !allowed.test(fluid) || held != null && held.amount > 0 && !held.isFluidEqual(fluid))
                    return 0;
                // Example: capacity 1000, holding 800, offered 500 gives taken = min(200, 500) =
                // 200.
                int taken = Math.min(space(), fluid.amount);
                if (doFill && taken > 0) {
                    if (held == null || held.amount <= 0) {
                        // Copies the stack so the tank never shares the caller's object, then sets
                        // the amount to what fits.
                        owner.mFluid = fluid.copy();
                        owner.mFluid.amount = taken;
                    } else held.amount += taken;
                    owner.markDirty();
                }
                return taken;
            }

            @Override
            public FluidStack drain(int amount, boolean doDrain) {
                FluidStack held = owner.mFluid;
                // Returns null for an empty tank or a request of zero or less.
                if (held == null || held.amount <= 0 || amount <= 0) return null;
                FluidStack out = held.copy();
                // Copying keeps the fluid's identity; the amount is capped at what is held, so
                // asking for 500 from 300 gives 300.
                out.amount = Math.min(amount, held.amount);
                if (doDrain) {
                    held.amount -= out.amount;
                    // An emptied tank goes back to null, so the next fill may take any allowed
                    // fluid.
                    if (held.amount <= 0) owner.mFluid = null;
                    owner.markDirty();
                }
                return out;
            }
        };
    }

    public final String type;
    public final long maxRate;
    public final long maxCapacity;
    /**
     * True for any non-null lockedOutput; the mode is then fixed to that value and setOutput
     * ignores changes.
     */
    private final boolean locked;
    /**
     * Only load sets these; the binding item's tag is the only source of the hub position.
     */
    private boolean bound, consumed;
    private int hubX, hubY, hubZ, hubDim;
    public String customName = "";
    /**
     * Both start at their maximums; the setters clamp every later value.
     */
    public long rate, capacityLimit;
    public boolean output, auto;

    public HubNodeLink(String type, long maxRate, long maxCapacity, Boolean lockedOutput) {
        this.type = type;
        this.maxRate = maxRate;
        this.maxCapacity = maxCapacity;
        this.rate = maxRate;
        this.capacityLimit = maxCapacity;
        this.locked = lockedOutput != null;
        // A null lockedOutput gives a free node that starts in input mode.
        this.output = lockedOutput != null && lockedOutput;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setOutput(boolean value) {
        if (!locked) output = value;
    }

    public void setRate(long value) {
        // Clamped to the range 0 to maxRate: with maxRate 1000, 5000 becomes 1000 and -5 becomes
        // 0.
        rate = Math.max(0, Math.min(maxRate, value));
    }

    public void setCapacityLimit(long value) {
        // The lower bound is 1, not 0, so the limit never reaches zero.
        capacityLimit = Math.max(1, Math.min(maxCapacity, value));
    }

    public int ratePercent() {
        // Integer percent with the divisor kept at 1 or more: rate 250 of 1000 gives 25, and 999
        // of 1000 truncates to 99.
        return (int) (rate * 100 / Math.max(1, maxRate));
    }

    public int capacityPercent() {
        return (int) (capacityLimit * 100 / Math.max(1, maxCapacity));
    }

    public long effectiveRate() {
        return bound ? rate : 0L;
    }

    /** The hub's tile when its chunk is loaded, else null. */
    public IGregTechTileEntity hubTile() {
        if (!bound) return null;
        World world = DimensionManager.getWorld(hubDim);
        // Gives null for an unloaded dimension or position, instead of looking up a tile there.
        if (world == null || !world.func_72899_e(hubX, hubY, hubZ)) return null;
        TileEntity tile = world.func_147438_o(hubX, hubY, hubZ);
        // Any non-GT tile at the saved position, for example after the hub was removed, also gives
        // null.
        return tile instanceof IGregTechTileEntity ? (IGregTechTileEntity) tile : null;
    }

    /** Writes the binding a hub gives a node item. */
    public static NBTTagCompound hubPos(IGregTechTileEntity hub) {
        NBTTagCompound pos = new NBTTagCompound();
        pos.func_74768_a("x", hub.getXCoord());
        pos.func_74768_a("y", hub.getYCoord());
        pos.func_74768_a("z", hub.getZCoord());
        pos.func_74768_a("dim", hub.getWorld().field_73011_w.field_76574_g);
        return pos;
    }

    /**
     * Binds the node item the player holds to the hub, when the hub takes that node: the item gets
     * {@code gtsr.hubPos} and {@code gtsr.singularity_consumed}. The first binding of an item costs
     * one steam entangled singularity from the player's inventory (none in creative). True when the
     * click was a bind attempt, whether or not it could be paid; the client only answers.
     */
    public static boolean bindHeldNode(IGregTechTileEntity hub, EntityPlayer player, boolean serverSide,
        Predicate<IMetaTileEntity> accepts) {
        // A click with an empty hand, or with an item whose machine the hub refuses, is not a bind
        // attempt and returns false.
        ItemStack held = player == null ? null : player.func_70694_bm();
        if (held == null || !accepts.test(ItemMachines.getMetaTileEntity(held))) return false;
        // The client reports the click as handled but leaves the item alone; only the server
        // writes the tag.
        if (!serverSide) return true;
        NBTTagCompound tag = held.func_77978_p();
        boolean paid = tag != null && tag.func_74767_n(SINGULARITY_CONSUMED);
        // An unpaid binding by a non-creative player without a singularity ends here, still
        // returning true, with the item unchanged.
        if (!paid && !player.field_71075_bZ.field_75098_d && !consumeSingularity(player)) return true;
        if (tag == null) {
            tag = new NBTTagCompound();
            held.func_77982_d(tag);
        }
        // Rebinding a paid item only overwrites the position, at no cost.
        tag.func_74782_a(HUB_POS, hubPos(hub));
        tag.func_74757_a(SINGULARITY_CONSUMED, true);
        return true;
    }

    private static boolean consumeSingularity(EntityPlayer player) {
        // Scans the main inventory in slot order and takes from the first matching stack only.
        ItemStack[] slots = player.field_71071_by.field_70462_a;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || !GTSRItemList.SteamEntangledSingularity.isStackEqual(slots[i], false, true))
                continue;
            // Decrements the stack size and clears the slot once it reaches zero.
            if (--slots[i].field_77994_a <= 0) slots[i] = null;
            return true;
        }
        return false;
    }

    /**
     * Once a second: registers with the hub and moves up to the set rate, hub to node in output
     * mode, node to hub otherwise. A hub that is unloaded, not ready for remote registration (unformed
     * or switched off) or refuses the type is skipped.
     */
    public void exchange(IGregTechTileEntity node, Tank tank) {
        IGregTechTileEntity tile = hubTile();
        // Skips the whole exchange, registration included, unless the tile is a ready hub
        // controller that takes this node's type.
        if (tile == null || !(tile.getMetaTileEntity() instanceof IHubController hub) || !hub.isReadyForRemoteRegistration()
            || !hub.acceptsNodeType(type)) return;
        int dim = node.getWorld().field_73011_w.field_76574_g;
        // Registers on every call, even when nothing can move afterwards; the last argument is
        // true when the node sends to the hub.
        hub.registerCacheNode(node.getXCoord(), node.getYCoord(), node.getZCoord(), dim, !output);
        // The long rate is capped to int, because fluid amounts are ints.
        int amount = (int) Math.min(Integer.MAX_VALUE, effectiveRate());
        if (amount <= 0 || !node.isAllowedToWork()) return;
        if (output) {
            FluidStack held = tank.stored();
            // Asks only for what fits: rate 1000 with 400 space simulates extracting 400.
            FluidStack offer = hub.extractFluid(Math.min(amount, tank.space()), false);
            // A different fluid already in the tank ends the transfer before anything moves.
            if (offer == null || offer.amount <= 0 || held != null && held.amount > 0 && !held.isFluidEqual(offer))
                return;
            int accepted = tank.fill(offer, false);
            if (accepted <= 0) return;
            // Fluid leaves the hub only after the simulated fill has said how much the tank will
            // take, and it is then filled with exactly what came out.
            FluidStack moved = hub.extractFluid(accepted, true);
            if (moved != null) tank.fill(moved, true);
        } else {
            // Mirror of the output path: simulate the drain, let the hub say what it would accept,
            // then drain that much and hand it over.
            FluidStack offer = tank.drain(amount, false);
            if (offer == null || offer.amount <= 0) return;
            int accepted = hub.receiveFluid(offer, false);
            if (accepted <= 0) return;
            FluidStack moved = tank.drain(accepted, true);
            if (moved != null) hub.receiveFluid(moved, true);
        }
    }

    /** Drops this node from its hub's list, when the hub is loaded. */
    public void unregister(IGregTechTileEntity node) {
        IGregTechTileEntity tile = hubTile();
        // Uses the IHubArray interface and does not check readiness, so a node can be dropped from
        // an unformed hub while it is loaded.
        if (tile != null && tile.getMetaTileEntity() instanceof IHubArray hub) hub.unregisterCacheNode(
            node.getXCoord(), node.getYCoord(), node.getZCoord(), node.getWorld().field_73011_w.field_76574_g);
    }

    public void save(NBTTagCompound tag) {
        // An unbound node writes no position, so the next load reads it as unbound again.
        if (bound) {
            NBTTagCompound pos = new NBTTagCompound();
            pos.func_74768_a("x", hubX);
            pos.func_74768_a("y", hubY);
            pos.func_74768_a("z", hubZ);
            pos.func_74768_a("dim", hubDim);
            tag.func_74782_a(HUB_POS, pos);
        }
        tag.func_74757_a(SINGULARITY_CONSUMED, consumed);
        tag.func_74778_a("gtsr.nodeName", customName);
        tag.func_74772_a("gtsr.nodeRate", rate);
        tag.func_74772_a("gtsr.nodeCapacity", capacityLimit);
        tag.func_74757_a("gtsr.nodeOutput", output);
        tag.func_74757_a("gtsr.nodeAuto", auto);
    }

    /** A tag without {@code gtsr.hubPos} unbinds the node. */
    public void load(NBTTagCompound tag) {
        // The coordinates are read even without the key, but they are only used while bound is
        // true.
        bound = tag.func_74764_b(HUB_POS);
        NBTTagCompound pos = tag.func_74775_l(HUB_POS);
        hubX = pos.func_74762_e("x");
        hubY = pos.func_74762_e("y");
        hubZ = pos.func_74762_e("z");
        hubDim = pos.func_74762_e("dim");
        consumed = tag.func_74767_n(SINGULARITY_CONSUMED);
        customName = tag.func_74779_i("gtsr.nodeName");
        // Saved settings go through the setters, so they are clamped to this node's maximums, and
        // a locked node keeps its fixed mode; an absent key keeps the constructor default.
        if (tag.func_74764_b("gtsr.nodeRate")) setRate(tag.func_74763_f("gtsr.nodeRate"));
        if (tag.func_74764_b("gtsr.nodeCapacity")) setCapacityLimit(tag.func_74763_f("gtsr.nodeCapacity"));
        if (tag.func_74764_b("gtsr.nodeOutput")) setOutput(tag.func_74767_n("gtsr.nodeOutput"));
        auto = tag.func_74767_n("gtsr.nodeAuto");
    }
}

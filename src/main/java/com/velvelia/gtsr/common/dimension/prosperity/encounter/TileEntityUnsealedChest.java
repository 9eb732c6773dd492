/*
 * Stores a 54-slot inventory for a chest that can be filled with a reward once, links an optional
 * story origin string to a history event, and tracks how many players are looking into it. On the
 * server, viewers come from two sources: legacy open and close calls, and a set of modular
 * containers. updateViewerCount adds these together and sends the total as block event id 1, which
 * func_145842_c applies to viewers. Every 200 ticks a rescan of nearby players rebuilds both
 * sources. The viewer count drives the lid angle and the open and close sounds each tick, and
 * reward, story and item state persist through NBT.
 */
package com.velvelia.gtsr.common.dimension.prosperity.encounter;

import com.velvelia.gtsr.common.dimension.prosperity.WorldProviderProsperityRuins;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinsEncounterData;
import com.velvelia.gtsr.common.dimension.prosperity.lore.HistoryProgress;
import com.velvelia.gtsr.common.dimension.prosperity.remaster.ChestTier;
import com.velvelia.gtsr.common.gui.mui2.inventory.UnsealedChestModularContainer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.WorldServer;

public final class TileEntityUnsealedChest extends TileEntity implements IInventory {

    /**
     * Fixed at 54 slots; loading rebuilds the array at the same size and drops saved slots at or
     * beyond it.
     */
    private ItemStack[] contents = new ItemStack[54];
    /**
     * This is the combined count last broadcast; on the client it is whatever block event 1
     * delivered.
     */
    private int viewers;
    private int legacyViewers;
    private int ticks;

    /**
     * Identity-based, so each container object counts once; a repeated add returns false and
     * triggers no update.
     */
    private final Set<UnsealedChestModularContainer> modularViewers =
        Collections.newSetFromMap(new IdentityHashMap<UnsealedChestModularContainer, Boolean>());
    private int rewardTier;
    private boolean rewardGenerated;
    private String storyOrigin = "";
    private int storyEvent = -1;

    public float lidAngle;
    public float prevLidAngle;

    public int getRewardTier() { return rewardTier; }

    /**
     * A reward can start only once and only while every slot is empty; any leftover item blocks
     * it.
     */
    public boolean canBeginReward() {
        if (rewardGenerated) return false;
        for (ItemStack stack : contents) {
            if (stack != null) return false;
        }
        return true;
    }

    public boolean beginReward(int tier) {
        if (!canBeginReward()) return false;
        // The tier goes through ChestTier.clamp before it is stored, and setting the flag makes
        // any second call return false.
        rewardTier = ChestTier.clamp(tier);
        rewardGenerated = true;
        func_70296_d();
        return true;
    }

    public void setStoryOrigin(String origin, int event) {
        storyOrigin = origin;
        // Only events 8 through 10 are kept; any other value is stored as -1, which
        // validStoryOrigin rejects.
        storyEvent = event >= 8
            && event <= 10 ? event : -1;
        func_70296_d();
    }

    public void recordStory(EntityPlayer player) {
        // Runs only on the server, and only if the player passes the usability check and the
        // origin validates; for example, event 9 records visit 27 + 9 - 8 = 28, then event 9.
        if (!field_145850_b.field_72995_K && func_70300_a(player) && validStoryOrigin()) {
            HistoryProgress.visit(player, 27
                + storyEvent - 8);
            HistoryProgress.event(player, storyEvent);
        }
    }

    private boolean validStoryOrigin() {
        if (!(field_145850_b instanceof WorldServer)
            || field_145850_b.field_73011_w instanceof WorldProviderProsperityRuins == false
            || storyEvent < 8
            || storyEvent > 10) {
            return false;
        }
        // Splitting with limit -1 keeps trailing empty fields, so an origin ending in ':' still
        // yields an empty last part, which then fails integer parsing.
        String[] parts = storyOrigin.split(":", -1);
        // The expected shape is cache:<kind>:<seed>:<int>:<int>, and the kind must match the
        // event; for example, event 10 needs kinds[2], "rail".
        if (parts.length != 5 || !parts[0].equals("cache")) return false;
        String[] kinds = {"mire", "archive", "rail"};
        if (!parts[1].equals(kinds[storyEvent - 8])) return false;
        try {
            // the origin must belong to this world's seed
            if (Long.parseLong(parts[2]) != field_145850_b.func_72905_C()) return false;
            // The last two fields are parsed only to reject non-numeric text; their values are not
            // used here.
            Integer.parseInt(parts[3]);
            Integer.parseInt(parts[4]);
        } catch (NumberFormatException invalid) {
            return false;
        }
        // Finally, RuinsEncounterData must record this exact origin as created for "chest" in this
        // world.
        return RuinsEncounterData.get(field_145850_b).created(storyOrigin, "chest");
    }

    @Override
    public int func_70302_i_() { return contents.length; }

    @Override
    public ItemStack func_70301_a(int slot) { return contents[slot]; }

    @Override
    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = contents[slot];
        if (stack == null) return null;
        // Asking for at least the stack size hands over the whole stack; otherwise the stack is
        // split, so 10 items with count 4 returns 4 and leaves 6. The slot is cleared when the
        // whole stack left or the split left zero.
        ItemStack out = stack.field_77994_a <= count ? stack : stack.func_77979_a(count);
        if (stack == out || stack.field_77994_a <= 0) contents[slot] = null;
        func_70296_d();
        return out;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack out = contents[slot]; contents[slot] = null; func_70296_d(); return out;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        contents[slot] = stack;
        // Stored stacks are trimmed in place to the lower of 64 and the item's own limit.
        if (stack != null) stack.field_77994_a = Math.min(stack.field_77994_a, Math.min(func_70297_j_(), stack.func_77976_d()));
        func_70296_d();
    }

    @Override
    public String func_145825_b() { return "container.gtsr.unsealedChest"; }

    @Override
    public boolean func_145818_k_() { return false; }

    @Override
    public int func_70297_j_() { return 64; }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        // Usable only while this tile is still the one at its position and the player's value from
        // the position query is at most 64.
        return field_145850_b.func_147438_o(field_145851_c, field_145848_d, field_145849_e) == this
            && player.func_70092_e(field_145851_c + 0.5, field_145848_d + 0.5, field_145849_e + 0.5) <= 64;
    }

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) { return true; }

    private void syncViewers() {
        if (!field_145850_b.field_72995_K) field_145850_b.func_147452_c(field_145851_c, field_145848_d, field_145849_e, func_145838_q(), 1, viewers);
    }

    @Override
    public void func_70295_k_() {
        if (!field_145850_b.field_72995_K) { legacyViewers++; updateViewerCount(); }
    }

    @Override
    public void func_70305_f() {
        // The decrement is floored at 0, so extra close calls cannot drive the legacy count
        // negative.
        if (!field_145850_b.field_72995_K) { legacyViewers = Math.max(0, legacyViewers - 1); updateViewerCount(); }
    }

    public void openModularInventory(UnsealedChestModularContainer container) {
        // A container is added only if it reports that it is viewing this chest; adding the same
        // one again changes nothing and sends nothing.
        if (field_145850_b != null && !field_145850_b.field_72995_K && container.isViewing(this)
            && modularViewers.add(container)) {
            updateViewerCount();
        }
    }

    public void closeModularInventory(UnsealedChestModularContainer container) {
        if (field_145850_b != null && !field_145850_b.field_72995_K && modularViewers.remove(container)) {
            updateViewerCount();
        }
    }

    private boolean updateViewerCount() {
        // A broadcast happens only when the total changes, and the return value tells the caller
        // whether one was sent.
        int count = legacyViewers + modularViewers.size();
        if (viewers != count) {
            viewers = count;
            syncViewers();
            return true;
        }
        return false;
    }

    public int getViewerCount() { return viewers; }

    @Override
    public boolean func_145842_c(int id, int value) {
        // This is the client side of syncViewers: event id 1 carries the count, and other ids go
        // to the superclass.
        if (id == 1) { viewers = value; return true; }
        return super.func_145842_c(id, value);
    }

    @Override
    public void func_145845_h() {
        // periodically recount viewers from nearby players' open containers
        if (!field_145850_b.field_72995_K && ++ticks % 200 == 0) {
            legacyViewers = 0;
            modularViewers.clear();
            for (Object obj : field_145850_b.func_72872_a(EntityPlayer.class,
                AxisAlignedBB.func_72330_a(field_145851_c - 8, field_145848_d - 8, field_145849_e - 8,
                    field_145851_c + 9, field_145848_d + 9, field_145849_e + 9))) {
                EntityPlayer player = (EntityPlayer) obj;
                // A player must be alive, in this world and pass the usability check. A legacy
                // chest container over this inventory counts as a legacy viewer; otherwise a
                // modular container viewing this chest is collected.
                if (player.func_70089_S() && player.field_70170_p == field_145850_b && func_70300_a(player)) {
                    if (player.field_71070_bA instanceof ContainerChest
                        && ((ContainerChest) player.field_71070_bA).func_85151_d() == this) {
                        legacyViewers++;
                        continue;
                    }
                    Container openContainer = player.field_71070_bA;
                    if (openContainer instanceof UnsealedChestModularContainer) {
                        UnsealedChestModularContainer container = (UnsealedChestModularContainer) openContainer;
                        if (container.isViewing(this)) modularViewers.add(container);
                    }
                }
            }
            // When the recount matches the old value, the count is still resent so clients stay in
            // step.
            if (!updateViewerCount()) syncViewers();
        }
        prevLidAngle = lidAngle;
        // The lid moves 0.1 per tick toward open while anyone views and toward closed otherwise,
        // clamped to 0..1, so a full swing takes 10 ticks.
        lidAngle = Math.max(0.0F, Math.min(1.0F, lidAngle + (viewers > 0 ? 0.1F : -0.1F)));
        // The server plays a sound on two crossings: leaving 0 gives the open sound, and falling
        // below 0.5 gives the close sound (for example, going from 0.5 to 0.4).
        if (!field_145850_b.field_72995_K && (prevLidAngle == 0.0F && lidAngle > 0.0F || prevLidAngle >= 0.5F && lidAngle < 0.5F)) {
            field_145850_b.func_72908_a(field_145851_c + 0.5, field_145848_d + 0.5, field_145849_e + 0.5,
                lidAngle > prevLidAngle ? "random.chestopen" : "random.chestclosed", 0.5F, 0.85F);
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // The array is reset first so that slots absent from the tag end up empty.
        contents = new ItemStack[54];
        rewardTier = tag.func_74762_e("rewardTier");
        rewardGenerated = tag.func_74767_n("rewardGenerated");
        // A tag without the flag is treated as already rewarded, so such a chest can never start a
        // reward.
        if (!tag.func_74764_b("rewardGenerated")) rewardGenerated = true;
        storyOrigin = tag.func_74779_i("storyOrigin");
        // A missing event key gives -1 rather than 0, which keeps story recording off.
        storyEvent = tag.func_74764_b("storyEvent")
            ? tag.func_74762_e("storyEvent")
            : -1;
        NBTTagList list = tag.func_150295_c("Items", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound item = list.func_150305_b(i);
            // The saved byte is masked to 0..255, and any slot at 54 or above is skipped.
            int slot = item.func_74771_c("Slot") & 255;
            if (slot < contents.length) contents[slot] = ItemStack.func_77949_a(item);
        }
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        NBTTagList list = new NBTTagList();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                NBTTagCompound item = new NBTTagCompound();
                // Only non-null slots are written, each with its index as a byte; every index is
                // below 54, so the cast keeps it intact.
                item.func_74774_a("Slot", (byte) slot);
                contents[slot].func_77955_b(item);
                list.func_74742_a(item);
            }
        }
        tag.func_74782_a("Items", list);
        tag.func_74768_a("rewardTier", rewardTier);
        tag.func_74757_a("rewardGenerated", rewardGenerated);
        tag.func_74778_a("storyOrigin", storyOrigin);
        tag.func_74768_a("storyEvent", storyEvent);
    }
}

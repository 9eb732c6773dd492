/*
 * Stores two ints in the stack's NBT: the selected entry, an index into ENTRIES, and the selected
 * step, an index into DELTA_STEPS. The getters return 0 when the stack has no tag, and the setters
 * create the tag on first write. Use on a machine with a debug adapter sends the target from the
 * client, use in the air opens the family menu on the client, and the server does nothing in
 * either method.
 */
package com.velvelia.gtsr.common.items;

import com.velvelia.gtsr.common.debug.MachineDebugRegistry;
import com.velvelia.gtsr.common.debug.WandClient;
import com.velvelia.gtsr.main.GTSteamReborn;
import com.velvelia.gtsr.register.CreativeTabManager;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * The tuning wand of the machine debug menus. Used on a machine that has a debug adapter it sends
 * the target to the server (WandClient.useTarget); used in the air it opens the family list. The
 * singularity entry (overlimit, instability, tear) and the step it changes by are kept on the
 * stack.
 */
public class SingularityTuningWand extends Item {

    /** The steps, in percent, the singularity entries change by. */
    public static final double[] DELTA_STEPS = {1, 5, 10, 25, 50, 100};
    /**
     * The index order 0, 1, 2 is the entry numbering used by getSelectedEntry and
     * setSelectedEntry.
     */
    private static final String[] ENTRIES = {"overlimit", "instability", "tear"};
    private static final String ENTRY = "gtsrWandEntry";
    private static final String DELTA = "gtsrWandDelta";

    public SingularityTuningWand() {
        func_77655_b("SingularityTuningWand");
        func_111206_d("gtsr:SingularityTuningWand");
        func_77637_a(CreativeTabManager.CREATIVE_TAB);
        func_77625_d(1);
    }

    /** The step's label; the menus pass it to StatCollector, which shows it as it is. */
    public static String deltaLabel(int index) {
        // The cast drops any fraction, so step 25 gives "±25%". An index outside 0..5 throws.
        return "±" + (long) DELTA_STEPS[index] + "%";
    }

    /** The name of entry 0 overlimit, 1 instability or 2 tear. */
    public static String entryNameKey(int entry) {
        // Returns the bare name, with no range check.
        return ENTRIES[entry];
    }

    public static int getSelectedEntry(ItemStack stack) {
        // A stack with no tag gives entry 0, overlimit; a tag without the key reads 0 as well.
        return stack.func_77942_o() ? stack.func_77978_p().func_74762_e(ENTRY) : 0;
    }

    public static int getSelectedDeltaIndex(ItemStack stack) {
        return stack.func_77942_o() ? stack.func_77978_p().func_74762_e(DELTA) : 0;
    }

    public static void setSelectedEntry(ItemStack stack, int entry) {
        // The value is stored as given, with no clamping, so callers must keep it within ENTRIES.
        tag(stack).func_74768_a(ENTRY, entry);
    }

    public static void setSelectedDeltaIndex(ItemStack stack, int delta) {
        tag(stack).func_74768_a(DELTA, delta);
    }

    private static NBTTagCompound tag(ItemStack stack) {
        // The tag is attached on the first write, so a fresh stack can be written without setup.
        if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
        return stack.func_77978_p();
    }

    /**
     * Runs before the block is activated, on a machine some adapter supports; the client sends
     * the target, and the server answers that packet (WandNet), so its own use only ends here.
     */
    @Override
    public boolean onItemUseFirst(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ) {
        TileEntity tile = world.func_147438_o(x, y, z);
        // A machine with no debug adapter falls through to its normal activation.
        if (!(tile instanceof IGregTechTileEntity base)
                || MachineDebugRegistry.find(base.getMetaTileEntity()) == null) return false;
        // Only the client sends the target; the server returns true without acting, so the use
        // still ends there.
        if (world.field_72995_K) WandClient.useTarget(player, base, x, y, z);
        return true;
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // The stack comes back unchanged on both sides; only the client opens the menu.
        if (world.field_72995_K) GTSteamReborn.proxy.openWandFamilies();
        return stack;
    }
}

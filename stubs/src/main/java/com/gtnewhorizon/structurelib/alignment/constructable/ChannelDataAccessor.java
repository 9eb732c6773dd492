// Stand-in for StructureLib (host, not served): named channel values carried by a construction trigger stack.
package com.gtnewhorizon.structurelib.alignment.constructable;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Channel values live in the trigger's tag, under "channels". */
public final class ChannelDataAccessor {
    private ChannelDataAccessor() {}

    public static boolean hasSubChannel(ItemStack trigger, String channel) {
        return trigger != null && trigger.func_77978_p() != null
                && trigger.func_77978_p().func_74775_l("channels").func_74764_b(channel);
    }

    /** The channel's value, or 0 when the trigger has none. */
    public static int getChannelData(ItemStack trigger, String channel) {
        return hasSubChannel(trigger, channel) ? trigger.func_77978_p().func_74775_l("channels").func_74762_e(channel) : 0;
    }

    public static void setChannelData(ItemStack trigger, String channel, int value) {
        NBTTagCompound tag = trigger.func_77978_p();
        if (tag == null) {
            tag = new NBTTagCompound();
            trigger.func_77982_d(tag);
        }
        NBTTagCompound channels = tag.func_74775_l("channels");
        channels.func_74768_a(channel, value);
        tag.func_74782_a("channels", channels);
    }

    /**
     * The trigger an element on the channel builds with: a copy whose size is the channel value
     * when the channel is set, else the trigger itself.
     */
    public static ItemStack withChannel(ItemStack trigger, String channel) {
        if (!hasSubChannel(trigger, channel)) return trigger;
        ItemStack copy = trigger.func_77946_l();
        copy.field_77994_a = getChannelData(trigger, channel);
        return copy;
    }
}

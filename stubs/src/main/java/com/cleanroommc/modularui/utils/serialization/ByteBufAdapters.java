// Stand-in for ModularUI2 (host GUI library, not served): the built-in value adapters.
package com.cleanroommc.modularui.utils.serialization;

import java.io.IOException;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;

public final class ByteBufAdapters {
    /** Item stacks (null for none); equal when item, damage, size and tag match. */
    public static final IByteBufAdapter<ItemStack> ITEM_STACK = new IByteBufAdapter<>() {
        @Override
        public void serialize(PacketBuffer buffer, ItemStack value) throws IOException {
            buffer.func_150788_a(value);
        }

        @Override
        public ItemStack deserialize(PacketBuffer buffer) throws IOException {
            return buffer.func_150791_c();
        }

        @Override
        public boolean areEqual(ItemStack a, ItemStack b) {
            return ItemStack.func_77989_b(a, b);
        }
    };

    private ByteBufAdapters() {}
}

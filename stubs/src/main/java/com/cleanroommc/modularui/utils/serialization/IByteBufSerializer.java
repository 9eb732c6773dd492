// Stand-in for ModularUI2 (host GUI library, not served): writes a value into a packet.
package com.cleanroommc.modularui.utils.serialization;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;

@FunctionalInterface
public interface IByteBufSerializer<T> {
    void serialize(PacketBuffer buffer, T value) throws IOException;
}

// Stand-in for ModularUI2 (host GUI library, not served): reads a value from a packet.
package com.cleanroommc.modularui.utils.serialization;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;

@FunctionalInterface
public interface IByteBufDeserializer<T> {
    T deserialize(PacketBuffer buffer) throws IOException;
}

// Stand-in for ModularUI2 (host GUI library, not served): what a sync handler writes into a message.
package com.cleanroommc.modularui.network;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;

@FunctionalInterface
public interface IPacketWriter {
    void write(PacketBuffer buffer) throws IOException;
}

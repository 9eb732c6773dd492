// Stand-in for Minecraft networking (host, not served): what handles one end of a connection.
package net.minecraft.network;

import net.minecraft.util.IChatComponent;

public interface INetHandler {
    /** The connection closed. */
    void func_147231_a(IChatComponent reason);
}

// Stand-in for Forge Mod Loader (host, not served): the side and connection handler a message arrived at.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;

public class MessageContext {
    public final INetHandler netHandler;
    public final Side side;

    public MessageContext(INetHandler netHandler, Side side) {
        this.netHandler = netHandler;
        this.side = side;
    }

    /** The server's handler of the sending player's connection (server side only). */
    public NetHandlerPlayServer getServerHandler() { return (NetHandlerPlayServer) netHandler; }

    public NetHandlerPlayClient getClientHandler() { return (NetHandlerPlayClient) netHandler; }
}

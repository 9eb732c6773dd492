// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.network;

/** One connection. The stand-in is told whether its channel is the in-memory local one or a network socket. */
public class NetworkManager {
    private final boolean clientSide;
    private final boolean localChannel;

    public NetworkManager(boolean clientSide, boolean localChannel) {
        this.clientSide = clientSide;
        this.localChannel = localChannel;
    }

    public boolean func_150731_c() { return localChannel; }
}

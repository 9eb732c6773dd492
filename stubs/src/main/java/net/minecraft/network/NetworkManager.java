// Stand-in for Minecraft networking (host, not served): one end of a connection; the stand-in's connections are in-process pairs; SRG member names.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.IChatComponent;

/**
 * One end of a connection. The stand-in is told whether its channel is the in-memory local one
 * or a network socket; two ends made by {@link #pair} deliver packets to each other.
 */
public class NetworkManager {
    private final boolean clientSide;
    private final boolean localChannel;
    private NetworkManager peer;
    private INetHandler field_150744_m;
    private boolean open = true;
    private IChatComponent field_150742_o;
    private final List<Packet> received = new ArrayList<>();

    public NetworkManager(boolean clientSide, boolean localChannel) {
        this.clientSide = clientSide;
        this.localChannel = localChannel;
    }

    /** A server end and a client end joined to each other: [server, client]. */
    public static NetworkManager[] pair(boolean localChannel) {
        NetworkManager server = new NetworkManager(false, localChannel);
        NetworkManager client = new NetworkManager(true, localChannel);
        server.peer = client;
        client.peer = server;
        return new NetworkManager[] {server, client};
    }

    public boolean func_150731_c() { return localChannel; }

    public boolean isClientSide() { return clientSide; }

    /** The other end, or null for an end that was never joined. */
    public NetworkManager peer() { return peer; }

    public boolean func_150724_d() { return open && peer != null && peer.open; }

    public void func_150719_a(INetHandler handler) { field_150744_m = handler; }

    public INetHandler func_150729_e() { return field_150744_m; }

    /** Sends the packet to the other end, if the connection is open. */
    public void func_150725_a(Packet packet, io.netty.util.concurrent.GenericFutureListener... listeners) {
        // A packet sent while closed is dropped and the listeners are ignored; the host queues it
        // instead.
        if (func_150724_d()) peer.received.add(packet);
    }

    /** The packets this end received, oldest first. */
    public List<Packet> receivedPackets() { return Collections.unmodifiableList(received); }

    public void func_150718_a(IChatComponent reason) {
        if (!open) return;
        open = false;
        field_150742_o = reason;
        if (peer != null) peer.func_150718_a(reason);
        // The handler is told within this call and the peer closes too; the host's method only
        // closes the channel and keeps the reason.
        if (field_150744_m != null) field_150744_m.func_147231_a(reason);
    }
}

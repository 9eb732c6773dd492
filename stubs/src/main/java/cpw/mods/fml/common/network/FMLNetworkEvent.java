// Stand-in for Forge Mod Loader (host, not served): connection events posted on the FML bus.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.network.NetworkManager;

public class FMLNetworkEvent extends Event {
    /**
     * Only the connection's manager is carried here; FML's network events also hold the
     * connection's net handler.
     */
    public final NetworkManager manager;

    public FMLNetworkEvent(NetworkManager manager) {
        this.manager = manager;
    }

    /** The client connected to a server. */
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        public final boolean isLocal;
        public final String connectionType;

        public ClientConnectedToServerEvent(NetworkManager manager, boolean isLocal, String connectionType) {
            super(manager);
            this.isLocal = isLocal;
            this.connectionType = connectionType;
        }
    }

    /** The client's connection to its server closed. */
    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent(NetworkManager manager) {
            super(manager);
        }
    }
}

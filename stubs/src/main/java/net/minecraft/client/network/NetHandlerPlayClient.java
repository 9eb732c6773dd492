// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.NetworkManager;

public class NetHandlerPlayClient {
    private final NetworkManager field_147302_e;

    public NetHandlerPlayClient(Minecraft minecraft, GuiScreen previous, NetworkManager connection) {
        field_147302_e = connection;
    }

    public NetworkManager func_147298_b() { return field_147302_e; }
}

// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.network;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.util.IChatComponent;

public class NetHandlerPlayClient implements INetHandler {
    private final NetworkManager field_147302_e;

    public NetHandlerPlayClient(Minecraft minecraft, GuiScreen previous, NetworkManager connection) {
        field_147302_e = connection;
    }

    public NetworkManager func_147298_b() { return field_147302_e; }

    /** The connection closed: the client side hears of it on the FML bus. */
    @Override
    public void func_147231_a(IChatComponent reason) {
        if (FMLCommonHandler.instance().getSide().isClient()) {
            FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(field_147302_e));
        }
    }
}

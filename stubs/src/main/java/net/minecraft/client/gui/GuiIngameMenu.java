// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.gui;

/** The pause menu. */
public class GuiIngameMenu extends GuiScreen {
}

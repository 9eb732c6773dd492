// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

/** The world renderer. */
public class RenderGlobal {
}

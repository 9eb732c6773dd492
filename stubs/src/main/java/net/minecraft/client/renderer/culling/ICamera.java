// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.culling;

/** A frustum to test boxes against. */
public interface ICamera {
}

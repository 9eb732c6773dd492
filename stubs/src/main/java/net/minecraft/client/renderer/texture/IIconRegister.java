// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.IIcon;

/** Where blocks and items register their sprites by name. */
public interface IIconRegister {
    IIcon func_94245_a(String name);
}

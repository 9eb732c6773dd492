// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** Binds textures by location; each location gets its own GL texture name. */
public class TextureManager {
    private final Map<ResourceLocation, Integer> field_110585_a = new HashMap<>();

    public void func_110577_a(ResourceLocation location) {
        Integer texture = field_110585_a.get(location);
        if (texture == null) {
            texture = GL11.glGenTextures();
            field_110585_a.put(location, texture);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }
}

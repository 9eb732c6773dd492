// Stand-in for the Minecraft client (host, not served): the zombie's biped model.
package net.minecraft.client.model;

public class ModelZombie extends ModelBiped {
    protected ModelZombie(float scale, float offsetY, int textureWidth, int textureHeight) {
        super(scale, offsetY, textureWidth, textureHeight);
    }
}

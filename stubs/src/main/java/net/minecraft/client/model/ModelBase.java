// Stand-in for the Minecraft client (host, not served): an entity model, the parts of which are its ModelRenderers.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;

public abstract class ModelBase {
    public int field_78090_t = 64;
    public int field_78089_u = 32;
    /** The model's parts, in the order they were made. */
    public List<ModelRenderer> field_78092_r = new ArrayList<>();

    /** Poses and draws the model for the entity (subclasses draw their parts). */
    public void func_78088_a(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float scale) {}
}

package com.velvelia.miaokatzecore.client.miaovision;

import com.velvelia.miaokatzecore.api.miaovision.SceneBody;
import com.velvelia.miaokatzecore.api.miaovision.SceneSnapshot;

import net.minecraft.item.ItemStack;

/**
 * Maps a model id to an item stack. Every other hook defaults to false or a no-op, so an
 * implementation may override only resolve.
 */
public interface SceneModelResolver {
    ItemStack resolve(String modelId);

    /**
     * Renders a body with custom logic. Returning true means the body was drawn by this call;
     * the default returns false.
     */
    default boolean render(SceneBody body, ItemStack stack, float opacity) {
        return false;
    }

    default boolean extrudeInventorySprites() {
        return false;
    }

    default boolean dioramaItemLighting() {
        return false;
    }

    default void beforeBodies(SceneSnapshot snapshot) {}

    default void afterBodies(SceneSnapshot snapshot) {}
}

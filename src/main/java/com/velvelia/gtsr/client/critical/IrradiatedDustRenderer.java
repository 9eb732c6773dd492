/*
 * Gives the irradiated moon and stone dust items a fixed-style atlas glint. register() installs a
 * single shared renderer instance for both items through Forge.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.miaokatzecore.api.itemfx.GlintStyle;
import com.velvelia.miaokatzecore.client.itemfx.AtlasGlintRenderer;

import net.minecraftforge.client.MinecraftForgeClient;

public final class IrradiatedDustRenderer extends AtlasGlintRenderer {

    public IrradiatedDustRenderer() {
        super(
            new GlintStyle(
                0.90f,
                0.63f,
                0.12f,
                1.0f,
                0.8f,
                new double[]{0.12, -0.08},
                new float[]{-50.0f, 10.0f}
            )
        );
    }

    public static void register() {
        IrradiatedDustRenderer instance = new IrradiatedDustRenderer();
        // A one-item stack is built only to reach its Item, which Forge keys the renderer on.
        MinecraftForgeClient.registerItemRenderer(
            GTSRItemList.IrradiatedMoonDust.get(1).func_77973_b(), instance);
        MinecraftForgeClient.registerItemRenderer(
            GTSRItemList.IrradiatedStoneDust.get(1).func_77973_b(), instance);
    }
}

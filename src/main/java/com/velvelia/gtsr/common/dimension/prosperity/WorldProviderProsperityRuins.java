/*
 * Supplies the prosperity ruins dimension's world provider, which only sets its name.
 */
package com.velvelia.gtsr.common.dimension.prosperity;

import net.minecraft.world.WorldProvider;

/**
 * The world provider of the prosperity ruins. Story caches count only in a world it provides; the
 * ruins' generator and the dimension's registration are not in this tree.
 */
public class WorldProviderProsperityRuins extends WorldProvider {

    @Override
    public String func_80007_l() {
        // The name Minecraft shows for this dimension.
        return "Prosperity Ruins";
    }
}

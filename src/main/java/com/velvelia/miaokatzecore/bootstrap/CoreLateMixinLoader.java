/*
 * Declares a late mixin config whose two sync mixins are enabled only on a client that has
 * betterquesting loaded.
 */
package com.velvelia.miaokatzecore.bootstrap;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import com.gtnewhorizon.gtnhmixins.LateMixin;

import cpw.mods.fml.relauncher.FMLLaunchHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@LateMixin
public final class CoreLateMixinLoader implements ILateMixinLoader {
  @Override
  public String getMixinConfig() {
    return "mixins.miaokatzecore.bq.json";
  }

  @Override
  public List<String> getMixins(Set<String> loadedMods) {
    // A dedicated server, or a client without that mod, gets an empty list.
    if (FMLLaunchHandler.side().isClient() && loadedMods.contains("betterquesting")) {
      return Arrays.asList("bq.MixinNetQuestSync", "bq.MixinNetChapterSync");
    }
    return Collections.emptyList();
  }
}

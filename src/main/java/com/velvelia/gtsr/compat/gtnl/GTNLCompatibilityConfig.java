/*
 * Reads two restart-only boolean switches from the mod's configuration file early in startup,
 * before the normal config system runs. startupConfiguration prefers config/gtsr/gtsr.cfg and
 * falls back to config/gtsr.cfg. If neither file exists it returns a Configuration with no file,
 * so each getter gives its default of false.
 */
package com.velvelia.gtsr.compat.gtnl;

import cpw.mods.fml.relauncher.FMLInjectionData;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

public final class GTNLCompatibilityConfig {

    private GTNLCompatibilityConfig() {}

    /**
     * Registers the key in the general category with default false if it is absent, then reads it
     * back as a boolean.
     */
    public static boolean enhancement(Configuration configuration) {
        return configuration.get(Configuration.CATEGORY_GENERAL, "gtnlEnhancement", false,
            "启用GTNL蒸汽机增强：真实足额过热供汽时叠加4倍耗汽/4倍速度，并启用GTSR冷却仓。默认关闭，修改后重启。")
            .setRequiresMcRestart(true).getBoolean(false);
    }

    public static boolean pipeless(Configuration configuration) {
        return configuration.get(Configuration.CATEGORY_GENERAL, "gtnlPipelessSteam", false,
            "允许GTSR耗汽机器使用GTNL无管蒸汽仓的本地储罐；保留各机原有费用和汽种。默认关闭，修改后重启。")
            .setRequiresMcRestart(true).getBoolean(false);
    }

    public static Configuration startupConfiguration() {
        // The entry at index 6 of the injection data is cast to File and treated as the game
        // directory.
        File gameDirectory = (File) FMLInjectionData.data()[6];
        File configurationDirectory = new File(gameDirectory, "config");
        File current = new File(configurationDirectory, "gtsr/gtsr.cfg");
        File legacy = new File(configurationDirectory, "gtsr.cfg");
        if (!current.exists() && !legacy.exists()) return new Configuration();

        // The legacy path is used only when the current one is missing, so if both exist the
        // current file wins.
        Configuration configuration = new Configuration(
            !current.exists() && legacy.exists() ? legacy : current);
        configuration.load();
        return configuration;
    }
}

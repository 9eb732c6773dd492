/*
 * Holds the client, test laboratory and terminal route settings in static fields that load fills
 * from a Forge Configuration. The same Configuration is also handed to the GTNL compatibility
 * switches and Mui2TerminalRoutes, so their keys are read from this file and saved with the
 * others.
 */
package com.velvelia.gtsr.config;

import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.compat.gtnl.GTNLCompatibilityConfig;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * The mod's settings, read from config/gtsr/gtsr.cfg. The fields keep their defaults until load
 * runs.
 */
public final class Config {

    public static boolean criticalUiReducedMotion = false;
    /** One of OFF, LOW, STANDARD and HIGH. */
    public static String machineVisualQuality = "STANDARD";
    public static boolean testLabEnabled = true;
    public static int testLabDimId = 180;
    public static int testLabProviderId = 180;

    private Config() {}

    /**
     * Prefers gtsr/gtsr.cfg and uses the legacy gtsr.cfg only while the newer file is absent, as
     * the GTNL startup read does. Missing keys are written with their defaults.
     */
    public static void load(File configDirectory) {
        File current = new File(configDirectory, "gtsr/gtsr.cfg");
        File legacy = new File(configDirectory, "gtsr.cfg");
        // The legacy file is chosen only when gtsr/gtsr.cfg is missing and gtsr.cfg exists; when
        // neither exists the new path is used, so a first start creates gtsr/gtsr.cfg.
        Configuration config = new Configuration(!current.exists() && legacy.exists() ? legacy : current);
        config.load();
        // The GTNL switches take effect in the mixin selection at startup; reading them here
        // writes them into the file beside the other keys.
        GTNLCompatibilityConfig.enhancement(config);
        GTNLCompatibilityConfig.pipeless(config);
        criticalUiReducedMotion = config.getBoolean("criticalUiReducedMotion", "client", false,
            "Freeze the animations of the critical machine previews and NEI pages.");
        machineVisualQuality = config.getString("machineVisualQuality", "client", "STANDARD",
            "Machine visual quality: OFF, LOW, STANDARD or HIGH.", new String[] { "OFF", "LOW", "STANDARD", "HIGH" });
        testLabEnabled = config.getBoolean("testLabEnabled", "testlab", true,
            "Register the machine test laboratory dimension used by /gtsrtest; restart required.");
        // The bounds are the full int range, so any integer in the file is accepted as it stands.
        testLabDimId = config.getInt("testLabDimId", "testlab", 180, Integer.MIN_VALUE, Integer.MAX_VALUE,
            "Dimension id of the test laboratory; restart required.");
        testLabProviderId = config.getInt("testLabProviderId", "testlab", 180, Integer.MIN_VALUE, Integer.MAX_VALUE,
            "World provider id of the test laboratory; restart required.");
        Mui2TerminalRoutes.load(config);
        // The file is written back only when a read added a key or otherwise changed it, so an
        // unchanged config is left as it is.
        if (config.hasChanged()) config.save();
    }
}

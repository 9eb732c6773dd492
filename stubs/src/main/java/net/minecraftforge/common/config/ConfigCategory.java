// Stand-in for Minecraft Forge (host, not served): a named category of a configuration file.
package net.minecraftforge.common.config;

/**
 * Holds only a name, while Forge's ConfigCategory also maps keys to properties.
 */
public class ConfigCategory {
    private final String name;

    public ConfigCategory(String name) { this.name = name; }

    public String getName() { return name; }
}
